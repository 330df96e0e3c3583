/*
 * Profile menu screen. Tapping a panel opens a profile sub-screen: personal data, cards, purchases
 * or relationship. Purchases opens only when a connectivity check passes; otherwise a toast is
 * shown. Opening a sub-screen slides in from the left. Closing through the menu button or back
 * slides out to the right. No extras are passed to any sub-screen, so each one loads its own data.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ws.evvirex.core.activity.PerfilDadosDinamicoActivity;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.loyalty.R;

public class PerfilActivity extends Activity {
    public final static int REQUEST_PERFIL = 15243;

    private ImageView btnMenuPerfil;

    private EvvirexCommons evvirex;

    private RelativeLayout painelDados;
    private RelativeLayout painelCartoes;
    private RelativeLayout painelCompras;
    private RelativeLayout painelRelacionamento;
    private RelativeLayout painelFaq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed here only for the offline toast on the purchases panel.
        evvirex = new EvvirexCommons(this);

        setContentView(R.layout.activity_perfil);

        // The panels are looked up after setContentView because findViewById searches the layout
        // that was just set.
        painelDados = (RelativeLayout) findViewById(R.id.perfilPainel1);
        painelCartoes = (RelativeLayout) findViewById(R.id.perfilPainel2);
        painelCompras = (RelativeLayout) findViewById(R.id.perfilPainel3);
        painelRelacionamento = (RelativeLayout) findViewById(R.id.perfilPainel4);
        painelFaq = (RelativeLayout) findViewById(R.id.perfilPainel5);

        btnMenuPerfil = (ImageView) findViewById(R.id.btnMenuPerfil);
        // The menu icon behaves like back: it closes this screen with the rightward transition.
        btnMenuPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_activity_enter_right,R.anim.anim_activity_exit_left);

            }
        });
        

        painelDados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the core dynamic personal-data screen with no extras.
                Intent i = new Intent(PerfilActivity.this,PerfilDadosDinamicoActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.anim_activity_enter_left, R.anim.anim_activity_exit_right);
            }
        });
        painelCartoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i;

                i = new Intent(PerfilActivity.this, PerfilCartoesActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.anim_activity_enter_left, R.anim.anim_activity_exit_right);
            }
        });
        painelCompras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked at tap time, so the purchases screen can only open while
                // a connection is present. When offline, the toast text comes from a string
                // resource.
                if (!InternetChecker.isOnline(PerfilActivity.this)) {
                    evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
                }else {
                    Intent i;

                    i = new Intent(PerfilActivity.this, PerfilComprasActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.anim_activity_enter_left, R.anim.anim_activity_exit_right);

                }
            }
        });
        painelRelacionamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i;

                i = new Intent(PerfilActivity.this, PerfilRelacionamentoActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.anim_activity_enter_left, R.anim.anim_activity_exit_right);
            }
        });
    }

    @Override
    public void onBackPressed(){
        // Uses the same animation pair as the menu button, so both ways out look the same.
        finish();
        overridePendingTransition(R.anim.anim_activity_enter_right, R.anim.anim_activity_exit_left);
    }

}
