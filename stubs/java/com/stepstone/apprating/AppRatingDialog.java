// Stand-in for the apprating dialog, written from this app's callers.
package com.stepstone.apprating;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.stepstone.apprating.listener.RatingDialogListener;

import java.util.List;

public class AppRatingDialog {

    private final AlertDialog dialog;

    private AppRatingDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        // Shows a plain AlertDialog, unlike the library, which shows its dialog as a fragment that
        // Android restores after a configuration change.
        dialog.show();
    }

    public static class Builder {
        private int positive, negative, neutral, stars, rating, title, animation;
        private int starColor, noteColor, titleColor, descColor, hintColor, commentColor, commentBg;
        private String description, comment;
        private List<String> notes;

        public Builder setPositiveButtonText(int id) { positive = id; return this; }
        public Builder setNegativeButtonText(int id) { negative = id; return this; }
        public Builder setNeutralButtonText(int id) { neutral = id; return this; }
        public Builder setNumberOfStars(int n) { stars = n; return this; }
        public Builder setDefaultRating(int n) { rating = n; return this; }
        public Builder setTitle(int id) { title = id; return this; }
        public Builder setDescription(String s) { description = s; return this; }
        public Builder setDefaultComment(String s) { comment = s; return this; }
        public Builder setStarColor(int id) { starColor = id; return this; }
        public Builder setNoteDescriptionTextColor(int id) { noteColor = id; return this; }
        public Builder setTitleTextColor(int id) { titleColor = id; return this; }
        public Builder setDescriptionTextColor(int id) { descColor = id; return this; }
        public Builder setHintTextColor(int id) { hintColor = id; return this; }
        public Builder setCommentTextColor(int id) { commentColor = id; return this; }
        public Builder setCommentBackgroundColor(int id) { commentBg = id; return this; }
        public Builder setWindowAnimation(int style) { animation = style; return this; }
        public Builder setNoteDescriptions(List<String> list) { notes = list; return this; }

        public AppRatingDialog create(Activity activity) {
            final RatingDialogListener listener = (RatingDialogListener) activity;
            int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.setPadding(pad, pad / 2, pad, 0);

            TextView desc = new TextView(activity);
            desc.setText(description);
            desc.setTextColor(activity.getColor(descColor));
            layout.addView(desc);

            final RatingBar bar = new RatingBar(activity);
            bar.setNumStars(stars);
            bar.setStepSize(1);
            bar.setRating(rating);
            bar.setProgressTintList(ColorStateList.valueOf(activity.getColor(starColor)));
            layout.addView(bar, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

            final TextView note = new TextView(activity);
            note.setTextColor(activity.getColor(noteColor));
            layout.addView(note, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            RatingBar.OnRatingBarChangeListener onRate = new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float value, boolean fromUser) {
                    note.setText(value >= 1 ? notes.get((int) value - 1) : "");
                }
            };
            onRate.onRatingChanged(bar, bar.getRating(), false);
            bar.setOnRatingBarChangeListener(onRate);

            final EditText edit = new EditText(activity);
            edit.setText(comment);
            edit.setHintTextColor(activity.getColor(hintColor));
            edit.setTextColor(activity.getColor(commentColor));
            edit.setBackgroundColor(activity.getColor(commentBg));
            layout.addView(edit);

            SpannableString text = new SpannableString(activity.getString(title));
            text.setSpan(new ForegroundColorSpan(activity.getColor(titleColor)), 0, text.length(), 0);
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        listener.onPositiveButtonClicked((int) bar.getRating(), edit.getText().toString());
                    else if (which == DialogInterface.BUTTON_NEGATIVE)
                        listener.onNegativeButtonClicked();
                    else
                        listener.onNeutralButtonClicked();
                }
            };
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(text).setView(layout)
                    .setPositiveButton(positive, onClick).setNegativeButton(negative, onClick)
                    .setNeutralButton(neutral, onClick).create();
            dialog.getWindow().setWindowAnimations(animation);
            return new AppRatingDialog(dialog);
        }
    }
}
