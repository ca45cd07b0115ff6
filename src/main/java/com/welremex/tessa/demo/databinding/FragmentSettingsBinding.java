/*
 * Holds typed references to the views of the settings screen so callers can reach them without
 * their own id lookups. Either inflate overload loads R.layout.fragment_settings and hands the
 * resulting root to bind. bind looks up nineteen child ids in a fixed order and calls the private
 * constructor only after all of them are found. If any id is absent, bind stops at that id and
 * throws, so no partially filled binding is ever returned.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;
import com.welremex.tessa.demo.R;

/**
 * Auto-generated Binding for fragment_settings.xml
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * The layout root, typed as RelativeLayout because bind casts the view passed to it; getRoot
   * returns this exact object.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public view field below is non-null once an instance exists, because bind reaches the
   * constructor only after every lookup has returned a view.
   */
  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final LinearLayout creditCard;

  @NonNull
  public final RelativeLayout delete;

  @NonNull
  public final LinearLayout factAddresses;

  @NonNull
  public final LinearLayout infos;

  @NonNull
  public final RelativeLayout logout;

  @NonNull
  public final SwitchMaterial switchCalendar;

  @NonNull
  public final SwitchMaterial switchNotifications;

  /**
   * The theme fields form three matching sets of layout, icon and text view, one set each for
   * dark, follow-system and light, and every one of them has its own id lookup in bind.
   */
  @NonNull
  public final LinearLayout themeContainer;

  @NonNull
  public final AppCompatImageView themeDarkIcon;

  @NonNull
  public final LinearLayout themeDarkLayout;

  @NonNull
  public final MaterialTextView themeDarkTxt;

  @NonNull
  public final AppCompatImageView themeFollowSystemIcon;

  @NonNull
  public final LinearLayout themeFollowSystemLayout;

  @NonNull
  public final MaterialTextView themeFollowSystemTxt;

  @NonNull
  public final AppCompatImageView themeLightIcon;

  @NonNull
  public final LinearLayout themeLightLayout;

  @NonNull
  public final MaterialTextView themeLightTxt;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null;
   * the constructor itself just stores the references.
   */
  private FragmentSettingsBinding(@NonNull RelativeLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull LinearLayout creditCard, @NonNull RelativeLayout delete,
      @NonNull LinearLayout factAddresses, @NonNull LinearLayout infos,
      @NonNull RelativeLayout logout, @NonNull SwitchMaterial switchCalendar,
      @NonNull SwitchMaterial switchNotifications, @NonNull LinearLayout themeContainer,
      @NonNull AppCompatImageView themeDarkIcon, @NonNull LinearLayout themeDarkLayout,
      @NonNull MaterialTextView themeDarkTxt, @NonNull AppCompatImageView themeFollowSystemIcon,
      @NonNull LinearLayout themeFollowSystemLayout, @NonNull MaterialTextView themeFollowSystemTxt,
      @NonNull AppCompatImageView themeLightIcon, @NonNull LinearLayout themeLightLayout,
      @NonNull MaterialTextView themeLightTxt, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.creditCard = creditCard;
    this.delete = delete;
    this.factAddresses = factAddresses;
    this.infos = infos;
    this.logout = logout;
    this.switchCalendar = switchCalendar;
    this.switchNotifications = switchNotifications;
    this.themeContainer = themeContainer;
    this.themeDarkIcon = themeDarkIcon;
    this.themeDarkLayout = themeDarkLayout;
    this.themeDarkTxt = themeDarkTxt;
    this.themeFollowSystemIcon = themeFollowSystemIcon;
    this.themeFollowSystemLayout = themeFollowSystemLayout;
    this.themeFollowSystemTxt = themeFollowSystemTxt;
    this.themeLightIcon = themeLightIcon;
    this.themeLightLayout = themeLightLayout;
    this.themeLightTxt = themeLightTxt;
    this.toolbar = toolbar;
  }

  /**
   * Returns the same view that was handed to bind, the top of the bound tree, for the caller to
   * attach or display.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout parameters from one and is not attached
   * anywhere.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always called with attachToRoot false so that it returns the layout's own root
   * rather than parent. Passing a parent with attachToParent false still lets the inflater derive
   * layout parameters from it. When attachToParent is true, the root is added afterwards, so
   * parent must then be non-null or addView throws a NullPointerException.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // id keeps the last id tried, so the code after the labeled block can name the one that
    // failed.
    int id;
    // Every failed lookup breaks out of this block and skips the constructor call; the block can
    // only be left by a break or by the return at its end.
    missingId: {
      id = R.id.appbar;
      // findChildViewById returns null when no view with this id exists under rootView. The result
      // is cast to the declared type on assignment, so a view of another class throws
      // ClassCastException here instead of reaching the missing-id branch.
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.credit_card;
      LinearLayout creditCard = ViewBindings.findChildViewById(rootView, id);
      if (creditCard == null) {
        break missingId;
      }

      id = R.id.delete;
      RelativeLayout delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.fact_addresses;
      LinearLayout factAddresses = ViewBindings.findChildViewById(rootView, id);
      if (factAddresses == null) {
        break missingId;
      }

      id = R.id.infos;
      LinearLayout infos = ViewBindings.findChildViewById(rootView, id);
      if (infos == null) {
        break missingId;
      }

      id = R.id.logout;
      RelativeLayout logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.switch_calendar;
      SwitchMaterial switchCalendar = ViewBindings.findChildViewById(rootView, id);
      if (switchCalendar == null) {
        break missingId;
      }

      id = R.id.switch_notifications;
      SwitchMaterial switchNotifications = ViewBindings.findChildViewById(rootView, id);
      if (switchNotifications == null) {
        break missingId;
      }

      id = R.id.theme_container;
      LinearLayout themeContainer = ViewBindings.findChildViewById(rootView, id);
      if (themeContainer == null) {
        break missingId;
      }

      id = R.id.theme_dark_icon;
      AppCompatImageView themeDarkIcon = ViewBindings.findChildViewById(rootView, id);
      if (themeDarkIcon == null) {
        break missingId;
      }

      id = R.id.theme_dark_layout;
      LinearLayout themeDarkLayout = ViewBindings.findChildViewById(rootView, id);
      if (themeDarkLayout == null) {
        break missingId;
      }

      id = R.id.theme_dark_txt;
      MaterialTextView themeDarkTxt = ViewBindings.findChildViewById(rootView, id);
      if (themeDarkTxt == null) {
        break missingId;
      }

      id = R.id.theme_follow_system_icon;
      AppCompatImageView themeFollowSystemIcon = ViewBindings.findChildViewById(rootView, id);
      if (themeFollowSystemIcon == null) {
        break missingId;
      }

      id = R.id.theme_follow_system_layout;
      LinearLayout themeFollowSystemLayout = ViewBindings.findChildViewById(rootView, id);
      if (themeFollowSystemLayout == null) {
        break missingId;
      }

      id = R.id.theme_follow_system_txt;
      MaterialTextView themeFollowSystemTxt = ViewBindings.findChildViewById(rootView, id);
      if (themeFollowSystemTxt == null) {
        break missingId;
      }

      id = R.id.theme_light_icon;
      AppCompatImageView themeLightIcon = ViewBindings.findChildViewById(rootView, id);
      if (themeLightIcon == null) {
        break missingId;
      }

      id = R.id.theme_light_layout;
      LinearLayout themeLightLayout = ViewBindings.findChildViewById(rootView, id);
      if (themeLightLayout == null) {
        break missingId;
      }

      id = R.id.theme_light_txt;
      MaterialTextView themeLightTxt = ViewBindings.findChildViewById(rootView, id);
      if (themeLightTxt == null) {
        break missingId;
      }

      // The last lookup; getting past it means all nineteen ids resolved.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast succeeds only if the layout root is a RelativeLayout; otherwise
      // ClassCastException is thrown even though every child was found.
      return new FragmentSettingsBinding((RelativeLayout) rootView, appbar, creditCard, delete,
          factAddresses, infos, logout, switchCalendar, switchNotifications, themeContainer,
          themeDarkIcon, themeDarkLayout, themeDarkTxt, themeFollowSystemIcon,
          themeFollowSystemLayout, themeFollowSystemTxt, themeLightIcon, themeLightLayout,
          themeLightTxt, toolbar);
    }
    // Reached only through a break. For example, if appbar and credit_card resolve but delete does
    // not, id still holds R.id.delete, and getResourceName turns it into its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked NullPointerException, so callers get no binding at all and every
    // listed id must be present in the layout that was bound.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
