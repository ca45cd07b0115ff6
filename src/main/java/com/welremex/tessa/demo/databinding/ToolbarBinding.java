/*
 * Binds the views of the toolbar layout to typed fields. Both inflate methods inflate
 * R.layout.toolbar and pass the resulting root to bind. bind looks up each required child by id
 * and throws if any one is absent. The root must be a RelativeLayout, because bind casts it to
 * that type for both rootView and the toolbar field.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;
import com.welremex.tessa.demo.R;

public final class ToolbarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView back;

  @NonNull
  public final LinearLayout bar;

  @NonNull
  public final FrameLayout bgColor;

  @NonNull
  public final FrameLayout bgColorRevealAccent;

  @NonNull
  public final FrameLayout bgColorRevealGreen;

  @NonNull
  public final AppCompatImageView send;

  @NonNull
  public final MaterialTextView title;

  /**
   * Refers to the same object as rootView, because bind passes the cast root for both.
   */
  @NonNull
  public final RelativeLayout toolbar;

  private ToolbarBinding(@NonNull RelativeLayout rootView, @NonNull AppCompatImageView back,
      @NonNull LinearLayout bar, @NonNull FrameLayout bgColor,
      @NonNull FrameLayout bgColorRevealAccent, @NonNull FrameLayout bgColorRevealGreen,
      @NonNull AppCompatImageView send, @NonNull MaterialTextView title,
      @NonNull RelativeLayout toolbar) {
    this.rootView = rootView;
    this.back = back;
    this.bar = bar;
    this.bgColor = bgColor;
    this.bgColorRevealAccent = bgColorRevealAccent;
    this.bgColorRevealGreen = bgColorRevealGreen;
    this.send = send;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach, so the caller must add getRoot() to a view
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the root afterwards if asked. That way the parent still
    // supplies layout params, while bind receives the inflated root rather than the parent. When
    // attachToParent is true, parent must be non-null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id in id before searching. A break out of this labelled block
    // therefore leaves id naming the view that was not found. Because the checks run in field
    // order, the first missing view is the one reported.
    missingId: {
      id = R.id.back;
      AppCompatImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.bar;
      LinearLayout bar = ViewBindings.findChildViewById(rootView, id);
      if (bar == null) {
        break missingId;
      }

      id = R.id.bg_color;
      FrameLayout bgColor = ViewBindings.findChildViewById(rootView, id);
      if (bgColor == null) {
        break missingId;
      }

      // These two ids come from the com.welremex.tessa.taxi_toulon R class, not the demo one.
      id = com.welremex.tessa.taxi_toulon.R.id.bg_color_reveal_accent;
      FrameLayout bgColorRevealAccent = ViewBindings.findChildViewById(rootView, id);
      if (bgColorRevealAccent == null) {
        break missingId;
      }

      id = com.welremex.tessa.taxi_toulon.R.id.bg_color_reveal_green;
      FrameLayout bgColorRevealGreen = ViewBindings.findChildViewById(rootView, id);
      if (bgColorRevealGreen == null) {
        break missingId;
      }

      id = R.id.send;
      AppCompatImageView send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root itself is used as the toolbar field. The cast throws ClassCastException if the
      // given view is not a RelativeLayout.
      RelativeLayout toolbar = (RelativeLayout) rootView;

      return new ToolbarBinding((RelativeLayout) rootView, back, bar, bgColor, bgColorRevealAccent,
          bgColorRevealGreen, send, title, toolbar);
    }
    // Reached only through a break; converts the failing id into its resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
