/*
 * Wraps the views of the card_front layout so callers reach them as fields. The inflate methods
 * inflate the layout without attaching it, attach it to the parent only when asked, then pass the
 * root to bind. bind looks up each child by id. It throws NullPointerException naming the first id
 * it cannot find. The root view is both rootView and card.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welremex.tessa.demo.R;

/**
 * Auto-generated Binding for card_front.xml
 */
public final class CardFrontBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout card;

  @NonNull
  public final TextView cardState;

  @NonNull
  public final ImageView ivType;

  @NonNull
  public final TextView tvCardNumber;

  @NonNull
  public final TextView tvMemberName;

  @NonNull
  public final TextView tvValidity;

  private CardFrontBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout card,
      @NonNull TextView cardState, @NonNull ImageView ivType, @NonNull TextView tvCardNumber,
      @NonNull TextView tvMemberName, @NonNull TextView tvValidity) {
    this.rootView = rootView;
    this.card = card;
    this.cardState = cardState;
    this.ivType = ivType;
    this.tvCardNumber = tvCardNumber;
    this.tvMemberName = tvMemberName;
    this.tvValidity = tvValidity;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardFrontBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardFrontBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so addView below is the only attach; with attachToParent
    // true the parent must not be null.
    View root = inflater.inflate(R.layout.card_front, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardFrontBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break leaves id at the first missing child; the
    // code after the block turns that id into its resource name for the exception message.
    missingId: {
      // The root must itself be a RelativeLayout; any other root fails with ClassCastException,
      // not the missing-view error.
      RelativeLayout card = (RelativeLayout) rootView;

      id = R.id.card_state;
      TextView cardState = ViewBindings.findChildViewById(rootView, id);
      if (cardState == null) {
        break missingId;
      }

      id = R.id.ivType;
      ImageView ivType = ViewBindings.findChildViewById(rootView, id);
      if (ivType == null) {
        break missingId;
      }

      id = R.id.tv_card_number;
      TextView tvCardNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvCardNumber == null) {
        break missingId;
      }

      id = R.id.tv_member_name;
      TextView tvMemberName = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberName == null) {
        break missingId;
      }

      id = R.id.tv_validity;
      TextView tvValidity = ViewBindings.findChildViewById(rootView, id);
      if (tvValidity == null) {
        break missingId;
      }

      return new CardFrontBinding((RelativeLayout) rootView, card, cardState, ivType,
          tvCardNumber, tvMemberName, tvValidity);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
