package fr.calnofen.allexi.components;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fr.calnofen.allexi.main.CommandFragment;
import fr.calnofen.allexi.model.PlaceModel;
import fr.calnofen.allexi.utils.PlaceUtils;

/**
 * The search bar of the main screen: the departure and destination fields, each with its progress
 * bar, and the places they show. A tap on a field opens the address search for that end.
 */
public class Searchbar {
    private final CommandFragment   mFragment;
    private final View              mSearchbar;
    /** Follows the view's visibility when built, then the last setVisible/setHidden/fastHide. */
    private boolean                 isVisible;
    private TextView                mDepart;
    private TextView                mArrivee;
    private ProgressBar             mProgressStart;
    private ProgressBar             mProgressEnd;
    private PlaceModel              mStartPlace;
    private PlaceModel              mEndPlace;

    public Searchbar(@NonNull CommandFragment fragment, @NonNull View searchbar) {
        mFragment   = fragment;
        mSearchbar  = searchbar;
        // This starts from the view's state; afterwards only this class's calls move it.
        isVisible   = searchbar.getVisibility() == View.VISIBLE;
    }

    public void setAdresses(@NonNull TextView depart, @NonNull TextView arrivee) {
        mDepart     = depart;
        mArrivee    = arrivee;
        mDepart.setOnClickListener(v -> openSearch(true));
        mArrivee.setOnClickListener(v -> openSearch(false));
    }

    public void setProgresses(@NonNull ProgressBar progressStart, @NonNull ProgressBar progressEnd) {
        mProgressStart  = progressStart;
        mProgressEnd    = progressEnd;
    }

    /**
     * Opens the address search for the departure (isFrom) or the destination; the bar slides out
     * while the search is shown.
     */
    private void openSearch(boolean isFrom) {
        if (!mFragment.isAdded()) return;
        // The static flag tells the search which end its result fills, so it must be set before
        // the search opens.
        CommandFragment.Companion.setIS_SEARCHING_FROM(isFrom);
        setHidden();
        mFragment.setSearchAddress(true, false);
    }

    public void setVisible() {
        // The guard stops repeated calls from restarting the slide-in animation.
        if (!isVisible) {
            isVisible = true;
            // This drops a slide-out under way; its end listener then finds isVisible true and
            // leaves the bar shown.
            mSearchbar.clearAnimation();
            mSearchbar.setVisibility(View.VISIBLE);
            Animation slide = AnimationUtils.loadAnimation(mSearchbar.getContext(), com.welremex.tessa.demo.R.anim.item_slide_top_to_bottom);
            mSearchbar.startAnimation(slide);
        }
    }

    public void setHidden() {
        if (isVisible) {
            // isVisible() is false at once; GONE comes when the slide-out ends, unless the bar was
            // shown again meanwhile.
            isVisible = false;
            Animation slide = AnimationUtils.loadAnimation(mSearchbar.getContext(), com.welremex.tessa.demo.R.anim.item_slide_top_to_out);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) { if (!isVisible) mSearchbar.setVisibility(View.GONE); }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            mSearchbar.startAnimation(slide);
        }
    }

    /** Hides the bar at once, without animation (an animation under way is dropped). */
    public void fastHide() {
        // This is set before clearAnimation, so a cleared slide-out that ends now still leaves the
        // bar GONE.
        isVisible = false;
        mSearchbar.clearAnimation();
        mSearchbar.setVisibility(View.GONE);
    }

    public boolean isVisible() { return isVisible; }

    public void setStartPlace(@Nullable PlaceModel place) {
        mStartPlace = place;
        // Before setAdresses only the place is kept; the field shows it only at the next set.
        if (mDepart != null) mDepart.setText(describe(place));
    }

    public void setEndPlace(@Nullable PlaceModel place) {
        mEndPlace = place;
        if (mArrivee != null) mArrivee.setText(describe(place));
    }

    /** Empties the departure: its hint shows again. */
    public void resetStartPlace() { setStartPlace(null); }

    public void resetEndPlace() { setEndPlace(null); }

    @Nullable
    public PlaceModel getStartPlace() { return mStartPlace; }

    @Nullable
    public PlaceModel getEndPlace() { return mEndPlace; }

    /**
     * Empty means no place has been set, whatever the field's text.
     */
    public boolean isDepartEmpty() { return mStartPlace == null; }

    public boolean isArriveeEmpty() { return mEndPlace == null; }

    public void setDepartHint(String hint) { if (mDepart != null) mDepart.setHint(hint); }

    public void setArriveeHint(String hint) { if (mArrivee != null) mArrivee.setHint(hint); }

    public void setDepartProgressVisible() { setProgress(mProgressStart, true); }

    public void setDepartProgressHidden() { setProgress(mProgressStart, false); }

    public void setArriveeProgressVisible() { setProgress(mProgressEnd, true); }

    public void setArriveeProgressHidden() { setProgress(mProgressEnd, false); }

    private static void setProgress(@Nullable ProgressBar progress, boolean visible) {
        // Progress bars not yet given by setProgresses are skipped.
        if (progress != null) progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The full address ("Gare - 1 Rue A, 75001 Paris"); the short description when the place has
     * none; empty for no place.
     */
    private static String describe(@Nullable PlaceModel place) {
        if (place == null) return "";
        String address = PlaceUtils.INSTANCE.getFormatedAddress(place);
        // A blank address falls back to the trimmed short description. A non-blank address is
        // returned untrimmed.
        if (address == null || address.trim().isEmpty()) address = PlaceUtils.INSTANCE.getPlaceDesc(place).trim();
        return address;
    }
}
