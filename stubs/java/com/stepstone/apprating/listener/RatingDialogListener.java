// Stand-in for the apprating listener, written from this app's callers.
package com.stepstone.apprating.listener;

public interface RatingDialogListener {
    void onPositiveButtonClicked(int rate, String comment);
    void onNegativeButtonClicked();
    void onNeutralButtonClicked();
}
