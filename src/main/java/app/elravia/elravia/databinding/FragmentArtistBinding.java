/*
 * Binds the artist screen layout, `R.layout.fragment_artist`, into a holder of twenty-four named
 * child views plus the root `LinearLayout`. Either `inflate` overload loads the layout and passes
 * its root to `bind`. `bind` resolves every required id under that root, in declaration order,
 * before calling the private constructor. A layout lacking any of them produces a
 * `NullPointerException` that names the first missing id, so an instance that exists always has
 * every field set. References are final and are fixed when `bind` runs, so a binding never changes
 * afterwards.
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

import com.google.android.material.imageview.ShapeableImageView;

public final class FragmentArtistBinding implements ViewBinding {
  /**
   * Private and reachable only through `getRoot`. Its `LinearLayout` type lets `getRoot` narrow
   * the return type of the `ViewBinding` method.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout albumsHeader;

  @NonNull
  public final TextView albumsLabel;

  /**
   * The album strip's scroll container and its `LinearLayout` content (`albumsStrip`) are bound
   * separately, so callers can scroll the one and add children to the other.
   */
  @NonNull
  public final HorizontalScrollView albumsScroll;

  @NonNull
  public final LinearLayout albumsStrip;

  @NonNull
  public final TextView artistMeta;

  @NonNull
  public final TextView artistName;

  @NonNull
  public final ShapeableImageView avatar;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnClear;

  @NonNull
  public final TextView btnFilter;

  @NonNull
  public final TextView btnPlayAll;

  @NonNull
  public final ImageView btnSearch;

  @NonNull
  public final TextView btnShuffleAll;

  @NonNull
  public final TextView emptyHint;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final LinearLayout heroBlock;

  @NonNull
  public final EditText input;

  /**
   * Declared as a plain `View`, so callers get only the base `View` API here. Any element type in
   * the layout passes the lookup for this id.
   */
  @NonNull
  public final View ring;

  @NonNull
  public final TextView screenTitle;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final LinearLayout songsCard;

  @NonNull
  public final TextView songsLabel;

  /**
   * Private; `bind` is the only caller, and it calls only after checking all twenty-four views for
   * null.
   */
  private FragmentArtistBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout albumsHeader, @NonNull TextView albumsLabel,
      @NonNull HorizontalScrollView albumsScroll, @NonNull LinearLayout albumsStrip,
      @NonNull TextView artistMeta, @NonNull TextView artistName,
      @NonNull ShapeableImageView avatar, @NonNull ImageView btnBack, @NonNull ImageView btnClear,
      @NonNull TextView btnFilter, @NonNull TextView btnPlayAll, @NonNull ImageView btnSearch,
      @NonNull TextView btnShuffleAll, @NonNull TextView emptyHint,
      @NonNull LinearLayout emptyState, @NonNull TextView emptyTitle,
      @NonNull LinearLayout heroBlock, @NonNull EditText input, @NonNull View ring,
      @NonNull TextView screenTitle, @NonNull NestedScrollView scroll,
      @NonNull LinearLayout searchBar, @NonNull LinearLayout songsCard,
      @NonNull TextView songsLabel) {
    this.rootView = rootView;
    this.albumsHeader = albumsHeader;
    this.albumsLabel = albumsLabel;
    this.albumsScroll = albumsScroll;
    this.albumsStrip = albumsStrip;
    this.artistMeta = artistMeta;
    this.artistName = artistName;
    this.avatar = avatar;
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.btnFilter = btnFilter;
    this.btnPlayAll = btnPlayAll;
    this.btnSearch = btnSearch;
    this.btnShuffleAll = btnShuffleAll;
    this.emptyHint = emptyHint;
    this.emptyState = emptyState;
    this.emptyTitle = emptyTitle;
    this.heroBlock = heroBlock;
    this.input = input;
    this.ring = ring;
    this.screenTitle = screenTitle;
    this.scroll = scroll;
    this.searchBar = searchBar;
    this.songsCard = songsCard;
    this.songsLabel = songsLabel;
  }

  /**
   * Returns the same view that `bind` received. When `inflate` was told not to attach, the caller
   * is still responsible for adding this view to a parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and `false`, so the root is inflated without container layout params and
   * is left detached.
   */
  @NonNull
  public static FragmentArtistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentArtistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // `attachToRoot` stays `false` so that the inflater returns the inflated root. With `true` it
    // would return `parent`, and `bind` would search and cast that instead. `parent` must be
    // non-null whenever `attachToParent` is true, because `addView` is called on it directly.
    View root = inflater.inflate(R.layout.fragment_artist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentArtistBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each step stores the id before the lookup, so leaving the block leaves `id` holding exactly
    // the view that was not found. For example, with `avatar` and `ring` both missing, the loop
    // stops at `avatar`, and `ring` is never looked up.
    missingId: {
      id = R.id.albumsHeader;
      LinearLayout albumsHeader = ViewBindings.findChildViewById(rootView, id);
      if (albumsHeader == null) {
        break missingId;
      }

      id = R.id.albumsLabel;
      TextView albumsLabel = ViewBindings.findChildViewById(rootView, id);
      if (albumsLabel == null) {
        break missingId;
      }

      id = R.id.albumsScroll;
      HorizontalScrollView albumsScroll = ViewBindings.findChildViewById(rootView, id);
      if (albumsScroll == null) {
        break missingId;
      }

      id = R.id.albumsStrip;
      LinearLayout albumsStrip = ViewBindings.findChildViewById(rootView, id);
      if (albumsStrip == null) {
        break missingId;
      }

      id = R.id.artistMeta;
      TextView artistMeta = ViewBindings.findChildViewById(rootView, id);
      if (artistMeta == null) {
        break missingId;
      }

      id = R.id.artistName;
      TextView artistName = ViewBindings.findChildViewById(rootView, id);
      if (artistName == null) {
        break missingId;
      }

      id = R.id.avatar;
      ShapeableImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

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

      id = R.id.btnFilter;
      TextView btnFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnFilter == null) {
        break missingId;
      }

      id = R.id.btnPlayAll;
      TextView btnPlayAll = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayAll == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      ImageView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnShuffleAll;
      TextView btnShuffleAll = ViewBindings.findChildViewById(rootView, id);
      if (btnShuffleAll == null) {
        break missingId;
      }

      id = R.id.emptyHint;
      TextView emptyHint = ViewBindings.findChildViewById(rootView, id);
      if (emptyHint == null) {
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

      id = R.id.heroBlock;
      LinearLayout heroBlock = ViewBindings.findChildViewById(rootView, id);
      if (heroBlock == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.ring;
      // Found views are cast to the declared type when they are assigned. A matching id on an
      // element of a different type fails with `ClassCastException` in the other lookups, but not
      // in this one, because `View` accepts any element.
      View ring = ViewBindings.findChildViewById(rootView, id);
      if (ring == null) {
        break missingId;
      }

      id = R.id.screenTitle;
      TextView screenTitle = ViewBindings.findChildViewById(rootView, id);
      if (screenTitle == null) {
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

      id = R.id.songsCard;
      LinearLayout songsCard = ViewBindings.findChildViewById(rootView, id);
      if (songsCard == null) {
        break missingId;
      }

      id = R.id.songsLabel;
      TextView songsLabel = ViewBindings.findChildViewById(rootView, id);
      if (songsLabel == null) {
        break missingId;
      }

      // Only reached when all twenty-four lookups returned a view. The root must be a
      // `LinearLayout`, or this cast throws.
      return new FragmentArtistBinding((LinearLayout) rootView, albumsHeader, albumsLabel,
          albumsScroll, albumsStrip, artistMeta, artistName, avatar, btnBack, btnClear, btnFilter,
          btnPlayAll, btnSearch, btnShuffleAll, emptyHint, emptyState, emptyTitle, heroBlock, input,
          ring, screenTitle, scroll, searchBar, songsCard, songsLabel);
    }
    // The resolved name looks like "app.elravia.elravia:id/ring", which identifies the
    // absent view directly in crash logs.
    String missingId = rootView.getResources().getResourceName(id);
    // A `NullPointerException` here, rather than a null return, makes callers find a layout that
    // lacks a bound id as soon as they call `bind`.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
