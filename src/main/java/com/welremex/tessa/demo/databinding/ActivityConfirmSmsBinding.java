/*
 * Holds typed references to the views of the activity_confirm_sms layout: a RelativeLayout root
 * containing an app bar, toolbar, title, telephone text, PinCode entry, resend button, wrong-phone
 * text and a loading FrameLayout. inflate creates the view tree and passes it to bind. bind looks
 * up each child by ID and either builds the holder or throws, naming the first ID it could not
 * find.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.welremex.tessa.demo.R;

import fr.calnofen.allexi.components.codeinput.PinCode;

public final class ActivityConfirmSmsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final MaterialTextView dialogTitle;

  @NonNull
  public final FrameLayout loadingLayout;

  @NonNull
  public final PinCode pinCode;

  @NonNull
  public final MaterialButton resendCode;

  @NonNull
  public final MaterialTextView telephone;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialTextView wrongPhone;

  private ActivityConfirmSmsBinding(@NonNull RelativeLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull MaterialTextView dialogTitle, @NonNull FrameLayout loadingLayout,
      @NonNull PinCode pinCode, @NonNull MaterialButton resendCode,
      @NonNull MaterialTextView telephone, @NonNull MaterialToolbar toolbar,
      @NonNull MaterialTextView wrongPhone) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.dialogTitle = dialogTitle;
    this.loadingLayout = loadingLayout;
    this.pinCode = pinCode;
    this.resendCode = resendCode;
    this.telephone = telephone;
    this.toolbar = toolbar;
    this.wrongPhone = wrongPhone;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConfirmSmsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConfirmSmsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent with attachToRoot false lets the inflater take layout params from it without
    // attaching; the manual addView then needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_confirm_sms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConfirmSmsBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // Each step writes the ID it is about to search for into id before looking, so breaking out of
    // this labeled block leaves id naming the absent view. The lookups run from appbar to
    // wrong_phone, so when several views are absent only the earliest is reported.
    missingId: {
      id = R.id.appbar;
      // findChildViewById searches below rootView and returns null rather than throwing when no
      // view carries the ID.
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      MaterialTextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.loading_layout;
      FrameLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.pin_code;
      PinCode pinCode = ViewBindings.findChildViewById(rootView, id);
      if (pinCode == null) {
        break missingId;
      }

      id = R.id.resend_code;
      MaterialButton resendCode = ViewBindings.findChildViewById(rootView, id);
      if (resendCode == null) {
        break missingId;
      }

      id = R.id.telephone;
      MaterialTextView telephone = ViewBindings.findChildViewById(rootView, id);
      if (telephone == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.wrong_phone;
      MaterialTextView wrongPhone = ViewBindings.findChildViewById(rootView, id);
      if (wrongPhone == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed; the cast throws ClassCastException if the
      // root is not a RelativeLayout.
      return new ActivityConfirmSmsBinding((RelativeLayout) rootView, appbar, dialogTitle,
          loadingLayout, pinCode, resendCode, telephone, toolbar, wrongPhone);
    }
    // Example: if appbar, dialog_title and loading_layout are found but pin_code is not, id still
    // holds R.id.pin_code, and the message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
