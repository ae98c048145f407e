/*
 * Holds typed references to the 28 child views of the fragment_playlist layout plus its
 * LinearLayout root. Both inflate methods inflate the layout and pass the root to bind. bind looks
 * up each child by id in a fixed order, stops at the first one it cannot find, and throws a
 * NullPointerException carrying that id's resource name. Only when every lookup succeeds does it
 * call the private constructor, so no instance exists with an unset field. The references are
 * final and fixed once bind returns.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;
import app.elravia.elravia.ui.common.ArtImageView;
import app.elravia.elravia.ui.common.VinylDiscLayout;

import com.google.android.material.imageview.ShapeableImageView;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private.
 */
public final class FragmentPlaylistBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout, so this layout's root must be that class or bind throws
   * ClassCastException before any field is stored.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAddSongs;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnClear;

  @NonNull
  public final TextView btnDone;

  @NonNull
  public final TextView btnEdit;

  @NonNull
  public final TextView btnFilter;

  @NonNull
  public final TextView btnPlayAll;

  @NonNull
  public final TextView btnRemoveSel;

  @NonNull
  public final ImageView btnSearch;

  @NonNull
  public final TextView btnSelect;

  @NonNull
  public final TextView btnShuffleAll;

  @NonNull
  public final ArtImageView cover;

  @NonNull
  public final VinylDiscLayout disc;

  /**
   * Declared as the Material ShapeableImageView, so a plain ImageView under this id fails the type
   * check in bind.
   */
  @NonNull
  public final ShapeableImageView discArt;

  /**
   * Only the view reference is stored; nothing in this class sets an adapter or layout manager on
   * it.
   */
  @NonNull
  public final RecyclerView editList;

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
  public final TextView plKind;

  @NonNull
  public final TextView plMeta;

  @NonNull
  public final TextView plName;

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
   * Takes 29 references in a fixed order and only assigns them. Many share the TextView type, so
   * swapped arguments would compile and bind the wrong views without any error.
   */
  private FragmentPlaylistBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAddSongs,
      @NonNull ImageView btnBack, @NonNull ImageView btnClear, @NonNull TextView btnDone,
      @NonNull TextView btnEdit, @NonNull TextView btnFilter, @NonNull TextView btnPlayAll,
      @NonNull TextView btnRemoveSel, @NonNull ImageView btnSearch, @NonNull TextView btnSelect,
      @NonNull TextView btnShuffleAll, @NonNull ArtImageView cover, @NonNull VinylDiscLayout disc,
      @NonNull ShapeableImageView discArt, @NonNull RecyclerView editList,
      @NonNull TextView emptyHint, @NonNull LinearLayout emptyState,
      @NonNull TextView emptyTitle, @NonNull LinearLayout heroBlock, @NonNull EditText input,
      @NonNull TextView plKind, @NonNull TextView plMeta, @NonNull TextView plName,
      @NonNull TextView screenTitle, @NonNull NestedScrollView scroll,
      @NonNull LinearLayout searchBar, @NonNull LinearLayout songsCard,
      @NonNull TextView songsLabel) {
    this.rootView = rootView;
    this.btnAddSongs = btnAddSongs;
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.btnDone = btnDone;
    this.btnEdit = btnEdit;
    this.btnFilter = btnFilter;
    this.btnPlayAll = btnPlayAll;
    this.btnRemoveSel = btnRemoveSel;
    this.btnSearch = btnSearch;
    this.btnSelect = btnSelect;
    this.btnShuffleAll = btnShuffleAll;
    this.cover = cover;
    this.disc = disc;
    this.discArt = discArt;
    this.editList = editList;
    this.emptyHint = emptyHint;
    this.emptyState = emptyState;
    this.emptyTitle = emptyTitle;
    this.heroBlock = heroBlock;
    this.input = input;
    this.plKind = plKind;
    this.plMeta = plMeta;
    this.plName = plName;
    this.screenTitle = screenTitle;
    this.scroll = scroll;
    this.searchBar = searchBar;
    this.songsCard = songsCard;
    this.songsLabel = songsLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attach means the XML root's layout attributes are not turned into
    // LayoutParams, and the caller must add the returned view to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that parent only supplies LayoutParams; the optional addView
    // below does the attaching.
    View root = inflater.inflate(R.layout.fragment_playlist, parent, false);
    // With attachToParent true and a null parent, the addView call throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws with the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentPlaylistBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in `id` for the error below.
    int id;
    // Each step writes id before its lookup, so the value at a break always belongs to the view
    // that failed. The order fixes which one is reported when several are absent.
    missingId: {
      id = R.id.btnAddSongs;
      // The local's declared type is the type check, because findChildViewById is generic: a view
      // of the wrong class throws ClassCastException here, not at the null check.
      TextView btnAddSongs = ViewBindings.findChildViewById(rootView, id);
      if (btnAddSongs == null) {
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

      id = R.id.btnDone;
      TextView btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      TextView btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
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

      id = R.id.btnRemoveSel;
      TextView btnRemoveSel = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveSel == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      ImageView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnSelect;
      TextView btnSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnSelect == null) {
        break missingId;
      }

      id = R.id.btnShuffleAll;
      TextView btnShuffleAll = ViewBindings.findChildViewById(rootView, id);
      if (btnShuffleAll == null) {
        break missingId;
      }

      id = R.id.cover;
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

      id = R.id.editList;
      RecyclerView editList = ViewBindings.findChildViewById(rootView, id);
      if (editList == null) {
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

      id = R.id.plKind;
      TextView plKind = ViewBindings.findChildViewById(rootView, id);
      if (plKind == null) {
        break missingId;
      }

      id = R.id.plMeta;
      TextView plMeta = ViewBindings.findChildViewById(rootView, id);
      if (plMeta == null) {
        break missingId;
      }

      id = R.id.plName;
      TextView plName = ViewBindings.findChildViewById(rootView, id);
      if (plName == null) {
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

      // Last check: if only songsLabel is absent, the 27 earlier lookups pass, id ends as
      // R.id.songsLabel, and the message names that view.
      id = R.id.songsLabel;
      TextView songsLabel = ViewBindings.findChildViewById(rootView, id);
      if (songsLabel == null) {
        break missingId;
      }

      // Reached only after all 28 lookups return non-null, so every constructor argument is a
      // found view.
      return new FragmentPlaylistBinding((LinearLayout) rootView, btnAddSongs, btnBack, btnClear,
          btnDone, btnEdit, btnFilter, btnPlayAll, btnRemoveSel, btnSearch, btnSelect, btnShuffleAll,
          cover, disc, discArt, editList, emptyHint, emptyState, emptyTitle, heroBlock, input,
          plKind, plMeta, plName, screenTitle, scroll, searchBar, songsCard, songsLabel);
    }
    // The full resource name, such as "app.elravia.elravia:id/songsCard", is put in the
    // message so the missing view can be found in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception replaces the return value, so a caller never gets a binding with some fields
    // missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
