/*
 * Lets the user pick one of three list filters, numbered 1 to 3, and returns the pick to the
 * caller as the int extra "filter" with RESULT_OK. The last pick is kept in a static field so that
 * a new instance of the screen highlights it again; that field lives for the whole process and is
 * shared by every instance. onCreate restores the highlight from that field, then each button's
 * listener updates the highlight, records its number, sets the result and finishes.
 */
package ws.evvirex.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ws.evvirex.core.R;
import ws.evvirex.core.utils.EvvirexCommons;

public class FiltroActivity extends Activity
{
	/**
	 * 0 is the initial value and means no filter has been chosen yet; onCreate turns it into 1.
	 */
	private static int lastFilter;
	
	private EvvirexCommons evvirex;
	
	private ImageView btProxim;
	private ImageView btNumPromos;
	private ImageView btOrdAlf;
	private TextView text1;
	private TextView text2;
	private TextView text3;
	
	public static int getLastFilter()
	{
		return lastFilter;
	}
	
	/**
	 * Accepts any int; values other than 1, 2 or 3 fall to the default case in onCreate, which
	 * leaves all three buttons unselected.
	 */
	public static void setLastFilter( int lastFilter )
	{
		FiltroActivity.lastFilter = lastFilter;
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		this.setContentView( R.layout.pontuar_filtro );
		
		this.evvirex = new EvvirexCommons( this );
		
		this.btProxim = (ImageView) this.findViewById( R.id.pontuarFiltroProximidade );
		this.btNumPromos = (ImageView) this.findViewById( R.id.pontuarFiltroNumPromo );
		this.btOrdAlf = (ImageView) this.findViewById( R.id.pontuarFiltroOrdAlf );
		this.text1 = (TextView) this.findViewById( R.id.pontuarFiltroText1 );
		this.text2 = (TextView) this.findViewById( R.id.pontuarFiltroText2 );
		this.text3 = (TextView) this.findViewById( R.id.pontuarFiltroText3 );
		
		// configura estilo da tela
		this.evvirex.setDefaultFont( this.text1, this.text2, this.text3 );
		// Defaulting to 1 makes the first button, btProxim, appear selected the first time the
		// screen opens.
		if ( FiltroActivity.lastFilter == 0 ) FiltroActivity.lastFilter = 1;
		switch ( FiltroActivity.getLastFilter() )
		{
			case 1:
				this.btProxim.setSelected( true );
				this.btNumPromos.setSelected( false );
				this.btOrdAlf.setSelected( false );
				break;
			
			case 2:
				this.btProxim.setSelected( false );
				this.btNumPromos.setSelected( true );
				this.btOrdAlf.setSelected( false );
				break;
			
			case 3:
				this.btProxim.setSelected( false );
				this.btNumPromos.setSelected( false );
				this.btOrdAlf.setSelected( true );
				break;
			
			default:
				this.btProxim.setSelected( false );
				this.btNumPromos.setSelected( false );
				this.btOrdAlf.setSelected( false );
				break;
		}
		
		this.btProxim.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// deixa selecionado o escolhido e devolve o resultado
				FiltroActivity.this.btProxim.setSelected( true );
				FiltroActivity.this.btNumPromos.setSelected( false );
				FiltroActivity.this.btOrdAlf.setSelected( false );
				
				Intent data = new Intent();
				// The caller reads back the extra key and the number 1, 2 or 3, and setLastFilter
				// must get the same number so the next opening highlights this choice.
				data.putExtra( "filter", 1 );
				FiltroActivity.setLastFilter( 1 );
				FiltroActivity.this.setResult( Activity.RESULT_OK, data );
				
				// Leaving through the back key instead sets no result, so the caller gets
				// RESULT_CANCELED and lastFilter stays unchanged.
				FiltroActivity.this.finish();
			}
		} );
		
		this.btNumPromos.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// deixa selecionado o escolhido e devolve o resultado
				FiltroActivity.this.btProxim.setSelected( false );
				FiltroActivity.this.btNumPromos.setSelected( true );
				FiltroActivity.this.btOrdAlf.setSelected( false );
				
				Intent data = new Intent();
				data.putExtra( "filter", 2 );
				FiltroActivity.setLastFilter( 2 );
				FiltroActivity.this.setResult( Activity.RESULT_OK, data );
				
				FiltroActivity.this.finish();
			}
		} );
		
		this.btOrdAlf.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// deixa selecionado o escolhido e devolve o resultado
				FiltroActivity.this.btProxim.setSelected( false );
				FiltroActivity.this.btNumPromos.setSelected( false );
				FiltroActivity.this.btOrdAlf.setSelected( true );
				
				Intent data = new Intent();
				data.putExtra( "filter", 3 );
				FiltroActivity.setLastFilter( 3 );
				FiltroActivity.this.setResult( Activity.RESULT_OK, data );
				
				FiltroActivity.this.finish();
			}
		} );
	}
	
}
