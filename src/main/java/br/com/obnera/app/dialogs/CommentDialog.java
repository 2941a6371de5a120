/*
 * Collects a star rating and a required comment, then reports both to a listener. The starting
 * rating and text come from the arguments, defaulting to 5 and empty. onCreateDialog fills the
 * form, keeps the label beside the bar in step with the rating, and tints the bar. Sending happens
 * through the Enviar button, whose handler is attached once the dialog is shown so that an empty
 * comment can keep the dialog open with an error, or through the keyboard's Done action.
 */
package br.com.obnera.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.obnera.app.R;

public class CommentDialog extends DialogFragment {

    private OnCommentFinishedListener onCommentFinishedListener;
    /**
     * The starting rating, read in onCreate and then used only to set up the bar and its label.
     */
    private int rating;
    private String comment;

    public static CommentDialog newInstance(OnCommentFinishedListener onCommentFinishedListener, int rating, String comment) {
        Bundle args = new Bundle();
        args.putInt("rating", rating);
        args.putString("comment", comment);

        CommentDialog commentDialog = new CommentDialog();
        commentDialog.setOnCommentFinishedListener(onCommentFinishedListener);
        commentDialog.setArguments(args);
        return commentDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        this.rating = args.getInt("rating", 5);
        this.comment = args.getString("comment", "");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_comment, null);

        final EditText commentTextView = (EditText) view.findViewById(R.id.comment);
        commentTextView.setText(this.comment);

        final TextView ratingBarTextView = (TextView) view.findViewById(R.id.ratingbar_text);
        // Label for the starting rating; any value outside 2 to 5, such as 0, 1 or 7, gets the
        // last label.
        if (this.rating == 5) {
            ratingBarTextView.setText("Ótimo!");
        } else if (this.rating == 4) {
            ratingBarTextView.setText("Muito bom!");
        } else if (this.rating == 3) {
            ratingBarTextView.setText("Bom!");
        } else if (this.rating == 2) {
            ratingBarTextView.setText("Não gostei...");
        } else {
            ratingBarTextView.setText("Péssimo...");
        }

        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingbar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // A rating below 1 is pushed back to 1. RatingBar then reports the change, calling
                // this listener again with 1, which sets the lowest label. A non-whole value such
                // as 3.5 also gets the last label.
                if(rating < 1f) {
                    ratingBar.setRating(1f);
                } else if (rating == 5f) {
                    ratingBarTextView.setText("Ótimo!");
                } else if (rating == 4f) {
                    ratingBarTextView.setText("Muito bom!");
                } else if (rating == 3f) {
                    ratingBarTextView.setText("Bom!");
                } else if (rating == 2f) {
                    ratingBarTextView.setText("Não gostei...");
                } else  {
                    ratingBarTextView.setText("Péssimo...");
                }
            }
        });
        // Set after the listener is attached so the label follows it; a starting rating of 0 is
        // raised to 1 this way.
        ratingBar.setRating(this.rating);

        Drawable progress = ratingBar.getProgressDrawable();
        // MULTIPLY mode combines the tint with the drawable's own colors rather than replacing
        // them.
        DrawableCompat.setTint(progress, Color.parseColor("#b4d25a"));
        DrawableCompat.setTintMode(ratingBar.getProgressDrawable(), PorterDuff.Mode.MULTIPLY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Avaliar")
            .setView(view)
            .setPositiveButton("Enviar", null) // Set on show listener to avoid auto-dismiss.
            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    dialog.dismiss();
                }
            });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                // A View.OnClickListener on the button replaces the dialog's own click handling,
                // so the dialog stays open unless dismiss is called below.
                final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text is trimmed only to test for blankness; the listener receives
                        // the untrimmed text.
                        String comment = commentTextView.getEditableText().toString().trim();
                        if (comment.isEmpty()) {
                            commentTextView.setError("Campo obrigatório!");
                        } else {
                            // The cast truncates the rating, so 3.5 is reported as 3.
                            onCommentFinishedListener.onCommentFinished((int)ratingBar.getRating(), commentTextView.getEditableText().toString());
                            dialog.dismiss();
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        commentTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Blank text returns false without setting an error, so only the button path shows
                // the required-field message.
                if (actionId == EditorInfo.IME_ACTION_DONE && commentTextView.getEditableText().toString().trim().length() > 0) {
                    String comment = commentTextView.getEditableText().toString().trim();
                    if (comment.isEmpty()) {
                        commentTextView.setError("Campo obrigatório!");
                    } else {
                        onCommentFinishedListener.onCommentFinished((int)ratingBar.getRating(), commentTextView.getEditableText().toString());
                        dialog.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });

        return dialog;
    }

    /**
     * Receives the whole-number rating and the comment text exactly as typed.
     */
    public interface OnCommentFinishedListener {
        void onCommentFinished(int rating, String comment);
    }

    public void setOnCommentFinishedListener(OnCommentFinishedListener onCommentFinishedListener) {
        this.onCommentFinishedListener = onCommentFinishedListener;
    }
}
