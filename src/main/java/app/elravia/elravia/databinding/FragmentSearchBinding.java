/*
 * Turns an inflated fragment_search view tree into typed references for its eleven named views.
 * inflate inflates the layout without attaching it, optionally adds the root to parent, and hands
 * it to bind. bind looks up each id in order inside a labelled block and breaks out at the first
 * null. Only a full set reaches the private constructor; otherwise the code after the block throws
 * a NullPointerException naming the id that was last tried.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;

/**
 * Binding for fragment_search: a LinearLayout root with the search bar, the scrolling results
 * column and the empty state. Every field is non-null, since bind throws before construction
 * when a view is missing.
 */
public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnClear;

  @NonNull
  public final View emptyDot;

  @NonNull
  public final TextView emptyHint;

  @NonNull
  public final ImageView emptyIcon;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView emptyTitle;

  /**
   * Typed as EditText, so text input is reachable without a cast; the layout must use EditText or
   * a subclass of it for this id.
   */
  @NonNull
  public final EditText input;

  @NonNull
  public final LinearLayout results;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final LinearLayout searchBar;

  /**
   * Private: instances come only from bind, after all eleven lookups succeed.
   */
  private FragmentSearchBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull ImageView btnClear, @NonNull View emptyDot, @NonNull TextView emptyHint,
      @NonNull ImageView emptyIcon, @NonNull LinearLayout emptyState, @NonNull TextView emptyTitle,
      @NonNull EditText input, @NonNull LinearLayout results, @NonNull NestedScrollView scroll,
      @NonNull LinearLayout searchBar) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.emptyDot = emptyDot;
    this.emptyHint = emptyHint;
    this.emptyIcon = emptyIcon;
    this.emptyState = emptyState;
    this.emptyTitle = emptyTitle;
    this.input = input;
    this.results = results;
    this.scroll = scroll;
    this.searchBar = searchBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent leaves the inflater nothing to build the root's layout parameters
    // from, so the root's layout_ attributes are not applied.
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only to resolve the root's layout parameters. Attaching happens through
   * addView, so parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      // Runs before bind, so when a view is missing, the exception is thrown with the root already
      // inside parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // Left set to the id being looked up when a break happens, which lets the message after the
    // block name it.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnClear;
      ImageView btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.emptyDot;
      // Unlike the other lookups, this one assigns to a plain View, so the layout may use any view
      // class for this id without a ClassCastException.
      View emptyDot = ViewBindings.findChildViewById(rootView, id);
      if (emptyDot == null) {
        break missingId;
      }

      id = R.id.emptyHint;
      TextView emptyHint = ViewBindings.findChildViewById(rootView, id);
      if (emptyHint == null) {
        break missingId;
      }

      id = R.id.emptyIcon;
      ImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyIcon == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.emptyTitle;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.input;
      // The generic lookup casts on assignment: a view with this id that is not an EditText throws
      // ClassCastException here, not the missing-view exception.
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.results;
      LinearLayout results = ViewBindings.findChildViewById(rootView, id);
      if (results == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.searchBar;
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout, or this cast throws.
      return new FragmentSearchBinding((LinearLayout) rootView, btnBack, btnClear, emptyDot,
          emptyHint, emptyIcon, emptyState, emptyTitle, input, results, scroll, searchBar);
    }
    // getResourceName gives the full name in the form package:id/entry; with btnBack missing, the
    // message ends in package:id/btnBack, and any later missing ids go unreported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
