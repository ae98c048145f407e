/*
 * Turns an inflated fragment_favorites view tree into typed references for its twelve named views.
 * inflate inflates the layout without attaching it, optionally adds the root to parent, and passes
 * the root to bind. bind looks up each id in a fixed order inside a labelled block and breaks out
 * at the first null. Only when every lookup succeeds does it call the private constructor;
 * otherwise a NullPointerException names the missing id, so a half-filled binding is never
 * returned.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;
import app.elravia.elravia.ui.common.DotWaveView;
import app.elravia.elravia.ui.common.SlidingTabsLayout;

/**
 * Binding for fragment_favorites: a LinearLayout root with the title, the meta row, the origin
 * tabs, and the card list drawn over its dot wave, plus the empty state. Every field is non-null,
 * since bind throws before construction when a view is missing.
 */
public final class FragmentFavoritesBinding implements ViewBinding {
  /**
   * Kept private; getRoot returns it already typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnFilter;

  @NonNull
  public final TextView btnPlayAll;

  @NonNull
  public final TextView btnShuffleAll;

  @NonNull
  public final TextView count;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final TextView emptyHint;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final SlidingTabsLayout filterTabs;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout metaRow;

  @NonNull
  public final TextView title;

  @NonNull
  public final DotWaveView wave;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private FragmentFavoritesBinding(@NonNull LinearLayout rootView, @NonNull TextView btnFilter,
      @NonNull TextView btnPlayAll, @NonNull TextView btnShuffleAll, @NonNull TextView count,
      @NonNull LinearLayout empty, @NonNull TextView emptyHint, @NonNull TextView emptyTitle,
      @NonNull SlidingTabsLayout filterTabs, @NonNull RecyclerView list,
      @NonNull LinearLayout metaRow, @NonNull TextView title, @NonNull DotWaveView wave) {
    this.rootView = rootView;
    this.btnFilter = btnFilter;
    this.btnPlayAll = btnPlayAll;
    this.btnShuffleAll = btnShuffleAll;
    this.count = count;
    this.empty = empty;
    this.emptyHint = emptyHint;
    this.emptyTitle = emptyTitle;
    this.filterTabs = filterTabs;
    this.list = list;
    this.metaRow = metaRow;
    this.title = title;
    this.wave = wave;
  }

  /**
   * Narrows the return type from View to LinearLayout, so callers need no cast to use the root.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFavoritesBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives the inflater nothing to build layout parameters from, so the layout_
    // attributes on the root element are not applied.
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only to resolve the root's layout parameters. Attaching happens through
   * addView, so parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static FragmentFavoritesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; the addView step below does it when asked.
    View root = inflater.inflate(R.layout.fragment_favorites, parent, false);
    if (attachToParent) {
      // This runs before bind checks the views, so if bind throws, the root is already inside
      // parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFavoritesBinding bind(@NonNull View rootView) {
    // After a break it still holds the id that was not found, which the message below reports.
    int id;
    missingId: {
      id = R.id.btnFilter;
      // findChildViewById is generic and casts on assignment, so a view with this id of another
      // class throws ClassCastException here rather than the missing-view exception.
      TextView btnFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnFilter == null) {
        break missingId;
      }

      id = R.id.btnPlayAll;
      TextView btnPlayAll = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayAll == null) {
        break missingId;
      }

      id = R.id.btnShuffleAll;
      TextView btnShuffleAll = ViewBindings.findChildViewById(rootView, id);
      if (btnShuffleAll == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.emptyHint;
      TextView emptyHint = ViewBindings.findChildViewById(rootView, id);
      if (emptyHint == null) {
        break missingId;
      }

      id = R.id.emptyTitle;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.filterTabs;
      SlidingTabsLayout filterTabs = ViewBindings.findChildViewById(rootView, id);
      if (filterTabs == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.metaRow;
      LinearLayout metaRow = ViewBindings.findChildViewById(rootView, id);
      if (metaRow == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.wave;
      DotWaveView wave = ViewBindings.findChildViewById(rootView, id);
      if (wave == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws after all twelve lookups have passed.
      return new FragmentFavoritesBinding((LinearLayout) rootView, btnFilter, btnPlayAll,
          btnShuffleAll, count, empty, emptyHint, emptyTitle, filterTabs, list, metaRow, title,
          wave);
    }
    // Lookups run in the listed order, so only the first missing one is named: with btnPlayAll and
    // wave both absent, the message ends in package:id/btnPlayAll.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
