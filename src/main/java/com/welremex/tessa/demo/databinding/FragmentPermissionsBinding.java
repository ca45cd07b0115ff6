/*
 * Binds the views of the fragment_permissions layout to typed final fields, giving direct access
 * to every button, card and text view. inflate builds the tree and passes its root to bind. bind
 * looks up each of the nineteen required children in a fixed order and constructs the instance
 * only when all are present. If any is missing, it throws a NullPointerException naming the first
 * absent id. Apart from these references, which are set once, the object holds no state.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.welremex.tessa.demo.R;

/**
 * Instances can be obtained only through bind or inflate, because the constructor is private.
 */
public final class FragmentPermissionsBinding implements ViewBinding {
  /**
   * The layout root, cast to RelativeLayout in bind; it is returned by getRoot and is distinct
   * from the ScrollView held in svPermissions.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialButton acceptBtn;

  @NonNull
  public final LinearLayout acceptBtnLayout;

  @NonNull
  public final AppCompatImageView close;

  /**
   * The contacts, loc, stockage and tel fields form four groups, each pairing a MaterialButton
   * with a MaterialCardView and a LinearLayout.
   */
  @NonNull
  public final MaterialButton permissionContactsAccept;

  @NonNull
  public final MaterialCardView permissionContactsCv;

  @NonNull
  public final LinearLayout permissionContactsLayout;

  @NonNull
  public final MaterialButton permissionLocAccept;

  @NonNull
  public final MaterialCardView permissionLocCv;

  @NonNull
  public final LinearLayout permissionLocLayout;

  @NonNull
  public final MaterialButton permissionStockageAccept;

  @NonNull
  public final MaterialCardView permissionStockageCv;

  @NonNull
  public final LinearLayout permissionStockageLayout;

  @NonNull
  public final MaterialButton permissionTelAccept;

  @NonNull
  public final MaterialCardView permissionTelCv;

  @NonNull
  public final LinearLayout permissionTelLayout;

  @NonNull
  public final TextView permissionsTitleDesc;

  @NonNull
  public final LinearLayout permissionsTitleIcon;

  @NonNull
  public final TextView permissionsTitleTxt;

  @NonNull
  public final ScrollView svPermissions;

  /**
   * Receives views that bind has already checked against null and only stores them; it performs no
   * lookups of its own.
   */
  private FragmentPermissionsBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton acceptBtn, @NonNull LinearLayout acceptBtnLayout,
      @NonNull AppCompatImageView close, @NonNull MaterialButton permissionContactsAccept,
      @NonNull MaterialCardView permissionContactsCv,
      @NonNull LinearLayout permissionContactsLayout, @NonNull MaterialButton permissionLocAccept,
      @NonNull MaterialCardView permissionLocCv, @NonNull LinearLayout permissionLocLayout,
      @NonNull MaterialButton permissionStockageAccept,
      @NonNull MaterialCardView permissionStockageCv,
      @NonNull LinearLayout permissionStockageLayout, @NonNull MaterialButton permissionTelAccept,
      @NonNull MaterialCardView permissionTelCv, @NonNull LinearLayout permissionTelLayout,
      @NonNull TextView permissionsTitleDesc, @NonNull LinearLayout permissionsTitleIcon,
      @NonNull TextView permissionsTitleTxt, @NonNull ScrollView svPermissions) {
    this.rootView = rootView;
    this.acceptBtn = acceptBtn;
    this.acceptBtnLayout = acceptBtnLayout;
    this.close = close;
    this.permissionContactsAccept = permissionContactsAccept;
    this.permissionContactsCv = permissionContactsCv;
    this.permissionContactsLayout = permissionContactsLayout;
    this.permissionLocAccept = permissionLocAccept;
    this.permissionLocCv = permissionLocCv;
    this.permissionLocLayout = permissionLocLayout;
    this.permissionStockageAccept = permissionStockageAccept;
    this.permissionStockageCv = permissionStockageCv;
    this.permissionStockageLayout = permissionStockageLayout;
    this.permissionTelAccept = permissionTelAccept;
    this.permissionTelCv = permissionTelCv;
    this.permissionTelLayout = permissionTelLayout;
    this.permissionsTitleDesc = permissionsTitleDesc;
    this.permissionsTitleIcon = permissionsTitleIcon;
    this.permissionsTitleTxt = permissionsTitleTxt;
    this.svPermissions = svPermissions;
  }

  /**
   * Narrows the ViewBinding return type to RelativeLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create matching layout params; attachment
    // happens below, and only when requested.
    View root = inflater.inflate(R.layout.fragment_permissions, parent, false);
    // attachToParent true requires a non-null parent; with a null parent, addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing view makes bind throw after addView has already run, so the root can stay attached
    // to parent with no binding returned.
    return bind(root);
  }

  @NonNull
  public static FragmentPermissionsBinding bind(@NonNull View rootView) {
    // Kept outside the labeled block so that, after any break, it still holds the id of the lookup
    // that failed.
    int id;
    // Every step sets id and then searches, leaving the block on the first null. If both close and
    // sv_permissions are absent, the error names close, because its lookup comes first.
    missingId: {
      id = R.id.accept_btn;
      // The generic result is cast at this assignment, so a view with this id but another class
      // throws ClassCastException here rather than reaching the null check.
      MaterialButton acceptBtn = ViewBindings.findChildViewById(rootView, id);
      if (acceptBtn == null) {
        break missingId;
      }

      id = R.id.accept_btn_layout;
      LinearLayout acceptBtnLayout = ViewBindings.findChildViewById(rootView, id);
      if (acceptBtnLayout == null) {
        break missingId;
      }

      id = R.id.close;
      AppCompatImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.permission_contacts_accept;
      MaterialButton permissionContactsAccept = ViewBindings.findChildViewById(rootView, id);
      if (permissionContactsAccept == null) {
        break missingId;
      }

      id = R.id.permission_contacts_cv;
      MaterialCardView permissionContactsCv = ViewBindings.findChildViewById(rootView, id);
      if (permissionContactsCv == null) {
        break missingId;
      }

      id = R.id.permission_contacts_layout;
      LinearLayout permissionContactsLayout = ViewBindings.findChildViewById(rootView, id);
      if (permissionContactsLayout == null) {
        break missingId;
      }

      id = R.id.permission_loc_accept;
      MaterialButton permissionLocAccept = ViewBindings.findChildViewById(rootView, id);
      if (permissionLocAccept == null) {
        break missingId;
      }

      id = R.id.permission_loc_cv;
      MaterialCardView permissionLocCv = ViewBindings.findChildViewById(rootView, id);
      if (permissionLocCv == null) {
        break missingId;
      }

      id = R.id.permission_loc_layout;
      LinearLayout permissionLocLayout = ViewBindings.findChildViewById(rootView, id);
      if (permissionLocLayout == null) {
        break missingId;
      }

      id = R.id.permission_stockage_accept;
      MaterialButton permissionStockageAccept = ViewBindings.findChildViewById(rootView, id);
      if (permissionStockageAccept == null) {
        break missingId;
      }

      id = R.id.permission_stockage_cv;
      MaterialCardView permissionStockageCv = ViewBindings.findChildViewById(rootView, id);
      if (permissionStockageCv == null) {
        break missingId;
      }

      id = R.id.permission_stockage_layout;
      LinearLayout permissionStockageLayout = ViewBindings.findChildViewById(rootView, id);
      if (permissionStockageLayout == null) {
        break missingId;
      }

      id = R.id.permission_tel_accept;
      MaterialButton permissionTelAccept = ViewBindings.findChildViewById(rootView, id);
      if (permissionTelAccept == null) {
        break missingId;
      }

      id = R.id.permission_tel_cv;
      MaterialCardView permissionTelCv = ViewBindings.findChildViewById(rootView, id);
      if (permissionTelCv == null) {
        break missingId;
      }

      id = R.id.permission_tel_layout;
      LinearLayout permissionTelLayout = ViewBindings.findChildViewById(rootView, id);
      if (permissionTelLayout == null) {
        break missingId;
      }

      id = R.id.permissions_title_desc;
      TextView permissionsTitleDesc = ViewBindings.findChildViewById(rootView, id);
      if (permissionsTitleDesc == null) {
        break missingId;
      }

      id = R.id.permissions_title_icon;
      LinearLayout permissionsTitleIcon = ViewBindings.findChildViewById(rootView, id);
      if (permissionsTitleIcon == null) {
        break missingId;
      }

      id = R.id.permissions_title_txt;
      TextView permissionsTitleTxt = ViewBindings.findChildViewById(rootView, id);
      if (permissionsTitleTxt == null) {
        break missingId;
      }

      id = R.id.sv_permissions;
      ScrollView svPermissions = ViewBindings.findChildViewById(rootView, id);
      if (svPermissions == null) {
        break missingId;
      }

      // Casting the root to RelativeLayout throws ClassCastException if the layout's top view is
      // any other class, even when every child was found.
      return new FragmentPermissionsBinding((RelativeLayout) rootView, acceptBtn, acceptBtnLayout,
          close, permissionContactsAccept, permissionContactsCv, permissionContactsLayout,
          permissionLocAccept, permissionLocCv, permissionLocLayout, permissionStockageAccept,
          permissionStockageCv, permissionStockageLayout, permissionTelAccept, permissionTelCv,
          permissionTelLayout, permissionsTitleDesc, permissionsTitleIcon, permissionsTitleTxt,
          svPermissions);
    }
    // Runs only after a break. getResourceName converts the failing id into its package:type/entry
    // name, so the message names the missing view, for example one ending in id/accept_btn.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is reported as a NullPointerException carrying the resource name, and
    // binding stops there.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
