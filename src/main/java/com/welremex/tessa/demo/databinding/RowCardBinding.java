/*
 * Binds a card row whose root is a MaterialCardView, exposing an included sub-layout as a nested
 * CardFrontBinding, an options layout with its background, and a delete icon. inflate loads
 * R.layout.row_card and passes the root to bind. bind resolves the included view first, then the
 * remaining ids, and throws with the failing id's name if one is missing.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.welremex.tessa.demo.R;

/**
 * Auto-generated Binding for row_card.xml
 */
public final class RowCardBinding implements ViewBinding {
  /**
   * The same object as cardLayout, because bind casts the root once for each field.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * A binding wrapped around the view found under R.id.card rather than a plain view, so that
   * sub-layout's views are reached through it.
   */
  @NonNull
  public final CardFrontBinding card;

  @NonNull
  public final MaterialCardView cardLayout;

  @NonNull
  public final AppCompatImageView cardOptionsBackground;

  @NonNull
  public final LinearLayout cardOptionsLayout;

  @NonNull
  public final AppCompatImageView deleteCard;

  private RowCardBinding(@NonNull MaterialCardView rootView, @NonNull CardFrontBinding card,
      @NonNull MaterialCardView cardLayout, @NonNull AppCompatImageView cardOptionsBackground,
      @NonNull LinearLayout cardOptionsLayout, @NonNull AppCompatImageView deleteCard) {
    this.rootView = rootView;
    this.card = card;
    this.cardLayout = cardLayout;
    this.cardOptionsBackground = cardOptionsBackground;
    this.cardOptionsLayout = cardOptionsLayout;
    this.deleteCard = deleteCard;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null whenever attachToParent is true, since addView is called on it.
   */
  @NonNull
  public static RowCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.card;
      View card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }
      // The included view is bound right after it is found and before the other lookups, so any
      // exception from CardFrontBinding.bind surfaces ahead of a missing-id error for the later
      // views.
      CardFrontBinding binding_card = CardFrontBinding.bind(card);

      // cardLayout needs no lookup because it is the root itself; a root that is not a
      // MaterialCardView throws ClassCastException here.
      MaterialCardView cardLayout = (MaterialCardView) rootView;

      id = R.id.card_options_background;
      AppCompatImageView cardOptionsBackground = ViewBindings.findChildViewById(rootView, id);
      if (cardOptionsBackground == null) {
        break missingId;
      }

      id = R.id.card_options_layout;
      LinearLayout cardOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardOptionsLayout == null) {
        break missingId;
      }

      id = R.id.delete_card;
      AppCompatImageView deleteCard = ViewBindings.findChildViewById(rootView, id);
      if (deleteCard == null) {
        break missingId;
      }

      return new RowCardBinding((MaterialCardView) rootView, binding_card, cardLayout,
          cardOptionsBackground, cardOptionsLayout, deleteCard);
    }
    // id still holds the id that failed. For example, if only delete_card is absent, id is
    // R.id.delete_card and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
