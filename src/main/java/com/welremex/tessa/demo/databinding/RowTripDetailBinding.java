/*
 * Binds a trip detail row with a ConstraintLayout root, twenty-six child views found by id and a
 * second reference to the root. The child views are mostly text views, plus dividers, a header and
 * vehicle views. inflate loads R.layout.row_trip_detail and hands its root to bind, which looks up
 * each id in a fixed order and builds an instance only when all are found. Three of those ids,
 * comment, passengers and price, are taken from another module's R. A failed lookup ends the
 * search at once and throws, naming that id.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;
import com.welremex.tessa.demo.R;

/**
 * Auto-generated Binding for row_trip_detail.xml
 */
public final class RowTripDetailBinding implements ViewBinding {
  /**
   * The same object as layoutTripDetail; both come from casting the view passed to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView cancel;

  @NonNull
  public final MaterialTextView comment;

  @NonNull
  public final MaterialTextView constraints;

  @NonNull
  public final MaterialTextView detailDate;

  @NonNull
  public final MaterialTextView detailFrom;

  @NonNull
  public final LinearLayout detailHeader;

  @NonNull
  public final MaterialTextView detailReference;

  @NonNull
  public final MaterialTextView detailState;

  @NonNull
  public final MaterialTextView detailTo;

  @NonNull
  public final MaterialTextView details;

  /**
   * divider and divider1 are typed as plain View, so any view class under those ids is accepted.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final View divider1;

  @NonNull
  public final FrameLayout dividerDetails;

  @NonNull
  public final MaterialTextView follow;

  /**
   * Not looked up by id: bind assigns the root itself here.
   */
  @NonNull
  public final ConstraintLayout layoutTripDetail;

  @NonNull
  public final MaterialTextView luggages;

  @NonNull
  public final MaterialTextView note;

  @NonNull
  public final MaterialTextView passengers;

  @NonNull
  public final MaterialTextView paymentMethod;

  @NonNull
  public final MaterialTextView price;

  @NonNull
  public final MaterialTextView receipt;

  @NonNull
  public final MaterialTextView replay;

  @NonNull
  public final MaterialTextView taxi;

  @NonNull
  public final MaterialTextView update;

  @NonNull
  public final ImageView vehicleImg;

  @NonNull
  public final LinearLayout vehicleLayout;

  @NonNull
  public final MaterialTextView vehicleTxt;

  /**
   * Takes the views in the order bind finds them. The arguments must line up with this parameter
   * list, because many share the type MaterialTextView and a swapped pair would still compile
   * while binding the wrong views.
   */
  private RowTripDetailBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialTextView cancel,
      @NonNull MaterialTextView comment, @NonNull MaterialTextView constraints,
      @NonNull MaterialTextView detailDate, @NonNull MaterialTextView detailFrom,
      @NonNull LinearLayout detailHeader, @NonNull MaterialTextView detailReference,
      @NonNull MaterialTextView detailState, @NonNull MaterialTextView detailTo,
      @NonNull MaterialTextView details, @NonNull View divider, @NonNull View divider1,
      @NonNull FrameLayout dividerDetails, @NonNull MaterialTextView follow,
      @NonNull ConstraintLayout layoutTripDetail, @NonNull MaterialTextView luggages,
      @NonNull MaterialTextView note, @NonNull MaterialTextView passengers,
      @NonNull MaterialTextView paymentMethod, @NonNull MaterialTextView price,
      @NonNull MaterialTextView receipt, @NonNull MaterialTextView replay,
      @NonNull MaterialTextView taxi, @NonNull MaterialTextView update,
      @NonNull ImageView vehicleImg, @NonNull LinearLayout vehicleLayout,
      @NonNull MaterialTextView vehicleTxt) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.comment = comment;
    this.constraints = constraints;
    this.detailDate = detailDate;
    this.detailFrom = detailFrom;
    this.detailHeader = detailHeader;
    this.detailReference = detailReference;
    this.detailState = detailState;
    this.detailTo = detailTo;
    this.details = details;
    this.divider = divider;
    this.divider1 = divider1;
    this.dividerDetails = dividerDetails;
    this.follow = follow;
    this.layoutTripDetail = layoutTripDetail;
    this.luggages = luggages;
    this.note = note;
    this.passengers = passengers;
    this.paymentMethod = paymentMethod;
    this.price = price;
    this.receipt = receipt;
    this.replay = replay;
    this.taxi = taxi;
    this.update = update;
    this.vehicleImg = vehicleImg;
    this.vehicleLayout = vehicleLayout;
    this.vehicleTxt = vehicleTxt;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowTripDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null because addView is called on it. A non-null
   * parent with attachToParent false only supplies layout parameters during inflation.
   */
  @NonNull
  public static RowTripDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_trip_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowTripDetailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is overwritten before each lookup, so after a break it holds exactly the id that
      // failed.
      id = R.id.cancel;
      MaterialTextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      // This id comes from com.welremex.tessa.taxi_toulon.R, not this module's R. The lookup
      // succeeds only if the inflated layout has a view with exactly that int id, and otherwise
      // the message below names it.
      id = com.welremex.tessa.taxi_toulon.R.id.comment;
      MaterialTextView comment = ViewBindings.findChildViewById(rootView, id);
      if (comment == null) {
        break missingId;
      }

      id = R.id.constraints;
      MaterialTextView constraints = ViewBindings.findChildViewById(rootView, id);
      if (constraints == null) {
        break missingId;
      }

      id = R.id.detail_date;
      MaterialTextView detailDate = ViewBindings.findChildViewById(rootView, id);
      if (detailDate == null) {
        break missingId;
      }

      id = R.id.detail_from;
      MaterialTextView detailFrom = ViewBindings.findChildViewById(rootView, id);
      if (detailFrom == null) {
        break missingId;
      }

      id = R.id.detail_header;
      LinearLayout detailHeader = ViewBindings.findChildViewById(rootView, id);
      if (detailHeader == null) {
        break missingId;
      }

      id = R.id.detail_reference;
      MaterialTextView detailReference = ViewBindings.findChildViewById(rootView, id);
      if (detailReference == null) {
        break missingId;
      }

      id = R.id.detail_state;
      MaterialTextView detailState = ViewBindings.findChildViewById(rootView, id);
      if (detailState == null) {
        break missingId;
      }

      id = R.id.detail_to;
      MaterialTextView detailTo = ViewBindings.findChildViewById(rootView, id);
      if (detailTo == null) {
        break missingId;
      }

      id = R.id.details;
      MaterialTextView details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.divider;
      // Because the declared type is View, the divider lookups can fail only when the id is
      // absent, never with ClassCastException.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.divider1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider_details;
      FrameLayout dividerDetails = ViewBindings.findChildViewById(rootView, id);
      if (dividerDetails == null) {
        break missingId;
      }

      id = R.id.follow;
      MaterialTextView follow = ViewBindings.findChildViewById(rootView, id);
      if (follow == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here, before the ids after
      // follow are checked.
      ConstraintLayout layoutTripDetail = (ConstraintLayout) rootView;

      id = R.id.luggages;
      MaterialTextView luggages = ViewBindings.findChildViewById(rootView, id);
      if (luggages == null) {
        break missingId;
      }

      id = R.id.note;
      MaterialTextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      // Like comment, this id and price below come from the other module's R, so each must match
      // an int id actually present in the inflated layout.
      id = com.welremex.tessa.taxi_toulon.R.id.passengers;
      MaterialTextView passengers = ViewBindings.findChildViewById(rootView, id);
      if (passengers == null) {
        break missingId;
      }

      id = R.id.payment_method;
      MaterialTextView paymentMethod = ViewBindings.findChildViewById(rootView, id);
      if (paymentMethod == null) {
        break missingId;
      }

      id = com.welremex.tessa.taxi_toulon.R.id.price;
      MaterialTextView price = ViewBindings.findChildViewById(rootView, id);
      if (price == null) {
        break missingId;
      }

      id = R.id.receipt;
      MaterialTextView receipt = ViewBindings.findChildViewById(rootView, id);
      if (receipt == null) {
        break missingId;
      }

      id = R.id.replay;
      MaterialTextView replay = ViewBindings.findChildViewById(rootView, id);
      if (replay == null) {
        break missingId;
      }

      id = R.id.taxi;
      MaterialTextView taxi = ViewBindings.findChildViewById(rootView, id);
      if (taxi == null) {
        break missingId;
      }

      id = R.id.update;
      MaterialTextView update = ViewBindings.findChildViewById(rootView, id);
      if (update == null) {
        break missingId;
      }

      id = R.id.vehicle_img;
      ImageView vehicleImg = ViewBindings.findChildViewById(rootView, id);
      if (vehicleImg == null) {
        break missingId;
      }

      id = R.id.vehicle_layout;
      LinearLayout vehicleLayout = ViewBindings.findChildViewById(rootView, id);
      if (vehicleLayout == null) {
        break missingId;
      }

      id = R.id.vehicle_txt;
      MaterialTextView vehicleTxt = ViewBindings.findChildViewById(rootView, id);
      if (vehicleTxt == null) {
        break missingId;
      }

      // Reached only when all twenty-six lookups succeeded, so every field of the new instance is
      // non-null.
      return new RowTripDetailBinding((ConstraintLayout) rootView, cancel, comment, constraints,
          detailDate, detailFrom, detailHeader, detailReference, detailState, detailTo, details,
          divider, divider1, dividerDetails, follow, layoutTripDetail, luggages, note, passengers,
          paymentMethod, price, receipt, replay, taxi, update, vehicleImg, vehicleLayout,
          vehicleTxt);
    }
    // Reached only through a break. For example, if every view up to luggages resolves but note is
    // missing, id holds R.id.note and getResourceName gives its full name. For comment, passengers
    // or price, the name is whatever the app's resources map that int id to.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers never receive a partly filled binding for this row.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
