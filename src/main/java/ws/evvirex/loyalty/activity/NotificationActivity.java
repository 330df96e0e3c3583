/*
 * Reuses the shared notifications screen and adds slide-down animations. It slides in from the top
 * on open and slides back down when back is pressed.
 */
package ws.evvirex.loyalty.activity;

import android.os.Bundle;

import ws.evvirex.core.activity.NotificationsActivity;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.loyalty.R;

public class NotificationActivity extends NotificationsActivity {

    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        overridePendingTransition(R.anim.anim_activity_enter_down,R.anim.anim_activity_stay_down);
        Debug.printStackTrace(3);
    }

    @Override
    public void onBackPressed(){
        // Setting the transition right after finish replaces the default close animation.
        finish();
        overridePendingTransition(R.anim.anim_activity_stay_down,R.anim.anim_activity_exit_down);
    }

}
