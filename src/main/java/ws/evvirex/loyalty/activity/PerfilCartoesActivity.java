/*
 * Lists the user's saved credit cards from the shared CartaoManager and reloads them from the web
 * service every time the screen resumes. From here the detail screen opens either to add a card
 * or, by tapping a row, to edit one. The fromCarrinho flag and mapPackage extras are passed
 * through unchanged. Each launch path uses its own RequestCode ordinal as the request code.
 * onActivityResult uses that code to decide whether to redraw the list or to close with RESULT_OK
 * so the calling flow can continue. The adapter reads the manager's list directly, so
 * notifyDataSetChanged shows whatever the last refresh stored.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.model.Cartao;
import ws.evvirex.loyalty.service.GetCreditCardsService;
import ws.evvirex.loyalty.util.CartaoManager;
import ws.evvirex.loyalty.util.RequestCode;

public class PerfilCartoesActivity extends Activity {

    private ListView listView;
    private ImageView btFecharPerfilMeusCartoes;
    private LinearLayout painelNoCards;
    private LinearLayout painelAddCredit;
    private LinearLayout painelAddDebit;

    private CartoesAdapter adapter;

    /**
     * Shared instance. The activity, its adapter and the card service all go through the same
     * list.
     */
    private CartaoManager cartaoManager;
    /**
     * Stays false when the launching Intent has no extras. In that case add and edit results just
     * redraw the list.
     */
    private boolean fromCarrinho;
    /**
     * Null when no extras were sent. It is only forwarded to the detail screen, never read here.
     */
    private Map<Integer, Integer> mapPackage;

    private EvvirexCommons evvirex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        evvirex = new EvvirexCommons(this);
        cartaoManager = CartaoManager.getSharedInstance(this);
        setContentView(R.layout.activity_perfil_meuscartoes);

        overridePendingTransition(R.anim.anim_activity_enter_right,
                R.anim.anim_activity_exit_left);

        Bundle b;

        // If the Intent carries no extras, both fields keep their defaults (false and null).
        if ((b = getIntent().getExtras()) != null) {
            fromCarrinho = b.getBoolean("fromCarrinho");
            mapPackage = (Map<Integer, Integer>) b.getSerializable("mapPackage");
        }

        listView = (ListView) findViewById(R.id.perfilCartoesList);

        painelAddCredit = (LinearLayout) findViewById(R.id.perfilCartoesAddCredit);
        painelAddDebit = (LinearLayout) findViewById(R.id.perfilCartoesAddDebit);

        painelNoCards = (LinearLayout) findViewById(R.id.perfilCartoesNoCard);

        btFecharPerfilMeusCartoes = (ImageView) findViewById(R.id.btFecharPerfilMeusCartoes);


        painelAddCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (InternetChecker.isOnline(PerfilCartoesActivity.this)) {
                    Intent i = new Intent().setClass(PerfilCartoesActivity.this,
                            PerfilCartoesDetalheActivity.class);

                    Bundle b = new Bundle();

                    // The cart path sends both extras and uses its own request code, so an OK
                    // result closes this screen as well. The profile path sends an empty bundle.
                    if (fromCarrinho) {
                        b.putBoolean("fromCarrinho", fromCarrinho);
                        b.putSerializable("mapPackage", (HashMap<Integer, Integer>) mapPackage);
                        i.putExtras(b);

                        startActivityForResult(i, RequestCode.CARTOES_TO_DET_FROM_CARRINHO.ordinal());
                    } else {
                        i.putExtras(b);
                        startActivityForResult(i, RequestCode.CARTOES_TO_DET_FROM_PERFIL.ordinal());
                    }
                } else {
                    evvirex.showToast("Você deve estar conectado para adicionar um cartão.");
                }
            }
        });

        btFecharPerfilMeusCartoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_activity_in_left, R.anim.anim_activity_exit_right);
            }
        });

        painelAddDebit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InternetChecker.isOnline(PerfilCartoesActivity.this)) {
                    evvirex.showToast("Em breve!");
                } else {
                    evvirex.showToast("Você deve estar conectado para adicionar um cartão.");
                }

            }
        });


        // Built after the extras are read so that row taps forward the same flag and map.
        adapter = new CartoesAdapter(this, cartaoManager, fromCarrinho, mapPackage);

        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Defaults to false when the result has no data or no extras. An OK result from an edit
        // then closes this screen instead of redrawing it.
        boolean fromPerfil = false;
        Bundle b = null;

        if (data != null) {
            if ((b = data.getExtras()) != null) {
                fromPerfil = b.getBoolean("fromPerfil");
            }
        }

        // The request code is used as an index into RequestCode.values(). It must be one of the
        // ordinals this class and its adapter send; any other value makes the array lookup throw.
        RequestCode r = RequestCode.values()[requestCode];

        switch (r) {
            // Edit path: the detail screen's fromPerfil flag decides between redrawing the list in
            // place and closing this screen with RESULT_OK.
            case CARTOES_ADAPTER_TO_DET:

                if (resultCode == Activity.RESULT_OK) {
                    if (fromPerfil) {
                        adapter.notifyDataSetChanged();
                    } else {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }

                break;
            case CARTOES_TO_DET_FROM_CARRINHO:
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            case CARTOES_TO_DET_FROM_PERFIL:

                if (resultCode == Activity.RESULT_OK) {
                    // onResume runs after this anyway and starts a full reload from the server.
                    adapter.notifyDataSetChanged();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Shows a progress dialog, then asks the service for the saved cards using the stored token.
     * Both callbacks post their work to the main looper, so dismissing the dialog and changing
     * views happen on the UI thread whichever thread the service calls back on.
     */
    private void refreshComponents() {
        final Dialog dialog = evvirex.showDialog();
        GetCreditCardsService.getSavedCardsFromWebServer(evvirex.getProperty("token"),
                getApplicationContext(),
                new GetCreditCardsService.OnFinishedGettingCardsCallback() {
                    @Override
                    public void onSucess() {
                        Handler handler = new Handler(Looper.getMainLooper());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();

                                // An empty list shows the no-cards panel; one or more cards hide
                                // it.
                                if (cartaoManager.getCartList().size() == 0) {
                                    painelNoCards.setVisibility(View.VISIBLE);
                                } else {
                                    painelNoCards.setVisibility(View.GONE);
                                }

                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Handler handler = new Handler(Looper.getMainLooper());

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                dialog.dismiss();
                                // On failure the no-cards panel is hidden. The list is redrawn
                                // with whatever the manager still holds, and the error message is
                                // not shown.
                                painelNoCards.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first start and on every return to this screen, including after the detail
        // screen closes. Each run opens a new dialog and starts a new fetch.
        refreshComponents();
    }

    @Override
    public void onBackPressed(){
        finish();
        overridePendingTransition(R.anim.anim_activity_in_left, R.anim.anim_activity_exit_right);
    }

    /**
     * Row adapter over the manager's card list. Every call reads the list again, so count and
     * items follow changes made by a refresh.
     */
    public class CartoesAdapter extends BaseAdapter {

        private Activity activity;
        private LayoutInflater inflater;

        private CartaoManager cartaoManager;
        private boolean fromCarrinho;
        private Map<Integer, Integer> mapPackage;
        private EvvirexCommons evvirex;

        public CartoesAdapter(Activity activity, CartaoManager cartaoManager,
                              boolean fromCarrinho, Map<Integer, Integer> mapPackage) {
            this.activity = activity;
            this.cartaoManager = cartaoManager;
            this.mapPackage = mapPackage;
            this.fromCarrinho = fromCarrinho;

            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.evvirex = new EvvirexCommons(activity);
        }

        public int getCount() {
            return cartaoManager.getCartList().size();
        }

        public Object getItem(int position) {
            return cartaoManager.getCartList().get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id, since cards are identified here only by their place
            // in the list.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView; // view è a view ja existente caso nao seja passado como parametro null

            if (convertView == null) {
                vi = inflater.inflate(R.layout.row_cartoes, parent, false);
            }

            TextView lbDescription = (TextView) vi.findViewById(R.id.perfilCartoesCellDescription);

            final Cartao atual = (Cartao) getItem(position);

            // Only the last four digits are shown. For "1234567890123456" the length is 16, so
            // substring(12, 16) gives "3456". A number shorter than four characters would make
            // substring throw.
            String number = atual.getNumber();

            int len = number.length();

            lbDescription.setText("Cartão de Crédito - Final "+number.substring(len-4, len));

            // The listener is set again on every call because recycled rows would otherwise keep
            // the card from a previous position. atual is final so the listener captures this
            // row's card.
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (InternetChecker.isOnline(activity)) {
                        Intent i = new Intent().setClass(activity,
                                PerfilCartoesDetalheActivity.class);

                        Bundle b = new Bundle();
                        b.putSerializable("cartao", atual);
                        b.putBoolean("fromCarrinho", fromCarrinho);
                        b.putSerializable("mapPackage", (HashMap<Integer, Integer>) mapPackage);
                        i.putExtras(b);

                        // Started through the activity, so the result comes back to
                        // PerfilCartoesActivity.onActivityResult under CARTOES_ADAPTER_TO_DET.
                        activity.startActivityForResult(i, RequestCode.CARTOES_ADAPTER_TO_DET.ordinal());
                    } else {
                        evvirex.showToast("Você deve estar conectado para editar uma forma de pagamento.");
                    }
                }
            });

            return vi;
        }
    }
}
