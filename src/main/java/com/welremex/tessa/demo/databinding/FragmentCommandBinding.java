/*
 * Binds the views of the fragment_command layout to typed final fields, so callers can reach them
 * without repeated lookups. Both inflate methods build the view tree and pass its root to bind.
 * bind looks up each of the eighteen required child views by id and builds the instance only when
 * every one is found. Otherwise it throws, naming the first id it could not find. An instance
 * holds nothing but these view references, all fixed at construction.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.welremex.tessa.demo.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * The private constructor means instances come only from bind, and every field is assigned exactly
 * once.
 */
public final class FragmentCommandBinding implements ViewBinding {
  /**
   * This is the layout's top view, already cast to CoordinatorLayout by bind; getRoot exposes it
   * so it can be placed into a view hierarchy.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RelativeLayout addressContainer;

  @NonNull
  public final AppCompatImageButton backAddress;

  @NonNull
  public final LinearLayout bottomsheetTaxiCancel;

  @NonNull
  public final TextView bottomsheetTaxiCancelText;

  @NonNull
  public final LinearLayout bottomsheetTaxiEnd;

  @NonNull
  public final TextView bottomsheetTaxiEndText;

  @NonNull
  public final RelativeLayout cardView;

  @NonNull
  public final AppCompatImageButton clearAddress;

  @NonNull
  public final ViewPager2 container;

  @NonNull
  public final AppCompatImageButton crosshair;

  @NonNull
  public final AppCompatImageView crosshairShadow;

  @NonNull
  public final TextInputEditText editTextAddress;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final LinearLayout orderLayout;

  @NonNull
  public final TextView orderText;

  @NonNull
  public final SlidingUpPanelLayout slidingLayout;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final RelativeLayout toolbar;

  /**
   * Every argument has already passed bind's null check, so the constructor stores the views
   * without checking them again.
   */
  private FragmentCommandBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RelativeLayout addressContainer, @NonNull AppCompatImageButton backAddress,
      @NonNull LinearLayout bottomsheetTaxiCancel, @NonNull TextView bottomsheetTaxiCancelText,
      @NonNull LinearLayout bottomsheetTaxiEnd, @NonNull TextView bottomsheetTaxiEndText,
      @NonNull RelativeLayout cardView, @NonNull AppCompatImageButton clearAddress,
      @NonNull ViewPager2 container, @NonNull AppCompatImageButton crosshair,
      @NonNull AppCompatImageView crosshairShadow, @NonNull TextInputEditText editTextAddress,
      @NonNull FloatingActionButton fab, @NonNull LinearLayout orderLayout,
      @NonNull TextView orderText, @NonNull SlidingUpPanelLayout slidingLayout,
      @NonNull TabLayout tabs, @NonNull RelativeLayout toolbar) {
    this.rootView = rootView;
    this.addressContainer = addressContainer;
    this.backAddress = backAddress;
    this.bottomsheetTaxiCancel = bottomsheetTaxiCancel;
    this.bottomsheetTaxiCancelText = bottomsheetTaxiCancelText;
    this.bottomsheetTaxiEnd = bottomsheetTaxiEnd;
    this.bottomsheetTaxiEndText = bottomsheetTaxiEndText;
    this.cardView = cardView;
    this.clearAddress = clearAddress;
    this.container = container;
    this.crosshair = crosshair;
    this.crosshairShadow = crosshairShadow;
    this.editTextAddress = editTextAddress;
    this.fab = fab;
    this.orderLayout = orderLayout;
    this.orderText = orderText;
    this.slidingLayout = slidingLayout;
    this.tabs = tabs;
    this.toolbar = toolbar;
  }

  /**
   * The covariant CoordinatorLayout return type lets callers use the root as that class without a
   * cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and leaves the root detached, so the root gets no parent-specific
   * layout params and the caller must attach it.
   */
  @NonNull
  public static FragmentCommandBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCommandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params suited to
    // parent, while attachment is left to the explicit addView below.
    View root = inflater.inflate(R.layout.fragment_command, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root is attached, so if a required view is missing the exception is
    // thrown with the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentCommandBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that, after a break, it still holds the id whose
    // lookup failed.
    int id;
    // Each step assigns id before searching and breaks on a null result. The lookups run in a
    // fixed order, so only the first missing view is reported; if both crosshair and fab are
    // absent, the message names crosshair.
    missingId: {
      id = com.welremex.tessa.taxi_toulon.R.id.address_container;
      // findChildViewById returns a generic type. A view that has this id but a different class
      // therefore fails with ClassCastException at this assignment, not at the null check.
      RelativeLayout addressContainer = ViewBindings.findChildViewById(rootView, id);
      if (addressContainer == null) {
        break missingId;
      }

      id = com.welremex.tessa.taxi_toulon.R.id.back_address;
      AppCompatImageButton backAddress = ViewBindings.findChildViewById(rootView, id);
      if (backAddress == null) {
        break missingId;
      }

      id = com.welremex.tessa.taxi_toulon.R.id.bottomsheet_taxi_cancel;
      LinearLayout bottomsheetTaxiCancel = ViewBindings.findChildViewById(rootView, id);
      if (bottomsheetTaxiCancel == null) {
        break missingId;
      }

      id = R.id.bottomsheet_taxi_cancel_text;
      TextView bottomsheetTaxiCancelText = ViewBindings.findChildViewById(rootView, id);
      if (bottomsheetTaxiCancelText == null) {
        break missingId;
      }

      id = com.welremex.tessa.taxi_toulon.R.id.bottomsheet_taxi_end;
      LinearLayout bottomsheetTaxiEnd = ViewBindings.findChildViewById(rootView, id);
      if (bottomsheetTaxiEnd == null) {
        break missingId;
      }

      id = R.id.bottomsheet_taxi_end_text;
      TextView bottomsheetTaxiEndText = ViewBindings.findChildViewById(rootView, id);
      if (bottomsheetTaxiEndText == null) {
        break missingId;
      }

      id = com.welremex.tessa.taxi_toulon.R.id.card_view;
      RelativeLayout cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = com.welremex.tessa.taxi_toulon.R.id.clear_address;
      AppCompatImageButton clearAddress = ViewBindings.findChildViewById(rootView, id);
      if (clearAddress == null) {
        break missingId;
      }

      id = R.id.container;
      ViewPager2 container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = com.welremex.tessa.taxi_toulon.R.id.crosshair;
      AppCompatImageButton crosshair = ViewBindings.findChildViewById(rootView, id);
      if (crosshair == null) {
        break missingId;
      }

      id = com.welremex.tessa.taxi_toulon.R.id.crosshair_shadow;
      AppCompatImageView crosshairShadow = ViewBindings.findChildViewById(rootView, id);
      if (crosshairShadow == null) {
        break missingId;
      }

      id = R.id.edit_text_address;
      TextInputEditText editTextAddress = ViewBindings.findChildViewById(rootView, id);
      if (editTextAddress == null) {
        break missingId;
      }

      id = com.welremex.tessa.taxi_toulon.R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = com.welremex.tessa.taxi_toulon.R.id.order_layout;
      LinearLayout orderLayout = ViewBindings.findChildViewById(rootView, id);
      if (orderLayout == null) {
        break missingId;
      }

      id = com.welremex.tessa.taxi_toulon.R.id.order_text;
      TextView orderText = ViewBindings.findChildViewById(rootView, id);
      if (orderText == null) {
        break missingId;
      }

      id = com.welremex.tessa.taxi_toulon.R.id.sliding_layout;
      SlidingUpPanelLayout slidingLayout = ViewBindings.findChildViewById(rootView, id);
      if (slidingLayout == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      RelativeLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to CoordinatorLayout, so a root of any other class throws
      // ClassCastException even when every child view was found.
      return new FragmentCommandBinding((CoordinatorLayout) rootView, addressContainer, backAddress,
          bottomsheetTaxiCancel, bottomsheetTaxiCancelText, bottomsheetTaxiEnd,
          bottomsheetTaxiEndText, cardView, clearAddress, container, crosshair, crosshairShadow,
          editTextAddress, fab, orderLayout, orderText, slidingLayout, tabs, toolbar);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:type/entry name so the message can be read.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
