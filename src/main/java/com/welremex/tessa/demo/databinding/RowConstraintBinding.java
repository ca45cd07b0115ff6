/*
 * Binds a layout that has no referenced child views, so the binding holds only its LinearLayout
 * root. inflate loads R.layout.row_constraint, and bind wraps whatever root it is given after a
 * null check.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.welremex.tessa.demo.R;

/**
 * Auto-generated Binding for row_constraint.xml
 */
public final class RowConstraintBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private RowConstraintBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowConstraintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowConstraintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so that the layout's own root is returned; with
    // attachToParent true and a null parent, addView throws.
    View root = inflater.inflate(R.layout.row_constraint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowConstraintBinding bind(@NonNull View rootView) {
    // There are no ids to look up, so null is the only input checked here; a non-null root of
    // another class fails at the cast with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new RowConstraintBinding((LinearLayout) rootView);
  }
}
