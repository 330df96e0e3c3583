/*
 * Shows the shopping cart held by the shared CarrinhoManager as a list with a running total, and
 * leads to checkout. onCreate wires the adapter and buttons. The finish button stays disabled
 * until the terms toggle is selected. It then routes to the saved-cards list or to the card-detail
 * screen, depending on whether CartaoManager holds any cards, and passes the package-quantity map.
 * A RESULT_OK from either screen is passed back to the caller and closes the cart. The cart is
 * saved to file on pause and reloaded on resume, where saved cards are also fetched behind a
 * progress dialog.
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
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.evvirex.core.activity.TermosActivity;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.fragment.ComprarFragment;
import ws.evvirex.loyalty.model.CarrinhoCell;
import ws.evvirex.loyalty.model.Package;
import ws.evvirex.loyalty.service.GetCreditCardsService;
import ws.evvirex.loyalty.util.CarrinhoManager;
import ws.evvirex.loyalty.util.CartaoManager;
import ws.evvirex.loyalty.util.RequestCode;

public class CarrinhoActivity extends Activity {
    
    private ListView listCarrinho;
    private TextView txtTotal;
    private TextView txtTotalLabel;
    private CarrinhoAdapter listAdapter;
    private ImageView btTermos;
    private ImageView btTermosTexto;
    private ImageButton btFinalizar;
    private CartaoManager cartaoManager;
    private EvvirexCommons evvirex;
    private ImageView btFecharCarrinho;
    private ImageView bt_editar_carrinho;
    private CarrinhoManager carrinhoManager;
    // True while the rows show their delete buttons (edit mode).
    private boolean showEditar = false;

    private Menu menu;
        
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrinho);
        
        // Replaces the default opening transition with the downward slide; both close paths use
        // the matching exit pair.
        overridePendingTransition(R.anim.anim_activity_enter_down, R.anim.anim_activity_stay_down);
        
        evvirex = new EvvirexCommons(this);
        cartaoManager = CartaoManager.getSharedInstance(this);
        
        listCarrinho = (ListView) findViewById(R.id.carrinhoList);
        txtTotal = (TextView) findViewById(R.id.carrinhoTxtTotal);
        txtTotalLabel = (TextView) findViewById(R.id.carrinhoTxtTotalLabel);
        btTermos = (ImageView) findViewById(R.id.carrinhoBtTermos);
        btTermosTexto = (ImageView) findViewById(R.id.carrinhoBtTermosTexto);
        btFinalizar = (ImageButton) findViewById(R.id.carrinhoBtFinalizar);
        btFecharCarrinho = (ImageView) findViewById(R.id.btFecharCarrinho);
        bt_editar_carrinho = (ImageView) findViewById(R.id.bt_editar_carrinho);
        carrinhoManager = CarrinhoManager.getSharedInstance(this);

        // The adapter reads rows straight from the shared CarrinhoManager rather than a copy, and
        // reads the edit state back through isShowEditar.
        listAdapter = new CarrinhoAdapter(this, carrinhoManager, listCarrinho);
        listCarrinho.setAdapter(listAdapter);
        evvirex.setBoldFont(txtTotal);
        
        // The initial total comes from the same list the adapter displays.
        refreshTotal(carrinhoManager.getCartList());
        
        btTermosTexto.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0)
            {
                Intent i = new Intent(CarrinhoActivity.this, TermosActivity.class);
                Bundle b = new Bundle();
                // The terms screen gets a fixed title plus the campaign descriptions gathered by
                // ComprarFragment.
                b.putString("campanha", "Termos e condições");
                b.putString("description", ComprarFragment.getCampaignDescriptions());
                i.putExtras(b);
                CarrinhoActivity.this.startActivity(i);
            }
        });
        
        
        // Checkout starts disabled; only the terms toggle below enables it, and clearing the
        // toggle disables it again.
        evvirex.setEnable(btFinalizar, false);
        
        btTermos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Flips the selected state and keeps the finish button's enabled state equal to
                // it, so the selection doubles as the acceptance flag.
                boolean aceito = !btTermos.isSelected();
                evvirex.setEnable(btFinalizar, aceito);
                btTermos.setSelected(aceito);
            }
        });
        
        btFinalizar.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View arg0)
            {
                // Checks run in the order terms, connectivity, login; the first one that fails
                // shows its toast and stops the checkout.
                if(!btTermos.isSelected())
                {
                    evvirex.showToast("Você deve aceitar os termos antes de finalizar a compra.");
                    return;
                }
                if(!InternetChecker.isOnline(getApplicationContext())) {
                    evvirex.showToast("Você deve estar conectado para finalizar a compra.");
                    return;
                }
                if(!evvirex.checkLogged()) {
                    evvirex.showToast("Você deve estar logado para finalizar a compra.");
                    return;
                }
                
                // With at least one card in CartaoManager the user picks from the card list; with
                // none, they go straight to the card-detail screen to enter one. Both screens get
                // the same extras.
                if(cartaoManager.getCartList().size() > 0)
                {
                    Intent i = new Intent().setClass(CarrinhoActivity.this, PerfilCartoesActivity.class);
                    
                    Bundle b = new Bundle();
                    b.putBoolean("fromCarrinho", true);
                    // The cast to HashMap makes the map Serializable for the Bundle; it throws
                    // ClassCastException if getPackagesQtdMap returns another Map type.
                    b.putSerializable("mapPackage", (HashMap)carrinhoManager.getPackagesQtdMap());
                    i.putExtras(b);
                    
                    // The enum ordinal serves as the request code, and onActivityResult turns it
                    // back with RequestCode.values(), so the enum's order must not change.
                    startActivityForResult(i, RequestCode.CARRINHO_TO_CARTOES.ordinal());
                }
                else
                {
                    Intent i = new Intent().setClass(CarrinhoActivity.this, PerfilCartoesDetalheActivity.class);
                    
                    Bundle b = new Bundle();
                    b.putBoolean("fromCarrinho", true);
                    b.putSerializable("mapPackage", (HashMap)carrinhoManager.getPackagesQtdMap());
                    i.putExtras(b);
                    
                    startActivityForResult(i, RequestCode.CARRINHO_TO_CARTAO_DET.ordinal());
                }
            }
        });
        
        btFecharCarrinho.setOnClickListener(btFecharCarrinhoClickListener); 
        
        bt_editar_carrinho.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The adapter is called before showEditar flips. The row rebuild from
                // invalidateViews runs on a later layout pass, so by then getView already reads
                // the new value through isShowEditar.
                if(showEditar)
                    listAdapter.hideAllDeleteButtons();
                else
                    listAdapter.showAllDeleteButtons();
                showEditar = !showEditar;
            }
        });
        
    }
    
    private View.OnClickListener btFecharCarrinhoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            // overridePendingTransition must follow finish() for the slide-down exit to replace
            // the default close animation.
            finish();
            overridePendingTransition(R.anim.anim_activity_replace_down, R.anim.anim_activity_exit_down);
        }
    };
    
    @Override
    public void onBackPressed()
    {
        // Back behaves exactly like the close button, including the exit animation.
        finish();
        overridePendingTransition(R.anim.anim_activity_replace_down, R.anim.anim_activity_exit_down);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Maps the code back to the enum; a request code outside RequestCode's range would throw
        // ArrayIndexOutOfBoundsException here.
        RequestCode r = RequestCode.values()[requestCode];
        
        switch(r)
        {
            // Both checkout paths report success the same way: the cart returns RESULT_OK to its
            // own caller and closes. Any other result leaves the cart open.
            case CARRINHO_TO_CARTAO_DET:
                if(resultCode == RESULT_OK)
                {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
                
            case CARRINHO_TO_CARTOES:
                if(resultCode == RESULT_OK)
                {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Builds a new CarrinhoCell on every getView call and records it in viewsMap by package, so
     * the show/hide methods can reach the cells on screen. convertView is ignored, so rows are
     * never recycled.
     */
    public class CarrinhoAdapter extends BaseAdapter {

        private CarrinhoActivity activity;
        private CarrinhoManager carrinhoManager;
        private LayoutInflater inflater;
        private EvvirexCommons evvirex;
        private static final int OFFSET_MARGEM = 65;
        /**
         * Holds the latest cell built for each package; getView replaces entries and
         * removePackageFromMap drops them.
         */
        private Map<Package, CarrinhoCell> viewsMap;

        ListView listCompras;

        boolean alreadySlided = false;
        
        int currentDragViewX = 0;
        int oldDragViewX = 0;
        int currentDragViewY = 0;
        int oldDragViewY = 0;

        public CarrinhoAdapter(CarrinhoActivity carrinhoActivity, CarrinhoManager carrinhoManager, ListView carrinhoList) {

           this.activity = carrinhoActivity;
           this.carrinhoManager = carrinhoManager;
           
           viewsMap = new HashMap<Package, CarrinhoCell>();
           inflater = (LayoutInflater) carrinhoActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           evvirex = new EvvirexCommons(activity);
           listCompras = carrinhoList;
           
        }

    @Override
    public int getCount() {
        // Count and items are read from the manager's list on each call, so changes made through
        // the manager appear on the next redraw.
        return carrinhoManager.getCartList().size();
    }

    @Override
    public Object getItem(int position) {
        return carrinhoManager.getCartList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when a package is removed.
        return position;
    }
    
    public void showAllDeleteButtons()
    {
        listCompras.requestFocus();

        // Animates the delete button of every recorded cell. invalidateViews then rebuilds the
        // rows, which apply the edit state without animation.
        for(Package p : viewsMap.keySet())
        {
            CarrinhoCell cell = viewsMap.get(p);
            cell.showDeleteButton();
        }
        listCompras.invalidateViews();
    }
    
    public void hideAllDeleteButtons()
    {
        listCompras.requestFocus();

        // Same walk as showAllDeleteButtons, hiding the buttons instead.
        for(Package p : viewsMap.keySet())
        {
            CarrinhoCell cell = viewsMap.get(p);
            cell.hideDeleteButton();
        }
        listCompras.invalidateViews();
    }


    public void removePackageFromMap(final Package pkg){
        
        // Dropping the entry keeps later show/hide passes from touching a cell whose package is no
        // longer listed.
        viewsMap.remove(pkg);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
        // A fresh cell is built on every call and receives the manager, this adapter and the
        // parent list.
        CarrinhoCell cell = new CarrinhoCell(activity, carrinhoManager, this, parent);

        final Package atual = (Package) getItem(position);
        
        View vi = cell.getView(atual);

        // Applies the current edit state without animation, so rebuilt rows match the toggle
        // instead of replaying the slide.
        if(activity.isShowEditar()){
            cell.showDeleteButtonWithoutAnimation();
        } else{
            cell.hideDeleteButtonWithoutAnimation();
        }

        // Removing before put replaces the stored key as well as the value, since HashMap.put on
        // an existing key keeps the old key object.
        viewsMap.remove(atual);
        viewsMap.put(atual, cell);
 
        return vi;
    }
    
}
    
    
    /**
     * The adapter reads this when it builds rows.
     */
    public boolean isShowEditar() {
        return showEditar;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The cart is saved on every pause so changes made here survive leaving the screen;
        // onResume reads the file back.
        carrinhoManager.saveCarrinhoToFile();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloads the cart, then fetches cards while the dialog covers the screen until the
        // request ends either way.
        carrinhoManager.loadCarrinhoFromFile();
        final Dialog dialog = evvirex.showDialog();
        GetCreditCardsService.getSavedCardsFromWebServer(evvirex.getProperty("token"), getApplicationContext(),
                new GetCreditCardsService.OnFinishedGettingCardsCallback()
                {
                    @Override
                    public void onSucess()
                    {
                        //Utilizado apenas para popular os Cartões
                        Handler handler = new Handler(Looper.getMainLooper());
                        // Posting to the main looper runs the dismiss on the UI thread, whatever
                        // thread the service calls back on.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMessage)
                    {
                        //Utilizado apenas para popular os Cartões
                        Handler handler = new Handler(Looper.getMainLooper());
                        // No error is shown; the dialog is closed the same way as on success.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dialog.dismiss();
                            }
                        });
                    }
                });
    }
    
    /**
     * Sums getCurrencyValue over the packages and picks the label by count. Two packages worth
     * 10.5 and 4.25 give "R$ 14.75" and "Total (2 itens):"; an empty list gives "R$ 0.00" and
     * "Total (0 itens):".
     */
    public void refreshTotal(List<Package> packages)
    {
        double total = 0;
        for(Package p : packages)
        {
            total += p.getCurrencyValue();
        }
        // String.format uses the default locale, so the decimal separator follows the device; a
        // Brazilian Portuguese locale shows "14,75".
        txtTotal.setText(String.format("R$ %.2f", total));
        
        // Only a count of exactly one uses the singular wording.
        if(packages.size() == 1)
            txtTotalLabel.setText("Total (1 item):");
        else 
            txtTotalLabel.setText("Total (" + packages.size() + " itens):");
            
    }

}
