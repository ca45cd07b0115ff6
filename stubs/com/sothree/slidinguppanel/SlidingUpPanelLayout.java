// Stand-in for the fork of AndroidSlidingUpPanel (com.sothree.slidinguppanel) that CommandFragment calls; no
// registry serves that fork (the served library:3.4.0 has another listener). Only the called API: PanelState,
// panelState, panelHeight, shadowHeight, touchEnabled, setPanelSlideListener and its ten-callback listener.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;

/**
 * A ViewGroup of two children: the main content, filling it, and the panel, laid out at its bottom at the
 * height its state gives (collapsed: panelHeight, 0 until set; expanded: the whole height; hidden: none).
 * When touch is enabled, a vertical drag on the panel expands it (upwards) or collapses it (downwards).
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * No ANCHORED or DRAGGING states here, unlike AndroidSlidingUpPanel.
     */
    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        HIDDEN
    }

    /** Told of each state change of the panel (the second child). */
    public interface PanelSlideListener {
        /** The panel moved: 0 collapsed, 1 expanded, below 0 hidden. */
        void onPanelSlide(@NonNull View panel, float slideOffset);

        void onPanelCollapsed(@NonNull View panel);

        void onPanelExpanded(@NonNull View panel);

        /** The panel reached (true) or left (false) the expanded position. */
        void onPanelExpandedStateY(@NonNull View panel, boolean expanded);

        /** The panel reached (false) or left the collapsed position: true when it left it for expanded. */
        void onPanelCollapsedStateY(@NonNull View panel, boolean expanded);

        /** This layout has no anchored state, so it never calls it. */
        void onPanelAnchored(@NonNull View panel);

        void onPanelHidden(@NonNull View panel);

        /** After each layout pass, with the state the panel was laid out in. */
        void onPanelLayout(@NonNull View panel, @NonNull PanelState panelState);

        /** The panel was hidden, at once: no animation, duration 0. */
        void onPanelHiddenExecuted(@NonNull View panel, @NonNull Interpolator interpolator, int duration);

        /** The panel was shown again after being hidden, at once: no animation, duration 0. */
        void onPanelShownExecuted(@NonNull View panel, @NonNull Interpolator interpolator, int duration);
    }

    private PanelState panelState = PanelState.COLLAPSED;
    private int panelHeight;
    private int shadowHeight;
    private boolean touchEnabled = true;
    private PanelSlideListener listener;

    private final int touchSlop;
    private float downY;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelState(PanelState state) {
        // A null state is ignored here; AndroidSlidingUpPanel throws for null.
        if (state == null || state == panelState) {
            return;
        }
        PanelState previous = panelState;
        panelState = state;
        // The panel jumps to its new height on the next layout; AndroidSlidingUpPanel slides it
        // there with an animation.
        requestLayout();
        View panel = getPanel();
        if (listener == null || panel == null) {
            return;
        }
        // onPanelSlide fires once per state change here, not on each frame of a slide as in
        // AndroidSlidingUpPanel.
        listener.onPanelSlide(panel, slideOffset());
        if (previous == PanelState.EXPANDED) {
            listener.onPanelExpandedStateY(panel, false);
        }
        if (previous == PanelState.COLLAPSED) {
            listener.onPanelCollapsedStateY(panel, state == PanelState.EXPANDED);
        }
        if (previous == PanelState.HIDDEN) {
            listener.onPanelShownExecuted(panel, new LinearInterpolator(), 0);
        }
        switch (state) {
            case EXPANDED:
                listener.onPanelExpandedStateY(panel, true);
                listener.onPanelExpanded(panel);
                break;
            case COLLAPSED:
                listener.onPanelCollapsedStateY(panel, false);
                listener.onPanelCollapsed(panel);
                break;
            case HIDDEN:
                listener.onPanelHiddenExecuted(panel, new LinearInterpolator(), 0);
                listener.onPanelHidden(panel);
                break;
        }
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public void setPanelHeight(int panelHeight) {
        this.panelHeight = panelHeight;
        requestLayout();
    }

    /** Kept for the callers; this layout draws no shadow. */
    public int getShadowHeight() {
        return shadowHeight;
    }

    public void setShadowHeight(int shadowHeight) {
        this.shadowHeight = shadowHeight;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.listener = listener;
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int shownHeight(int height) {
        switch (panelState) {
            case EXPANDED:
                return height;
            case HIDDEN:
                return 0;
            default:
                return Math.min(panelHeight, height);
        }
    }

    private float slideOffset() {
        int range = getHeight() - panelHeight;
        switch (panelState) {
            case EXPANDED:
                return 1f;
            case HIDDEN:
                return range > 0 ? -(float) panelHeight / range : -1f;
            default:
                return 0f;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount() && i < 2; i++) {
            int childHeight = i == 0 ? height : shownHeight(height);
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, width, height);
        }
        View panel = getPanel();
        if (panel != null) {
            panel.layout(0, height - shownHeight(height), width, height);
            if (listener != null) {
                listener.onPanelLayout(panel, panelState);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View panel = getPanel();
        if (!touchEnabled || panel == null || panelState == PanelState.HIDDEN) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                // A vertical drag that starts on the panel is the layout's; taps stay with the children.
                return downY >= panel.getTop() && Math.abs(event.getY() - downY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                View panel = getPanel();
                return panel != null && downY >= panel.getTop();
            case MotionEvent.ACTION_UP:
                float dy = event.getY() - downY;
                // The panel changes only on release; AndroidSlidingUpPanel moves it with the
                // finger during the drag.
                if (dy < -touchSlop) {
                    setPanelState(PanelState.EXPANDED);
                } else if (dy > touchSlop) {
                    setPanelState(PanelState.COLLAPSED);
                }
                return true;
            default:
                return true;
        }
    }
}
