/*
 * Binds a trip row whose only referenced view is its MaterialCardView root. bind checks for null,
 * casts the root and stores it twice, so rootView and cardViewTrip always refer to the same
 * object.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;
import com.welremex.tessa.demo.R;

/**
 * Auto-generated Binding for row_trip.xml
 */
public final class RowTripBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Exposed to callers under its own name; it is identical to the result of getRoot.
   */
  @NonNull
  public final MaterialCardView cardViewTrip;

  private RowTripBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardViewTrip) {
    this.rootView = rootView;
    this.cardViewTrip = cardViewTrip;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowTripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowTripBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // parent must be non-null when attachToParent is true, because addView is called on it
    // afterwards.
    View root = inflater.inflate(R.layout.row_trip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowTripBinding bind(@NonNull View rootView) {
    // With no child ids to resolve, null is the only failure checked before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other class throws ClassCastException here.
    MaterialCardView cardViewTrip = (MaterialCardView) rootView;

    return new RowTripBinding((MaterialCardView) rootView, cardViewTrip);
  }
}
