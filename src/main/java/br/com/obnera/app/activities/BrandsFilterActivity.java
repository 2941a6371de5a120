/*
 * Shows a filter screen for a product list and returns the chosen filters to the caller. It reads
 * the category list, the price bounds and a filter map from the launching intent, or from saved
 * state when recreated, and fills in any missing sort, category or price key with its default.
 * Each filter is a row in a RecyclerView, and tapping a row opens the matching dialog. The
 * dialog's callback writes the choice into the shared filters map and into that row's subtitle,
 * then refreshes the list. The filter button drops the values that equal their defaults before
 * returning the map, and the remove button returns an empty map.
 */
package br.com.obnera.app.activities;

import android.app.Activity;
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

import br.com.obnera.app.R;
import br.com.obnera.app.dialogs.CategoryFilterDialog;
import br.com.obnera.app.dialogs.PriceFilterDialog;
import br.com.obnera.app.dialogs.SortFilterDialog;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Marcas > Filtro
 */
public class BrandsFilterActivity extends MensBaseActivity implements CategoryFilterDialog.OnCategorySelectedListener, PriceFilterDialog.OnPriceSelectedListener, SortFilterDialog.OnSortSelectedListener {

    private RecyclerView recyclerView;
    /**
     * Full price range taken from the intent. It is passed to the price dialog as the bar limits
     * and tells removeDefaultFilters whether the chosen range is the default one.
     */
    private int priceBarMin;
    private int priceBarMax;
    /**
     * Holds the keys "sort", "category", "priceMin" and "priceMax", and is shared by onCreate, the
     * dialog callbacks, removeDefaultFilters and the saved state. Prices start as Integer from the
     * extras but become Double after onSelectPrice, so readers convert them through their string
     * form.
     */
    private HashMap<String, Object> filters;
    private Button removeFilterButton;
    private Button filterButton;
    /**
     * These row models are kept as fields so the dialog callbacks can change their subtitles in
     * place.
     */
    private FilterOption sortOption, categoryOption, hairOption, priceOption;
    private NumberFormat currencyFormat;
    private ArrayList<String> sortOptions = new ArrayList<>();
    private ArrayList<String> categories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter);

        // Prices in the subtitles are formatted as Brazilian real amounts, with a comma for
        // decimals.
        currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
        Bundle extras = getIntent().getExtras();

        // "Todas" comes first as the all-categories choice, and it is also the default value that
        // removeDefaultFilters strips.
        categories.add("Todas");
        // The category list in the extras is optional; without it the dialog offers only "Todas".
        Serializable extraCategories = extras.getSerializable("categories");
        if (extraCategories != null) {
            categories.addAll((ArrayList<String>) extraCategories);
        }

        priceBarMin = extras.getInt("priceMin");
        priceBarMax = extras.getInt("priceMax");

        // These labels are the exact strings stored under "sort". "Sem ordem" is the default, so
        // it is removed before the map is returned.
        sortOptions.add("Sem ordem");
        sortOptions.add("Preço: Menor - Maior");
        sortOptions.add("Preço: Maior - Menor");
        sortOptions.add("Nome: A - Z");
        sortOptions.add("Nome: Z - A");

        // Saved state wins over the intent, so choices made before a recreation are not reset to
        // the caller's original filters.
        if (savedInstanceState != null) {
            // Estado salvo da activity, recupera os filtros.
            filters = (HashMap<String, Object>)savedInstanceState.getSerializable("filters");
        } else {
            // Sem estado salvo da activity, lê os filtros que vieram na intenção.
            filters = (HashMap<String, Object>)extras.getSerializable("filters");
        }

        // After this block all four keys exist, so the rows and dialogs below can read them
        // without checks. For example, an incoming {"category": "Camisas"} gains sort "Sem ordem"
        // plus priceMin and priceMax from the extras.
        if (filters.isEmpty()) {
            filters.put("sort", "Sem ordem");
            filters.put("category", "Todas");
            filters.put("priceMin", extras.getInt("priceMin"));
            filters.put("priceMax", extras.getInt("priceMax"));
        } else {
            if (!filters.containsKey("sort"))
                filters.put("sort", "Sem ordem");
            if (!filters.containsKey("category"))
                filters.put("category", "Todas");
            if (!filters.containsKey("priceMin"))
                filters.put("priceMin", extras.getInt("priceMin"));
            if (!filters.containsKey("priceMax"))
                filters.put("priceMax", extras.getInt("priceMax"));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_arrow_back)
                .color(Color.WHITE)
                .sizeRes(R.dimen.toolbar_icon_size));
        // Volta uma tela sem alterar o filtro original que veio quando a activity foi iniciada
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrandsFilterActivity.this.onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        ArrayList<FilterOption> filterOptions = new ArrayList<>();

        sortOption = new FilterOption();
        sortOption.setTitle("Ordenação");
        // Each subtitle shows the current value from the map, which may be a default filled in
        // above.
        sortOption.setSubTitle(filters.get("sort").toString());

        filterOptions.add(sortOption);

        categoryOption = new FilterOption();
        categoryOption.setTitle("Categoria");
        categoryOption.setSubTitle(filters.get("category").toString());

        filterOptions.add(categoryOption);

        priceOption = new FilterOption();
        priceOption.setTitle("Preço");
        priceOption.setSubTitle("De " + currencyFormat.format(filters.get("priceMin")) + " a " + currencyFormat.format(filters.get("priceMax")));

        filterOptions.add(priceOption);

        // The adapter keeps the same FilterOption objects, so when a callback changes a subtitle
        // the change appears once notifyDataSetChanged runs.
        recyclerView.setAdapter(new FilterListAdapter(this, filterOptions));

        removeFilterButton = (Button) findViewById(R.id.button_remove_filter);
        removeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove todos os filtros
                filters.clear();
                // An empty map goes back to the caller; if it is passed in again, onCreate fills
                // it with every default.
                Intent intent = new Intent();
                intent.putExtra("filters", filters);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        filterButton = (Button) findViewById(R.id.button_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove os filtros default
                removeDefaultFilters();

                // Only a non-default sort, category or price range is returned.
                Intent intent = new Intent();
                intent.putExtra("filters", filters);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Remove os filtros default, ou seja, que não possuem efeito.
     */
    private void removeDefaultFilters() {
        String sortBy = (String)filters.get("sort");
        String category = (String)filters.get("category");
        // Joining the value to an empty string and parsing the result accepts both Integer and
        // Double. For example, Integer 50 gives "50" and then 50.0, while Double 50.0 gives "50.0"
        // and then 50.0.
        double priceMin = Double.valueOf("" + filters.get("priceMin"));
        double priceMax = Double.valueOf("" + filters.get("priceMax"));

        if (sortBy.compareToIgnoreCase("Sem ordem") == 0) {
            filters.remove("sort");
        }

        if (category.compareToIgnoreCase("Todas") == 0) {
            filters.remove("category");
        }

        // The two price keys are removed only as a pair. With a bar of 0–500 and a chosen 0–300,
        // both keys stay.
        if (priceMin == priceBarMin && priceMax == priceBarMax) {
            filters.remove("priceMin");
            filters.remove("priceMax");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Salva o estado da activity
        outState.putSerializable("filters", filters);
    }

    /**
     * Plain title and subtitle holder. The title also becomes the row's tag, which picks the
     * dialog to open.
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

    private class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.ViewHolder> {
        private List<FilterOption> options;
        /**
         * Resource id of the theme's selectableItemBackground, resolved once in the constructor
         * and applied to every row for touch feedback.
         */
        private int mBackground;
        private final TypedValue mTypedValue = new TypedValue();

        public FilterListAdapter(Context context, List<FilterOption> options) {
            this.options = options;
            // Passing true resolves attribute references, so resourceId holds a drawable id.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_filter_list_item, parent, false);
            view.setBackgroundResource(mBackground);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is chosen by comparing the tag set in onBindViewHolder with the
                    // titles used in onCreate, ignoring case. Renaming a title in onCreate means
                    // changing the matching string here as well.
                    String title = (String)v.getTag();
                    if (title.compareToIgnoreCase("Ordenação") == 0) {
                        SortFilterDialog dialog = SortFilterDialog.newInstance(sortOptions, BrandsFilterActivity.this);
                        dialog.show(getSupportFragmentManager(), "SortFilterDialog");
                    } else if (title.compareToIgnoreCase("Categoria") == 0) {
                        CategoryFilterDialog dialog = CategoryFilterDialog.newInstance(categories, BrandsFilterActivity.this);
                        dialog.show(getSupportFragmentManager(), "CategoryFilterDialog");
                    } else if (title.compareToIgnoreCase("Preço") == 0) {
                        Bundle args = new Bundle();
                        // The bar bounds go in as floats. The current selection is parsed from its
                        // string form because the map may hold an Integer or a Double.
                        args.putFloat("barMin", priceBarMin);
                        args.putFloat("barMax", priceBarMax);
                        args.putDouble("min", Double.parseDouble(filters.get("priceMin").toString()));
                        args.putDouble("max", Double.parseDouble(filters.get("priceMax").toString()));
                        PriceFilterDialog dialog = PriceFilterDialog.newInstance(BrandsFilterActivity.this, args);
                        dialog.show(getSupportFragmentManager(), "PriceFilterDialog");
                    }
                }
            });
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final FilterOption option = options.get(position);
            // The tag is set on every bind because a recycled view may now show a different
            // option.
            holder.getView().setTag(option.getTitle());
            holder.getText1().setText(option.getTitle());
            holder.getText2().setText(option.getSubTitle());
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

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
    }

    @Override
    public void onSelectCategory(String category) {
        // Each callback updates both the map and the row model, then redraws the whole list.
        this.categoryOption.setSubTitle(category);
        this.filters.put("category", category);
        this.recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onSelectPrice(double priceMin, double priceMax) {
        // The prices are stored as Double from here on, replacing the Integer values that came
        // from the extras.
        this.filters.put("priceMin", priceMin);
        this.filters.put("priceMax", priceMax);
        this.priceOption.setSubTitle("De " + currencyFormat.format(priceMin) + " a " + currencyFormat.format(priceMax));
        this.recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onSelectSort(String sortOption) {
        this.sortOption.setSubTitle(sortOption);
        this.filters.put("sort", sortOption);
        this.recyclerView.getAdapter().notifyDataSetChanged();
    }
}
