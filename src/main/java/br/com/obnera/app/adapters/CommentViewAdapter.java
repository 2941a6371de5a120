/*
 * Shows a list of product comments, one row per Comment, with the client's avatar, a display name,
 * a five-star rating, the publish date and the text. The caller's list backs the adapter directly:
 * RecyclerView reads its size through getItemCount, and onBindViewHolder reads the item at each
 * position to fill a recycled ViewHolder. Rows loaded later are appended through addAllItems.
 * Tapping an avatar opens ProfileActivity for that comment's client. A single shared click
 * listener reads the client id that onBindViewHolder stores in the avatar view's tag.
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
import br.com.obnera.app.activities.ProfileActivity;
import br.com.obnera.app.models.Comment;
import br.com.obnera.app.widgets.CircularNetworkImageView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

public class CommentViewAdapter extends RecyclerView.Adapter<CommentViewAdapter.ViewHolder> {
    private final Context context;
    /**
     * Same list object the caller passed in, not a copy. Positions index straight into it, and
     * addAllItems grows it in place.
     */
    private final ArrayList<Comment> items;

    public CommentViewAdapter(Context context, ArrayList<Comment> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends to the end and announces only the new range, so existing rows are not rebound. With
     * 10 rows and 3 new comments, positions 10 to 12 are reported as inserted.
     */
    public void addAllItems(ArrayList<Comment> commentArrayList) {
        int initial = items.size();
        items.addAll(commentArrayList);
        notifyItemRangeInserted(initial, commentArrayList.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_product_comment, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Comment comment = items.get(position);

        // Avatar
        holder.avatarImageView.setImageUrl(
                comment.getClient().getMainPhoto().getUrl70(),
                ObneraApplication.getInstance().getImageLoader());
        // The placeholder shows while the avatar URL loads and stays if loading fails.
        holder.avatarImageView.setDefaultImageResId(R.drawable.ic_client_avatar_placeholder);
        holder.avatarImageView.setErrorImageResId(R.drawable.ic_client_avatar_placeholder);
        // The client id rides in the tag so that one shared avatarClickListener can tell which
        // row's avatar was tapped.
        holder.avatarImageView.setTag(comment.getClient().getId());
        holder.avatarImageView.setClickable(true);
        holder.avatarImageView.setOnClickListener(avatarClickListener);

        // Name
        if (!comment.getClientPublicName().isEmpty()) {
            // A non-empty public name wins. An empty one falls back to the client's full name.
            holder.clientNameTextView.setText(comment.getClientPublicName());
        } else {
            holder.clientNameTextView.setText(comment.getClient().getFullName());
        }

        // Stars
        int rate = comment.getRate();
        // A recycled holder still holds the stars of the row it showed before, so they are cleared
        // before new ones are added.
        holder.ratingStarsLayout.removeAllViews();
        // Filled stars come first, then outlined ones up to five. A rate of 3 gives three filled
        // and two outlined, and a rate of 5 or more gives only filled stars.
        for (int i = 0; i < rate; i++) {
            ImageView starImageView = new ImageView(context);
            starImageView.setImageDrawable(new IconicsDrawable(context)
                    .icon(GoogleMaterial.Icon.gmd_star)
                    .colorRes(R.color.colorPrimary)
                    .sizeRes(R.dimen.product_rating_star_size));
            holder.ratingStarsLayout.addView(starImageView);
        }
        for (int i = rate; i < 5; i++) {
            ImageView starImageView = new ImageView(context);
            starImageView.setImageDrawable(new IconicsDrawable(context)
                    .icon(GoogleMaterial.Icon.gmd_star_border)
                    .colorRes(R.color.colorPrimary)
                    .sizeRes(R.dimen.product_rating_star_size));
            holder.ratingStarsLayout.addView(starImageView);
        }

        // Date
        holder.dateTextView.setText(comment.getPublishDate());

        // Comment
        holder.commentTextView.setText(comment.getComment());
        // Resource id 0 removes any background from the comment text.
        holder.commentTextView.setBackgroundResource(0);

        // Divider
        holder.itemView.setBackgroundResource(R.drawable.shape_background_bottom_divider);
    }

    /**
     * Turns the tag set in onBindViewHolder back into an int through toString and Integer.valueOf,
     * and sends it as the "clientId" extra.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("clientId", Integer.valueOf(v.getTag().toString()));
            context.startActivity(intent);
        }
    };

    /**
     * Looks up each child view once, when the row is inflated, so binding needs no findViewById
     * calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final CircularNetworkImageView avatarImageView;
        public final TextView clientNameTextView;
        public final LinearLayout ratingStarsLayout;
        public final TextView dateTextView;
        public final TextView commentTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.avatarImageView = (CircularNetworkImageView) itemView.findViewById(R.id.client_avatar);
            this.clientNameTextView = (TextView) itemView.findViewById(R.id.client_name);
            this.ratingStarsLayout = (LinearLayout) itemView.findViewById(R.id.rating_stars);
            this.dateTextView = (TextView) itemView.findViewById(R.id.date);
            this.commentTextView = (TextView) itemView.findViewById(R.id.comment);
        }
    }
}
