/*
 * Wraps the root of the fragment_map layout and binds no child views, so the binding offers only
 * getRoot.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.welremex.tessa.demo.R;

public final class FragmentMapBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private FragmentMapBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_map, parent, false);
    // Attaching needs a non-null parent; a null parent with attachToParent true throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMapBinding bind(@NonNull View rootView) {
    // The explicit check makes a null root fail at once with a named exception, rather than later
    // through getRoot.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FragmentMapBinding(rootView);
  }
}
