/*
 * Fills a grid or list of square cells, one per product instance value, such as a size. Sold-out
 * values are drawn with the unavailable background and a light text color, and the others with the
 * available style. One constructor can first cut the caller's list down to sold-out values only.
 * getView reuses a recycled TextView when one is offered, and builds a fixed 72dp cell otherwise.
 */
package br.com.obnera.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.obnera.app.R;
import br.com.obnera.app.models.ProductInstance;
import br.com.obnera.app.utils.MeasureUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class ProductInstanceAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<ProductInstance.ProductInstanceValue> items;
    private boolean unavailableOnly = false;

    public ProductInstanceAdapter(Context context,
                                  ArrayList<ProductInstance.ProductInstanceValue> items,
                                  boolean unavailableOnly) {
        super();

        this.context = context;
        this.items = items;
        this.unavailableOnly = unavailableOnly;

        // With unavailableOnly set, every value that is not sold out is dropped. Removing through
        // the iterator avoids ConcurrentModificationException. Since items is the caller's own
        // list, the caller sees these removals too.
        if (unavailableOnly) {
            Iterator<ProductInstance.ProductInstanceValue> iterator = items.iterator();
            while (iterator.hasNext()) {
                ProductInstance.ProductInstanceValue item = iterator.next();
                if (!item.isSoldOut()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Keeps every value, sold out or not.
     */
    public ProductInstanceAdapter(Context context,
                                  ArrayList<ProductInstance.ProductInstanceValue> items) {
        this(context, items, false);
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
        // The row id is the value's own id, not its position.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;

        // No recycled view is available, so a 72dp by 72dp centered TextView is built. A recycled
        // view already has this size and gravity.
        if (convertView == null) {
            final int size = MeasureUtils.dpToPx(context, 72);

            textView = new TextView(context);
            textView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            textView.setGravity(Gravity.CENTER);
        } else {
            textView = (TextView) convertView;
        }

        ProductInstance.ProductInstanceValue productInstanceValue = items.get(position);
        // Colors and background are set on every call, because a recycled cell may still carry the
        // other style.
        if (productInstanceValue.isSoldOut()) {
            textView.setBackgroundResource(R.drawable.shape_background_instance_unavailable);
            textView.setTextColor(Color.parseColor("#ebebeb"));
        } else {
            textView.setBackgroundResource(R.drawable.shape_background_instance_available);
            textView.setTextColor(context.getResources().getColor(R.color.textColorPrimary));
        }
        textView.setText(productInstanceValue.getValue());

        return textView;
    }
}
