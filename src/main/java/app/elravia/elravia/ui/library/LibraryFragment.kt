/*
 * Shows the music library as five tabbed panes: songs, albums, artists, playlists and folders, all
 * derived from one song list and kept in step with playback. A song list arrives from
 * SongRepository and flows through applySongs. It can come from the cache when the view is
 * created, from a background load in onStart, or from the change listener. applySongs builds
 * albums, artists and a folder tree, caches them in the companion's derived, and re-runs each
 * pane's sort-and-submit step. PlayerState changes reach onPlayerChanged, which repaints only the
 * playback-tied parts of rows through "state" payloads. Tabs change by tap, or through the public
 * canSwipeInner, peekPane, dragInner, pillTo and endDragInner calls. Playlist import and export
 * share the single io thread and report back through the main-thread handler.
 */
package app.elravia.elravia.ui.library

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.elravia.elravia.R
import app.elravia.elravia.data.FavoritesStore
import app.elravia.elravia.data.FolderNode
import app.elravia.elravia.data.FolderTree
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.PlaylistIO
import app.elravia.elravia.data.PlaylistStore
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.data.StatsStore
import app.elravia.elravia.databinding.FragmentLibraryBinding
import app.elravia.elravia.databinding.ItemLibraryAlbumBinding
import app.elravia.elravia.databinding.ItemLibraryArtistBinding
import app.elravia.elravia.databinding.ItemLibrarySongBinding
import app.elravia.elravia.databinding.ViewEmptyStateBinding
import app.elravia.elravia.ui.album.AlbumFragment
import app.elravia.elravia.ui.artist.ArtistFragment
import app.elravia.elravia.ui.common.AlphaScroller
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.LibraryOrder
import app.elravia.elravia.ui.common.SlideItemAnimator
import app.elravia.elravia.ui.common.SongFilterSheet
import app.elravia.elravia.ui.common.SongSort
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.openSearch
import app.elravia.elravia.ui.common.showMeta
import app.elravia.elravia.ui.common.showPlayState
import app.elravia.elravia.ui.common.songMetaLine
import app.elravia.elravia.ui.common.listDuration
import app.elravia.elravia.ui.common.useDot
import app.elravia.elravia.ui.common.useDotTitle
import app.elravia.elravia.ui.player.EqualizerSheet
import app.elravia.elravia.ui.player.NowPlayingActivity
import app.elravia.elravia.ui.player.PlaylistSheet
import app.elravia.elravia.ui.player.Sheets
import app.elravia.elravia.ui.player.SleepSheet
import app.elravia.elravia.ui.player.SongSheet
import app.elravia.elravia.ui.search.SearchFragment
import java.util.concurrent.Executors

/**
 * The view binding lives only between onCreateView and onDestroyView, so every path that can run
 * later (sheet callbacks, posted io results, listeners) checks binding before touching views.
 */
class LibraryFragment : Fragment() {

  /**
   * Null whenever no view exists; set in onCreateView and cleared in onDestroyView.
   */
  private var binding: FragmentLibraryBinding? = null
  /**
   * Throws if read while binding is null, which is why callers guard with binding != null first.
   */
  private val b get() = binding!!

  /**
   * All five adapters are created anew in onViewCreated for each view; methods that use them run
   * only after that point.
   */
  private lateinit var adapter: LibAdapter
  private lateinit var albumAdapter: AlbumAdapter
  private lateinit var artistAdapter: ArtistAdapter
  private lateinit var playlistAdapter: PlaylistsAdapter
  private lateinit var folderAdapter: FoldersAdapter

  /**
   * The song list last applied. Incoming lists are compared against it, and an empty value always
   * lets the next list through.
   */
  private var all: List<Song> = emptyList()

  /**
   * Sort key and direction of the Songs tab; onViewCreated loads them from LibraryOrder and
   * applySort writes them back there.
   */
  private var sort = SongSort.TITLE
  private var ascending = true

  /**
   * Last seen playing song id, and below it the last seen PlayerState.sourceGen; -1 never matches
   * real state, so the next onPlayerChanged repaints.
   */
  private var currentId = -1L
  private var wasGen = -1

  /**
   * Empty placeholder tree until the first applySongs replaces it.
   */
  private var folderRoot = FolderNode("", "", null)
  /**
   * Folders from a top-level folder down to the one shown; the last entry is the current folder,
   * and an empty stack means the root's children are listed.
   */
  private var folderStack: List<FolderNode> = emptyList()
  /**
   * Pops one folder level on Back; it is enabled only while the Folders tab shows a non-empty
   * stack.
   */
  private lateinit var folderBack: OnBackPressedCallback

  /**
   * Paths of expanded folder cards; the card tap handler keeps at most one entry.
   */
  private val folderOpen = HashSet<String>()

  /**
   * Sort key and direction of the Folders tab; these are not saved, so they reset with each new
   * fragment.
   */
  private var folderSort   = SongSort.NAME
  private var folderAscending = true


  /**
   * Runs at the start of onViewCreated, before any applySort, so the first list uses the saved
   * order.
   */
  private fun loadSavedOrder() {
    LibraryOrder.init(requireContext())
    sort      = LibraryOrder.sort
    ascending = LibraryOrder.ascending
  }

  /**
   * Letter index attached to the songs list; nulled in onDestroyView together with the binding.
   */
  private var songScroller: AlphaScroller? = null
  /**
   * Last seen PlayerState.isPlaying, compared in onPlayerChanged to skip repaints that would
   * change nothing.
   */
  private var wasPlaying = false
  /**
   * Background work hands its results to this handler, so views are touched only on the main
   * thread.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Kept as one instance so that removeListener in onStop receives the same object addListener got
   * in onStart.
   */
  private val listener = { onPlayerChanged() }

  /**
   * Document pickers, registered in onCreate under fixed keys on the activity's registry.
   */
  private lateinit var pickImport: ActivityResultLauncher<Array<String>>
  private lateinit var saveM3u: ActivityResultLauncher<String>
  private lateinit var saveJson: ActivityResultLauncher<String>
  /**
   * Playlist chosen for export. It is set just before a save picker launches and read in
   * writeExport when the picked URI comes back.
   */
  private var exportTarget: PlaylistStore.Playlist? = null

  /**
   * Selected tab: 0 songs, 1 albums, 2 artists, 3 playlists, 4 folders, matching the order of
   * panes().
   */
  private var tab = 0

  /**
   * Tab labels in tab order, filled by buildTabs and emptied in onDestroyView.
   */
  private val tabViews = ArrayList<TextView>()

  /**
   * Favorites count at the previous onPlayerChanged; -1 means nothing has been recorded yet.
   */
  private var wasFavCount = -1

  /**
   * Albums in build order; applyAlbumSort sorts a copy for display and leaves this list unsorted.
   */
  private var albums: List<AlbumItem> = emptyList()

  private var albumSort      = SongSort.ALBUM
  private var albumAscending = true

  /**
   * Grid of album cards. A full bind sets text, art and clicks, while a "state" payload bind only
   * repaints the highlight and play button.
   */
  private class AlbumAdapter(
    val onOpen: (AlbumItem) -> Unit,
    val onPlay: (AlbumItem) -> Unit
  ) : RecyclerView.Adapter<AlbumAdapter.Holder>() {

    /**
     * Current list in display order; the Albums play and shuffle buttons flatten it into a queue.
     */
    var items: List<AlbumItem> = emptyList()
      private set
    private var currentId = -1L

    override fun getItemCount() = items.size

    /**
     * Equal lists return at once. Otherwise DiffUtil matches cards by AlbumItem.key and compares
     * contents with data-class equality, so a changed song list inside a card rebinds that card.
     */
    fun submit(next: List<AlbumItem>) {
      val old = items
      if (old == next) return
      items = next
      val r = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
        override fun getOldListSize() = old.size
        override fun getNewListSize() = next.size
        override fun areItemsTheSame(oldPos: Int, newPos: Int) = old[oldPos].key == next[newPos].key
        override fun areContentsTheSame(oldPos: Int, newPos: Int) = old[oldPos] == next[newPos]
      })
      r.dispatchUpdatesTo(this)
    }

    /**
     * Any card may hold the old or the new current song, so every card gets a "state" payload and
     * only paint runs.
     */
    fun setCurrent(id: Long) {
      currentId = id
      notifyItemRangeChanged(0, items.size, "state")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
      Holder(ItemLibraryAlbumBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /** Paint the parts tied to playback state. */
    private fun paint(holder: Holder, item: AlbumItem) {
      // A card is highlighted when any of its songs is current; the play button shows playing only
      // while PlayerState plays this card's exact song list.
      val b = holder.r
      val ctx = b.root.context
      val now = item.songs.any { it.id == currentId }
      b.title.setTextColor(ContextCompat.getColor(ctx, if (now) R.color.accent else R.color.white))
      b.btnPlay.showPlayState(PlayerState.isPlaying && PlayerState.isListPlaying(item.songs), true)
    }

    /**
     * Full bind, used on first bind and when a change arrives without a payload.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
      val item = items[position]
      val b = holder.r
      val ctx = b.root.context
      // Picks the singular string for one song; for example, 12 songs use album_songs formatted
      // with 12.
      val songs =
        if (item.songs.size == 1) ctx.getString(R.string.album_songs_one)
        else ctx.getString(R.string.album_songs, item.songs.size)
      b.title.text = item.name
      b.meta.text = ctx.getString(R.string.album_card_meta, item.artist, songs)
      ArtLoader.load(b.art, item.cover, 400)
      paint(holder, item)
      // The listeners capture this bound item, so a rebind after a diff updates what a tap opens
      // or plays.
      b.root.setOnClickListener { onOpen(item) }
      b.btnPlay.setOnClickListener { onPlay(item) }
    }

    /**
     * Any payload means a state-only change, so only paint runs and text, art and listeners stay
     * as they are.
     */
    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
      if (payloads.isEmpty()) onBindViewHolder(holder, position)
      else paint(holder, items[position])
    }

    /**
     * Wraps the card binding so binds can reach its views.
     */
    class Holder(val r: ItemLibraryAlbumBinding) : RecyclerView.ViewHolder(r.root)
  }

  /**
   * The result of one derivation pass; src is compared by reference in applySongs, so the same
   * list object reuses these results instead of rebuilding them.
   */
  private class Derived(
    val src: List<Song>,
    val albums: List<AlbumItem>,
    val artists: List<ArtistItem>,
    val root: FolderNode
  )

  /** One album card - and the unit the Albums tab sorts by. */
  data class AlbumItem(
    val key: String,
    val name: String,
    val artist: String,
    val songs: List<Song>,
    val cover: Song,
    val year: Int,
    val dateAdded: Long,
    val durationMs: Long
  )

  /**
   * Artists in build order; applyArtistSort sorts a copy for display.
   */
  private var artists: List<ArtistItem> = emptyList()

  private var artistSort      = SongSort.ARTIST
  private var artistAscending = true

  /**
   * Rows of artists. A full bind sets text, art and click, while a "state" payload bind only
   * recolours the title.
   */
  private class ArtistAdapter(
    val onOpen: (ArtistItem) -> Unit
  ) : RecyclerView.Adapter<ArtistAdapter.Holder>() {

    var items: List<ArtistItem> = emptyList()
      private set
    private var currentId = -1L

    override fun getItemCount() = items.size

    /**
     * DiffUtil matches rows by the raw artist name, the same key buildArtists groups by.
     */
    fun submit(next: List<ArtistItem>) {
      val old = items
      if (old == next) return
      items = next
      val r = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
        override fun getOldListSize() = old.size
        override fun getNewListSize() = next.size
        override fun areItemsTheSame(oldPos: Int, newPos: Int) = old[oldPos].name == next[newPos].name
        override fun areContentsTheSame(oldPos: Int, newPos: Int) = old[oldPos] == next[newPos]
      })
      r.dispatchUpdatesTo(this)
    }

    /**
     * Returns early when the id has not changed; otherwise every row gets a "state" payload.
     */
    fun setCurrent(id: Long) {
      if (id == currentId) return
      currentId = id
      notifyItemRangeChanged(0, items.size, "state")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
      Holder(ItemLibraryArtistBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /** Paint the parts tied to playback state. */
    private fun paint(holder: Holder, item: ArtistItem) {
      val b = holder.r
      val ctx = b.root.context
      // The title turns accent-coloured when any of the artist's songs is the current one.
      val now = item.songs.any { it.id == currentId }
      b.title.setTextColor(ContextCompat.getColor(ctx, if (now) R.color.accent else R.color.text_primary))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
      val item = items[position]
      val b = holder.r
      val ctx = b.root.context
      // Album and song counts each pick a singular or a counted string; for example, 1 album and 7
      // songs give artist_albums_one and album_songs with 7.
      val albums =
        if (item.albumCount == 1) ctx.getString(R.string.artist_albums_one)
        else ctx.getString(R.string.artist_albums_count, item.albumCount)
      val songs =
        if (item.songs.size == 1) ctx.getString(R.string.album_songs_one)
        else ctx.getString(R.string.album_songs, item.songs.size)
      // Shows the label, which replaces a blank name with the unknown-artist string; the open
      // callback still receives the raw name.
      b.title.text = item.label
      b.meta.text = ctx.getString(R.string.album_card_meta, albums, songs)

      ArtLoader.load(b.art, item.cover, 128)
      paint(holder, item)
      b.root.setOnClickListener { onOpen(item) }
    }

    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
      if (payloads.isEmpty()) onBindViewHolder(holder, position)
      else paint(holder, items[position])
    }

    /**
     * Wraps the row binding so binds can reach its views.
     */
    class Holder(val r: ItemLibraryArtistBinding) : RecyclerView.ViewHolder(r.root)
  }

  /** One artist - and the unit the Artists tab sorts by. */
  data class ArtistItem(
    val name: String,
    val label: String,
    val songs: List<Song>,
    val albumCount: Int,
    val cover: Song,
    val dateAdded: Long,
    val durationMs: Long
  )

  /**
   * From API 33 audio access uses READ_MEDIA_AUDIO; older releases use READ_EXTERNAL_STORAGE.
   * hasPermission checks whichever applies before loading songs.
   */
  private val audioPermission: String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
    else Manifest.permission.READ_EXTERNAL_STORAGE

  /**
   * Registered in onStart and removed in onStop, so repository pushes are handled only while the
   * fragment is started.
   */
  private val songsListener = { songs: List<Song> ->
    // Rebuild only when the list actually changed.
    if (binding != null && (all.isEmpty() || songs != all)) {
      applySongs(songs)
      if (tab == 3) refreshPlaylists()
    }
  }

  /** Pages open over this screen without stopping it, so a playlist changed on its page is read again
   *  when the page closes. */
  private val pagesListener = androidx.fragment.app.FragmentManager.OnBackStackChangedListener {
    if (tab == 3) refreshPlaylists()
  }

  /**
   * Launchers are registered here, in onCreate, because a registration tied to a lifecycle owner
   * must happen before that owner reaches STARTED.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val reg = requireActivity().activityResultRegistry
    // OpenDocument yields null when the picker is cancelled, and nothing is imported then.
    pickImport = reg.register("library_import", this, ActivityResultContracts.OpenDocument()) { uri ->
      if (uri != null) importPlaylist(uri)
    }
    // CreateDocument offers the name passed to launch and yields the new document's URI, or null
    // on cancel.
    saveM3u = reg.register(
      "library_save_m3u", this, ActivityResultContracts.CreateDocument("audio/x-mpegurl")
    ) { uri ->
      if (uri != null) writeExport(uri, true)
    }
    // Same flow as the M3U save above, but writes JSON.
    saveJson = reg.register(
      "library_save_json", this, ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
      if (uri != null) writeExport(uri, false)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // Inflated without attaching to the container; the fragment framework adds the returned root
    // view.
    binding = FragmentLibraryBinding.inflate(inflater, container, false)
    return b.root
  }

  /** Fills one empty-state block: optional icon, dotted title, hint. */
  private fun setupEmpty(e: ViewEmptyStateBinding, icon: Int?, title: Int, hint: Int) {
    // Only the icon is optional. When given, it is resized to 54dp square and tinted with the
    // primary text colour; the title and hint are always set.
    val ctx = requireContext()
    if (icon != null) {
      e.emptyIcon.setImageResource(icon)
      val size = ctx.dp(54)
      e.emptyIcon.layoutParams = e.emptyIcon.layoutParams.apply {
        width = size
        height = size
      }
      e.emptyIcon.imageTintList =
        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.text_primary))
    }
    e.emptyTitle.useDotTitle()
    e.emptyTitle.text = Sheets.dotted(ctx, getString(title))
    e.emptyHint.setText(hint)
  }

  /**
   * Runs once per new view and wires every pane before any data arrives; the cached song list is
   * applied at the end, once all adapters exist.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    loadSavedOrder()
    // The new view's adapters know no state yet, so the next onPlayerChanged must paint them.
    currentId = -1L
    wasGen = -1

    b.title.useDot()

    // The Songs empty state passes no icon, so its icon view keeps the layout's own settings.
    setupEmpty(b.emptyText, null, R.string.library_empty_title, R.string.library_empty_hint)
    setupEmpty(
      b.albumEmpty, R.drawable.ic_disc,
      R.string.library_albums_empty_title, R.string.library_albums_empty_hint
    )
    setupEmpty(
      b.artistEmpty, R.drawable.ic_person,
      R.string.library_artists_empty_title, R.string.library_artists_empty_hint
    )
    setupEmpty(
      b.folderEmpty, R.drawable.ic_folder_line,
      R.string.library_folders_empty_title, R.string.library_folders_empty_hint
    )

    // A tap queues adapter.songs as read at tap time, which is the list as currently sorted.
    adapter = LibAdapter(
      onClick = { song ->
        // Play only the visible (filtered/sorted) list
        PlayerState.tap(song, adapter.songs)
      },
      onMore = { song -> showMenu(song) }
    )

    // Songs tab: a vertical list with change animations turned off, so payload repaints do not
    // flash.
    b.list.layoutManager = LinearLayoutManager(requireContext())

    // Keep more offscreen rows bound.
    b.list.setItemViewCacheSize(12)
    b.list.adapter = adapter

    (b.list.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

    // Albums tab: a two-column grid; a card opens its album
    albumAdapter = AlbumAdapter(
      onOpen = { item -> AlbumFragment.open(parentFragmentManager, item.cover) },
      onPlay = { item -> PlayerState.playOrToggle(item.songs) }
    )

    // Two columns of album cards.
    b.albumList.layoutManager = GridLayoutManager(requireContext(), 2)

    b.albumList.setItemViewCacheSize(12)
    b.albumList.adapter = albumAdapter

    (b.albumList.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

    // Artists tab: one row per artist; a row opens the artist
    artistAdapter = ArtistAdapter { item ->
      ArtistFragment.open(parentFragmentManager, item.name)
    }
    b.artistList.layoutManager = LinearLayoutManager(requireContext())

    b.artistList.setItemViewCacheSize(12)
    b.artistList.adapter = artistAdapter
    // The letter scroller follows the songs list; applySort feeds it one key per row.
    songScroller = AlphaScroller.attach(b.list)

    (b.artistList.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

    // Playlists tab: auto mixes first, your lists below, in a grid
    playlistAdapter = PlaylistsAdapter(
      { playSmart(it) },
      { showSmartMenu(it) },
      { PlaylistFragment.open(parentFragmentManager, it.name) },
      { showPlaylistMenu(it) }
    )
    // Two columns, where playlistAdapter.spanFor decides for each position how many of the two
    // columns a row takes.
    val plLayout = GridLayoutManager(requireContext(), 2)
    plLayout.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
      override fun getSpanSize(position: Int) = playlistAdapter.spanFor(position)
    }
    b.playlistList.layoutManager = plLayout
    b.playlistList.adapter = playlistAdapter
    (b.playlistList.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

    // A new playlist appears once the sheet's callback re-reads the playlist store.
    b.btnCreate.setOnClickListener {
      PlaylistSheet(requireActivity() as AppCompatActivity).create { refreshPlaylists() }
    }

    // A wide MIME list, so files labelled as plain text or generic binary can still be picked.
    b.btnImport.setOnClickListener {
      // Accept the MIME types a playlist file may arrive as.
      pickImport.launch(
        arrayOf(
          "audio/x-mpegurl",
          "audio/mpegurl",
          "application/vnd.apple.mpegurl",
          "application/json",
          "text/plain",
          "application/octet-stream"
        )
      )
    }

    // Folders tab: tapping a card opens it as an accordion (one open at a time).
    folderAdapter = FoldersAdapter(
      { node ->
        val now = node.path !in folderOpen
        if (now) { folderOpen.clear(); folderOpen.add(node.path) }
        else folderOpen.remove(node.path)
        renderFolders()
      },
      { node -> PlayerState.playOrToggle(orderedSongs(node)) },
      { node -> openFolder(node) },
      { song, node ->
        // Queue the visible list order (open accordion or title-sorted tracks).
        PlayerState.tap(song, if (node.path in folderOpen) orderedSongs(node) else byTitle(node.songs))
      },
      { song -> showMenu(song) }
    )

    // Folder rows are one vertical list of cards, headers and tracks.
    b.folderList.layoutManager = LinearLayoutManager(requireContext())
    b.folderList.adapter = folderAdapter

    // Cards expand and collapse with a slide.
    b.folderList.itemAnimator = SlideItemAnimator(requireContext().dp(14).toFloat())

    // Plays the current folder's whole subtree in on-screen order.
    b.btnFolderPlay.setOnClickListener { PlayerState.playOrToggle(currentFolderSongs()) }

    // The disc in this top row opens Now Playing when something is loaded.
    b.disc.setOnClickListener {
      if (PlayerState.current != null) startActivity(Intent(requireContext(), NowPlayingActivity::class.java))
    }

    // An empty folder is ignored instead of starting an empty shuffle.
    b.btnFolderShuffle.setOnClickListener {
      val songs = currentFolderSongs()
      if (songs.isNotEmpty()) PlayerState.shuffleAll(songs)
    }

    // The sheet can answer after the view is gone, so the new order is stored first and rendering
    // happens only while a binding exists.
    b.btnFolderFilter.setOnClickListener {
      SongFilterSheet(requireActivity() as AppCompatActivity)
        .show(SongSort.FOR_FOLDERS, folderSort, folderAscending) { s, asc ->
          folderSort = s
          folderAscending = asc
          if (binding != null) {
            renderFolders()
            b.folderList.scrollToPosition(0)
          }
        }
    }

    // Flips only the direction. byTitle and sortFolders both read it, so tracks and cards reverse
    // together.
    b.folderSortLabel.setOnClickListener {
      folderAscending = !folderAscending
      renderFolders()
      b.folderList.scrollToPosition(0)
    }

    // Starts disabled; renderFolders and renderTabs enable it only on the Folders tab with a
    // folder open.
    folderBack = object : OnBackPressedCallback(false) {
      override fun handleOnBackPressed() {
        // Drops the deepest folder; popping the last one returns to the root list.
        folderStack = folderStack.dropLast(1)
        renderFolders()
      }
    }
    // Tied to the view lifecycle, so the dispatcher drops the callback when this view is
    // destroyed.
    requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, folderBack)

    // A tab requested through the companion is used once and then cleared.
    if (pendingTab >= 0) { tab = pendingTab; pendingTab = -1 }

    // buildTabs must run first, since renderTabs walks tabViews and selects in b.tabs.
    buildTabs()
    renderTabs()

    // Search opens through the parent fragment manager, so it stacks as a page over this screen.
    b.btnSearch.setOnClickListener { parentFragmentManager.openSearch(SearchFragment()) }

    // Play and shuffle act on the songs list exactly as sorted on screen.
    b.btnPlay.setOnClickListener { PlayerState.playOrToggle(adapter.songs) }
    b.btnShuffle.setOnClickListener { PlayerState.shuffleAll(adapter.songs) }

    // Sort + direction pickers
    b.btnFilter.setOnClickListener {
      // Same pattern as the folder filter: store the choice, then re-sort only if the view still
      // exists.
      SongFilterSheet(requireActivity() as AppCompatActivity).show(
        SongSort.FOR_LIBRARY, sort, ascending
      ) { s, asc ->
        sort = s
        ascending = asc
        if (binding != null) applySort(toTop = true)
      }
    }

    // Flips the direction and jumps to the top of the re-sorted list.
    b.sortLabel.setOnClickListener {
      ascending = !ascending
      applySort(toTop = true)
    }

    // Jump the list to the playing song
    b.btnLocate.setOnClickListener { locate() }

    // Albums tab actions play the filtered/sorted albums, flattened in list order
    b.btnAlbumPlay.setOnClickListener {
      // Album cards are flattened in grid order, each card's songs in track order.
      PlayerState.playOrToggle(albumAdapter.items.flatMap { it.songs })
    }

    b.btnAlbumShuffle.setOnClickListener {
      PlayerState.shuffleAll(albumAdapter.items.flatMap { it.songs })
    }

    // Album sort choices come from SongSort.FOR_ALBUMS; the choice is kept in memory only.
    b.btnAlbumFilter.setOnClickListener {
      SongFilterSheet(requireActivity() as AppCompatActivity).show(
        SongSort.FOR_ALBUMS, albumSort, albumAscending
      ) { s, asc ->
        albumSort = s
        albumAscending = asc
        if (binding != null) applyAlbumSort(toTop = true)
      }
    }

    b.albumSortLabel.setOnClickListener {
      albumAscending = !albumAscending
      applyAlbumSort(toTop = true)
    }

    // Artists tab actions play every song under the filtered/sorted artists
    b.btnArtistPlay.setOnClickListener {
      // Flattens every listed artist's songs in row order.
      PlayerState.playOrToggle(artistAdapter.items.flatMap { it.songs })
    }

    b.btnArtistShuffle.setOnClickListener {
      PlayerState.shuffleAll(artistAdapter.items.flatMap { it.songs })
    }

    // Artist sort choices come from SongSort.FOR_ARTISTS; the choice is kept in memory only.
    b.btnArtistFilter.setOnClickListener {
      SongFilterSheet(requireActivity() as AppCompatActivity).show(
        SongSort.FOR_ARTISTS, artistSort, artistAscending
      ) { s, asc ->
        artistSort = s
        artistAscending = asc
        if (binding != null) applyArtistSort(toTop = true)
      }
    }

    b.artistSortLabel.setOnClickListener {
      artistAscending = !artistAscending
      applyArtistSort(toTop = true)
    }

    // Show the cached library right away; onStart loads a fresh one.
    val cached = SongRepository.cached
    // With no cache, the three sorts still run on empty lists, so labels, play buttons and empty
    // views are filled before any load returns.
    if (cached.isNotEmpty()) applySongs(cached) else {
      applySort()
      applyAlbumSort()
      applyArtistSort()
    }
  }

  /**
   * Companion values are shared by every instance, so the io thread and derived outlive one
   * fragment's view.
   */
  companion object {
    /** Tab to show on the next [onViewCreated]; reset to -1 once applied. */
    @Volatile var pendingTab = -1

    /** How many rows short of the target a locate jump lands before it slides. */
    private const val HOP = 8

    /** Background thread for library loads and playlist file I/O. */
    private val io = Executors.newSingleThreadExecutor()

    /** Albums, artists and folder tree built for the last song list. */
    private var derived: Derived? = null
  }

  /** Sort and show the songs list. */
  private fun applySort(toTop: Boolean = false) {
    // May be called from sheet callbacks after the view is gone; it does nothing then.
    if (binding == null) return

    val shown = sort.apply(all, ascending)
    // The chosen order is written to LibraryOrder each time, so the next view opens with it.
    LibraryOrder.sort      = sort
    LibraryOrder.ascending = ascending
    adapter.submit(shown)

    // Only alphabetical sorts get letter keys; other sorts pass an empty list.
    songScroller?.setItems(
      when (sort) {
        SongSort.TITLE  -> shown.map { AlphaScroller.keyOf(it.title) }
        SongSort.ARTIST -> shown.map { AlphaScroller.keyOf(it.artist) }
        SongSort.ALBUM  -> shown.map { AlphaScroller.keyOf(it.album) }
        else            -> emptyList()
      }
    )

    // Only explicit sort changes jump to the top; data refreshes keep the scroll position.
    if (toTop) b.list.scrollToPosition(0)
    renderPlayButtons()

    // Combines the sort's name with directionText into the header label.
    b.sortLabel.text = getString(
      R.string.library_sort_label,
      getString(sort.labelRes),
      directionText()
    )

    renderLocateDot()
  }

  /**
   * Name-like sorts read as A-Z or Z-A, and all others as low or high. For example, DURATION
   * ascending gives library_sort_low and NAME descending gives library_sort_za.
   */
  private fun directionText(by: SongSort = sort, asc: Boolean = ascending): String {
    val alpha = by == SongSort.TITLE || by == SongSort.ARTIST || by == SongSort.ALBUM ||
        by == SongSort.NAME
    return getString(
      when {
        alpha && asc -> R.string.library_sort_az
        alpha -> R.string.library_sort_za
        asc -> R.string.library_sort_low
        else -> R.string.library_sort_high
      }
    )
  }

  /** Plays [songs] from the first track. */
  private fun playSongs(songs: List<Song>) {

    // An empty list returns without playing anything; otherwise playback starts at the list's
    // first song.
    val first = songs.firstOrNull() ?: return
    PlayerState.play(first, songs)
  }

  /** The songs sorted by title, honoring the folder sort direction. */
  private fun byTitle(songs: List<Song>): List<Song> = songs
    .sortedBy { it.title.lowercase() }
    .let { if (folderAscending) it else it.reversed() }

  /**
   * The folder on top of the stack, or the root when none is open.
   */
  private fun currentFolderSongs(): List<Song> {
    val node = folderStack.lastOrNull() ?: folderRoot
    return orderedSongs(node)
  }

  /** Every song under [node] in the on-screen order — its own title-sorted
   *  songs, then each subfolder (in folder-sort order). */
  private fun orderedSongs(node: FolderNode): List<Song> {
    // Depth-first: own songs by title, then each subfolder in sortFolders order. For example, a
    // folder with songs b and a and subfolders X(c) and Y(d) gives a, b, c, d.
    val out = ArrayList<Song>()
    out += byTitle(node.songs)
    for (child in sortFolders(node.children)) out += orderedSongs(child)
    return out
  }

  /** Storage volume label for the first crumb, or null when the path is the
   *  volume root itself or not under /storage. */
  private fun storageLabel(first: FolderNode): String? {
    // For example, /storage/emulated/0/Music gives the internal-storage string,
    // /storage/SD01/Music gives SD01, and /storage/emulated/0 itself or /sdcard/x give null.
    val internal = "/storage/emulated/0"
    val p = first.path
    val base = if (p == internal || p.startsWith("$internal/")) {
      internal
    } else {
      if (!p.startsWith("/storage/")) return null
      "/storage/" + p.removePrefix("/storage/").substringBefore('/')
    }
    if (p == base) return null
    return if (base == internal) getString(R.string.folder_internal) else base.substringAfterLast('/')
  }

  /**
   * The stack becomes the node's chain and any open card closes; the new folder is shown from its
   * top.
   */
  private fun openFolder(node: FolderNode) {
    folderStack = node.chain()
    folderOpen.clear()
    renderFolders()
    b.folderList.scrollToPosition(0)
  }

  /** Folder-card order under the active folder sort and direction. */
  private fun sortFolders(items: List<FolderNode>): List<FolderNode> {
    // Numeric keys break ties by name, ignoring case. A descending order reverses the whole sorted
    // list, so name ties also come out Z to A.
    val sorted = when (folderSort) {
      SongSort.SONG_COUNT -> items.sortedWith(
        compareBy<FolderNode> { it.total }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
      )
      SongSort.DATE_ADDED -> items.sortedWith(
        compareBy<FolderNode> { it.dateAdded }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
      )
      SongSort.DURATION   -> items.sortedWith(
        compareBy<FolderNode> { it.durationMs }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
      )
      SongSort.FILE_SIZE  -> items.sortedWith(
        compareBy<FolderNode> { it.sizeBytes }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
      )
      else                -> items.sortedWith(
        compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }
      )
    }
    return if (folderAscending) sorted else sorted.reversed()
  }

  /**
   * Rebuilds every folder row from folderStack, folderOpen and the sort; it runs after any change
   * to these.
   */
  private fun renderFolders() {
    if (binding == null) return
    val cur = folderStack.lastOrNull()

    // A leaf folder lists its tracks under a header; otherwise folder cards
    // (an open card followed by its songs), then the loose tracks.
    val rows = ArrayList<FolderRow>()
    // A folder without subfolders lists its own tracks under a header instead of cards.
    if (cur != null && cur.children.isEmpty()) {
      rows += FolderRow.Header(cur)
      byTitle(cur.songs).forEach { rows += FolderRow.Track(it, cur) }
    } else {
      // Each card is followed, when open, by its whole subtree's songs in orderedSongs order.
      val parent = cur ?: folderRoot
      for (child in sortFolders(parent.children)) {
        val open = child.path in folderOpen
        rows += FolderRow.Card(child, open)
        if (open) {
          // the whole accordion subtree
          orderedSongs(child).forEach { rows += FolderRow.Track(it, child) }
        }
      }
      // Loose tracks directly in this folder.
      byTitle(parent.songs).forEach { rows += FolderRow.Track(it, parent) }
    }
    // Submits the rows, then refreshes the play buttons, because the folder play button's list
    // follows the current folder.
    folderAdapter.submit(rows)
    renderPlayButtons()

    // Header: folder/song counts of the shown folder plus the sort direction.
    val parent = cur ?: folderRoot
    // For example, 3 subfolders and 1 song give folders_count(3) • songs_one • direction; a folder
    // with neither shows folders_count(0).
    b.folderSortLabel.text = buildList {
      val subs = parent.children.size
      val songs = parent.songs.size

      if (subs > 0)
        add(
          if (subs == 1) getString(R.string.folders_one)
          else getString(R.string.folders_count, subs)
        )

      if (songs > 0)
        add(
          if (songs == 1) getString(R.string.songs_one)
          else getString(R.string.folder_songs, songs)
        )

      if (isEmpty()) add(getString(R.string.folders_count, 0))

      add(directionText(folderSort, folderAscending))
    }.joinToString(" • ")

    // The empty view follows the whole tree, not the current folder, so an empty subfolder does
    // not show it.
    b.folderEmpty.root.isVisible = folderRoot.children.isEmpty()

    // Back navigation is captured only while a folder is open on the Folders tab.
    folderBack.isEnabled = tab == 4 && folderStack.isNotEmpty()

    renderCrumbs()
  }

  /**
   * The crumb row is rebuilt from scratch on every renderFolders call.
   */
  private fun renderCrumbs() {
    val ctx = requireContext()
    b.crumbs.removeAllViews()
    // The home crumb is marked current while no folder is open, and a tap resets to the root.
    b.crumbs.addView(
      crumb(getString(R.string.folder_all), R.drawable.ic_home, folderStack.isEmpty()) {
        folderStack = emptyList(); folderOpen.clear(); renderFolders()
      }
    )

    // A volume crumb appears only when storageLabel names one; tapping it also returns to the root
    // list.
    val storage = folderStack.firstOrNull()?.let { storageLabel(it) }
    if (storage != null) {
      b.crumbs.addView(crumbSep(ctx))
      b.crumbs.addView(crumb(storage, R.drawable.ic_folder, false) {
        folderStack = emptyList(); folderOpen.clear(); renderFolders()
      })
    }

    // Each folder crumb keeps the stack up to its own index; the last one is marked current.
    folderStack.forEachIndexed { i, node ->
      b.crumbs.addView(crumbSep(ctx))
      b.crumbs.addView(
        crumb(
          node.name,
          R.drawable.ic_folder,
          i == folderStack.size - 1
        ) {
          // take(i + 1) keeps this crumb's folder and its ancestors; for example, tapping crumb 0
          // of [A, B, C] leaves [A].
          folderStack = folderStack.take(i + 1)
          folderOpen.clear()
          renderFolders()
        }
      )
    }

    // Posted, so scrolling to the right end happens after the new crumbs are laid out.
    b.crumbScroll.post {
      if (binding != null) b.crumbScroll.fullScroll(View.FOCUS_RIGHT)
    }
  }

  /**
   * A chevron drawn between crumbs, 20dp square with 2dp margins on each side.
   */
  private fun crumbSep(ctx: Context) = ImageView(ctx).apply {
    setImageResource(R.drawable.ic_chev_right)
    imageTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.text_secondary))
    layoutParams = LinearLayout.LayoutParams(ctx.dp(20), ctx.dp(20)).apply {
      marginStart = ctx.dp(2); marginEnd = ctx.dp(2)
    }
  }

  /** One breadcrumb pill: [icon] NAME [green dot if current]. */
  private fun crumb(label: String, icon: Int, on: Boolean, onClick: () -> Unit): View {
    val ctx = requireContext()
    val green = ContextCompat.getColor(ctx, R.color.accent)
    val muted = ContextCompat.getColor(ctx, R.color.text_secondary)

    // A horizontal pill 30dp tall: a 14dp icon, a caps label ellipsized to one line, and a 6dp dot
    // only when current.
    return LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setBackgroundResource(if (on) R.drawable.bg_crumb_on else R.drawable.bg_crumb)
      setPadding(ctx.dp(10), 0, ctx.dp(10), 0)
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ctx.dp(30))
      setOnClickListener { onClick() }
      addView(
        ImageView(ctx).apply {
          setImageResource(icon)
          imageTintList = ColorStateList.valueOf(if (on) green else muted)
          layoutParams = LinearLayout.LayoutParams(ctx.dp(14), ctx.dp(14))
        }
      )
      addView(
        TextView(ctx).apply {
          text = label
          isAllCaps = true
          textSize = 10.5f
          letterSpacing = 0.03f
          typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
          maxLines = 1
          ellipsize = TextUtils.TruncateAt.END
          setTextColor(ContextCompat.getColor(ctx, if (on) R.color.text_primary else R.color.text_secondary))
          layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
          ).apply { marginStart = ctx.dp(6) }
        }
      )
      if (on) {
        addView(
          View(ctx).apply {
            setBackgroundResource(R.drawable.bg_dot)
            layoutParams = LinearLayout.LayoutParams(ctx.dp(6), ctx.dp(6)).apply { marginStart = ctx.dp(6) }
          }
        )
      }
    }
  }

  /**
   * Groups by the exact artist string in first-seen order, so names that differ in case or spacing
   * become separate artists.
   */
  private fun buildArtists(songs: List<Song>): List<ArtistItem> {
    val unknown = getString(R.string.artist_unknown)
    val byArtist = LinkedHashMap<String, MutableList<Song>>()

    for (song in songs) {
      byArtist.getOrPut(song.artist) { ArrayList() }.add(song)
    }

    // Each artist's songs are ordered by album (ignoring case), then track number, then title.
    return byArtist.map { (name, group) ->
      val ordered = group.sortedWith(
        compareBy<Song, String>(String.CASE_INSENSITIVE_ORDER) { it.album }
          .thenBy { it.track }
          .thenBy(String.CASE_INSENSITIVE_ORDER) { it.title }
      )

      // albumCount uses the same key as buildAlbums: id when albumId > 0, else name. For example,
      // songs with album ids 5, 5 and 0 (album X) count 2. Each group holds at least one song, so
      // first() and maxOf have a value.
      ArtistItem(
        name = name,
        label = name.ifBlank { unknown },
        songs = ordered,
        albumCount = ordered.map { if (it.albumId > 0) "id:${it.albumId}" else "name:${it.album}" }.distinct().size,
        cover = ordered.first(),
        dateAdded = ordered.maxOf { it.dateAdded },
        durationMs = ordered.sumOf { it.durationMs }
      )
    }
  }

  /**
   * Counts, date and duration break ties by label, ignoring case. MOST_PLAYED sums
   * StatsStore.plays over the artist's songs inside the comparator, so the sum is recomputed on
   * each comparison.
   */
  private fun sortArtists(items: List<ArtistItem>): List<ArtistItem> {
    val sorted = when (artistSort) {
      SongSort.SONG_COUNT  -> items.sortedWith(
        compareBy<ArtistItem> { it.songs.size }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.label }
      )
      SongSort.ALBUM_COUNT -> items.sortedWith(
        compareBy<ArtistItem> { it.albumCount }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.label }
      )
      SongSort.DATE_ADDED  -> items.sortedWith(
        compareBy<ArtistItem> { it.dateAdded }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.label }
      )
      SongSort.DURATION    -> items.sortedWith(
        compareBy<ArtistItem> { it.durationMs }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.label }
      )
      SongSort.MOST_PLAYED -> items.sortedWith(
        compareBy<ArtistItem> {
          it.songs.sumOf { s -> StatsStore.plays(s.id) }
        }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.label }
      )

      else                 -> items.sortedWith(
        compareBy(String.CASE_INSENSITIVE_ORDER) { it.label }
      )
    }
    // Descending reverses the whole sorted list, tie-breaks included.
    return if (artistAscending) sorted else sorted.reversed()
  }

  /** Sort and show the artists. */
  private fun applyArtistSort(toTop: Boolean = false) {
    // Re-sorts the stored artists, submits them, and refreshes the header, play button and empty
    // view.
    if (binding == null) return

    val shown = sortArtists(artists)
    artistAdapter.submit(shown)
    if (toTop) b.artistList.scrollToPosition(0)

    renderPlayButtons()
    b.artistSortLabel.text = getString(
      R.string.library_sort_label,
      getString(artistSort.labelRes),
      directionText(artistSort, artistAscending)
    )
    // The empty view follows the built artists, which are empty only when the library is.
    b.artistEmpty.root.isVisible = artists.isEmpty()
  }

  /**
   * Groups songs into albums in first-seen order, using the same id or name key that buildArtists
   * counts with.
   */
  private fun buildAlbums(songs: List<Song>): List<AlbumItem> {
    val unknown = getString(R.string.album_unknown)
    val various = getString(R.string.album_various)

    val byAlbum = LinkedHashMap<String, MutableList<Song>>()
    for (song in songs) {
      // For example, albumId 42 gives key "id:42", and albumId 0 on album "Live" gives
      // "name:Live". Same-named albums with different ids stay separate.
      val key = if (song.albumId > 0) "id:${song.albumId}" else "name:${song.album}"
      byAlbum.getOrPut(key) { ArrayList() }.add(song)
    }

    // Each album's songs are ordered by track number, then title ignoring case.
    return byAlbum.map { (key, group) ->
      val ordered = group.sortedWith(
        compareBy<Song> { it.track }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.title }
      )

      val first  = ordered.first()
      // One distinct artist names the album; two or more show the various-artists string.
      val artist = ordered.map { it.artist }.distinct()
      AlbumItem(
        key      = key,
        name     = first.album.ifBlank { unknown },
        artist   = if (artist.size == 1) artist[0] else various,
        songs    = ordered,
        cover    = first,
        year     = ordered.maxOf { it.year },
        dateAdded  = ordered.maxOf { it.dateAdded },
        durationMs = ordered.sumOf { it.durationMs }
      )
    }
  }

  /**
   * YEAR, DATE_ADDED, DURATION and MOST_PLAYED break ties by name; ARTIST sorts by artist, then
   * name; every other key sorts by name, then artist.
   */
  private fun sortAlbums(items: List<AlbumItem>): List<AlbumItem> {
    val sorted = when (albumSort) {
      SongSort.YEAR       -> items.sortedWith(
        compareBy<AlbumItem> { it.year }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
      )
      SongSort.DATE_ADDED -> items.sortedWith(
        compareBy<AlbumItem> { it.dateAdded }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
      )
      SongSort.DURATION   -> items.sortedWith(
        compareBy<AlbumItem> { it.durationMs }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
      )
      SongSort.ARTIST     -> items.sortedWith(
        compareBy<AlbumItem, String>(String.CASE_INSENSITIVE_ORDER) { it.artist }
          .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
      )
      SongSort.MOST_PLAYED -> items.sortedWith(
        compareBy<AlbumItem> {
          it.songs.sumOf { s -> StatsStore.plays(s.id) }
        }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
      )

      else                -> items.sortedWith(
        compareBy<AlbumItem, String>(String.CASE_INSENSITIVE_ORDER) { it.name }
          .thenBy(String.CASE_INSENSITIVE_ORDER) { it.artist }
      )
    }
    // Descending reverses the whole sorted list, tie-breaks included.
    return if (albumAscending) sorted else sorted.reversed()
  }

  /** Sort and show the albums. */
  private fun applyAlbumSort(toTop: Boolean = false) {
    // Re-sorts the stored albums, submits them, and refreshes the header, play button and empty
    // view.
    if (binding == null) return

    val shown = sortAlbums(albums)
    albumAdapter.submit(shown)
    if (toTop) b.albumList.scrollToPosition(0)

    renderPlayButtons()

    b.albumSortLabel.text =  getString(
      R.string.library_sort_label,
      getString(albumSort.labelRes),
      directionText(albumSort, albumAscending)
    )

    b.albumEmpty.root.isVisible = albums.isEmpty()
  }

  /** Swipe between the inner tabs, one page at a time. */
  fun canSwipeInner(dir: Int) =
    binding != null && tabViews.isNotEmpty() && (tab + dir) in tabViews.indices

  /**
   * Moves one tab only when the target index exists; for example, tab 4 with dir +1 gives 5, which
   * is outside 0..4, so nothing happens.
   */
  fun swipeInner(dir: Int) {
    if (!canSwipeInner(dir)) return
    tab += dir
    renderTabs()
  }

  /**
   * Ordered by tab index, so panes()[tab] is the tab's pane.
   */
  private fun panes(): List<View> =
    listOf(b.songsPane, b.albumsPane, b.artistsPane, b.playlistsPane, b.foldersPane)

  /** Tab whose pane a peek already rendered, so [renderTabs] can skip it. */
  private var warmed = -1

  /** Reveal the pane the drag is heading to. */
  fun peekPane(dir: Int): View? {
    // Returns null when the target tab does not exist, so the caller has nothing to slide in.
    if (binding == null || !canSwipeInner(dir)) return null
    val t = tab + dir
    // Render lazy panes before they show.
    if (t == 3) refreshPlaylists()
    if (t == 4) renderFolders()
    // Marks the target as already rendered, so renderTabs does not rebuild it after the page turn.
    warmed = t
    // Only shows the target pane; hiding the others is left to renderTabs or cancelPeek.
    return panes().getOrNull(t)?.also { it.isVisible = true }
  }

  /** Restore pane visibility and rest position after a cancelled drag. */
  fun cancelPeek() {
    // Shows only the current tab's pane again and clears any drag offset on every pane.
    if (binding == null) return
    warmed = -1
    panes().forEachIndexed { i, v ->
      v.isVisible = i == tab
      v.translationX = 0f
    }
  }

  /** Slide the active-tab pill to [dir] along with a real page turn. */
  fun pillTo(dir: Int) {
    // Moves the pill and fades the label colours toward the target without changing tab;
    // renderTabs sets the tab later.
    if (binding == null || !canSwipeInner(dir)) return
    val ctx = requireContext()
    val to = tab + dir
    b.tabs.select(to)
    tabViews.forEachIndexed { i, tv ->
      tv.fadeTextColor(ContextCompat.getColor(ctx, if (i == to) R.color.on_pill else R.color.text_secondary))
    }
  }

  /** The pane on screen, or the "coming soon" view when the tab has none. */
  fun contentPane(): View? {
    // A tab index past the last pane falls back to the coming-soon view.
    if (binding == null) return null
    return panes().getOrNull(tab) ?: b.comingSoon
  }

  /** Mid-drag: cross-fade the two nearest tab labels by [f] and drag the pill. */
  fun dragInner(dir: Int, f: Float) {
    // f runs from 0 to 1. For example, at f = 0.25 the current label is a quarter of the way from
    // the pill colour to the muted colour, and the target label a quarter of the way back.
    if (binding == null || !canSwipeInner(dir)) return
    val ctx = requireContext()
    val on = ContextCompat.getColor(ctx, R.color.on_pill)
    val off = ContextCompat.getColor(ctx, R.color.text_secondary)
    val argb = ArgbEvaluator()
    // The tag holds the fade animator started by fadeTextColor; it is cancelled so it cannot
    // overwrite the dragged colour.
    tabViews[tab].apply {
      (getTag(R.id.tabs) as? ValueAnimator)?.cancel()  // don't fight a settle fade
      setTextColor(argb.evaluate(f, on, off) as Int)
    }
    tabViews[tab + dir].apply {
      (getTag(R.id.tabs) as? ValueAnimator)?.cancel()
      setTextColor(argb.evaluate(f, off, on) as Int)
    }
    // The pill follows the same fraction as the labels.
    b.tabs.drag(dir, f)
  }

  /** Settle the pill and tab colours on the current [tab]. */
  fun endDragInner() {
    // Snaps the pill back and fades every label to its resting colour for the unchanged tab.
    if (binding == null) return
    b.tabs.endDrag()
    val ctx = requireContext()
    tabViews.forEachIndexed { i, tv ->
      tv.fadeTextColor(ContextCompat.getColor(ctx, if (i == tab) R.color.on_pill else R.color.text_secondary))
    }
  }

  /** Fades the tab text colour, cancelling any fade still running. */
  private fun TextView.fadeTextColor(to: Int) {
    // Starts from the colour shown right now, so a fade interrupted mid-way continues smoothly;
    // the same colour returns at once.
    val from = currentTextColor
    if (from == to) return
    (getTag(R.id.tabs) as? ValueAnimator)?.cancel()
    // A 220ms colour fade. The animator is stored under R.id.tabs so the next fade or a drag can
    // cancel it.
    ValueAnimator.ofObject(ArgbEvaluator(), from, to).apply {
      duration = 220
      addUpdateListener { setTextColor(it.animatedValue as Int) }
      this@fadeTextColor.setTag(R.id.tabs, this)
    }.start()
  }

  /** Center the active tab in the tab bar. */
  private fun scrollTabIntoView() {
    // Posted, so widths are measured. For example, tab left 300, width 100 and viewport 400 give
    // 300 + 50 - 200 = 150; negative targets clamp to 0.
    val tv = tabViews.getOrNull(tab) ?: return
    val sv = b.tabsScroll
    sv.post {
      val target = sv.paddingLeft + tv.left + tv.width / 2 - sv.width / 2
      sv.smoothScrollTo(target.coerceAtLeast(0), 0)
    }
  }

  /**
   * Creates one label per tab, with indexes matching tab numbers and panes(). It is called once
   * per view, after onDestroyView has emptied tabViews.
   */
  private fun buildTabs() {
    val ctx = requireContext()
    val labels = listOf(
      R.string.library_tab_songs,
      R.string.library_tab_albums,
      R.string.library_tab_artists,
      R.string.library_tab_playlists,
      R.string.library_tab_folders
    )
    // Each label is 40dp tall with 18dp side padding; every label after the first gets a 4dp start
    // margin.
    labels.forEachIndexed { i, res ->
      val tv = TextView(ctx).apply {
        text = getString(res)
        tag = "fx:off"
        isAllCaps = true
        textSize = 12f
        letterSpacing = 0.05f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        gravity = Gravity.CENTER_VERTICAL

        compoundDrawablePadding = ctx.dp(8)
        setPadding(ctx.dp(18), 0, ctx.dp(18), 0)

        layoutParams = LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ctx.dp(40)
        ).apply { if (i > 0) marginStart = ctx.dp(4) }

        // Tapping the active tab does nothing.
        setOnClickListener {
          if (tab == i) return@setOnClickListener
          // The new pane slides in from the side of the tapped tab.
          val dir = if (i > tab) 1 else -1
          tab = i
          // renderTabs makes the new pane visible before the slide-in starts on it.
          renderTabs()
          contentPane()?.run {
            // Cancels any slide still running on that pane before resetting its offset and alpha.
            animate().cancel()
            translationX = (dir * ctx.dp(40)).toFloat()
            alpha = 0f
            animate().translationX(0f).alpha(1f).setDuration(190)
              .setInterpolator(DecelerateInterpolator(1.8f)).start()
          }
        }
      }
      // The list and the tab bar get the same label views in the same order.
      tabViews += tv
      b.tabs.addView(tv)
    }
  }

  /**
   * Applies tab to the pill, label colours and dots, scroll position, pane visibility and the
   * folder Back callback.
   */
  private fun renderTabs() {
    val ctx = requireContext()
    b.tabs.select(tab)
    tabViews.forEachIndexed { i, tv ->
      val active = i == tab
      tv.fadeTextColor(ContextCompat.getColor(ctx, if (active) R.color.on_pill else R.color.text_secondary))

      // Small dot only on the active tab.
      tv.setCompoundDrawablesRelativeWithIntrinsicBounds(
        if (active) R.drawable.bg_dot_small else 0, 0, 0, 0
      )
    }

    scrollTabIntoView()

    // Exactly one pane is visible for tabs 0 to 4; higher values show coming-soon. Import and
    // Create buttons belong to the playlists tab.
    b.songsPane.isVisible  = tab == 0
    b.albumsPane.isVisible = tab == 1
    b.artistsPane.isVisible = tab == 2
    b.playlistsPane.isVisible = tab == 3
    b.btnImport.isVisible  = tab == 3
    b.btnCreate.isVisible  = tab == 3
    b.foldersPane.isVisible = tab == 4
    b.comingSoon.isVisible = tab > 4

    // Refresh lazy panes unless a peek already did.
    if (tab == 3 && warmed != 3) refreshPlaylists()
    if (tab == 4 && warmed != 4) renderFolders()

    // The skip lasts for one render only.
    warmed = -1

    // Guarded with isInitialized, so this call does not throw when folderBack has not been
    // assigned yet.
    if (::folderBack.isInitialized) folderBack.isEnabled = tab == 4 && folderStack.isNotEmpty()
  }

  /**
   * Listeners are attached first, then onPlayerChanged syncs the state at once, since changes
   * during onStop were not received.
   */
  override fun onStart() {
    super.onStart()
    SongRepository.addChangeListener(songsListener)
    PlayerState.addListener(listener)
    parentFragmentManager.addOnBackStackChangedListener(pagesListener)
    onPlayerChanged()
    // Without permission no load starts, and the list stays on what applySongs last received.
    if (hasPermission()) loadSongs()
    if (tab == 3) refreshPlaylists()
  }

  /**
   * Detaches the three listeners added in onStart, in the same set.
   */
  override fun onStop() {
    super.onStop()
    SongRepository.removeChangeListener(songsListener)
    PlayerState.removeListener(listener)
    parentFragmentManager.removeOnBackStackChangedListener(pagesListener)
  }

  /**
   * The view-bound state is dropped, so the next onViewCreated rebuilds tabs and the scroller from
   * scratch.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    songScroller = null
    tabViews.clear()
    binding = null
  }

  /**
   * Checks whichever audio permission applies to this OS level.
   */
  private fun hasPermission(): Boolean =
    ContextCompat.checkSelfPermission(requireContext(), audioPermission) ==
        PackageManager.PERMISSION_GRANTED

  /**
   * Captures the application context, because the load may finish after this fragment's view or
   * activity is gone.
   */
  private fun loadSongs() {
    // Load on the background thread, apply on the main thread.
    val appContext = requireContext().applicationContext
    io.execute {
      val songs = SongRepository.load(appContext)

      main.post {
        // Applies only if a view still exists and the list differs, or nothing was shown yet.
        if (binding != null && (all.isEmpty() || songs != all)) applySongs(songs)
      }
    }
  }

  /**
   * The single entry point for a new song list: it derives the data, restores the folder position
   * and re-renders every pane.
   */
  private fun applySongs(songs: List<Song>) {
    all = songs
    // Saves the open folder path as strings before the tree is replaced, so it can be found again
    // in the new tree.
    val path = folderStack.map { it.path }

    val d = derived
    // Reference equality: the same list object reuses the cached albums, artists and tree.
    if (d != null && d.src === songs) {
      albums  = d.albums
      artists = d.artists
      folderRoot = d.root
    } else {
      albums = buildAlbums(songs)
      artists = buildArtists(songs)
      folderRoot = FolderTree.build(
        songs,
        getString(R.string.folder_internal),
        getString(R.string.folder_unknown)
      )

      // Stores the freshly derived data in the companion for the next view or list.
      derived = Derived(songs, albums, artists, folderRoot)
    }

    val nodes = ArrayList<FolderNode>()
    var cur = folderRoot

    // Walks the new tree by path and stops at the first missing folder. For example, [A, A/B,
    // A/B/C] with C gone becomes [A, A/B].
    for (p in path) {
      val child = cur.children.find { it.path == p } ?: break
      nodes += child
      cur = child
    }

    folderStack = nodes

    // Every pane is rebuilt from the new data, including panes not on screen.
    renderFolders()
    applySort()
    applyAlbumSort()
    applyArtistSort()

    // The Songs empty state appears only for an empty library.
    b.emptyText.root.isVisible = songs.isEmpty()
    renderLocateDot()

    // Songs changed => rebuild the auto lists (most played / new / favorites).
    refreshPlaylists()
  }

  /** Auto playlists: most played, newest, favorites. */
  private fun buildSmart(): List<PlaylistsAdapter.Smart> {
    // FavoritesStore is initialised before its list is read.
    val app = requireContext().applicationContext
    FavoritesStore.init(app)

    val byId = all.associateBy { it.id }
    // Maps the 25 top play records onto current songs by id and drops ids missing from the
    // library, so the card can hold fewer than 25.
    val mostPlayed = StatsStore.top(25).mapNotNull { byId[it.songId] }

    // The 40 most recently added songs, newest first.
    val newest = all.sortedByDescending { it.dateAdded }.take(40)
    return listOf(
      PlaylistsAdapter.Smart(PlaylistsAdapter.SmartKind.MOST, mostPlayed),
      PlaylistsAdapter.Smart(PlaylistsAdapter.SmartKind.NEW, newest),
      PlaylistsAdapter.Smart(PlaylistsAdapter.SmartKind.FAV, FavoritesStore.list())
    )
  }

  /**
   * Re-reads smart lists and stored playlists together, so both grid sections always come from the
   * same moment.
   */
  private fun refreshPlaylists() {
    if (binding == null) return
    PlaylistStore.init(requireContext())
    playlistAdapter.submit(buildSmart(), PlaylistStore.list())
  }

  /**
   * An empty smart list shows a toast instead of calling the player.
   */
  private fun playSmart(smart: PlaylistsAdapter.Smart) {
    val first = smart.songs.firstOrNull() ?: run {
      Toast.makeText(requireContext(), R.string.pl_empty_play, Toast.LENGTH_SHORT).show()
      return
    }

    PlayerState.playOrToggle(smart.songs)
  }

  /**
   * As with smart lists, an empty playlist shows a toast instead of playing.
   */
  private fun playPlaylist(p: PlaylistStore.Playlist) {
    val songs = p.songs
    val first = songs.firstOrNull() ?: run {
      Toast.makeText(requireContext(), R.string.pl_empty_play, Toast.LENGTH_SHORT).show()
      return
    }
    PlayerState.playOrToggle(songs)
  }

  // Play / shuffle / queue / open / rename / change cover / export / delete
  private fun showPlaylistMenu(p: PlaylistStore.Playlist) {
    // The handlers are passed by position, so their order must follow PlaylistActions.Handlers.
    val act = requireActivity() as AppCompatActivity

    val actions = PlaylistActions(act)

    actions.showMenu(
      p,
      PlaylistActions.Handlers(
        { playPlaylist(p) },
        { shuffleSongs(p.songs) },
        { queueSongs(p.songs) },
        { PlaylistFragment.open(parentFragmentManager, p.name) },
        {
          PlaylistSheet(act).rename(p.name) { refreshPlaylists() }
        },
        {
          PlaylistSheet(act).changeCover(p.name, p.cover) { refreshPlaylists() }
        },
        {
          // The target is stored before launching, because the picked URI comes back later to
          // writeExport.
          exportTarget = p
          saveM3u.launch(safeFileName(p.name) + ".m3u")
        },
        {
          exportTarget = p
          saveJson.launch(safeFileName(p.name) + ".json")
        },
        {
          // Deletion waits for the confirmation callback and then re-reads the playlists.
          actions.confirmDelete(p.name) {
            PlaylistStore.delete(p.name)
            Toast.makeText(act, R.string.pl_deleted, Toast.LENGTH_SHORT).show()
            refreshPlaylists()
          }
        }
      )
    )
  }

  // Smart cards: play, shuffle, queue, open.
  private fun showSmartMenu(smart: PlaylistsAdapter.Smart) {
    // The smart-card menu's handlers are also passed by position, following
    // PlaylistActions.SmartHandlers.
    val activity = requireActivity() as AppCompatActivity

    val actions = PlaylistActions(activity)

    actions.showSmartMenu(
      smart,
      PlaylistActions.SmartHandlers(
        { playSmart(smart) },
        { shuffleSongs(smart.songs) },
        { queueSongs(smart.songs) },
        { PlaylistFragment.openSmart(parentFragmentManager, smart.kind) }
      )
    )
  }

  /**
   * An empty list shows the same toast as play instead of shuffling nothing.
   */
  private fun shuffleSongs(songs: List<Song>) {
    if (songs.isEmpty()) {
      Toast.makeText(requireContext(), R.string.pl_empty_play, Toast.LENGTH_SHORT).show()
      return
    }

    PlayerState.shuffleAll(songs)
  }

  /**
   * Appends each song in list order with one addToQueue call each, then shows a single toast.
   */
  private fun queueSongs(songs: List<Song>) {
    if (songs.isEmpty()) {
      Toast.makeText(requireContext(), R.string.pl_empty_play, Toast.LENGTH_SHORT).show()
      return
    }

    songs.forEach { PlayerState.addToQueue(it) }

    Toast.makeText(requireContext(), R.string.added_queue, Toast.LENGTH_SHORT).show()
  }

  /**
   * Replaces characters that file names reject, then trims. For example, "Rock/Pop: 90s" becomes
   * "Rock_Pop_ 90s", and a blank name becomes "playlist".
   */
  private fun safeFileName(name: String) =
    name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifEmpty { "playlist" }

  // Writes the export target as .m3u or .json into the document the user picked.
  private fun writeExport(uri: Uri, m3u: Boolean) {
    // Without a stored target nothing is written.
    val p = exportTarget ?: return
    val app = requireContext().applicationContext

    io.execute {
      // Mode "wt" truncates, so a shorter export fully replaces an existing file. ok is true only
      // if a stream opened; any exception gives false.
      val ok = try {
        val text = if (m3u) PlaylistIO.toM3u(app, p) else PlaylistIO.toJson(p)
        app.contentResolver.openOutputStream(uri, "wt")?.use { out ->
          out.write(text.toByteArray(Charsets.UTF_8))
        } != null
      } catch (e: Exception) {
        false
      }

      // Toasts use the application context, but only while a view exists.
      main.post {
        if (binding != null) {
          val msg = if (ok) R.string.pl_exported else R.string.pl_export_fail
          Toast.makeText(app, msg, Toast.LENGTH_SHORT).show()
        }
      }
    }
  }

  // Reads the picked document, matches its entries against the library and
  // saves it under a unique name.
  private fun importPlaylist(uri: Uri) {
    // Snapshots the library on the main thread, so parsing on the io thread matches against a
    // fixed list.
    val app = requireContext().applicationContext
    val library = all

    io.execute {
      // The document's display name becomes the playlist name when available. Any failure to read
      // gives the default name and null text.
      val (name, text) = try {
        var fname = "Imported playlist"
        app.contentResolver.query(
          uri,
          arrayOf(OpenableColumns.DISPLAY_NAME),
          null,
          null,
          null
        )?.use { c ->
          if (c.moveToFirst()) fname = c.getString(0) ?: fname
        }

        fname to (app.contentResolver.openInputStream(uri)
          ?.use { String(it.readBytes(), Charsets.UTF_8) })
      } catch (e: Exception) {
        "Imported playlist" to null
      }

      // Null text skips parsing, and a null parse result is reported as a failed import.
      val parsed = text?.let { PlaylistIO.parse(it, name, library) }

      main.post {
        if (binding == null) return@post

        if (parsed == null) {
          Toast.makeText(app, R.string.pl_import_fail, Toast.LENGTH_SHORT).show()
          return@post
        }

        // Trims the name to 40 characters, then lets PlaylistStore make it unique before saving.
        PlaylistStore.init(app)

        val unique = PlaylistStore.uniqueName(
          parsed.name.take(40)
        )

        PlaylistStore.createWith(unique, parsed.cover, parsed.songs)

        // Reports the saved name, the songs matched to the library, and the entry total from the
        // file.
        Toast.makeText(
          app,
          app.getString(
            R.string.pl_import_done,
            unique,
            parsed.songs.size,
            parsed.total
          ),
          Toast.LENGTH_LONG
        ).show()

        refreshPlaylists()
      }
    }
  }

  /**
   * Runs on every PlayerState change. The favorites count is checked here too, so favorite toggles
   * refresh the smart Favorites card.
   */
  private fun onPlayerChanged() {
    if (binding == null) return

    // Favorites list changed => keep the auto Favorites card fresh. The first
    // call only records the count.
    val favCount = FavoritesStore.list().size
    if (favCount != wasFavCount) {
      val first = wasFavCount == -1
      wasFavCount = favCount
      if (!first && tab == 3) refreshPlaylists()
    }

    // Rows repaint only when the song, play state or PlayerState.sourceGen has changed since the
    // last call.
    val id = PlayerState.current?.id ?: -1L
    val playing = PlayerState.isPlaying
    val gen = PlayerState.sourceGen

    if (id != currentId || playing != wasPlaying || gen != wasGen) {
      currentId = id
      wasPlaying = playing
      wasGen = gen

      adapter.setState(id, playing)
      albumAdapter.setCurrent(id)
      artistAdapter.setCurrent(id)
      folderAdapter.setState(id, playing)
      // The playlist grid repaints its play state through refreshPlay.
      playlistAdapter.refreshPlay()

      renderLocateDot()
      renderPlayButtons()
    }

    // The top-row disc is redrawn on every call, showing the current art or a placeholder.
    val s = PlayerState.current
    if (s != null) ArtLoader.load(b.disc.art, s, 128) else b.disc.art.setImageResource(R.drawable.ic_art_placeholder)
    b.disc.render(s != null, playing)
  }

  /**
   * Each tab's play button shows playing only while playback runs and the list that button would
   * play is the one playing.
   */
  private fun renderPlayButtons() {
    if (binding == null) return
    val on = PlayerState.isPlaying

    b.btnPlay.showPlayState(on && PlayerState.isListPlaying(adapter.songs))
    b.btnAlbumPlay.showPlayState(on && PlayerState.isListPlaying(albumAdapter.items.flatMap { it.songs }))
    b.btnArtistPlay.showPlayState(on && PlayerState.isListPlaying(artistAdapter.items.flatMap { it.songs }))
    b.btnFolderPlay.showPlayState(on && PlayerState.isListPlaying(currentFolderSongs()))
  }

  /**
   * The dot marks that Locate can find the current song in the sorted songs list.
   */
  private fun renderLocateDot() {
    if (binding == null) return
    b.locateDot.isVisible = adapter.songs.any { it.id == currentId }
  }

  /**
   * Does nothing for a song not in the list. A far target is first jumped to within HOP rows, then
   * smooth-scrolled and centred; nearby targets scroll directly.
   */
  private fun locate() {
    val target = PlayerState.current?.id ?: run {
      Toast.makeText(requireContext(), R.string.library_locate_none, Toast.LENGTH_SHORT).show()
      return
    }

    val songs = adapter.songs

    val pos = songs.indexOfFirst { it.id == target }
    if (pos < 0) return   // filtered out of the visible list

    val lm = b.list.layoutManager as LinearLayoutManager

    val first = lm.findFirstVisibleItemPosition()
    val last = lm.findLastVisibleItemPosition()

    when {
      // For example, with rows 10 to 20 visible and the target at 100, 100 > 28, so row 92 is
      // placed at the top and the smooth scroll covers the last 8 rows.
      pos > last + HOP -> lm.scrollToPositionWithOffset((pos - HOP).coerceIn(0, songs.size - 1), 0)
      pos < first - HOP -> lm.scrollToPositionWithOffset((pos + HOP).coerceIn(0, songs.size - 1), 0)
    }

    // Final short smooth scroll that centers the row, then a pulse on stop.
    val scroller = object : LinearSmoothScroller(requireContext()) {

      // Returns the offset that puts the row's centre on the list's centre. For example, list 0 to
      // 1000 and row 1200 to 1300 give 500 - 1250 = -750.
      override fun calculateDtToFit(
        viewStart: Int,
        viewEnd: Int,
        boxStart: Int,
        boxEnd: Int,
        snapPreference: Int
      ): Int = (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)

      // About 90ms per inch of scroll.
      override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
        90f / displayMetrics.densityDpi


      // The pulse runs after the smooth scroll has stopped.
      override fun onStop() {
        super.onStop()
        pulse(pos)
      }
    }

    scroller.targetPosition = pos
    lm.startSmoothScroll(scroller)
  }

  /**
   * Skipped when the row is not laid out; otherwise the row grows to 1.04 over 180ms and returns
   * to 1 over 240ms.
   */
  private fun pulse(pos: Int) {
    if (binding == null) return
    val vh = b.list.findViewHolderForAdapterPosition(pos) ?: return
    val v = vh.itemView ?: return

    v.animate().scaleX(1.04f).scaleY(1.04f).setDuration(180).withEndAction {
      v.animate().scaleX(1f).scaleY(1f).setDuration(240).start()
    }.start()
  }

  /**
   * SongSheet's actions are passed by position: equalizer, sleep timer, lyrics, album page, artist
   * page.
   */
  private fun showMenu(song: Song) {
    val act = requireActivity() as AppCompatActivity

    SongSheet(
      act,
      { EqualizerSheet(act).show() },
      { SleepSheet(act).show() },
      { NowPlayingActivity.openWithLyrics(act, song) },
      { AlbumFragment.open(parentFragmentManager, it) },
      { ArtistFragment.open(parentFragmentManager, it.artist, it.isOnline) }
    ).show(song, false)
  }

  /**
   * The songs list. Full binds set text, art and clicks, while "state" payload binds only repaint
   * the current-song highlight and playing indicator.
   */
  class LibAdapter(
    val onClick: (Song) -> Unit,
    val onMore: (Song) -> Unit
  ) : RecyclerView.Adapter<LibAdapter.Holder>() {

    var songs: List<Song> = emptyList()
      private set

    private var currentId = -1L
    private var playing = false

    override fun getItemCount() = songs.size

    /**
     * Equal lists return at once. Otherwise DiffUtil matches rows by song id and compares contents
     * with Song equality.
     */
    fun submit(next: List<Song>) {
      val old = songs
      if (old == next) return
      songs = next

      val r = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
        override fun getOldListSize() = old.size
        override fun getNewListSize() = next.size
        override fun areItemsTheSame(oldPos: Int, newPos: Int) = old[oldPos].id == next[newPos].id
        override fun areContentsTheSame(oldPos: Int, newPos: Int) = old[oldPos] == next[newPos]
      })
      r.dispatchUpdatesTo(this)
    }

    /**
     * Notifies at most two rows. For example, current id 7 at row 3 changing to id 9 at row 10
     * repaints rows 3 and 10; a play or pause alone repaints only the current row.
     */
    fun setState(id: Long, isPlaying: Boolean) {
      val oldId = currentId
      currentId = id
      playing = isPlaying

      if (oldId != id) {
        val oldPos = songs.indexOfFirst { it.id == oldId }
        if (oldPos >= 0) notifyItemChanged(oldPos, "state")
      }

      val pos = songs.indexOfFirst { it.id == id }
      if (pos >= 0) notifyItemChanged(pos, "state")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
      Holder(ItemLibrarySongBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /** Paint the parts tied to playback state (highlight, eq, timing). */
    private fun paint(holder: Holder, song: Song) {
      // The current row gets the highlighted background and accent title, and its duration is
      // swapped for the playing indicator. The indicator animates only while playback runs.
      val b = holder.r
      val ctx = b.root.context

      val now = song.id == currentId
      b.root.setBackgroundResource(if (now) R.drawable.bg_lib_row_on else 0)
      b.title.setTextColor(
        ContextCompat.getColor(ctx, if (now) R.color.accent else R.color.text_primary)
      )
      b.duration.isVisible = !now
      b.playing.isVisible  = now
      b.playing.setPlaying(now && playing)

      // The meta line is rebuilt on every paint, payload binds included.
      b.meta.showMeta(meta(ctx, song))
    }

    /** Bullet-separated secondary line - see songMetaLine. */
    private fun meta(ctx: Context, song: Song) = songMetaLine(ctx, song)

    /**
     * Full bind: title, artist, duration and art, then the state paint and click listeners for
     * this song.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
      val song = songs[position]
      val b = holder.r

      b.title.text = song.title
      b.artist.text = song.artist
      b.duration.text = song.listDuration()

      ArtLoader.load(b.art, song, 128)
      paint(holder, song)

      b.root.setOnClickListener { onClick(song) }
      b.btnMore.setOnClickListener { onMore(song) }
    }

    /**
     * Any payload means a state-only change, so only paint runs.
     */
    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
      if (payloads.isEmpty()) onBindViewHolder(holder, position)
      else paint(holder, songs[position])
    }

    class Holder(val r: ItemLibrarySongBinding) : RecyclerView.ViewHolder(r.root)
  }
}
