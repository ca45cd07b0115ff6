/*
 * Wraps a toolbar view owned by a CommandFragment. It shows and hides the toolbar with slide
 * animations and gives access to its title text and back button. The isVisible flag records the
 * last requested state, so repeated show or hide calls do nothing. Hiding sets the view to GONE
 * only after the exit animation ends.
 */
package fr.calnofen.allexi.components;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.R;

import fr.calnofen.allexi.main.CommandFragment;

/**
 * Custom toolbar component
 */
public class Toolbar {
    private final CommandFragment   mFragment;
    /**
     * Starts false, so the first setVisible call always runs the entry slide, and a setHidden call
     * before it does nothing.
     */
    private boolean                 isVisible = false;
    private final View              mToolbar;
    private final TextView          mTitle;
    private final View              mBack;

    public Toolbar(@NonNull CommandFragment fragment, @NonNull View toolbar) {
        mFragment   = fragment;
        mToolbar    = toolbar;
        mTitle      = mToolbar.findViewById(R.id.title);
        mBack       = mToolbar.findViewById(com.welremex.tessa.demo.R.id.back);
    }

    public void setVisible() {
        if (!isVisible) {
            isVisible = true;
            // Made visible before the slide starts so the entry animation is drawn.
            mToolbar.setVisibility(View.VISIBLE);
            Animation slide = AnimationUtils.loadAnimation(mFragment.getContext(), com.welremex.tessa.demo.R.anim.item_slide_top_to_bottom);
            mToolbar.startAnimation(slide);
        }
    }

    public void setHidden() {
        if (isVisible) {
            // The flag changes immediately rather than when the slide ends, so isVisible already
            // reports false while the toolbar is still on screen.
            isVisible = false;
            Animation slide = AnimationUtils.loadAnimation(mFragment.getContext(), com.welremex.tessa.demo.R.anim.item_slide_top_to_out);
            mToolbar.startAnimation(slide);
            // GONE is applied in onAnimationEnd, so the view stays drawn for the whole exit slide.
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) { mToolbar.setVisibility(View.GONE); }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
    }

    public boolean isVisible() { return isVisible; }

    public void setTitle(String title) {
        mTitle.setText(title);
    }
    public TextView getTitle() { return mTitle; }

    public void setBackOnClickListener(View.OnClickListener listener) { mBack.setOnClickListener(listener); }
}
