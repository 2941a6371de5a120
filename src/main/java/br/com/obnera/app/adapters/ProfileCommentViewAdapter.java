/*
 * Shows the user's comments as cards, each with a product photo, product name, a row of five star
 * slots, a publish date and the comment text. The adapter keeps the list it was given and grows it
 * through addAllItems, which tells RecyclerView only about the appended range. onCreateViewHolder
 * inflates a card and ViewHolder caches its child views; onBindViewHolder then fills them from the
 * Comment at that position. Tapping a card reads the product id stored in the card's tag and opens
 * ProductActivity with it as the "id" extra.
 */
package br.com.obnera.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.activities.ProductActivity;
import br.com.obnera.app.models.Comment;
import br.com.obnera.app.models.ProductPhoto;

import com.android.volley.toolbox.NetworkImageView;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

public class ProfileCommentViewAdapter extends RecyclerView.Adapter<ProfileCommentViewAdapter.ViewHolder> {

    /**
     * Used both to start ProductActivity and to build the star views and their drawables.
     */
    private final Context context;
    /**
     * The caller's list is stored directly, so the caller and this adapter share one list.
     */
    private final ArrayList<Comment> items;
    /**
     * A single listener serves every card; the tag set in onBindViewHolder is what tells the cards
     * apart.
     */
    private View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent productActivity = new Intent(context, ProductActivity.class);
            // The tag's text must parse as an integer; onBindViewHolder always stores a product id
            // there.
            productActivity.putExtra("id", Integer.valueOf(view.getTag().toString()));
            context.startActivity(productActivity);
        }
    };

    public ProfileCommentViewAdapter(Context context, ArrayList<Comment> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void addAllItems(ArrayList<Comment> commentArrayList) {
        // The old size is the first new position: with 10 items and 4 appended, rows 10 to 13 are
        // announced. An empty input announces a range of zero.
        int initial = items.size();
        this.items.addAll(commentArrayList);
        this.notifyItemRangeInserted(initial, commentArrayList.size());
    }

    @Override
    public ProfileCommentViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is not attached to parent because RecyclerView adds it itself; parent only
        // supplies the layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_profile_comment, parent, false);
        return new ProfileCommentViewAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProfileCommentViewAdapter.ViewHolder holder, int position) {
        Comment item = items.get(position);

        holder.itemView.setClickable(true);
        // Each bind overwrites the tag, so a recycled card opens the product of its current row.
        holder.itemView.setTag(item.getProduct().getId());
        holder.itemView.setOnClickListener(cardClickListener);

        // Photo
        ProductPhoto featuredPhoto = item.getProduct().getFeaturedPhoto();
        if (featuredPhoto != null) {
            holder.productPhoto.setImageUrl(featuredPhoto.getUrl370(), ObneraApplication.getInstance().getImageLoader());
        } else {
            // A null URL clears the photo a recycled holder kept from its previous row.
            holder.productPhoto.setImageUrl(null, ObneraApplication.getInstance().getImageLoader());
        }
        // The placeholder shows while the image loads and again if loading fails.
        holder.productPhoto.setDefaultImageResId(R.drawable.ic_client_avatar_placeholder);
        holder.productPhoto.setErrorImageResId(R.drawable.ic_client_avatar_placeholder);

        // Name
        if (!item.getProduct().getName().isEmpty()) {
            holder.productName.setText(item.getProduct().getName());
        } else {
            holder.productName.setText("*Produto removido");
        }

        // Rate
        int rate = item.getRate();
        // Stars left over from a recycled holder are cleared first; otherwise the row would gain
        // five more stars on each rebind.
        holder.starsContainer.removeAllViews();
        // Both drawables are built once per bind and shared by every star view in the row.
        IconicsDrawable fullStar = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_star)
                .colorRes(R.color.colorPrimary)
                .sizeRes(R.dimen.product_rating_star_size);
        IconicsDrawable outlineStar = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_star_border)
                .colorRes(R.color.colorPrimary)
                .sizeRes(R.dimen.product_rating_star_size);
        // Full stars are drawn for rate, then outline stars up to five: a rate of 3 gives three
        // full and two outline stars. A rate of 0 gives five outlines, and a rate above 5 gives
        // that many full stars and no outlines.
        for (int j = 0; j < rate; j++) {
            ImageView starImageView = new ImageView(context);
            starImageView.setImageDrawable(fullStar);
            holder.starsContainer.addView(starImageView);
        }
        for (int j = rate; j < 5; j++) {
            ImageView starImageView = new ImageView(context);
            starImageView.setImageDrawable(outlineStar);
            holder.starsContainer.addView(starImageView);
        }

        // PublishDate
        holder.publishDate.setText(item.getPublishDate());

        // Text
        holder.text.setText(item.getComment());
        // Resource id 0 removes any background from the text view.
        holder.text.setBackgroundResource(0);
    }

    /**
     * Looks up the card's child views once per created card, so binding does not search the view
     * tree.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Hides RecyclerView.ViewHolder's own itemView field; both refer to the view passed to the
         * constructor.
         */
        public final View itemView;
        public final NetworkImageView productPhoto;
        public final TextView productName;
        public final LinearLayout starsContainer;
        public final TextView publishDate;
        public final TextView text;

        public ViewHolder(View view) {
            super(view);
            itemView = view;
            productPhoto = (NetworkImageView) itemView.findViewById(R.id.productPhoto);
            productName = (TextView) itemView.findViewById(R.id.productName);
            starsContainer = (LinearLayout) itemView.findViewById(R.id.starsContainer);
            publishDate = (TextView) itemView.findViewById(R.id.publishDate);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }
}
