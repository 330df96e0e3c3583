/*
 * Shows a one-off gift screen. onCreate reads the message text, image URL and action id from the
 * launching Intent and sets up the embedded fragment for that action id. onResume then fills in
 * the text and loads the image into the fragment. The OK button and back both close the screen
 * through the overridden finish, so every exit uses the same slide-down animation.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.nostra13.universalimageloader.core.ImageLoader;

import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.fragment.Fragment3InstantGift;

public class InstantGifActivity extends Activity {

    public static final int INSTANT_GIFT_RESULT = 444;
    private EvvirexCommons evvirex;
    private Fragment3InstantGift frag3 = null;
    private String textFragment = null;
    private String imageToLoadUrl = null;
    private int actionId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_instant_gift);
        overridePendingTransition(R.anim.anim_activity_enter_down, R.anim.anim_activity_stay_down);

        evvirex = new EvvirexCommons(this);

        ImageButton btnOk = (ImageButton) findViewById(R.id.btn_ok_gift);
        btnOk.setOnClickListener(btOkClickListener);

        // The fragment is declared in the layout, so it exists only after setContentView. It is
        // used straight away by refreshForType and again in onResume.
        frag3 = (Fragment3InstantGift) getFragmentManager().findFragmentById(R.id.fragment_img_gift);

        textFragment = getIntent().getStringExtra("STRING_INSTANT_GIFT");
        imageToLoadUrl = getIntent().getStringExtra("IMAGE_INSTANT_GIFT");
        actionId = getIntent().getIntExtra("ACTIONID_INSTANT_GIFT",3);//default 3

        frag3.refreshForType(actionId);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing or empty message is skipped, so the fragment keeps whatever text its layout
        // gives it.
        if (textFragment != null && (!textFragment.isEmpty())) {
            frag3.setTextViewText(textFragment);
        }

        if (imageToLoadUrl != null && (!imageToLoadUrl.isEmpty())) {
            // The loader fills the fragment's ImageView asynchronously. Any exception thrown while
            // starting the load is caught, and the screen stays open with no image.
            try {
                ImageLoader.getInstance().displayImage(imageToLoadUrl, frag3.getImageView());
            } catch (Exception e) {

            }

        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        // The transition is set after super.finish so that it replaces the default close animation
        // on every path that calls finish.
        super.finish();
        overridePendingTransition(R.anim.anim_activity_stay_down, R.anim.anim_activity_exit_down);
    }

    private View.OnClickListener btOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

}
