/*
 * Binds the album screen layout, `R.layout.fragment_album`, to a holder that exposes twenty-two
 * named child views plus the root `LinearLayout`. Both `inflate` overloads lead to `bind`, which
 * resolves each id in turn under the root. All twenty-two must be found before the private
 * constructor runs, so a returned binding never holds a null view. If any is missing, `bind`
 * throws and names the first missing id. Callers keep the instance and reach views through its
 * public final fields; none of them change after construction.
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
import app.elravia.elravia.ui.common.ArtImageView;
import app.elravia.elravia.ui.common.VinylDiscLayout;

import com.google.android.material.imageview.ShapeableImageView;

public final class FragmentAlbumBinding implements ViewBinding {
  /**
   * Kept private and typed as `LinearLayout` so that `getRoot` can return the narrower type and
   * callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView albumArtist;

  @NonNull
  public final TextView albumMeta;

  @NonNull
  public final TextView albumName;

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
  public final ArtImageView cover;

  @NonNull
  public final VinylDiscLayout disc;

  @NonNull
  public final ShapeableImageView discArt;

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
   * Private, so the only way to get an instance is through `bind`, after every argument has been
   * checked for null.
   */
  private FragmentAlbumBinding(@NonNull LinearLayout rootView, @NonNull TextView albumArtist,
      @NonNull TextView albumMeta, @NonNull TextView albumName, @NonNull ImageView btnBack,
      @NonNull ImageView btnClear, @NonNull TextView btnFilter, @NonNull TextView btnPlayAll,
      @NonNull ImageView btnSearch, @NonNull TextView btnShuffleAll, @NonNull ArtImageView cover,
      @NonNull VinylDiscLayout disc, @NonNull ShapeableImageView discArt,
      @NonNull TextView emptyHint, @NonNull LinearLayout emptyState, @NonNull TextView emptyTitle,
      @NonNull LinearLayout heroBlock, @NonNull EditText input, @NonNull TextView screenTitle,
      @NonNull NestedScrollView scroll, @NonNull LinearLayout searchBar,
      @NonNull LinearLayout songsCard, @NonNull TextView songsLabel) {
    this.rootView = rootView;
    this.albumArtist = albumArtist;
    this.albumMeta = albumMeta;
    this.albumName = albumName;
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.btnFilter = btnFilter;
    this.btnPlayAll = btnPlayAll;
    this.btnSearch = btnSearch;
    this.btnShuffleAll = btnShuffleAll;
    this.cover = cover;
    this.disc = disc;
    this.discArt = discArt;
    this.emptyHint = emptyHint;
    this.emptyState = emptyState;
    this.emptyTitle = emptyTitle;
    this.heroBlock = heroBlock;
    this.input = input;
    this.screenTitle = screenTitle;
    this.scroll = scroll;
    this.searchBar = searchBar;
    this.songsCard = songsCard;
    this.songsLabel = songsLabel;
  }

  /**
   * Returns the exact view that was passed to `bind`. After `inflate` with `attachToParent` false,
   * this view has no parent yet and the caller must place it.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no container, the root gets no layout params from a parent and is left unattached.
   */
  @NonNull
  public static FragmentAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // `attachToRoot` is always `false` here. With `true`, the inflater would return `parent`
    // instead of the inflated root, and `bind` would then search and cast the wrong view. The
    // manual `addView` keeps attaching optional. It needs `parent` to be non-null whenever
    // `attachToParent` is true.
    View root = inflater.inflate(R.layout.fragment_album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAlbumBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run in field order, and `id` is overwritten before each one. For example, if both
    // `emptyState` and `songsLabel` are absent, the block is left while `id` still equals
    // `R.id.emptyState`. Only `emptyState` is reported, and `songsLabel` is never checked.
    missingId: {
      id = R.id.albumArtist;
      TextView albumArtist = ViewBindings.findChildViewById(rootView, id);
      if (albumArtist == null) {
        break missingId;
      }

      id = R.id.albumMeta;
      TextView albumMeta = ViewBindings.findChildViewById(rootView, id);
      if (albumMeta == null) {
        break missingId;
      }

      id = R.id.albumName;
      TextView albumName = ViewBindings.findChildViewById(rootView, id);
      if (albumName == null) {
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

      id = R.id.cover;
      // The found view is cast to the declared type when it is assigned. If the element at this id
      // is not an `ArtImageView`, the failure is a `ClassCastException` rather than the
      // missing-view error. The same holds for every lookup in this block.
      ArtImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.disc;
      VinylDiscLayout disc = ViewBindings.findChildViewById(rootView, id);
      if (disc == null) {
        break missingId;
      }

      id = R.id.discArt;
      ShapeableImageView discArt = ViewBindings.findChildViewById(rootView, id);
      if (discArt == null) {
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

      // Reached only after all twenty-two lookups succeeded. The cast requires the layout's root
      // element to be a `LinearLayout`.
      return new FragmentAlbumBinding((LinearLayout) rootView, albumArtist, albumMeta, albumName,
          btnBack, btnClear, btnFilter, btnPlayAll, btnSearch, btnShuffleAll, cover, disc, discArt,
          emptyHint, emptyState, emptyTitle, heroBlock, input, screenTitle, scroll, searchBar,
          songsCard, songsLabel);
    }
    // getResourceName yields the full name, for example
    // "app.elravia.elravia:id/songsLabel", so the message names the view instead of a raw
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, instead of returning null, makes a mismatch between layout and binding fail
    // at bind time. Otherwise it would show up later, at the first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
