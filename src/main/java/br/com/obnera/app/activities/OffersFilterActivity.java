/*
 * Shows four filter rows (sort, category, price range, discount range) built from a map of filters
 * passed in the launching intent, lets the user change each one through a dialog, and returns the
 * map as the activity result. onCreate fills any missing keys with defaults taken from the intent
 * extras, then builds one FilterOption per row and hands them to a FilterListAdapter. Tapping a
 * row opens the matching dialog, whose callback updates both the map and that row's subtitle and
 * then redraws the list. The filter button strips entries that still equal their defaults before
 * returning, the remove button returns an empty map, and the map is kept in saved instance state.
 */
package br.com.obnera.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.dialogs.CategoryFilterDialog;
import br.com.obnera.app.dialogs.DiscountFilterDialog;
import br.com.obnera.app.dialogs.PriceFilterDialog;
import br.com.obnera.app.dialogs.SortFilterDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class OffersFilterActivity extends MensBaseActivity implements CategoryFilterDialog.OnCategorySelectedListener,
																	  PriceFilterDialog.OnPriceSelectedListener,
																	  SortFilterDialog.OnSortSelectedListener,
																	  DiscountFilterDialog.OnDiscountSelectedListener {
	
	/**
	 * Holds the keys "sort", "category", "priceMin", "priceMax", "discountMin" and "discountMax",
	 * all six present from the end of onCreate until a button strips them. Numbers may be Integer
	 * (from extras) or Double (from the price dialog), so readers go through toString before
	 * parsing.
	 */
	private HashMap<String, Object> filters;
	
	private FilterOption sortOption;
	private FilterOption categoryOption;
	private FilterOption priceOption;
	private FilterOption discountOption;
	
	private Button filterButton;
	private Button removeFilterButton;
	
	/**
	 * Full slider range from the intent extras, used both as dialog bounds and to detect an
	 * untouched range in removeDefaultFilters.
	 */
	private int priceBarMin;
	private int priceBarMax;
	
	private int discountBarMin;
	private int discountBarMax;
	
	private ArrayList<String> sortOptions = new ArrayList<String>();
	private ArrayList<String> categories = new ArrayList<String>();
	
	/**
	 * Formats prices as Brazilian real currency for the price row subtitle.
	 */
	private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
	
	private Tracker mTracker;
	
	// private function to remove default filters
	private void removeDefaultFilters() {
		// Requires all six keys to be present, as onCreate guarantees. The ""+ concatenation lets
		// Integer and Double values both parse, e.g. Integer 10 becomes "10" and then 10.0, which
		// compares equal to an int bar minimum of 10.
		String sortBy = (String)filters.get("sort");
		String category = (String) filters.get("category");
		double priceMin = Double.valueOf(""+filters.get("priceMin"));
		double priceMax = Double.valueOf(""+filters.get("priceMax"));
		double discountMin = Double.valueOf(""+filters.get("discountMin"));
		double discountMax = Double.valueOf(""+filters.get("discountMax"));
		
		if(sortBy.compareToIgnoreCase("Sem ordem") == 0){
			filters.remove("sort");
		}
		
		if(category.compareToIgnoreCase("Todas") == 0){
			filters.remove("category");
		}
		
		// Both ends must match the bar bounds to drop the range; with bars 0..500 and a selection
		// of 0..300 both keys stay.
		if(priceMin == priceBarMin && priceMax == priceBarMax){
			filters.remove("priceMin");
			filters.remove("priceMax");
		}
		
		if(discountMin == discountBarMin && discountMax == discountBarMax){
			filters.remove("discountMin");
			filters.remove("discountMax");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);
		
		Bundle data = this.getIntent().getExtras();
		
		// Added first, so the category dialog lists the no-filter choice at the top, ahead of the
		// categories passed in.
		categories.add("Todas");
		
		// This local shadows the categories field, hence the explicit this. on the next lines.
		Serializable categories = data.getSerializable("categories");
		if (categories != null) {
			this.categories.addAll((ArrayList<String>) categories);
		}
		
		// Assumes the launching intent carries extras; getInt yields 0 for any key that is absent.
		priceBarMin = data.getInt("priceMin");
		priceBarMax = data.getInt("priceMax");
		discountBarMin = data.getInt("discountMin");
		discountBarMax = data.getInt("discountMax");
		
		sortOptions.add("Sem ordem");
		sortOptions.add("Preço: Menor - Maior");
		sortOptions.add("Preço: Maior - Menor");
		sortOptions.add("Desconto: Menor - Maior");
		sortOptions.add("Desconto: Maior - Menor");
		sortOptions.add("Nome: A - Z");
		sortOptions.add("Nome: Z - A");
		
		// Restored state takes precedence over the intent, so selections made before the activity
		// was recreated survive.
		if(savedInstanceState != null){
			filters = (HashMap<String, Object>)savedInstanceState.getSerializable("filters");
		} else {
			filters = (HashMap<String, Object>)data.getSerializable("filters");
		}
		
		// The map must be non-null. An empty map means no filters, so every default is written;
		// otherwise only missing keys are filled, which completes a map this screen returned
		// earlier with defaults stripped.
		if(filters.isEmpty()) {
			filters.put("sort", "Sem ordem");
			filters.put("category", "Todas");
			filters.put("priceMin", data.getInt("priceMin"));
			filters.put("priceMax", data.getInt("priceMax"));
			filters.put("discountMin", data.getInt("discountMin"));
			filters.put("discountMax", data.getInt("discountMax"));
		} else {
			// check if have sort by field set
			if (!filters.containsKey("sort")){
				filters.put("sort", "Sem ordem");
			}
			
			// check if have category field set
			if (!filters.containsKey("category")){
				filters.put("category", "Todas");				
			}
			
			// check if have priceMin field set
			if(!filters.containsKey("priceMin")){
				filters.put("priceMin", data.getInt("priceMin"));
			}
			
			// check if have priceMax field set
			if(!filters.containsKey("priceMax")){
				filters.put("priceMax", data.getInt("priceMax"));
			}
			
			// check if have discountMin field set
			if(!filters.containsKey("discountMin")){
				filters.put("discountMin", data.getInt("discountMin"));
			}
			
			// check if have discountMax field set
			if(!filters.containsKey("discountMax")){
				filters.put("discountMax", data.getInt("discountMax"));
			}
		}
		
		// setup action bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(new IconicsDrawable(this)
					                .icon(GoogleMaterial.Icon.gmd_arrow_back)
					                .color(Color.WHITE)
					                .sizeRes(R.dimen.toolbar_icon_size));
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
        });
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        
        List<FilterOption> filterOptions = new ArrayList<FilterOption>();
		
		sortOption = new FilterOption();
		sortOption.setTitle("Ordenação");
		// Subtitles are read from the map after defaults are filled, so each row shows either the
		// prior selection or its default.
		sortOption.setSubTitle(filters.get("sort").toString());
		filterOptions.add(sortOption);
		
		categoryOption = new FilterOption();
		categoryOption.setTitle("Categoria");
		categoryOption.setSubTitle(filters.get("category").toString());
		filterOptions.add(categoryOption);
		
		priceOption = new FilterOption();
		priceOption.setTitle("Preço");
		// NumberFormat.format accepts any Number, so Integer defaults and Double selections both
		// render.
		priceOption.setSubTitle("De "+currencyFormat.format(filters.get("priceMin")) + " a " + currencyFormat.format(filters.get("priceMax")));
		filterOptions.add(priceOption);
		
		discountOption = new FilterOption();
		discountOption.setTitle("Desconto");
		// Discount values are shown as stored, followed by a percent sign.
		discountOption.setSubTitle("De "+filters.get("discountMin")+"% a "+filters.get("discountMax")+"%");
		filterOptions.add(discountOption);
		
        FilterListAdapter adapter = new FilterListAdapter(this, filterOptions);
        recyclerView.setAdapter(adapter);
        
        removeFilterButton = (Button) findViewById(R.id.button_remove_filter);
        removeFilterButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// An empty result map means no filters; on the next launch it triggers the full
				// default fill in onCreate.
				filters.clear();
				Intent data = new Intent();
				data.putExtra("filters", filters);
				setResult(RESULT_OK, data);
				finish();
			}
        	
        });
		
        filterButton = (Button) findViewById(R.id.button_filter);
        filterButton.setOnClickListener(new View.OnClickListener(){
        	
			@Override
			public void onClick(View v) {
				
				// Must run before the map is sent so the default labels and full ranges are not
				// returned as filters.
				removeDefaultFilters();
				Intent data = new Intent();
				data.putExtra("filters", filters);
				setResult(RESULT_OK, data);
				finish();
			}
        	
        });
        
   	 	// obtain the shared Tracker instance.
        ObneraApplication application = (ObneraApplication) getApplication();
        mTracker = application.getDefaultTracker();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The screen name is set before every screen view hit, so each resume is reported under
		// this class's simple name.
		mTracker.setScreenName(this.getClass().getSimpleName());
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// The map saved here is read back in onCreate ahead of the intent extras.
		outState.putSerializable("filters", filters);
	}
	
	/**
	 * Row model: the title is both the visible label and the tag used to pick a dialog on click;
	 * the subtitle shows the current value.
	 */
	private class FilterOption {
		private String title;
		private String subTitle;
		
		public String getTitle() {
			return title;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}
		
		public String getSubTitle() {
			return subTitle;
		}
		
		public void setSubTitle(String subTitle) {
			this.subTitle = subTitle;
		}
	}
	
	/**
	 * Adapter over the four rows; a single click listener per created view dispatches on the
	 * view's tag.
	 */
	private class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.ViewHolder>{
		
		private List<FilterOption> options;
		
		private int mBackground;
		private final TypedValue mTypedValue = new TypedValue();
		
		public class ViewHolder extends RecyclerView.ViewHolder {
			private View view;
			private TextView text1;
			private TextView text2;
			
			public ViewHolder(View itemView) {
				super(itemView);
				view = itemView;
				text1 = (TextView) itemView.findViewById(R.id.text1);
				text2 = (TextView) itemView.findViewById(R.id.text2);
			}
			
			public View getView(){
				return view;
			}
			
			public TextView getText1(){
				return text1;
			}
			
			public TextView getText2(){
				return text2;
			}
		}
		
		public FilterListAdapter(Context context, List<FilterOption> items) {
			options = items;
			// The theme's selectableItemBackground is resolved once here and applied to every
			// inflated row to give touch feedback.
			context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
			mBackground = mTypedValue.resourceId;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_filter_list_item, parent, false);
			view.setBackgroundResource(mBackground);
			view.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					// The tag is the row title set in onBindViewHolder, so the titles given in
					// onCreate must match these four strings exactly or a click does nothing.
					String what = (String) view.getTag();
					
					if(what.compareToIgnoreCase("Ordenação") == 0){
						SortFilterDialog dialog = SortFilterDialog.newInstance(sortOptions, OffersFilterActivity.this);
						dialog.show(getSupportFragmentManager(), "SortFilterDialog");
					} else if(what.compareToIgnoreCase("Categoria") == 0){
						CategoryFilterDialog dialog = CategoryFilterDialog.newInstance(categories, OffersFilterActivity.this);
						dialog.show(getSupportFragmentManager(), "CategoryFilterDialog");
					} else if(what.compareToIgnoreCase("Preço") == 0){
						Bundle args = new Bundle();
						// Slider bounds are passed as floats and the current selection as doubles
						// parsed from text, because the stored value may be an Integer or a
						// Double.
						args.putFloat("barMin", priceBarMin);
						args.putFloat("barMax", priceBarMax);
						args.putDouble("min", Double.parseDouble(filters.get("priceMin").toString()));
						args.putDouble("max", Double.parseDouble(filters.get("priceMax").toString()));
						PriceFilterDialog dialog = PriceFilterDialog.newInstance(OffersFilterActivity.this, args);
						dialog.show(getSupportFragmentManager(), "PriceFilterDialog");
					} else if(what.compareToIgnoreCase("Desconto") == 0){
						Bundle args = new Bundle();
						args.putFloat("barMin", discountBarMin);
						args.putFloat("barMax", discountBarMax);
						// Discount values are stored as ints, both from the extras and from
						// onSelectDiscount, so they parse as integers here.
						args.putInt("min", Integer.parseInt(filters.get("discountMin").toString()));
						args.putInt("max", Integer.parseInt(filters.get("discountMax").toString()));
						DiscountFilterDialog dialog = DiscountFilterDialog.newInstance(OffersFilterActivity.this, args);
						dialog.show(getSupportFragmentManager(), "DiscountFilterDialog");
					}
				}
			});
			ViewHolder holder = new ViewHolder(view);
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder view, int position) {
			FilterOption option = options.get(position);
			// The tag is reset on every bind because recycled views may previously have shown
			// another row.
			view.getView().setTag(option.getTitle());
			view.getText1().setText(option.getTitle());
			view.getText2().setText(option.getSubTitle());
		}

		@Override
		public int getItemCount() {
			return options.size();
		}
	}

	@Override
	public void onSelectCategory(String category) {
		// Each selection callback updates both the map and the row model, then
		// notifyDataSetChanged redraws all four rows to show the new subtitle.
		categoryOption.setSubTitle(category);
		filters.put("category", category);
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onSelectPrice(double min, double max) {
		// Price values are stored as Double from here on, replacing any Integer defaults that came
		// from the extras.
		filters.put("priceMin", min);
		filters.put("priceMax", max);
		priceOption.setSubTitle("De "+currencyFormat.format(min) + " a " + currencyFormat.format(max));
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onSelectSort(String sortOption) {
		// The parameter shadows the sortOption field, so the row model is reached through this.
		this.sortOption.setSubTitle(sortOption);
		filters.put("sort", sortOption);
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onSelectDiscount(int min, int max) {
		filters.put("discountMin", min);
		filters.put("discountMax", max);
		discountOption.setSubTitle("De "+min+"% a "+max+"%");
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Assigned in onCreate; the selection callbacks use it to refresh the list, so they rely on
	 * onCreate having run.
	 */
	private RecyclerView recyclerView;
}
