/*
 * Lists the user's orders. Each row shows status, number, tracking code, total and date, and has a
 * button that opens OrderActivity for that order. Each labelled line is built as "label + value"
 * and set as spannable text, then styled in place with spans: the label is bold, and when a
 * tracking link exists the code becomes an underlined, colored, clickable link. The caller's list
 * backs the adapter, and addAllItems appends to it.
 */
package br.com.obnera.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.obnera.app.R;
import br.com.obnera.app.activities.OrderActivity;
import br.com.obnera.app.models.Order;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OrderViewAdapter extends RecyclerView.Adapter<OrderViewAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<Order> items;
    /**
     * Formats totals with Brazilian real conventions: the R$ symbol, dot grouping and a comma
     * decimal.
     */
    private final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt","BR"));

    public OrderViewAdapter(Context context, ArrayList<Order> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends to the end and reports only the new positions as inserted.
     */
    public void addAllItems(ArrayList<Order> orderArrayList) {
        int initial = items.size();
        items.addAll(orderArrayList);
        notifyItemRangeInserted(initial, orderArrayList.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_order, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Order order = items.get(position);

        final String strStatus = "Status: ";
        String strAll = strStatus + order.getStatus();
        // BufferType.SPANNABLE makes getText return a Spannable that can be cast and given spans
        // in place. The bold span covers only the label, which is characters 0 to 8 of "Status: ".
        holder.statusTextView.setText(strAll, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) holder.statusTextView.getText();
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, strStatus.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        final String strNumber = "Número: ";
        strAll = strNumber + order.getNumber();
        holder.numberTextView.setText(strAll, TextView.BufferType.SPANNABLE);
        spannable = (Spannable) holder.numberTextView.getText();
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, strNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The label is 16 characters long, so the link spans below run from index 16 to the end of
        // the text and cover only the code.
        final String strTrackingCode = "Cód. rastream.: ";
        strAll = strTrackingCode + order.getTrackingCode();
        holder.trackingCodeTextView.setText(strAll, TextView.BufferType.SPANNABLE);
        spannable = (Spannable) holder.trackingCodeTextView.getText();
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, strTrackingCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The code becomes a link only when a tracking link is present. An empty link leaves plain
        // text.
        if (!order.getTrackingLink().isEmpty()) {
            spannable.setSpan(new UnderlineSpan(), strTrackingCode.length(), strAll.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(order.getTrackingLink()));
                    // A chooser lets the user pick which app opens the tracking URL.
                    context.startActivity(Intent.createChooser(intent, "Abrir com"));
                }
            }, strTrackingCode.length(), strAll.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorAccent)), strTrackingCode.length(), strAll.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A ClickableSpan receives no taps unless the TextView uses LinkMovementMethod.
            holder.trackingCodeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // A recycled row may still have a movement method from an earlier row that had a link,
            // so it is cleared here.
            holder.trackingCodeTextView.setMovementMethod(null);
        }

        final String strTotal = "Valor total: ";
        // A total of 1234.5 is shown as "Valor total: R$ 1.234,50", and only the first 13
        // characters are bold.
        strAll = strTotal + currencyFormat.format(order.getTotal());
        holder.totalTextView.setText(strAll, TextView.BufferType.SPANNABLE);
        spannable = (Spannable) holder.totalTextView.getText();
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, strTotal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.dateTextView.setText(order.getDate());

        // The button carries only the order id, as the "orderId" extra, to OrderActivity.
        holder.detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, OrderActivity.class);
                intent.putExtra("orderId", order.getId());
                context.startActivity(intent);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView statusTextView;
        public final TextView dateTextView;
        public final TextView numberTextView;
        public final TextView trackingCodeTextView;
        public final TextView totalTextView;
        public final Button detailsButton;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.statusTextView = (TextView) itemView.findViewById(R.id.status);
            this.dateTextView = (TextView) itemView.findViewById(R.id.date);
            this.numberTextView = (TextView) itemView.findViewById(R.id.number);
            this.trackingCodeTextView = (TextView) itemView.findViewById(R.id.tracking_code);
            this.totalTextView = (TextView) itemView.findViewById(R.id.total);
            this.detailsButton = (Button) itemView.findViewById(R.id.details_button);
        }
    }
}
