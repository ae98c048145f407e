/*
 * Holds typed references to the views of the fragment_online layout so callers reach each one
 * through a field instead of a lookup. Either inflate method builds the layout and passes its root
 * to bind. bind finds all 25 child views by id in a fixed order and hands them, with the root cast
 * to LinearLayout, to the private constructor. The first id that cannot be found stops the lookups
 * and ends in a NullPointerException naming it, so a binding either has every field set or is
 * never created. All references are final and never change after bind returns.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;
import app.elravia.elravia.ui.common.DotsRefreshView;
import app.elravia.elravia.ui.common.DotsSwipeRefreshLayout;
import app.elravia.elravia.ui.common.SkeletonLayout;
import app.elravia.elravia.ui.common.SoftEdgeLayout;

/**
 * Only bind can build an instance, since the constructor is private and both inflate methods
 * finish by calling bind.
 */
public final class FragmentOnlineBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot with its LinearLayout type; bind casts the root to
   * this class, so a layout whose root is another class fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnClear;

  @NonNull
  public final TextView btnGoOffline;

  @NonNull
  public final TextView btnRetry;

  @NonNull
  public final HorizontalScrollView chipScroll;

  @NonNull
  public final LinearLayout chips;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final LinearLayout errorBox;

  @NonNull
  public final TextView errorCountdown;

  @NonNull
  public final TextView errorHint;

  /**
   * Typed as plain View, so callers get only View methods on it without a cast.
   */
  @NonNull
  public final View errorRing;

  @NonNull
  public final TextView errorTitle;

  @NonNull
  public final HorizontalScrollView filterScroll;

  @NonNull
  public final LinearLayout filters;

  @NonNull
  public final EditText input;

  @NonNull
  public final SkeletonLayout loading;

  @NonNull
  public final DotsRefreshView refreshDots;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final LinearLayout searchRow;

  @NonNull
  public final SoftEdgeLayout softEdge;

  @NonNull
  public final LinearLayout suggestList;

  @NonNull
  public final NestedScrollView suggestScroll;

  @NonNull
  public final DotsSwipeRefreshLayout swipe;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout titleRow;

  /**
   * Stores references only, with no lookups or null checks. It relies on bind to pass views in
   * parameter order, and swapping two TextView or LinearLayout arguments would still compile.
   */
  private FragmentOnlineBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnClear,
      @NonNull TextView btnGoOffline, @NonNull TextView btnRetry,
      @NonNull HorizontalScrollView chipScroll, @NonNull LinearLayout chips,
      @NonNull LinearLayout content, @NonNull LinearLayout errorBox,
      @NonNull TextView errorCountdown, @NonNull TextView errorHint, @NonNull View errorRing,
      @NonNull TextView errorTitle, @NonNull HorizontalScrollView filterScroll,
      @NonNull LinearLayout filters, @NonNull EditText input, @NonNull SkeletonLayout loading,
      @NonNull DotsRefreshView refreshDots, @NonNull NestedScrollView scroll,
      @NonNull LinearLayout searchBar, @NonNull LinearLayout searchRow,
      @NonNull SoftEdgeLayout softEdge, @NonNull LinearLayout suggestList,
      @NonNull NestedScrollView suggestScroll, @NonNull DotsSwipeRefreshLayout swipe,
      @NonNull TextView title, @NonNull LinearLayout titleRow) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnGoOffline = btnGoOffline;
    this.btnRetry = btnRetry;
    this.chipScroll = chipScroll;
    this.chips = chips;
    this.content = content;
    this.errorBox = errorBox;
    this.errorCountdown = errorCountdown;
    this.errorHint = errorHint;
    this.errorRing = errorRing;
    this.errorTitle = errorTitle;
    this.filterScroll = filterScroll;
    this.filters = filters;
    this.input = input;
    this.loading = loading;
    this.refreshDots = refreshDots;
    this.scroll = scroll;
    this.searchBar = searchBar;
    this.searchRow = searchRow;
    this.softEdge = softEdge;
    this.suggestList = suggestList;
    this.suggestScroll = suggestScroll;
    this.swipe = swipe;
    this.title = title;
    this.titleRow = titleRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnlineBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflater has nothing to build the root's LayoutParams from and the
    // layout attributes on the XML root are dropped; the caller must add the returned root to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnlineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and adds the view by hand below. The parent is used
    // only to build the root's LayoutParams.
    View root = inflater.inflate(R.layout.fragment_online, parent, false);
    // attachToParent set to true needs a non-null parent, because with null the addView call
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so if a view is missing, the root is already inside parent
    // when the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static FragmentOnlineBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in `id` for the error below.
    int id;
    // The lookup order decides which view is reported when several are missing, because only the
    // first failed check breaks out.
    missingId: {
      id = R.id.btnClear;
      // findChildViewById is generic, so the declared local type acts as the type check: a view
      // with this id that is not an ImageView throws ClassCastException here instead of reaching
      // the null check.
      ImageView btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      // If btnClear is found but btnGoOffline is not, id still holds R.id.btnGoOffline at the
      // break, and that view's name ends the message.
      id = R.id.btnGoOffline;
      TextView btnGoOffline = ViewBindings.findChildViewById(rootView, id);
      if (btnGoOffline == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.chipScroll;
      HorizontalScrollView chipScroll = ViewBindings.findChildViewById(rootView, id);
      if (chipScroll == null) {
        break missingId;
      }

      id = R.id.chips;
      LinearLayout chips = ViewBindings.findChildViewById(rootView, id);
      if (chips == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.errorBox;
      LinearLayout errorBox = ViewBindings.findChildViewById(rootView, id);
      if (errorBox == null) {
        break missingId;
      }

      id = R.id.errorCountdown;
      TextView errorCountdown = ViewBindings.findChildViewById(rootView, id);
      if (errorCountdown == null) {
        break missingId;
      }

      id = R.id.errorHint;
      TextView errorHint = ViewBindings.findChildViewById(rootView, id);
      if (errorHint == null) {
        break missingId;
      }

      id = R.id.errorRing;
      // The local is declared as View, so any view class under this id passes; only its absence
      // can stop the binding here.
      View errorRing = ViewBindings.findChildViewById(rootView, id);
      if (errorRing == null) {
        break missingId;
      }

      id = R.id.errorTitle;
      TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
      if (errorTitle == null) {
        break missingId;
      }

      id = R.id.filterScroll;
      HorizontalScrollView filterScroll = ViewBindings.findChildViewById(rootView, id);
      if (filterScroll == null) {
        break missingId;
      }

      id = R.id.filters;
      LinearLayout filters = ViewBindings.findChildViewById(rootView, id);
      if (filters == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.loading;
      SkeletonLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.refreshDots;
      DotsRefreshView refreshDots = ViewBindings.findChildViewById(rootView, id);
      if (refreshDots == null) {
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

      id = R.id.searchRow;
      LinearLayout searchRow = ViewBindings.findChildViewById(rootView, id);
      if (searchRow == null) {
        break missingId;
      }

      id = R.id.softEdge;
      SoftEdgeLayout softEdge = ViewBindings.findChildViewById(rootView, id);
      if (softEdge == null) {
        break missingId;
      }

      id = R.id.suggestList;
      LinearLayout suggestList = ViewBindings.findChildViewById(rootView, id);
      if (suggestList == null) {
        break missingId;
      }

      id = R.id.suggestScroll;
      NestedScrollView suggestScroll = ViewBindings.findChildViewById(rootView, id);
      if (suggestScroll == null) {
        break missingId;
      }

      id = R.id.swipe;
      DotsSwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.titleRow;
      LinearLayout titleRow = ViewBindings.findChildViewById(rootView, id);
      if (titleRow == null) {
        break missingId;
      }

      // Reached only when all 25 lookups return non-null, which is why the constructor needs no
      // checks of its own.
      return new FragmentOnlineBinding((LinearLayout) rootView, btnClear, btnGoOffline, btnRetry,
          chipScroll, chips, content, errorBox, errorCountdown, errorHint, errorRing, errorTitle,
          filterScroll, filters, input, loading, refreshDots, scroll, searchBar, searchRow,
          softEdge, suggestList, suggestScroll, swipe, title, titleRow);
    }
    // getResourceName gives the full name, such as "app.elravia.elravia:id/btnClear", so
    // the message names the view rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers never receive a partly filled binding; the exception replaces the return value
    // entirely.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
