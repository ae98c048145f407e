/*
 * Connects the now-playing screen's inflated layout to typed Java references, one final field per
 * view the rest of the program uses. The inflate methods expand R.layout.activity_now_playing,
 * optionally add the result to a parent, and hand the layout's root to bind. bind looks up each
 * child by its R.id in a fixed order and passes them all to the private constructor. A binding is
 * built only when every lookup succeeds; the first id that finds no view ends bind with a
 * NullPointerException naming that id. After construction the object holds no logic of its own, so
 * callers read the fields and getRoot directly.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;
import app.elravia.elravia.ui.common.ArtImageView;
import app.elravia.elravia.ui.common.CassetteLayout;
import app.elravia.elravia.ui.common.SkeletonLayout;
import app.elravia.elravia.ui.common.TopCropImageView;
import app.elravia.elravia.ui.common.TurntableLayout;
import app.elravia.elravia.ui.common.VinylCardLayout;
import app.elravia.elravia.ui.common.VinylDiscLayout;
import app.elravia.elravia.ui.player.LoadingBarsView;

import com.google.android.material.imageview.ShapeableImageView;

/**
 * Implements ViewBinding so code written against that interface can ask for the root. Each
 * instance is tied to one inflated hierarchy and cannot be pointed at another, because every field
 * is final.
 */
public final class ActivityNowPlayingBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot. bind stores this same object here and in
   * page, so the two references are always identical.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is filled once from bind's lookup of the matching R.id and is never null
   * afterwards, since bind throws rather than construct with a missing view. Keeping a binding
   * alive keeps its whole view hierarchy reachable through these references.
   */
  @NonNull
  public final ArtImageView art;

  @NonNull
  public final ConstraintLayout artHolder;

  @NonNull
  public final LoadingBarsView artLoading;

  @NonNull
  public final ShapeableImageView artScrim;

  @NonNull
  public final TextView artist;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnEq;

  @NonNull
  public final ImageView btnFav;

  @NonNull
  public final ImageView btnInfo;

  @NonNull
  public final ImageView btnLyrics;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final ImageView btnNext;

  @NonNull
  public final ImageView btnPlay;

  @NonNull
  public final ImageView btnPrev;

  /**
   * Declared as a LinearLayout rather than an ImageView, so the btnQueue id must sit on a
   * LinearLayout or subclass in the layout; any other view type there makes bind's assignment fail
   * with a ClassCastException.
   */
  @NonNull
  public final LinearLayout btnQueue;

  @NonNull
  public final ImageView btnRepeat;

  @NonNull
  public final ImageView btnShuffle;

  @NonNull
  public final ImageView btnSleep;

  @NonNull
  public final ImageView btnSpeed;

  @NonNull
  public final CassetteLayout cassette;

  @NonNull
  public final TopCropImageView cassetteCover;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final LinearLayout lyricsCard;

  @NonNull
  public final TextView lyricsLabel;

  @NonNull
  public final RecyclerView lyricsList;

  @NonNull
  public final LinearLayout lyricsRetry;

  @NonNull
  public final SkeletonLayout lyricsSkeleton;

  @NonNull
  public final LinearLayout lyricsState;

  @NonNull
  public final ImageView lyricsStateIcon;

  @NonNull
  public final TextView lyricsStateSub;

  @NonNull
  public final TextView lyricsStateTitle;

  @NonNull
  public final TextView offClose;

  @NonNull
  public final LinearLayout offExtra;

  @NonNull
  public final TextView offMinus;

  @NonNull
  public final TextView offPlus;

  @NonNull
  public final TextView offReset;

  @NonNull
  public final TextView offValue;

  @NonNull
  public final LinearLayout offsetBar;

  /**
   * page is not looked up by id. bind fills it with the root view itself, so it is the same
   * LinearLayout that getRoot returns.
   */
  @NonNull
  public final LinearLayout page;

  @NonNull
  public final TextView qFmt;

  @NonNull
  public final TextView qHq;

  @NonNull
  public final TextView qSpec;

  @NonNull
  public final LinearLayout qualityBadge;

  @NonNull
  public final TextView queueLabel;

  @NonNull
  public final LinearLayout resyncBtn;

  @NonNull
  public final TextView resyncLabel;

  @NonNull
  public final SeekBar seek;

  @NonNull
  public final LinearLayout syncBtn;

  @NonNull
  public final TextView syncLabel;

  @NonNull
  public final TextView timeNow;

  @NonNull
  public final TextView timeTotal;

  @NonNull
  public final TextView title;

  @NonNull
  public final TurntableLayout turntable;

  @NonNull
  public final VinylDiscLayout turntableDisc;

  @NonNull
  public final ShapeableImageView turntableDiscArt;

  @NonNull
  public final VinylCardLayout vinylCard;

  @NonNull
  public final ArtImageView vinylCover;

  @NonNull
  public final VinylDiscLayout vinylDisc;

  @NonNull
  public final ShapeableImageView vinylDiscArt;

  /**
   * Private, so bind is the only way to get an instance, and bind calls it only after every view
   * has been found. The parameters follow the field order; swapping two of the same type, such as
   * two ImageViews, would still compile but wire the wrong views to the fields.
   */
  private ActivityNowPlayingBinding(@NonNull LinearLayout rootView, @NonNull ArtImageView art,
      @NonNull ConstraintLayout artHolder, @NonNull LoadingBarsView artLoading,
      @NonNull ShapeableImageView artScrim, @NonNull TextView artist, @NonNull ImageView btnBack,
      @NonNull ImageView btnEq, @NonNull ImageView btnFav, @NonNull ImageView btnInfo,
      @NonNull ImageView btnLyrics, @NonNull ImageView btnMore, @NonNull ImageView btnNext,
      @NonNull ImageView btnPlay, @NonNull ImageView btnPrev, @NonNull LinearLayout btnQueue,
      @NonNull ImageView btnRepeat, @NonNull ImageView btnShuffle, @NonNull ImageView btnSleep,
      @NonNull ImageView btnSpeed, @NonNull CassetteLayout cassette,
      @NonNull TopCropImageView cassetteCover, @NonNull TextView headerTitle,
      @NonNull LinearLayout lyricsCard, @NonNull TextView lyricsLabel,
      @NonNull RecyclerView lyricsList, @NonNull LinearLayout lyricsRetry,
      @NonNull SkeletonLayout lyricsSkeleton, @NonNull LinearLayout lyricsState,
      @NonNull ImageView lyricsStateIcon, @NonNull TextView lyricsStateSub,
      @NonNull TextView lyricsStateTitle, @NonNull TextView offClose,
      @NonNull LinearLayout offExtra, @NonNull TextView offMinus, @NonNull TextView offPlus,
      @NonNull TextView offReset, @NonNull TextView offValue, @NonNull LinearLayout offsetBar,
      @NonNull LinearLayout page, @NonNull TextView qFmt, @NonNull TextView qHq,
      @NonNull TextView qSpec, @NonNull LinearLayout qualityBadge, @NonNull TextView queueLabel,
      @NonNull LinearLayout resyncBtn, @NonNull TextView resyncLabel, @NonNull SeekBar seek,
      @NonNull LinearLayout syncBtn, @NonNull TextView syncLabel, @NonNull TextView timeNow,
      @NonNull TextView timeTotal, @NonNull TextView title, @NonNull TurntableLayout turntable,
      @NonNull VinylDiscLayout turntableDisc, @NonNull ShapeableImageView turntableDiscArt,
      @NonNull VinylCardLayout vinylCard, @NonNull ArtImageView vinylCover,
      @NonNull VinylDiscLayout vinylDisc, @NonNull ShapeableImageView vinylDiscArt) {
    this.rootView = rootView;
    this.art = art;
    this.artHolder = artHolder;
    this.artLoading = artLoading;
    this.artScrim = artScrim;
    this.artist = artist;
    this.btnBack = btnBack;
    this.btnEq = btnEq;
    this.btnFav = btnFav;
    this.btnInfo = btnInfo;
    this.btnLyrics = btnLyrics;
    this.btnMore = btnMore;
    this.btnNext = btnNext;
    this.btnPlay = btnPlay;
    this.btnPrev = btnPrev;
    this.btnQueue = btnQueue;
    this.btnRepeat = btnRepeat;
    this.btnShuffle = btnShuffle;
    this.btnSleep = btnSleep;
    this.btnSpeed = btnSpeed;
    this.cassette = cassette;
    this.cassetteCover = cassetteCover;
    this.headerTitle = headerTitle;
    this.lyricsCard = lyricsCard;
    this.lyricsLabel = lyricsLabel;
    this.lyricsList = lyricsList;
    this.lyricsRetry = lyricsRetry;
    this.lyricsSkeleton = lyricsSkeleton;
    this.lyricsState = lyricsState;
    this.lyricsStateIcon = lyricsStateIcon;
    this.lyricsStateSub = lyricsStateSub;
    this.lyricsStateTitle = lyricsStateTitle;
    this.offClose = offClose;
    this.offExtra = offExtra;
    this.offMinus = offMinus;
    this.offPlus = offPlus;
    this.offReset = offReset;
    this.offValue = offValue;
    this.offsetBar = offsetBar;
    this.page = page;
    this.qFmt = qFmt;
    this.qHq = qHq;
    this.qSpec = qSpec;
    this.qualityBadge = qualityBadge;
    this.queueLabel = queueLabel;
    this.resyncBtn = resyncBtn;
    this.resyncLabel = resyncLabel;
    this.seek = seek;
    this.syncBtn = syncBtn;
    this.syncLabel = syncLabel;
    this.timeNow = timeNow;
    this.timeTotal = timeTotal;
    this.title = title;
    this.turntable = turntable;
    this.turntableDisc = turntableDisc;
    this.turntableDiscArt = turntableDiscArt;
    this.vinylCard = vinylCard;
    this.vinylCover = vinylCover;
    this.vinylDisc = vinylDisc;
    this.vinylDiscArt = vinylDiscArt;
  }

  /**
   * Satisfies ViewBinding with the narrower LinearLayout return type, so callers need no cast. The
   * value is the root given to bind and never changes.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching. With no parent the inflater has no container to
   * build LayoutParams from, so the root's own layout_ attributes take effect only once some
   * container adds it.
   */
  @NonNull
  public static ActivityNowPlayingBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent is allowed here only because attachToParent is false, which keeps the addView
    // call in the three-argument method from running.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates, optionally attaches, then binds. parent may be null only while attachToParent is
   * false, because the attach step calls parent.addView directly.
   */
  @NonNull
  public static ActivityNowPlayingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here so that inflate returns the layout's root rather than parent. When
    // parent is non-null it still supplies LayoutParams for the root, and the attaching happens
    // separately below.
    View root = inflater.inflate(R.layout.activity_now_playing, parent, false);
    // The view is added before bind runs, so if bind then throws, root has already been added to
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the layout root, not parent, so the lookups cover only this layout even when
    // parent already holds other views with matching ids.
    return bind(root);
  }

  /**
   * Builds a binding from a view tree inflated from any source. rootView must be a LinearLayout,
   * or the casts for page and the constructor throw ClassCastException. Lookups run in the order
   * of the fields, so when several views are absent only the first in that order is reported.
   */
  @NonNull
  public static ActivityNowPlayingBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id, which is reported below.
    int id;
    // The return at the end of this block is reached only when all lookups succeed. Any break
    // skips it and lands on the throw after the block, with id still holding the last id tried.
    // Example: if lyricsList is absent, id is R.id.lyricsList when the break fires, the lookups
    // from lyricsRetry onward never run, and the message ends in id/lyricsList.
    missingId: {
      // id is set before each lookup, not after, so whichever lookup fails leaves its own id
      // behind for the error message.
      id = R.id.art;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and returns whatever view type the assignment asks for. A view with this id but an
      // unrelated class fails here with ClassCastException, not with the missing-view exception.
      ArtImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.artHolder;
      ConstraintLayout artHolder = ViewBindings.findChildViewById(rootView, id);
      if (artHolder == null) {
        break missingId;
      }

      id = R.id.artLoading;
      LoadingBarsView artLoading = ViewBindings.findChildViewById(rootView, id);
      if (artLoading == null) {
        break missingId;
      }

      id = R.id.artScrim;
      ShapeableImageView artScrim = ViewBindings.findChildViewById(rootView, id);
      if (artScrim == null) {
        break missingId;
      }

      id = R.id.artist;
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnEq;
      ImageView btnEq = ViewBindings.findChildViewById(rootView, id);
      if (btnEq == null) {
        break missingId;
      }

      id = R.id.btnFav;
      ImageView btnFav = ViewBindings.findChildViewById(rootView, id);
      if (btnFav == null) {
        break missingId;
      }

      id = R.id.btnInfo;
      ImageView btnInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnInfo == null) {
        break missingId;
      }

      id = R.id.btnLyrics;
      ImageView btnLyrics = ViewBindings.findChildViewById(rootView, id);
      if (btnLyrics == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnNext;
      ImageView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnPlay;
      ImageView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btnPrev;
      ImageView btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.btnQueue;
      LinearLayout btnQueue = ViewBindings.findChildViewById(rootView, id);
      if (btnQueue == null) {
        break missingId;
      }

      id = R.id.btnRepeat;
      ImageView btnRepeat = ViewBindings.findChildViewById(rootView, id);
      if (btnRepeat == null) {
        break missingId;
      }

      id = R.id.btnShuffle;
      ImageView btnShuffle = ViewBindings.findChildViewById(rootView, id);
      if (btnShuffle == null) {
        break missingId;
      }

      id = R.id.btnSleep;
      ImageView btnSleep = ViewBindings.findChildViewById(rootView, id);
      if (btnSleep == null) {
        break missingId;
      }

      id = R.id.btnSpeed;
      ImageView btnSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeed == null) {
        break missingId;
      }

      id = R.id.cassette;
      CassetteLayout cassette = ViewBindings.findChildViewById(rootView, id);
      if (cassette == null) {
        break missingId;
      }

      id = R.id.cassetteCover;
      TopCropImageView cassetteCover = ViewBindings.findChildViewById(rootView, id);
      if (cassetteCover == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.lyricsCard;
      LinearLayout lyricsCard = ViewBindings.findChildViewById(rootView, id);
      if (lyricsCard == null) {
        break missingId;
      }

      id = R.id.lyricsLabel;
      TextView lyricsLabel = ViewBindings.findChildViewById(rootView, id);
      if (lyricsLabel == null) {
        break missingId;
      }

      id = R.id.lyricsList;
      RecyclerView lyricsList = ViewBindings.findChildViewById(rootView, id);
      if (lyricsList == null) {
        break missingId;
      }

      id = R.id.lyricsRetry;
      LinearLayout lyricsRetry = ViewBindings.findChildViewById(rootView, id);
      if (lyricsRetry == null) {
        break missingId;
      }

      id = R.id.lyricsSkeleton;
      SkeletonLayout lyricsSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (lyricsSkeleton == null) {
        break missingId;
      }

      id = R.id.lyricsState;
      LinearLayout lyricsState = ViewBindings.findChildViewById(rootView, id);
      if (lyricsState == null) {
        break missingId;
      }

      id = R.id.lyricsStateIcon;
      ImageView lyricsStateIcon = ViewBindings.findChildViewById(rootView, id);
      if (lyricsStateIcon == null) {
        break missingId;
      }

      id = R.id.lyricsStateSub;
      TextView lyricsStateSub = ViewBindings.findChildViewById(rootView, id);
      if (lyricsStateSub == null) {
        break missingId;
      }

      id = R.id.lyricsStateTitle;
      TextView lyricsStateTitle = ViewBindings.findChildViewById(rootView, id);
      if (lyricsStateTitle == null) {
        break missingId;
      }

      id = R.id.offClose;
      TextView offClose = ViewBindings.findChildViewById(rootView, id);
      if (offClose == null) {
        break missingId;
      }

      id = R.id.offExtra;
      LinearLayout offExtra = ViewBindings.findChildViewById(rootView, id);
      if (offExtra == null) {
        break missingId;
      }

      id = R.id.offMinus;
      TextView offMinus = ViewBindings.findChildViewById(rootView, id);
      if (offMinus == null) {
        break missingId;
      }

      id = R.id.offPlus;
      TextView offPlus = ViewBindings.findChildViewById(rootView, id);
      if (offPlus == null) {
        break missingId;
      }

      id = R.id.offReset;
      TextView offReset = ViewBindings.findChildViewById(rootView, id);
      if (offReset == null) {
        break missingId;
      }

      id = R.id.offValue;
      TextView offValue = ViewBindings.findChildViewById(rootView, id);
      if (offValue == null) {
        break missingId;
      }

      id = R.id.offsetBar;
      LinearLayout offsetBar = ViewBindings.findChildViewById(rootView, id);
      if (offsetBar == null) {
        break missingId;
      }

      // The root is used directly instead of a lookup, so page can never be missing and needs no
      // id. id is left at R.id.offsetBar here, which is harmless because nothing between this cast
      // and the next assignment can break out.
      LinearLayout page = (LinearLayout) rootView;

      // Lookups resume after page in the same pattern. These later ids are checked only if every
      // earlier one was found.
      id = R.id.qFmt;
      TextView qFmt = ViewBindings.findChildViewById(rootView, id);
      if (qFmt == null) {
        break missingId;
      }

      id = R.id.qHq;
      TextView qHq = ViewBindings.findChildViewById(rootView, id);
      if (qHq == null) {
        break missingId;
      }

      id = R.id.qSpec;
      TextView qSpec = ViewBindings.findChildViewById(rootView, id);
      if (qSpec == null) {
        break missingId;
      }

      id = R.id.qualityBadge;
      LinearLayout qualityBadge = ViewBindings.findChildViewById(rootView, id);
      if (qualityBadge == null) {
        break missingId;
      }

      id = R.id.queueLabel;
      TextView queueLabel = ViewBindings.findChildViewById(rootView, id);
      if (queueLabel == null) {
        break missingId;
      }

      id = R.id.resyncBtn;
      LinearLayout resyncBtn = ViewBindings.findChildViewById(rootView, id);
      if (resyncBtn == null) {
        break missingId;
      }

      id = R.id.resyncLabel;
      TextView resyncLabel = ViewBindings.findChildViewById(rootView, id);
      if (resyncLabel == null) {
        break missingId;
      }

      id = R.id.seek;
      SeekBar seek = ViewBindings.findChildViewById(rootView, id);
      if (seek == null) {
        break missingId;
      }

      id = R.id.syncBtn;
      LinearLayout syncBtn = ViewBindings.findChildViewById(rootView, id);
      if (syncBtn == null) {
        break missingId;
      }

      id = R.id.syncLabel;
      TextView syncLabel = ViewBindings.findChildViewById(rootView, id);
      if (syncLabel == null) {
        break missingId;
      }

      id = R.id.timeNow;
      TextView timeNow = ViewBindings.findChildViewById(rootView, id);
      if (timeNow == null) {
        break missingId;
      }

      id = R.id.timeTotal;
      TextView timeTotal = ViewBindings.findChildViewById(rootView, id);
      if (timeTotal == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.turntable;
      TurntableLayout turntable = ViewBindings.findChildViewById(rootView, id);
      if (turntable == null) {
        break missingId;
      }

      id = R.id.turntableDisc;
      VinylDiscLayout turntableDisc = ViewBindings.findChildViewById(rootView, id);
      if (turntableDisc == null) {
        break missingId;
      }

      id = R.id.turntableDiscArt;
      ShapeableImageView turntableDiscArt = ViewBindings.findChildViewById(rootView, id);
      if (turntableDiscArt == null) {
        break missingId;
      }

      id = R.id.vinylCard;
      VinylCardLayout vinylCard = ViewBindings.findChildViewById(rootView, id);
      if (vinylCard == null) {
        break missingId;
      }

      id = R.id.vinylCover;
      ArtImageView vinylCover = ViewBindings.findChildViewById(rootView, id);
      if (vinylCover == null) {
        break missingId;
      }

      id = R.id.vinylDisc;
      VinylDiscLayout vinylDisc = ViewBindings.findChildViewById(rootView, id);
      if (vinylDisc == null) {
        break missingId;
      }

      id = R.id.vinylDiscArt;
      ShapeableImageView vinylDiscArt = ViewBindings.findChildViewById(rootView, id);
      if (vinylDiscArt == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view. The root is cast to LinearLayout a
      // second time for the rootView field, so rootView and page end up as the same object.
      return new ActivityNowPlayingBinding((LinearLayout) rootView, art, artHolder, artLoading,
          artScrim, artist, btnBack, btnEq, btnFav, btnInfo, btnLyrics, btnMore, btnNext, btnPlay,
          btnPrev, btnQueue, btnRepeat, btnShuffle, btnSleep, btnSpeed, cassette, cassetteCover,
          headerTitle, lyricsCard, lyricsLabel, lyricsList, lyricsRetry, lyricsSkeleton, lyricsState,
          lyricsStateIcon, lyricsStateSub, lyricsStateTitle, offClose, offExtra, offMinus, offPlus,
          offReset, offValue, offsetBar, page, qFmt, qHq, qSpec, qualityBadge, queueLabel,
          resyncBtn, resyncLabel, seek, syncBtn, syncLabel, timeNow, timeTotal, title, turntable,
          turntableDisc, turntableDiscArt, vinylCard, vinylCover, vinylDisc, vinylDiscArt);
    }
    // getResourceName gives the full form "package:type/entry". For a missing seek bar the message
    // ends in "app.elravia.elravia:id/seek". Every id here comes from R, so the lookup
    // resolves.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception propagates out of bind and through both inflate methods, so the caller sees it
    // at the inflate or bind call, and no partially filled binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
