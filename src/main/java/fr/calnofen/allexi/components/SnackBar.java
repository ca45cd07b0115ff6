package fr.calnofen.allexi.components;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a message at the bottom of the screen that holds the given view.
 */
public class SnackBar {
    private final View mView;

    public SnackBar(@NonNull View view) {
        mView = view;
    }

    /**
     * @param duration a Snackbar length: Snackbar.LENGTH_SHORT, LENGTH_LONG (0) or a time in ms.
     */
    public void show(String message, int duration) {
        // A new Snackbar is made for each call. make looks upward from mView for a parent to show
        // in, so the view must be attached.
        Snackbar.make(mView, message, duration).show();
    }
}
