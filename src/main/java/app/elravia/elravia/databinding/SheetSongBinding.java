/*
 * Wraps the views of the sheet_song layout in one object, with a typed final field for each id, so
 * callers reach them without repeated lookups. Either inflate overload inflates
 * R.layout.sheet_song and hands the inflated root to bind. bind can also be called directly on a
 * view tree inflated elsewhere. bind looks up 52 child ids in a fixed order and stops at the first
 * one it cannot find, throwing a NullPointerException that names it. Only when every lookup
 * succeeds does it call the private constructor, so a constructed binding never holds a missing
 * view. The object keeps no other state and does nothing further after construction beyond
 * returning its root.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;
import app.elravia.elravia.ui.common.SlidingTabsLayout;

import com.google.android.material.imageview.ShapeableImageView;

/**
 * Every field is final and assigned once in the constructor, and the only way to get an instance
 * is through bind, either directly or through inflate.
 */
public final class SheetSongBinding implements ViewBinding {
  /**
   * Top view of the layout, held as LinearLayout because bind casts the root to that type; it is
   * reached only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is a direct reference to a view inside the tree under rootView, not a copy,
   * so changes made through a field affect the displayed view itself.
   */
  @NonNull
  public final TextView albumSub;

  @NonNull
  public final TextView artistSub;

  @NonNull
  public final LinearLayout btnAddQueue;

  @NonNull
  public final LinearLayout btnDelete;

  /**
   * Unlike the LinearLayout fields named btn around it, this one is an ImageView; the field type
   * here must match the view class the layout declares at this id, or the typed lookup in bind
   * fails with a ClassCastException.
   */
  @NonNull
  public final ImageView btnEdit;

  @NonNull
  public final LinearLayout btnPlayNext;

  @NonNull
  public final LinearLayout btnPlaylist;

  @NonNull
  public final LinearLayout btnRingtone;

  @NonNull
  public final ImageView btnSheetFav;

  /**
   * A TextView, not a button class, so only TextView and View methods are available on it without
   * a cast.
   */
  @NonNull
  public final TextView btnSheetPlay;

  @NonNull
  public final ImageView btnSheetShare;

  /**
   * The div fields are typed as plain View, so any view class in the layout satisfies their
   * lookups, and callers get only View methods from them.
   */
  @NonNull
  public final View divAlbum;

  @NonNull
  public final View divArtist;

  @NonNull
  public final View divDownload;

  @NonNull
  public final View divLink;

  @NonNull
  public final View divPlaylist;

  @NonNull
  public final View divYt;

  @NonNull
  public final LinearLayout headerCard;

  @NonNull
  public final ImageView iconInterested;

  @NonNull
  public final ImageView iconNotInterested;

  @NonNull
  public final LinearLayout panelInfo;

  @NonNull
  public final LinearLayout panelOptions;

  @NonNull
  public final LinearLayout pillInterested;

  @NonNull
  public final LinearLayout pillNotInterested;

  @NonNull
  public final TextView playlistSub;

  @NonNull
  public final LinearLayout rowAlbum;

  @NonNull
  public final LinearLayout rowArtist;

  @NonNull
  public final LinearLayout rowCopyLink;

  @NonNull
  public final LinearLayout rowDownload;

  @NonNull
  public final LinearLayout rowEqualizer;

  @NonNull
  public final LinearLayout rowLyrics;

  @NonNull
  public final LinearLayout rowOpenYt;

  @NonNull
  public final LinearLayout rowPlaylist;

  @NonNull
  public final LinearLayout rowSleep;

  @NonNull
  public final LinearLayout rowTaste;

  @NonNull
  public final TextView sAlbum;

  /**
   * ShapeableImageView extends ImageView, so both ordinary ImageView setters and the Material
   * shape settings apply to this field.
   */
  @NonNull
  public final ShapeableImageView sArt;

  @NonNull
  public final TextView sArtist;

  @NonNull
  public final TextView sBadge;

  @NonNull
  public final TextView sDuration;

  @NonNull
  public final TextView sTitle;

  @NonNull
  public final ScrollView scroll;

  /**
   * Typed to the project's own SlidingTabsLayout; the layout must place that class, or a subclass,
   * at this id or the assignment in bind throws a ClassCastException.
   */
  @NonNull
  public final SlidingTabsLayout tabBar;

  @NonNull
  public final LinearLayout tabInfo;

  @NonNull
  public final ImageView tabInfoIcon;

  @NonNull
  public final TextView tabInfoLabel;

  @NonNull
  public final LinearLayout tabOptions;

  @NonNull
  public final ImageView tabOptionsIcon;

  @NonNull
  public final TextView tabOptionsLabel;

  @NonNull
  public final TextView textInterested;

  @NonNull
  public final TextView textNotInterested;

  @NonNull
  public final LinearLayout tileRow;

  private SheetSongBinding(@NonNull LinearLayout rootView, @NonNull TextView albumSub,
      @NonNull TextView artistSub, @NonNull LinearLayout btnAddQueue,
      @NonNull LinearLayout btnDelete, @NonNull ImageView btnEdit,
      @NonNull LinearLayout btnPlayNext, @NonNull LinearLayout btnPlaylist,
      @NonNull LinearLayout btnRingtone, @NonNull ImageView btnSheetFav,
      @NonNull TextView btnSheetPlay, @NonNull ImageView btnSheetShare, @NonNull View divAlbum,
      @NonNull View divArtist, @NonNull View divDownload, @NonNull View divLink,
      @NonNull View divPlaylist, @NonNull View divYt, @NonNull LinearLayout headerCard,
      @NonNull ImageView iconInterested, @NonNull ImageView iconNotInterested,
      @NonNull LinearLayout panelInfo, @NonNull LinearLayout panelOptions,
      @NonNull LinearLayout pillInterested, @NonNull LinearLayout pillNotInterested,
      @NonNull TextView playlistSub, @NonNull LinearLayout rowAlbum,
      @NonNull LinearLayout rowArtist, @NonNull LinearLayout rowCopyLink,
      @NonNull LinearLayout rowDownload, @NonNull LinearLayout rowEqualizer,
      @NonNull LinearLayout rowLyrics, @NonNull LinearLayout rowOpenYt,
      @NonNull LinearLayout rowPlaylist, @NonNull LinearLayout rowSleep,
      @NonNull LinearLayout rowTaste, @NonNull TextView sAlbum, @NonNull ShapeableImageView sArt,
      @NonNull TextView sArtist, @NonNull TextView sBadge, @NonNull TextView sDuration,
      @NonNull TextView sTitle, @NonNull ScrollView scroll, @NonNull SlidingTabsLayout tabBar,
      @NonNull LinearLayout tabInfo, @NonNull ImageView tabInfoIcon,
      @NonNull TextView tabInfoLabel, @NonNull LinearLayout tabOptions,
      @NonNull ImageView tabOptionsIcon, @NonNull TextView tabOptionsLabel,
      @NonNull TextView textInterested, @NonNull TextView textNotInterested,
      @NonNull LinearLayout tileRow) {
    // Plain reference assignments; no view is configured or changed here, so building the binding
    // leaves the inflated tree as the layout defines it.
    this.rootView = rootView;
    this.albumSub = albumSub;
    this.artistSub = artistSub;
    this.btnAddQueue = btnAddQueue;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.btnPlayNext = btnPlayNext;
    this.btnPlaylist = btnPlaylist;
    this.btnRingtone = btnRingtone;
    this.btnSheetFav = btnSheetFav;
    this.btnSheetPlay = btnSheetPlay;
    this.btnSheetShare = btnSheetShare;
    this.divAlbum = divAlbum;
    this.divArtist = divArtist;
    this.divDownload = divDownload;
    this.divLink = divLink;
    this.divPlaylist = divPlaylist;
    this.divYt = divYt;
    this.headerCard = headerCard;
    this.iconInterested = iconInterested;
    this.iconNotInterested = iconNotInterested;
    this.panelInfo = panelInfo;
    this.panelOptions = panelOptions;
    this.pillInterested = pillInterested;
    this.pillNotInterested = pillNotInterested;
    this.playlistSub = playlistSub;
    this.rowAlbum = rowAlbum;
    this.rowArtist = rowArtist;
    this.rowCopyLink = rowCopyLink;
    this.rowDownload = rowDownload;
    this.rowEqualizer = rowEqualizer;
    this.rowLyrics = rowLyrics;
    this.rowOpenYt = rowOpenYt;
    this.rowPlaylist = rowPlaylist;
    this.rowSleep = rowSleep;
    this.rowTaste = rowTaste;
    this.sAlbum = sAlbum;
    this.sArt = sArt;
    this.sArtist = sArtist;
    this.sBadge = sBadge;
    this.sDuration = sDuration;
    this.sTitle = sTitle;
    this.scroll = scroll;
    this.tabBar = tabBar;
    this.tabInfo = tabInfo;
    this.tabInfoIcon = tabInfoIcon;
    this.tabInfoLabel = tabInfoLabel;
    this.tabOptions = tabOptions;
    this.tabOptionsIcon = tabOptionsIcon;
    this.tabOptionsLabel = tabOptionsLabel;
    this.textInterested = textInterested;
    this.textNotInterested = textNotInterested;
    this.tileRow = tileRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes are not resolved against any
   * container, and nothing is attached; the caller must add getRoot() to a parent itself.
   */
  @NonNull
  public static SheetSongBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is then called on it.
   */
  @NonNull
  public static SheetSongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachToRoot false lets the inflater build layout params suited
    // to parent, yet still returns the inflated root rather than parent. bind needs that root,
    // since it casts it to LinearLayout.
    View root = inflater.inflate(R.layout.sheet_song, parent, false);
    if (attachToParent) {
      // Added by hand after inflation, so the root joins parent carrying the layout params built
      // from parent above.
      parent.addView(root);
    }
    // bind runs after attaching, so if a required view is missing the exception is thrown with the
    // root already added to parent.
    return bind(root);
  }

  /**
   * Precondition: rootView must be the layout's top view. Each typed lookup also casts to its
   * declared type, so a view whose class in the layout differs from the field type throws
   * ClassCastException at that lookup rather than the NullPointerException at the end.
   */
  @NonNull
  public static SheetSongBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported below.
    int id;
    // The labelled block gives every failure a single exit: any break skips the constructor call
    // and falls through to the code after the block, with id still holding the id that failed.
    missingId: {
      // Lookups run in this fixed order, so when several views are missing only the first one
      // reached is reported; for example, if both sAlbum and tileRow are absent, the message names
      // sAlbum and tileRow is never checked.
      id = R.id.albumSub;
      // findChildViewById searches the views under rootView for this id and returns null when none
      // matches, which is the only condition that breaks out of the block.
      TextView albumSub = ViewBindings.findChildViewById(rootView, id);
      if (albumSub == null) {
        break missingId;
      }

      id = R.id.artistSub;
      TextView artistSub = ViewBindings.findChildViewById(rootView, id);
      if (artistSub == null) {
        break missingId;
      }

      id = R.id.btnAddQueue;
      LinearLayout btnAddQueue = ViewBindings.findChildViewById(rootView, id);
      if (btnAddQueue == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      LinearLayout btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      ImageView btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.btnPlayNext;
      LinearLayout btnPlayNext = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayNext == null) {
        break missingId;
      }

      id = R.id.btnPlaylist;
      LinearLayout btnPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaylist == null) {
        break missingId;
      }

      id = R.id.btnRingtone;
      LinearLayout btnRingtone = ViewBindings.findChildViewById(rootView, id);
      if (btnRingtone == null) {
        break missingId;
      }

      id = R.id.btnSheetFav;
      ImageView btnSheetFav = ViewBindings.findChildViewById(rootView, id);
      if (btnSheetFav == null) {
        break missingId;
      }

      id = R.id.btnSheetPlay;
      TextView btnSheetPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnSheetPlay == null) {
        break missingId;
      }

      id = R.id.btnSheetShare;
      ImageView btnSheetShare = ViewBindings.findChildViewById(rootView, id);
      if (btnSheetShare == null) {
        break missingId;
      }

      // Looked up as a plain View, so this check fails only if no view carries the id, whatever
      // its class.
      id = R.id.divAlbum;
      View divAlbum = ViewBindings.findChildViewById(rootView, id);
      if (divAlbum == null) {
        break missingId;
      }

      id = R.id.divArtist;
      View divArtist = ViewBindings.findChildViewById(rootView, id);
      if (divArtist == null) {
        break missingId;
      }

      id = R.id.divDownload;
      View divDownload = ViewBindings.findChildViewById(rootView, id);
      if (divDownload == null) {
        break missingId;
      }

      id = R.id.divLink;
      View divLink = ViewBindings.findChildViewById(rootView, id);
      if (divLink == null) {
        break missingId;
      }

      id = R.id.divPlaylist;
      View divPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (divPlaylist == null) {
        break missingId;
      }

      id = R.id.divYt;
      View divYt = ViewBindings.findChildViewById(rootView, id);
      if (divYt == null) {
        break missingId;
      }

      id = R.id.headerCard;
      LinearLayout headerCard = ViewBindings.findChildViewById(rootView, id);
      if (headerCard == null) {
        break missingId;
      }

      id = R.id.iconInterested;
      ImageView iconInterested = ViewBindings.findChildViewById(rootView, id);
      if (iconInterested == null) {
        break missingId;
      }

      id = R.id.iconNotInterested;
      ImageView iconNotInterested = ViewBindings.findChildViewById(rootView, id);
      if (iconNotInterested == null) {
        break missingId;
      }

      id = R.id.panelInfo;
      LinearLayout panelInfo = ViewBindings.findChildViewById(rootView, id);
      if (panelInfo == null) {
        break missingId;
      }

      id = R.id.panelOptions;
      LinearLayout panelOptions = ViewBindings.findChildViewById(rootView, id);
      if (panelOptions == null) {
        break missingId;
      }

      id = R.id.pillInterested;
      LinearLayout pillInterested = ViewBindings.findChildViewById(rootView, id);
      if (pillInterested == null) {
        break missingId;
      }

      id = R.id.pillNotInterested;
      LinearLayout pillNotInterested = ViewBindings.findChildViewById(rootView, id);
      if (pillNotInterested == null) {
        break missingId;
      }

      id = R.id.playlistSub;
      TextView playlistSub = ViewBindings.findChildViewById(rootView, id);
      if (playlistSub == null) {
        break missingId;
      }

      id = R.id.rowAlbum;
      LinearLayout rowAlbum = ViewBindings.findChildViewById(rootView, id);
      if (rowAlbum == null) {
        break missingId;
      }

      id = R.id.rowArtist;
      LinearLayout rowArtist = ViewBindings.findChildViewById(rootView, id);
      if (rowArtist == null) {
        break missingId;
      }

      id = R.id.rowCopyLink;
      LinearLayout rowCopyLink = ViewBindings.findChildViewById(rootView, id);
      if (rowCopyLink == null) {
        break missingId;
      }

      id = R.id.rowDownload;
      LinearLayout rowDownload = ViewBindings.findChildViewById(rootView, id);
      if (rowDownload == null) {
        break missingId;
      }

      id = R.id.rowEqualizer;
      LinearLayout rowEqualizer = ViewBindings.findChildViewById(rootView, id);
      if (rowEqualizer == null) {
        break missingId;
      }

      id = R.id.rowLyrics;
      LinearLayout rowLyrics = ViewBindings.findChildViewById(rootView, id);
      if (rowLyrics == null) {
        break missingId;
      }

      id = R.id.rowOpenYt;
      LinearLayout rowOpenYt = ViewBindings.findChildViewById(rootView, id);
      if (rowOpenYt == null) {
        break missingId;
      }

      id = R.id.rowPlaylist;
      LinearLayout rowPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (rowPlaylist == null) {
        break missingId;
      }

      id = R.id.rowSleep;
      LinearLayout rowSleep = ViewBindings.findChildViewById(rootView, id);
      if (rowSleep == null) {
        break missingId;
      }

      id = R.id.rowTaste;
      LinearLayout rowTaste = ViewBindings.findChildViewById(rootView, id);
      if (rowTaste == null) {
        break missingId;
      }

      id = R.id.sAlbum;
      TextView sAlbum = ViewBindings.findChildViewById(rootView, id);
      if (sAlbum == null) {
        break missingId;
      }

      // The generic lookup infers ShapeableImageView from the variable, so the view at this id
      // must be that class or a subclass.
      id = R.id.sArt;
      ShapeableImageView sArt = ViewBindings.findChildViewById(rootView, id);
      if (sArt == null) {
        break missingId;
      }

      id = R.id.sArtist;
      TextView sArtist = ViewBindings.findChildViewById(rootView, id);
      if (sArtist == null) {
        break missingId;
      }

      id = R.id.sBadge;
      TextView sBadge = ViewBindings.findChildViewById(rootView, id);
      if (sBadge == null) {
        break missingId;
      }

      id = R.id.sDuration;
      TextView sDuration = ViewBindings.findChildViewById(rootView, id);
      if (sDuration == null) {
        break missingId;
      }

      id = R.id.sTitle;
      TextView sTitle = ViewBindings.findChildViewById(rootView, id);
      if (sTitle == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.tabBar;
      // The lookup is typed to SlidingTabsLayout through the variable declaration, so a plain view
      // at this id would fail here with a ClassCastException rather than reaching the null check.
      SlidingTabsLayout tabBar = ViewBindings.findChildViewById(rootView, id);
      if (tabBar == null) {
        break missingId;
      }

      id = R.id.tabInfo;
      LinearLayout tabInfo = ViewBindings.findChildViewById(rootView, id);
      if (tabInfo == null) {
        break missingId;
      }

      id = R.id.tabInfoIcon;
      ImageView tabInfoIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabInfoIcon == null) {
        break missingId;
      }

      id = R.id.tabInfoLabel;
      TextView tabInfoLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabInfoLabel == null) {
        break missingId;
      }

      id = R.id.tabOptions;
      LinearLayout tabOptions = ViewBindings.findChildViewById(rootView, id);
      if (tabOptions == null) {
        break missingId;
      }

      id = R.id.tabOptionsIcon;
      ImageView tabOptionsIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabOptionsIcon == null) {
        break missingId;
      }

      id = R.id.tabOptionsLabel;
      TextView tabOptionsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabOptionsLabel == null) {
        break missingId;
      }

      id = R.id.textInterested;
      TextView textInterested = ViewBindings.findChildViewById(rootView, id);
      if (textInterested == null) {
        break missingId;
      }

      id = R.id.textNotInterested;
      TextView textNotInterested = ViewBindings.findChildViewById(rootView, id);
      if (textNotInterested == null) {
        break missingId;
      }

      // Last lookup: a failure here still exits through the same break path, and success leads
      // straight to the constructor call below.
      id = R.id.tileRow;
      LinearLayout tileRow = ViewBindings.findChildViewById(rootView, id);
      if (tileRow == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null. The cast on rootView is unchecked,
      // so it throws ClassCastException if the layout's root is not a LinearLayout.
      return new SheetSongBinding((LinearLayout) rootView, albumSub, artistSub, btnAddQueue,
          btnDelete, btnEdit, btnPlayNext, btnPlaylist, btnRingtone, btnSheetFav, btnSheetPlay,
          btnSheetShare, divAlbum, divArtist, divDownload, divLink, divPlaylist, divYt, headerCard,
          iconInterested, iconNotInterested, panelInfo, panelOptions, pillInterested,
          pillNotInterested, playlistSub, rowAlbum, rowArtist, rowCopyLink, rowDownload,
          rowEqualizer, rowLyrics, rowOpenYt, rowPlaylist, rowSleep, rowTaste, sAlbum, sArt,
          sArtist, sBadge, sDuration, sTitle, scroll, tabBar, tabInfo, tabInfoIcon, tabInfoLabel,
          tabOptions, tabOptionsIcon, tabOptionsLabel, textInterested, textNotInterested, tileRow);
    }
    // getResourceName turns the numeric id into its full resource name, of the form
    // package:id/name, so the message identifies the view by its layout id rather than a bare
    // number. It throws Resources.NotFoundException if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller gets either a complete binding or an
    // exception, never a partly filled one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
