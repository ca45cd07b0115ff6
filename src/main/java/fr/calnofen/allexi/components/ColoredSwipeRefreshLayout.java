/*
 * A pull-to-refresh layout whose spinner cycles through the primary and accent colours.
 */
package fr.calnofen.allexi.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welremex.tessa.demo.R;

/**
 * A pull-to-refresh layout whose spinner takes the app's colours.
 */
public class ColoredSwipeRefreshLayout extends SwipeRefreshLayout {

    public ColoredSwipeRefreshLayout(@NonNull Context context) {
        // Delegates so that both constructors set the colour scheme.
        this(context, null);
    }

    public ColoredSwipeRefreshLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
    }
}
