/*
 * Lists the user's saved credit cards as rendered card views, each with a delete button. The
 * caller's list backs the adapter, and addAllItems and removeItemAt change it while notifying
 * RecyclerView of the exact range. Binding sets the card's top margin by position, masks the
 * number, picks one of two color styles and maps the flag text to a CreditCardView type id.
 * Deleting takes three steps: a confirmation dialog, then a cancelable progress dialog while
 * WebService.deleteCard runs, then removal of the row only when the server call succeeds. On
 * success the row is found again by object, because positions may have shifted while the request
 * was running.
 */
package br.com.obnera.app.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import br.com.obnera.app.R;
import br.com.obnera.app.models.CreditCard;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.MeasureUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.vinaygaba.creditcardview.CreditCardView;

import java.util.ArrayList;

import org.json.JSONObject;

public class CreditCardViewAdapter extends RecyclerView.Adapter<CreditCardViewAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<CreditCard> items;
    /**
     * Converted to pixels once, from 24dp and 16dp. The first card gets the larger gap above it.
     */
    private final int firstMarginTop;
    private final int othersMarginTop;

    public CreditCardViewAdapter(Context context, ArrayList<CreditCard> items) {
        this.context = context;
        this.items = items;
        this.firstMarginTop = MeasureUtils.dpToPx(context, 24);
        this.othersMarginTop = MeasureUtils.dpToPx(context, 16);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends to the end and reports only the new positions as inserted, so rows already shown are
     * not rebound.
     */
    public void addAllItems(ArrayList<CreditCard> creditCardArrayList) {
        int initial = items.size();
        items.addAll(creditCardArrayList);
        notifyItemRangeInserted(initial, creditCardArrayList.size());
    }

    /**
     * Removes one row and announces it, so later rows shift up by one position. When the first row
     * goes, the new first row is rebound to get the first-card margin.
     */
    public void removeItemAt(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        // The emptiness check avoids reporting a change at position 0 when the last card was just
        // removed.
        if (position == 0 && !items.isEmpty()) {
            notifyItemChanged(0);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_credit_card, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final CreditCard creditCard = items.get(position);

        // The margin is set on every bind because a recycled holder keeps the margin of the
        // position it showed before. Position 0 gets firstMarginTop and every other position gets
        // othersMarginTop.
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) holder.creditCardView.getLayoutParams();
        layoutParams.topMargin = position==0?firstMarginTop:othersMarginTop;
        holder.creditCardView.setLayoutParams(layoutParams);

        // Only the last digits are known here, so twelve asterisks are placed in front of them.
        // Last digits of 4321 give "************4321".
        holder.creditCardView.setCardNumber("************"+creditCard.getLastDigits());
        holder.creditCardView.setCardName(creditCard.getName());
        // Month and year are joined as their getters return them, with a slash and no padding.
        holder.creditCardView.setExpiryDate(creditCard.getMonth()+"/"+creditCard.getYear());

        // Each branch sets the background and all five text colors, so a recycled view never keeps
        // part of the other style.
        if (creditCard.isClubeDaMensCard()) {
            holder.creditCardView.setBackgroundResource(R.drawable.clube_cardbackground);
            final int textColor = context.getResources().getColor(R.color.textColorPrimary);
            holder.creditCardView.setHintTextColor(textColor);
            holder.creditCardView.setCardNameTextColor(textColor);
            holder.creditCardView.setCardNumberTextColor(textColor);
            holder.creditCardView.setExpiryDateTextColor(textColor);
            holder.creditCardView.setValidTillTextColor(textColor);
        } else {
            holder.creditCardView.setBackgroundResource(R.drawable.cardbackground);
            final int textColor = Color.parseColor("#cccccc");
            holder.creditCardView.setHintTextColor(textColor);
            holder.creditCardView.setCardNameTextColor(textColor);
            holder.creditCardView.setCardNumberTextColor(textColor);
            holder.creditCardView.setExpiryDateTextColor(textColor);
            holder.creditCardView.setValidTillTextColor(textColor);
        }

        // Card type ids as understood by CreditCardView
        if (creditCard.getFlag().compareToIgnoreCase("visa")==0) {
            // compareToIgnoreCase returning 0 means the flag equals the name apart from case, so
            // "VISA" and "Visa" both select type 0.
            holder.creditCardView.setType(0);
        } else if (creditCard.getFlag().compareToIgnoreCase("mastercard")==0) {
            holder.creditCardView.setType(1);
        } else if (creditCard.getFlag().compareToIgnoreCase("amex")==0) {
            holder.creditCardView.setType(2);
        } else if (creditCard.getFlag().compareToIgnoreCase("elo")==0) {
            holder.creditCardView.setType(5);
        } else if (creditCard.getFlag().compareToIgnoreCase("dinersclub")==0) {
            holder.creditCardView.setType(4);
        } else if (creditCard.getFlag().compareToIgnoreCase("jcb")==0) {
            holder.creditCardView.setType(7);
        } else if (creditCard.getFlag().compareToIgnoreCase("unionpay")==0) {
            holder.creditCardView.setType(6);
        } else {
            // Any flag not matched above, including an empty one, falls to type 8.
            holder.creditCardView.setType(8);
        }

        holder.deleteButton.setImageDrawable(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_delete)
                .colorRes(android.R.color.white)
                .sizeDp(24));
        // A new listener is attached on every bind. It captures this row's creditCard object
        // rather than its position.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String extraMsg = "";
                // Cards for which isClubeDaMensCard() is true get an extra warning appended to the
                // confirmation message.
                if (creditCard.isClubeDaMensCard()) {
                    extraMsg = " Este cartão está associado a sua assinatura do Clube da Men's e ao removê-lo sua assinatura será imediatamente cancelada.";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle("Atenção!")
                        .setMessage("Você tem certeza que deseja remover o cartão?"+extraMsg)
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final ProgressDialog progressDialog = new ProgressDialog(context);
                                progressDialog.setIndeterminate(true);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                // Back can cancel the progress dialog but a touch outside cannot.
                                // Canceling calls WebService.cancelDeleteCard, and the row then
                                // stays in the list.
                                progressDialog.setCancelable(true);
                                progressDialog.setTitle("Removendo cartão");
                                progressDialog.setMessage("Aguarde...");
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        WebService.cancelDeleteCard();
                                    }
                                });
                                progressDialog.show();

                                // The arguments are the success listener, the error listener, the
                                // card id and the isClubeDaMensCard() flag, in that order.
                                WebService.deleteCard(new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            // Positions shift after earlier removals, so look the card up again
                                            int currentPosition = items.indexOf(creditCard);
                                            // A negative index means the card is no longer in the
                                            // list, so nothing is removed, but the progress dialog
                                            // is still dismissed.
                                            if (currentPosition >= 0) {
                                                removeItemAt(currentPosition);
                                            }
                                            progressDialog.dismiss();
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // On failure the list is left as it was, and a toast
                                            // asks the user to try again.
                                            Toast.makeText(context,"Não foi possível remover o seu cartão. Por favor, tente novamente.", Toast.LENGTH_LONG).show();
                                            progressDialog.dismiss();
                                        }
                                    },
                                    creditCard.getId(),
                                    creditCard.isClubeDaMensCard());

                                // The confirmation dialog closes at once. The progress dialog
                                // stays until the response, the error or a cancel.
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                final AlertDialog dialog = builder.create();
                // The buttons are recolored in the show callback because AlertDialog.getButton
                // only returns them once the dialog has been created and shown.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorAccent));
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorAccent));
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Holds the card view and its delete button, looked up once when the row is inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CreditCardView creditCardView;
        public final ImageButton deleteButton;

        public ViewHolder(View itemView) {
            super(itemView);
            this.creditCardView = (CreditCardView) itemView.findViewById(R.id.credit_card_view);
            this.deleteButton = (ImageButton) itemView.findViewById(R.id.delete_button);
        }
    }
}
