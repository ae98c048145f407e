/*
 * Holds typed references to the views of the library screen layout, found once so callers can skip
 * repeated id lookups. The two inflate overloads build the view tree from
 * R.layout.fragment_library and pass its root to bind. bind looks up each required child by id in
 * a fixed order. It wraps four included empty-state views in nested ViewEmptyStateBinding objects
 * and hands everything to the private constructor. If any required view is absent, bind throws
 * instead of returning a partly filled binding, so every public field of a returned instance is
 * non-null.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;
import app.elravia.elravia.ui.common.SlidingTabsLayout;
import app.elravia.elravia.ui.common.SoftEdgeLayout;
import app.elravia.elravia.ui.common.SpinningDisc;

/**
 * Immutable after construction: each field is final and is assigned exactly once, from the values
 * bind passes in, so a binding always describes the single view tree it was built from.
 */
public final class FragmentLibraryBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; bind casts whatever root it receives to
   * LinearLayout, so the layout's top element must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding rather than a View: bind finds the view with this id and wraps it with
   * ViewEmptyStateBinding.bind, so its inner views are reached through this object's own getRoot
   * and fields.
   */
  @NonNull
  public final ViewEmptyStateBinding albumEmpty;

  @NonNull
  public final RecyclerView albumList;

  @NonNull
  public final TextView albumSortLabel;

  @NonNull
  public final LinearLayout albumsPane;

  /**
   * Built the same way as albumEmpty, from the view with id artistEmpty.
   */
  @NonNull
  public final ViewEmptyStateBinding artistEmpty;

  @NonNull
  public final RecyclerView artistList;

  @NonNull
  public final TextView artistSortLabel;

  @NonNull
  public final LinearLayout artistsPane;

  @NonNull
  public final ImageView btnAlbumFilter;

  @NonNull
  public final TextView btnAlbumPlay;

  @NonNull
  public final ImageView btnAlbumShuffle;

  @NonNull
  public final ImageView btnArtistFilter;

  @NonNull
  public final TextView btnArtistPlay;

  @NonNull
  public final ImageView btnArtistShuffle;

  @NonNull
  public final ImageView btnCreate;

  @NonNull
  public final ImageView btnFilter;

  @NonNull
  public final ImageView btnFolderFilter;

  @NonNull
  public final TextView btnFolderPlay;

  @NonNull
  public final ImageView btnFolderShuffle;

  @NonNull
  public final ImageView btnImport;

  /**
   * Typed as FrameLayout, unlike the other btn fields, which are ImageView or TextView; code that
   * needs image- or text-specific calls on it has to go through its children.
   */
  @NonNull
  public final FrameLayout btnLocate;

  @NonNull
  public final TextView btnPlay;

  @NonNull
  public final ImageView btnSearch;

  @NonNull
  public final ImageView btnShuffle;

  @NonNull
  public final TextView comingSoon;

  @NonNull
  public final HorizontalScrollView crumbScroll;

  @NonNull
  public final LinearLayout crumbs;

  @NonNull
  public final SpinningDisc disc;

  /**
   * Despite its name, this holds a ViewEmptyStateBinding, not a TextView; bind wraps the view with
   * id emptyText exactly as it does for the other three empty-state ids.
   */
  @NonNull
  public final ViewEmptyStateBinding emptyText;

  @NonNull
  public final ViewEmptyStateBinding folderEmpty;

  @NonNull
  public final RecyclerView folderList;

  @NonNull
  public final TextView folderSortLabel;

  @NonNull
  public final LinearLayout foldersPane;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final View locateDot;

  @NonNull
  public final FrameLayout paneHost;

  @NonNull
  public final RecyclerView playlistList;

  @NonNull
  public final SoftEdgeLayout playlistsPane;

  @NonNull
  public final LinearLayout songsPane;

  @NonNull
  public final TextView sortLabel;

  @NonNull
  public final SlidingTabsLayout tabs;

  @NonNull
  public final HorizontalScrollView tabsScroll;

  @NonNull
  public final TextView title;

  /**
   * Private, so bind is the only way to get an instance; parameter order must match the argument
   * order in bind's return statement, because several neighbouring parameters share a type, and a
   * swap would still compile and silently mix up fields.
   */
  private FragmentLibraryBinding(@NonNull LinearLayout rootView,
      @NonNull ViewEmptyStateBinding albumEmpty, @NonNull RecyclerView albumList,
      @NonNull TextView albumSortLabel, @NonNull LinearLayout albumsPane,
      @NonNull ViewEmptyStateBinding artistEmpty, @NonNull RecyclerView artistList,
      @NonNull TextView artistSortLabel, @NonNull LinearLayout artistsPane,
      @NonNull ImageView btnAlbumFilter, @NonNull TextView btnAlbumPlay,
      @NonNull ImageView btnAlbumShuffle, @NonNull ImageView btnArtistFilter,
      @NonNull TextView btnArtistPlay, @NonNull ImageView btnArtistShuffle,
      @NonNull ImageView btnCreate, @NonNull ImageView btnFilter,
      @NonNull ImageView btnFolderFilter, @NonNull TextView btnFolderPlay,
      @NonNull ImageView btnFolderShuffle, @NonNull ImageView btnImport,
      @NonNull FrameLayout btnLocate, @NonNull TextView btnPlay, @NonNull ImageView btnSearch,
      @NonNull ImageView btnShuffle, @NonNull TextView comingSoon,
      @NonNull HorizontalScrollView crumbScroll, @NonNull LinearLayout crumbs,
      @NonNull SpinningDisc disc, @NonNull ViewEmptyStateBinding emptyText,
      @NonNull ViewEmptyStateBinding folderEmpty, @NonNull RecyclerView folderList,
      @NonNull TextView folderSortLabel, @NonNull LinearLayout foldersPane,
      @NonNull RecyclerView list, @NonNull View locateDot, @NonNull FrameLayout paneHost,
      @NonNull RecyclerView playlistList, @NonNull SoftEdgeLayout playlistsPane,
      @NonNull LinearLayout songsPane, @NonNull TextView sortLabel, @NonNull SlidingTabsLayout tabs,
      @NonNull HorizontalScrollView tabsScroll, @NonNull TextView title) {
    this.rootView = rootView;
    this.albumEmpty = albumEmpty;
    this.albumList = albumList;
    this.albumSortLabel = albumSortLabel;
    this.albumsPane = albumsPane;
    this.artistEmpty = artistEmpty;
    this.artistList = artistList;
    this.artistSortLabel = artistSortLabel;
    this.artistsPane = artistsPane;
    this.btnAlbumFilter = btnAlbumFilter;
    this.btnAlbumPlay = btnAlbumPlay;
    this.btnAlbumShuffle = btnAlbumShuffle;
    this.btnArtistFilter = btnArtistFilter;
    this.btnArtistPlay = btnArtistPlay;
    this.btnArtistShuffle = btnArtistShuffle;
    this.btnCreate = btnCreate;
    this.btnFilter = btnFilter;
    this.btnFolderFilter = btnFolderFilter;
    this.btnFolderPlay = btnFolderPlay;
    this.btnFolderShuffle = btnFolderShuffle;
    this.btnImport = btnImport;
    this.btnLocate = btnLocate;
    this.btnPlay = btnPlay;
    this.btnSearch = btnSearch;
    this.btnShuffle = btnShuffle;
    this.comingSoon = comingSoon;
    this.crumbScroll = crumbScroll;
    this.crumbs = crumbs;
    this.disc = disc;
    this.emptyText = emptyText;
    this.folderEmpty = folderEmpty;
    this.folderList = folderList;
    this.folderSortLabel = folderSortLabel;
    this.foldersPane = foldersPane;
    this.list = list;
    this.locateDot = locateDot;
    this.paneHost = paneHost;
    this.playlistList = playlistList;
    this.playlistsPane = playlistsPane;
    this.songsPane = songsPane;
    this.sortLabel = sortLabel;
    this.tabs = tabs;
    this.tabsScroll = tabsScroll;
    this.title = title;
  }

  /**
   * Satisfies ViewBinding by returning the exact root passed to bind, typed as the LinearLayout
   * that bind cast it to.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root is inflated without layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so the returned View is the layout's own root
    // rather than the parent, which bind needs in order to cast it to LinearLayout.
    View root = inflater.inflate(R.layout.fragment_library, parent, false);
    // The child is added only after inflation. When it is added here, parent receives the fully
    // built tree in one addView call.
    if (attachToParent) {
      parent.addView(root);
    }
    // Every lookup and check is delegated to bind, so both inflate overloads fail the same way as
    // a direct bind call when a required view is absent.
    return bind(root);
  }

  @NonNull
  public static FragmentLibraryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The labelled block lets each failed lookup jump straight to the shared error path below;
    // only a run that finds every view reaches the return inside it.
    missingId: {
      // id is set before each lookup so that, after a break, it still names the view that was not
      // found; this is the only state carried out of the block.
      id = R.id.albumEmpty;
      View albumEmpty = ViewBindings.findChildViewById(rootView, id);
      if (albumEmpty == null) {
        break missingId;
      }
      // Only called once the view is known to exist; the nested binding then works on the included
      // view as its own root.
      ViewEmptyStateBinding binding_albumEmpty = ViewEmptyStateBinding.bind(albumEmpty);

      id = R.id.albumList;
      // findChildViewById is generic, so the cast to RecyclerView happens at this assignment; a
      // view with this id but of another class would throw ClassCastException here rather than
      // take the missing-view path.
      RecyclerView albumList = ViewBindings.findChildViewById(rootView, id);
      if (albumList == null) {
        break missingId;
      }

      // Lookups follow case-sensitive ordering of the id names (albumSortLabel before albumsPane,
      // crumbScroll before crumbs), so when several views are absent, the first one in that order
      // is the one reported.
      id = R.id.albumSortLabel;
      TextView albumSortLabel = ViewBindings.findChildViewById(rootView, id);
      if (albumSortLabel == null) {
        break missingId;
      }

      id = R.id.albumsPane;
      LinearLayout albumsPane = ViewBindings.findChildViewById(rootView, id);
      if (albumsPane == null) {
        break missingId;
      }

      id = R.id.artistEmpty;
      View artistEmpty = ViewBindings.findChildViewById(rootView, id);
      if (artistEmpty == null) {
        break missingId;
      }
      ViewEmptyStateBinding binding_artistEmpty = ViewEmptyStateBinding.bind(artistEmpty);

      id = R.id.artistList;
      RecyclerView artistList = ViewBindings.findChildViewById(rootView, id);
      if (artistList == null) {
        break missingId;
      }

      id = R.id.artistSortLabel;
      TextView artistSortLabel = ViewBindings.findChildViewById(rootView, id);
      if (artistSortLabel == null) {
        break missingId;
      }

      id = R.id.artistsPane;
      LinearLayout artistsPane = ViewBindings.findChildViewById(rootView, id);
      if (artistsPane == null) {
        break missingId;
      }

      id = R.id.btnAlbumFilter;
      ImageView btnAlbumFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnAlbumFilter == null) {
        break missingId;
      }

      id = R.id.btnAlbumPlay;
      TextView btnAlbumPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnAlbumPlay == null) {
        break missingId;
      }

      id = R.id.btnAlbumShuffle;
      ImageView btnAlbumShuffle = ViewBindings.findChildViewById(rootView, id);
      if (btnAlbumShuffle == null) {
        break missingId;
      }

      id = R.id.btnArtistFilter;
      ImageView btnArtistFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnArtistFilter == null) {
        break missingId;
      }

      id = R.id.btnArtistPlay;
      TextView btnArtistPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnArtistPlay == null) {
        break missingId;
      }

      id = R.id.btnArtistShuffle;
      ImageView btnArtistShuffle = ViewBindings.findChildViewById(rootView, id);
      if (btnArtistShuffle == null) {
        break missingId;
      }

      id = R.id.btnCreate;
      ImageView btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.btnFilter;
      ImageView btnFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnFilter == null) {
        break missingId;
      }

      id = R.id.btnFolderFilter;
      ImageView btnFolderFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnFolderFilter == null) {
        break missingId;
      }

      id = R.id.btnFolderPlay;
      TextView btnFolderPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnFolderPlay == null) {
        break missingId;
      }

      id = R.id.btnFolderShuffle;
      ImageView btnFolderShuffle = ViewBindings.findChildViewById(rootView, id);
      if (btnFolderShuffle == null) {
        break missingId;
      }

      id = R.id.btnImport;
      ImageView btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.btnLocate;
      // Same rule as every other lookup: a null result ends the block, and the error names
      // btnLocate.
      FrameLayout btnLocate = ViewBindings.findChildViewById(rootView, id);
      if (btnLocate == null) {
        break missingId;
      }

      id = R.id.btnPlay;
      TextView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      ImageView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnShuffle;
      ImageView btnShuffle = ViewBindings.findChildViewById(rootView, id);
      if (btnShuffle == null) {
        break missingId;
      }

      id = R.id.comingSoon;
      TextView comingSoon = ViewBindings.findChildViewById(rootView, id);
      if (comingSoon == null) {
        break missingId;
      }

      id = R.id.crumbScroll;
      HorizontalScrollView crumbScroll = ViewBindings.findChildViewById(rootView, id);
      if (crumbScroll == null) {
        break missingId;
      }

      id = R.id.crumbs;
      LinearLayout crumbs = ViewBindings.findChildViewById(rootView, id);
      if (crumbs == null) {
        break missingId;
      }

      id = R.id.disc;
      // The cast to the custom SpinningDisc type also requires the view with id disc to be an
      // instance of it, or assignment throws ClassCastException.
      SpinningDisc disc = ViewBindings.findChildViewById(rootView, id);
      if (disc == null) {
        break missingId;
      }

      id = R.id.emptyText;
      View emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }
      // The third nested binding. Like albumEmpty and artistEmpty, it is created only after its
      // own null check passes, so ViewEmptyStateBinding.bind is never called with null.
      ViewEmptyStateBinding binding_emptyText = ViewEmptyStateBinding.bind(emptyText);

      id = R.id.folderEmpty;
      View folderEmpty = ViewBindings.findChildViewById(rootView, id);
      if (folderEmpty == null) {
        break missingId;
      }
      ViewEmptyStateBinding binding_folderEmpty = ViewEmptyStateBinding.bind(folderEmpty);

      id = R.id.folderList;
      RecyclerView folderList = ViewBindings.findChildViewById(rootView, id);
      if (folderList == null) {
        break missingId;
      }

      id = R.id.folderSortLabel;
      TextView folderSortLabel = ViewBindings.findChildViewById(rootView, id);
      if (folderSortLabel == null) {
        break missingId;
      }

      id = R.id.foldersPane;
      LinearLayout foldersPane = ViewBindings.findChildViewById(rootView, id);
      if (foldersPane == null) {
        break missingId;
      }

      // The plain list id is a separate view from albumList, artistList, folderList and
      // playlistList; each of the five is looked up and stored independently.
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.locateDot;
      View locateDot = ViewBindings.findChildViewById(rootView, id);
      if (locateDot == null) {
        break missingId;
      }

      id = R.id.paneHost;
      FrameLayout paneHost = ViewBindings.findChildViewById(rootView, id);
      if (paneHost == null) {
        break missingId;
      }

      id = R.id.playlistList;
      RecyclerView playlistList = ViewBindings.findChildViewById(rootView, id);
      if (playlistList == null) {
        break missingId;
      }

      id = R.id.playlistsPane;
      // Like disc, this is a custom type, so the view must be a SoftEdgeLayout instance for the
      // assignment to succeed.
      SoftEdgeLayout playlistsPane = ViewBindings.findChildViewById(rootView, id);
      if (playlistsPane == null) {
        break missingId;
      }

      id = R.id.songsPane;
      LinearLayout songsPane = ViewBindings.findChildViewById(rootView, id);
      if (songsPane == null) {
        break missingId;
      }

      id = R.id.sortLabel;
      TextView sortLabel = ViewBindings.findChildViewById(rootView, id);
      if (sortLabel == null) {
        break missingId;
      }

      id = R.id.tabs;
      SlidingTabsLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.tabsScroll;
      HorizontalScrollView tabsScroll = ViewBindings.findChildViewById(rootView, id);
      if (tabsScroll == null) {
        break missingId;
      }

      id = R.id.title;
      // Last lookup. Only if this one also succeeds does control fall through to build the
      // binding.
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast of rootView is unchecked until this point, so a root that is not a LinearLayout
      // fails here with ClassCastException, even after every child lookup has succeeded.
      return new FragmentLibraryBinding((LinearLayout) rootView, binding_albumEmpty, albumList,
          albumSortLabel, albumsPane, binding_artistEmpty, artistList, artistSortLabel, artistsPane,
          btnAlbumFilter, btnAlbumPlay, btnAlbumShuffle, btnArtistFilter, btnArtistPlay,
          btnArtistShuffle, btnCreate, btnFilter, btnFolderFilter, btnFolderPlay,
          btnFolderShuffle, btnImport, btnLocate, btnPlay, btnSearch, btnShuffle, comingSoon,
          crumbScroll, crumbs, disc, binding_emptyText, binding_folderEmpty, folderList,
          folderSortLabel, foldersPane, list, locateDot, paneHost, playlistList, playlistsPane,
          songsPane, sortLabel, tabs, tabsScroll, title);
    }
    // Reached only through a break; getResourceName turns the numeric id into its resource name so
    // the message identifies the view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws NullPointerException instead of returning null, so a caller never receives a binding
    // with a null field; the message ends with the resource name found above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
