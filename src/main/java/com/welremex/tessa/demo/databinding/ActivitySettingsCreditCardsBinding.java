/*
 * Holds typed references to the views of the activity_settings_credit_cards layout: a
 * RelativeLayout root with an app bar, toolbar, ColoredSwipeRefreshLayout, RecyclerView, a
 * no-credit-card LinearLayout, progress bar, retry button and floating action button. inflate
 * produces the tree and defers to bind. bind finds every child by ID in a fixed order and returns
 * a filled holder, or throws with the resource name of the first ID it could not find.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welremex.tessa.demo.R;

import fr.calnofen.allexi.components.ColoredSwipeRefreshLayout;

public final class ActivitySettingsCreditCardsBinding implements ViewBinding {
  /**
   * The inflated root that getRoot returns; every public field refers to a view found beneath it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final ColoredSwipeRefreshLayout cardsRefresh;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final LinearLayout noCreditCard;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final MaterialButton retry;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivitySettingsCreditCardsBinding(@NonNull RelativeLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull ColoredSwipeRefreshLayout cardsRefresh,
      @NonNull FloatingActionButton fab, @NonNull LinearLayout noCreditCard,
      @NonNull ProgressBar progress, @NonNull RecyclerView recyclerView,
      @NonNull MaterialButton retry, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.cardsRefresh = cardsRefresh;
    this.fab = fab;
    this.noCreditCard = noCreditCard;
    this.progress = progress;
    this.recyclerView = recyclerView;
    this.retry = retry;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsCreditCardsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsCreditCardsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params suited to it while leaving the view
    // detached. When attachToParent is true the view is added manually, so parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.activity_settings_credit_cards, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsCreditCardsBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // id is set before each lookup, so after any break it still holds the ID that was just
    // searched and not found. Views are checked from appbar through toolbar, and the first one
    // found absent decides the error.
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.cards_refresh;
      // Returns null instead of throwing when no view below rootView has this ID, which the null
      // checks turn into a break.
      ColoredSwipeRefreshLayout cardsRefresh = ViewBindings.findChildViewById(rootView, id);
      if (cardsRefresh == null) {
        break missingId;
      }

      // Unlike the other lookups, this ID comes from the R class of com.welremex.tessa.taxi_toulon
      // rather than the imported one. The search succeeds only if that constant equals the ID the
      // layout gives its floating action button.
      id = com.welremex.tessa.taxi_toulon.R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.no_credit_card;
      LinearLayout noCreditCard = ViewBindings.findChildViewById(rootView, id);
      if (noCreditCard == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.retry;
      MaterialButton retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Runs only when all eight views were found; the cast throws ClassCastException if the
      // layout's root is not a RelativeLayout.
      return new ActivitySettingsCreditCardsBinding((RelativeLayout) rootView, appbar, cardsRefresh,
          fab, noCreditCard, progress, recyclerView, retry, toolbar);
    }
    // Example: if every view up to progress is found but recycler_view is not, id holds
    // R.id.recycler_view here. The exception names that resource, and retry and toolbar are never
    // searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
