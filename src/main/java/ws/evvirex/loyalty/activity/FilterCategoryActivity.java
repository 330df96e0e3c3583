/*
 * Shows a checkable, searchable list of store categories, loaded in the background with the saved
 * token, and returns the checked ones to the caller. Categories passed in under
 * CATEGORIES_SELECTED are pre-checked once the list arrives. Applying puts the checked ones in the
 * result under RETURN_CATEGORIES with RESULT_OK, and the back button returns RESULT_CANCELED. The
 * checked state lives on the shared Categoria objects in items, and search builds adapters over
 * subsets of those same objects, so checks made while a search is active are kept.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.model.Categoria;
import ws.evvirex.core.ui.EditTextEvvirex;
import ws.evvirex.core.ui.TextViewEvvirex;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.service.GetCategoryService;

public class FilterCategoryActivity extends Activity {

	
	public static final String RETURN_CATEGORIES = "return.categories";
	public static final String CATEGORIES_SELECTED = "categories.selected";
	
	
	/**
	 * Master list, filled only by the background task's onPostExecute. Filtered adapters hold
	 * sublists of these same objects.
	 */
	List<Categoria> items = new ArrayList<Categoria>();
	CategoryAdapter adapter;
	ListView categoryList;
	ImageView btnVoltarPrincipal;
	ImageButton filterApply;
	EditTextEvvirex categorySearch;
	ImageButton filterLimpar;
	/**
	 * Stays null when the intent has no extras. It is matched against loaded categories with
	 * contains, so it relies on Categoria.equals.
	 */
	ArrayList<Categoria> selected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_category);
		// Must be set before getCategories runs, because doInBackground reads the token through
		// it.
		evvirex = new EvvirexCommons(this);
		categoryList = (ListView) findViewById(R.id.categoryList);
		btnVoltarPrincipal = (ImageView) findViewById(R.id.btnVoltarPrincipal);
		btnVoltarPrincipal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				FilterCategoryActivity.this.finish();
			}
		});
		filterApply = (ImageButton) findViewById(R.id.filterApply);
		filterApply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applyFilter();

			}
		});
		categorySearch = (EditTextEvvirex) findViewById(R.id.filterTextBuscar);
		// Cleared before the watcher is attached, so this setText does not trigger a filter pass.
		categorySearch.setText("");
		categorySearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				filterCategories(categorySearch.getText().toString());
				
			}
		});
		

		filterLimpar = (ImageButton) findViewById(R.id.filterLimpar);
		filterLimpar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearFilter();

			}
		});
		
		Bundle extra = getIntent().getExtras();
		if(extra != null)
		{
			this.selected =(ArrayList<Categoria>) extra.getSerializable(CATEGORIES_SELECTED);
		}
		// Runs once per onCreate. The task appends to items and never clears it.
		getCategories().execute();
	}
	
	/**
	 * Walks the full list, not the search results, so checked categories hidden by the current
	 * search are still returned. The incoming intent is reused, so the caller's extras come back
	 * alongside the result; the list is empty when nothing is checked.
	 */
	private void applyFilter() {
		Intent toReturn = getIntent();
		ArrayList<Categoria> categorias = new ArrayList<Categoria>();
		for(Categoria cat : this.items)
		{
			if(cat.isChecked())
			{
				categorias.add(cat);
			}
		}
		Bundle bnd = new Bundle();
		bnd.putSerializable(RETURN_CATEGORIES, categorias);
		toReturn.putExtras(bnd);
		setResult(Activity.RESULT_OK, toReturn);
		finish();
	}

	public void clearFilter()
	{
		for(Categoria p : this.items)
		{
			p.setChecked(false);
		}
		// Rebinds to the full list even when search text is still in the box. Before the list has
		// loaded there is no adapter yet.
		if(this.adapter != null)
			this.adapter.updateItems(this.items);
	}
	
	
	/**
	 * Matching ignores case and accents: input "cafe" matches "Café" because both sides go through
	 * removeAccents and toLowerCase. Whitespace-only input counts as empty and shows everything.
	 * The match uses the untrimmed input, so any leading or trailing spaces must also appear in
	 * the name.
	 */
	public void filterCategories(String input)
	{
		// Local list that shadows the field. It stays null on the show-all branch.
		List<Categoria> items = null;  
		if(input.trim().length() > 0)
		{
			items = new ArrayList<Categoria>();
			for(Categoria p : this.items)
			{
				if(removeAccents(p.getName()).toLowerCase().contains(removeAccents(input).toLowerCase()))
				{
					items.add(p);
				}
			}
			adapter = new CategoryAdapter(this, items, onCategoryClicked);
		}
		else
		{
			adapter = new CategoryAdapter(this, this.items, onCategoryClicked);
		}
		if(adapter != null && (this.items != null || items != null))
		categoryList.setAdapter(adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_filter_category, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	
	
	/**
	 * Finds the equal entry in the activity's full list and copies the checked flag onto it.
	 * Returns at once while the list is still empty.
	 */
	OnCategoryClicked onCategoryClicked = new OnCategoryClicked() {
		
		@Override
		public void categoryClicked(Categoria clicked) {
			if(items != null && items.size() > 0)
			for(int i = 0 ; i < items.size(); i++)
			{
				Categoria c = items.get(i);
				if(c.equals(clicked))
				{
					items.get(i).setChecked(clicked.isChecked());
					break;
				}
			}
			else
			{
				return;
			}
			
		}
	};
	
	/**
	 * Each getView inflates a fresh row instead of reusing convertView. Check state is read from
	 * Categoria, so it survives scrolling.
	 */
	class CategoryAdapter extends BaseAdapter
	{

		Context mContext;
		List<Categoria> items;
		OnCategoryClicked onCategoryClicked;
		
		CategoryAdapter(Context context, List<Categoria> items, OnCategoryClicked onCategoryClicked)
		{
			this.items = items;
			this.mContext = context;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they change when the list is filtered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Categoria cat = items.get(position);
			View view = getLayoutInflater().inflate(R.layout.row_category, parent, false);
			final CheckBox checked = (CheckBox) view.findViewById(R.id.categoryChecked);
			checked.setChecked(cat.isChecked());
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap anywhere on the row is forwarded to the checkbox, which toggles it and
					// runs its listener below.
					checked.performClick();
				}
			});
			checked.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stores the new checkbox state on the model object itself, which is what
					// applyFilter reads later.
					cat.setChecked(checked.isChecked());
					if(onCategoryClicked != null){
						onCategoryClicked.categoryClicked(cat);
					}
				}
			});
			TextViewEvvirex name = (TextViewEvvirex) view.findViewById(R.id.categoryName);
			name.setText(cat.getName());
			return view;
		}

		/**
		 * Swaps in a new list and redraws the rows without creating a new adapter.
		 */
		public void updateItems(List<Categoria> items2) {
			this.items = items2;
			this.notifyDataSetChanged();
			
		}
		
	}
	
	public interface OnCategoryClicked
	{
		public void categoryClicked(Categoria clicked);
	}
	
	
	/**
	 * A new task is built on each call because an AsyncTask instance can execute only once. The
	 * network call runs on a worker thread and onPostExecute runs on the UI thread. The list is
	 * shown only when the response has a "result" object whose status is 1; a missing status
	 * defaults to 999 and counts as failure. Malformed entries are logged and skipped.
	 */
	protected AsyncTask<Void, Void, JSONObject> getCategories()
	{
		return new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				String token = evvirex.getProperty("token");
				return GetCategoryService.getCategories(token);
			}
			
			@Override
			protected void onPostExecute(JSONObject ret)
			{
				if(ret != null)
				{
					JSONObject result = JsonUtils.getJsonObjForName(ret, "result", null);
					if(result != null)
					{
						int status = JsonUtils.getIntForName(result, "status", 999);
						if(status == 1){
							JSONArray list = JsonUtils.getJsonArrForName(result, "storeCategories", null);
							if(list != null)
							{
								for(int i = 0 ; i < list.length(); i++)
								{
									try {
										JSONObject obj = list.getJSONObject(i);
										Categoria atual = new Categoria(obj);
										items.add(atual);
									} catch (JSONException e) {
										Log.e("extrato", "erro processando item "+i+" do retorno.");
									}
								}
							}
							
							// Pre-checks loaded categories that equal one the caller passed in.
							if(selected != null && selected.size() > 0)
							{
								for(Categoria cat : items)
								{
									if(selected.contains(cat))
									{
										cat.setChecked(true);
									}
								}
							}
							
							adapter = new CategoryAdapter(FilterCategoryActivity.this, items, onCategoryClicked);
							categoryList.setAdapter(adapter);
						}
					}
				}
			}
		};
	}
	
	/**
	 * NFD splits "é" into "e" plus a combining accent, and the regex then drops every non-ASCII
	 * character, leaving "e". Non-ASCII characters with no ASCII base are removed entirely.
	 */
	String removeAccents(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
		}

	private EvvirexCommons evvirex;
	
	
	
	
}
