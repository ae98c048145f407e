/*
 * Binds the view_playlist_hero layout, a LinearLayout root with seventeen required child views.
 * Either inflate overload creates the layout and delegates to bind, and bind can also wrap an
 * existing view that carries the same ids. bind checks every id in alphabetical field order and
 * stops at the first one that is absent. An instance therefore exists only when all seventeen
 * children were found.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;
import app.elravia.elravia.ui.common.ArtImageView;
import app.elravia.elravia.ui.common.VinylDiscLayout;

import com.google.android.material.imageview.ShapeableImageView;

public final class ViewPlaylistHeroBinding implements ViewBinding {
  /**
   * Typed as LinearLayout to match the cast in bind, so callers of getRoot need no cast.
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
  public final LinearLayout heroBlock;

  @NonNull
  public final EditText plInput;

  @NonNull
  public final TextView screenTitle;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final TextView songsLabel;

  @NonNull
  public final LinearLayout songsRow;

  /**
   * Private, so the only path to an instance is bind, after all seventeen views have been found.
   */
  private ViewPlaylistHeroBinding(@NonNull LinearLayout rootView, @NonNull TextView albumArtist,
      @NonNull TextView albumMeta, @NonNull TextView albumName, @NonNull ImageView btnBack,
      @NonNull ImageView btnClear, @NonNull TextView btnPlayAll, @NonNull ImageView btnSearch,
      @NonNull TextView btnShuffleAll, @NonNull ArtImageView cover, @NonNull VinylDiscLayout disc,
      @NonNull ShapeableImageView discArt, @NonNull LinearLayout heroBlock,
      @NonNull EditText plInput, @NonNull TextView screenTitle, @NonNull LinearLayout searchBar,
      @NonNull TextView songsLabel, @NonNull LinearLayout songsRow) {
    // Every field is final and assigned once here, so each reference stays fixed for the life of
    // the binding. The fields point at the views under the root, not at copies.
    this.rootView = rootView;
    this.albumArtist = albumArtist;
    this.albumMeta = albumMeta;
    this.albumName = albumName;
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.btnPlayAll = btnPlayAll;
    this.btnSearch = btnSearch;
    this.btnShuffleAll = btnShuffleAll;
    this.cover = cover;
    this.disc = disc;
    this.discArt = discArt;
    this.heroBlock = heroBlock;
    this.plInput = plInput;
    this.screenTitle = screenTitle;
    this.searchBar = searchBar;
    this.songsLabel = songsLabel;
    this.songsRow = songsRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPlaylistHeroBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so nothing is attached and the root gets no layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPlaylistHeroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. When attachToParent is true, the root is added with
    // addView, which throws if parent is null.
    View root = inflater.inflate(R.layout.view_playlist_hero, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPlaylistHeroBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step sets id first and then looks it up, so a break leaves id at the failing entry. For
    // example, with searchBar and songsRow both missing, fourteen lookups succeed, id is
    // R.id.searchBar, and songsRow is never checked.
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
      // The result is assigned to the declared type, so a view with this id but of another class
      // fails with ClassCastException rather than being skipped.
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

      id = R.id.heroBlock;
      LinearLayout heroBlock = ViewBindings.findChildViewById(rootView, id);
      if (heroBlock == null) {
        break missingId;
      }

      id = R.id.plInput;
      EditText plInput = ViewBindings.findChildViewById(rootView, id);
      if (plInput == null) {
        break missingId;
      }

      id = R.id.screenTitle;
      TextView screenTitle = ViewBindings.findChildViewById(rootView, id);
      if (screenTitle == null) {
        break missingId;
      }

      id = R.id.searchBar;
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.songsLabel;
      TextView songsLabel = ViewBindings.findChildViewById(rootView, id);
      if (songsLabel == null) {
        break missingId;
      }

      id = R.id.songsRow;
      LinearLayout songsRow = ViewBindings.findChildViewById(rootView, id);
      if (songsRow == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a different root type throws here after all the
      // children have passed.
      return new ViewPlaylistHeroBinding((LinearLayout) rootView, albumArtist, albumMeta, albumName,
          btnBack, btnClear, btnPlayAll, btnSearch, btnShuffleAll, cover, disc, discArt, heroBlock,
          plInput, screenTitle, searchBar, songsLabel, songsRow);
    }
    // Converts the numeric id left at the break into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is raised instead of returning null, so callers of bind and inflate
    // never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
