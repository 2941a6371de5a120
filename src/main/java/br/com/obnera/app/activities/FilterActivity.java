/*
 * Shows the filter options for a product category and returns the chosen filters to the caller as
 * a result. The map `filters` is the single shared state: onCreate fills it from saved state or
 * the intent extras and adds default values, tapping a row opens a dialog, and the dialog calls
 * back through a listener method that writes into the map and refreshes that row. The "Filtrar"
 * button strips entries still equal to their defaults before returning the map, and the remove
 * button returns it emptied.
 */
package br.com.obnera.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import br.com.obnera.app.dialogs.AttributesFilterDialog;
import br.com.obnera.app.dialogs.BrandFilterDialog;
import br.com.obnera.app.dialogs.PriceFilterDialog;
import br.com.obnera.app.dialogs.SortFilterDialog;
import br.com.obnera.app.models.Category;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Each of the four dialogs reports its choice through one of these listener methods. Each method
 * updates `filters` and the subtitle of the matching row.
 */
public class FilterActivity extends MensBaseActivity implements
    BrandFilterDialog.OnBrandSelectedListener,
    PriceFilterDialog.OnPriceSelectedListener,
    AttributesFilterDialog.OnAttributesSelectedListener,
    SortFilterDialog.OnSortSelectedListener {

  private String categoryName;
  private ArrayList<Category.Attribute> attributes;
  /**
   * Keys are "sort", "brand", "priceMin", "priceMax", and slug + "Min" / slug + "Max" for each
   * attribute. Values mix String, Integer and Double, depending on whether they came from defaults
   * or from a dialog.
   */
  private HashMap<String, Object> filters;
  /**
   * Price bounds from the intent extras. They set the price slider range, and removeDefaultFilters
   * treats a price range equal to them as no price filter.
   */
  private int priceBarMax;
  private int priceBarMin;

  private ArrayList<String> sortOptions = new ArrayList<>();
  private ArrayList<String> brands = new ArrayList<>();

  /**
   * Kept as fields so the listener callbacks can change the subtitles in place. attributesOption
   * stays null when the category has no attributes.
   */
  private FilterOption sortOption;
  private FilterOption brandOption;
  private FilterOption priceOption;
  private FilterOption attributesOption;

  /**
   * Adapter para exibir os filtros a serem selecionados
   */
  private class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.ViewHolder> {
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

      public View getView() {
        return view;
      }

      public TextView getText1() {
        return text1;
      }

      public TextView getText2() {
        return text2;
      }
    }

    public FilterListAdapter(Context context, List<FilterOption> options) {
      this.options = options;
      // Resolves the theme's selectable background to a resource id once. Each row then gets it as
      // touch feedback.
      context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
      mBackground = mTypedValue.resourceId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_filter_list_item, parent, false);

      view.setBackgroundResource(mBackground);
      // The listener is set once per inflated view. It dispatches on the tag that onBindViewHolder
      // sets to the row title, so a recycled view always opens the dialog for the row it currently
      // shows.
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String what = (String) v.getTag();

          if (what.compareToIgnoreCase("Ordenação") == 0) {
            SortFilterDialog sortFilterDialog = SortFilterDialog.newInstance(sortOptions, FilterActivity.this);
            sortFilterDialog.show(getSupportFragmentManager(), "SortFilterDialog");
          } else if (what.compareToIgnoreCase("Marca") == 0) {
            BrandFilterDialog brandFilterDialog = BrandFilterDialog.newInstance(brands, FilterActivity.this);
            brandFilterDialog.show(getSupportFragmentManager(), "BrandFilterDialog");
          } else if (what.compareToIgnoreCase("Preço") == 0) {
            Bundle args = new Bundle();
            args.putFloat("barMin", priceBarMin);
            args.putFloat("barMax", priceBarMax);

            // Price values may be Integer (defaults) or Double (after onSelectPrice). Going
            // through toString and parseDouble accepts both, for example Integer 10 becomes "10"
            // and then 10.0.
            args.putDouble("min", Double.parseDouble(filters.get("priceMin").toString()));
            args.putDouble("max", Double.parseDouble(filters.get("priceMax").toString()));

            PriceFilterDialog priceFilterDialog = PriceFilterDialog.newInstance(FilterActivity.this, args);
            priceFilterDialog.show(getSupportFragmentManager(), "PriceFilterDialog");
          } else if (what.compareToIgnoreCase(attributesOption.getTitle()) == 0) {
            Bundle args = new Bundle();

            for (Category.Attribute attribute: attributes) {
              // Each attribute's current range is passed under the same slug + "Min" / slug +
              // "Max" keys used in filters. onSelectAttributes reads the answer back with those
              // same keys.
              args.putInt(attribute.getSlug() + "Min", Integer.parseInt(filters.get(attribute.getSlug() + "Min").toString()));
              args.putInt(attribute.getSlug() + "Max", Integer.parseInt(filters.get(attribute.getSlug() + "Max").toString()));
            }

            args.putSerializable("attributes", attributes);

            AttributesFilterDialog attributesFilterDialog = AttributesFilterDialog.newInstance(FilterActivity.this, args);
            attributesFilterDialog.show(getSupportFragmentManager(), "AttributesFilterDialog");
          }
        }
      });
      ViewHolder viewHolder = new ViewHolder(view);
      return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      FilterOption filterOption = options.get(position);

      // The title doubles as the tag the click listener compares against.
      holder.getView().setTag(filterOption.getTitle());
      holder.getText1().setText(filterOption.getTitle());
      holder.getText2().setText(filterOption.getSubTitle());
    }

    @Override
    public int getItemCount() {
      return options.size();
    }
  }

  /**
   * Cada item da lista contém uma opção de filtragem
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

  private RecyclerView recyclerView;
  private Button removeFilterButton;
  private Button filterButton;
  private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_filter);

    Bundle extras = getIntent().getExtras();
    categoryName = extras.getString("categoryName");
    attributes = (ArrayList<Category.Attribute>) extras.getSerializable("attributes");
    if (attributes == null) {
      attributes = new ArrayList<>();
    }

    brands = (ArrayList<String>) extras.getSerializable("brands");
    // "Todas" goes first as the choice for no brand filter. removeDefaultFilters drops "brand"
    // while it still holds this value.
    brands.add(0, "Todas");

    priceBarMin = extras.getInt("priceMin");
    priceBarMax = extras.getInt("priceMax");

    // SortFilterDialog shows these labels, and the chosen label is stored verbatim under "sort".
    // "Sem ordem" is the default that removeDefaultFilters strips.
    sortOptions.add("Sem ordem");
    sortOptions.add("Preço: Menor - Maior");
    sortOptions.add("Preço: Maior - Menor");
    sortOptions.add("Nome: A - Z");
    sortOptions.add("Nome: Z - A");

    // Saved state takes precedence over the intent, so choices made in dialogs survive the
    // activity being recreated.
    if (savedInstanceState != null) {
      filters = (HashMap<String, Object>) savedInstanceState.getSerializable("filters");
    }
    else {
      filters = (HashMap<String, Object>) extras.getSerializable("filters");
    }

    // An empty map gets every default. A non-empty map may lack keys that removeDefaultFilters
    // dropped for holding default values, so only the missing ones are filled. Every key the rows
    // and dialogs read therefore exists after this block.
    if (filters.isEmpty()) {
      filters.put("sort","Sem ordem");
      filters.put("brand", "Todas");
      filters.put("priceMin", priceBarMin);
      filters.put("priceMax", priceBarMax);

      for (Category.Attribute attribute: attributes) {
        filters.put(attribute.getSlug() + "Min", attribute.getMin());
        filters.put(attribute.getSlug() + "Max", attribute.getMax());
      }
    }
    else {
      if (!filters.containsKey("sort")) {
        filters.put("sort","Sem ordem");
      }
      if (!filters.containsKey("brand")) {
        filters.put("brand", "Todas");
      }
      if (!filters.containsKey("priceMin")) {
        filters.put("priceMin", priceBarMin);
      }
      if (!filters.containsKey("priceMax")) {
        filters.put("priceMax", priceBarMax);
      }

      for (Category.Attribute attribute: attributes) {
        if (!filters.containsKey(attribute.getSlug() + "Min")) {
          filters.put(attribute.getSlug() + "Min", attribute.getMin());
        }
        if (!filters.containsKey(attribute.getSlug() + "Max")) {
          filters.put(attribute.getSlug() + "Max", attribute.getMax());
        }
      }
    }

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    toolbar.setNavigationIcon(
        new IconicsDrawable(this)
            .icon(GoogleMaterial.Icon.gmd_arrow_back)
            .color(Color.WHITE)
            .sizeRes(R.dimen.toolbar_icon_size)
    );

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });

    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));

    ArrayList<FilterOption> filterOptions = new ArrayList<>();

    sortOption = new FilterOption();
    sortOption.setTitle("Ordenação");
    sortOption.setSubTitle(filters.get("sort").toString());

    filterOptions.add(sortOption);

    brandOption = new FilterOption();
    brandOption.setTitle("Marca");
    brandOption.setSubTitle(filters.get("brand").toString());

    filterOptions.add(brandOption);

    priceOption = new FilterOption();
    priceOption.setTitle("Preço");
    // With the pt-BR currency format, a range of 10 to 250 reads as "De R$ 10,00 a R$ 250,00".
    priceOption.setSubTitle("De " + currencyFormat.format(filters.get("priceMin")) + " a " + currencyFormat.format(filters.get("priceMax")));

    filterOptions.add(priceOption);

    // The attributes row is added only when the category has attributes, which is why
    // attributesOption can be null.
    if (!attributes.isEmpty()) {
      attributesOption = new FilterOption();

      String title = "";
      String subtitle = "";

      int i = 1;

      for (Category.Attribute attribute: attributes) {
        // Names and ranges are joined with ", " except after the last one. For example, attributes
        // named A (1–10) and B (2–5) give the title "A, B" and the subtitle "A: 1~10, B: 2~5".
        title = title + attribute.getName() + (i  == attributes.size() ? "" : ", ");
        subtitle = subtitle + attribute.getName() + ": " + filters.get(attribute.getSlug() + "Min") + "~" + filters.get(attribute.getSlug() + "Max") +  (i  == attributes.size() ? "" : ", ");
        ++i;
      }

      attributesOption.setTitle(title);
      attributesOption.setSubTitle(subtitle);

      filterOptions.add(attributesOption);
    }

    recyclerView.setAdapter(new FilterListAdapter(this, filterOptions));

    removeFilterButton = (Button) findViewById(R.id.button_remove_filter);
    removeFilterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Returns an empty map as the result. No defaults are added here.
        filters.clear();

        Intent intent = new Intent();
        intent.putExtra("filters", filters);
        setResult(FragmentActivity.RESULT_OK, intent);

        finish();
      }
    });

    filterButton = (Button) findViewById(R.id.button_filter);
    filterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Removes every entry still at its default, so the returned map holds only filters the
        // user changed.
        removeDefaultFilters();

        Intent intent = new Intent();
        intent.putExtra("filters", filters);
        setResult(FragmentActivity.RESULT_OK, intent);

        finish();
      }
    });

    ObneraApplication application = (ObneraApplication) getApplication();
    mTracker = application.getDefaultTracker();
  }

  private Tracker mTracker;

  @Override
  protected void onResume() {
    super.onResume();

    // Includes the category in the screen name so each category's filter screen is counted
    // separately.
    mTracker.setScreenName(getClass().getSimpleName() + " - " + categoryName);
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  private void removeDefaultFilters() {
    // Both casts hold because onCreate guarantees "sort" and "brand" exist as strings.
    String sort = (String) filters.get("sort");
    String brand = (String) filters.get("brand");

    if (sort.compareToIgnoreCase("Sem ordem") == 0) {
      filters.remove("sort");
    }
    if (brand.compareToIgnoreCase("Todas") == 0) {
      filters.remove("brand");
    }

    // Each value is turned into a string and parsed as a Double, so Integer and Double entries
    // compare alike. For example, priceBarMin 10 against Integer 10 gives "10" and then 10.0,
    // which is equal. Both bounds are removed only if both match, so a range like 10–120 under
    // bounds 10–250 keeps both keys.
    if (priceBarMin == Double.valueOf("" + filters.get("priceMin")) &&
        priceBarMax == Double.valueOf("" + filters.get("priceMax"))) {
      filters.remove("priceMin");
      filters.remove("priceMax");
    }

    for (Category.Attribute attribute: attributes) {
      // Same rule per attribute: its Min and Max keys go only when both equal the attribute's own
      // bounds.
      if (attribute.getMin() == Double.valueOf("" + filters.get(attribute.getSlug() + "Min")) &&
          attribute.getMax() == Double.valueOf("" + filters.get(attribute.getSlug() + "Max"))) {
        filters.remove(attribute.getSlug() + "Min");
        filters.remove(attribute.getSlug() + "Max");
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the map with the dialog choices so onCreate can restore them instead of the intent's
    // copy.
    outState.putSerializable("filters", filters);
  }

  @Override
  public void onSelectBrand(String name) {
    // The adapter holds these same FilterOption objects, so changing the subtitle and notifying
    // redraws the row.
    brandOption.setSubTitle(name);
    filters.put("brand", name);
    recyclerView.getAdapter().notifyDataSetChanged();
  }

  @Override
  public void onSelectPrice(double minSelected, double maxSelected) {
    // Stored as Double, unlike the Integer defaults, which is why readers of these keys parse via
    // strings.
    filters.put("priceMin", minSelected);
    filters.put("priceMax", maxSelected);

    priceOption.setSubTitle("De " + currencyFormat.format(minSelected) + " a " + currencyFormat.format(maxSelected));
    recyclerView.getAdapter().notifyDataSetChanged();
  }

  @Override
  public void onSelectAttributes(Bundle response) {
    String subtitle = "";

    int i = 1;

    for (Category.Attribute attribute: attributes) {
      // The dialog's response uses the same slug-based keys that were sent to it.
      filters.put(attribute.getSlug() + "Min", response.getInt(attribute.getSlug() + "Min"));
      filters.put(attribute.getSlug() + "Max", response.getInt(attribute.getSlug() + "Max"));

      // The subtitle is rebuilt from the response in the same "name: min~max" form used in
      // onCreate.
      subtitle = subtitle + attribute.getName() + ": " + response.getInt(attribute.getSlug() + "Min") + "~" + response.getInt(attribute.getSlug() + "Max") + (i  == attributes.size() ? "" : ", ");
      ++i;
    }

    attributesOption.setSubTitle(subtitle);
    recyclerView.getAdapter().notifyDataSetChanged();
  }

  @Override
  public void onSelectSort(String sortType) {
    sortOption.setSubTitle(sortType);
    filters.put("sort", sortType);
    recyclerView.getAdapter().notifyDataSetChanged();
  }
}
