/*
 * Holds typed references to the ten required children of the widget_small layout and to its
 * FrameLayout root. Each inflate overload inflates that layout and passes the root to bind, which
 * callers may also use directly on an inflated tree. bind searches for the children one by one and
 * calls the private constructor only after all of them were found. At the first missing child it
 * throws, so a binding never holds a partial set of views.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;

public final class WidgetSmallBinding implements ViewBinding {
  /**
   * The bound root; getRoot returns it, and wRoot points to this same FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView wArt;

  @NonNull
  public final TextView wArtist;

  @NonNull
  public final FrameLayout wCard;

  @NonNull
  public final ImageButton wFav;

  @NonNull
  public final LinearLayout wInfo;

  @NonNull
  public final ImageButton wNext;

  @NonNull
  public final ImageButton wPlay;

  @NonNull
  public final ImageButton wPrev;

  @NonNull
  public final ProgressBar wProgress;

  /**
   * The root view itself, obtained by cast in bind rather than by an id lookup.
   */
  @NonNull
  public final FrameLayout wRoot;

  @NonNull
  public final TextView wTitle;

  /**
   * Private, so the only way in is bind, which has checked every argument for null.
   */
  private WidgetSmallBinding(@NonNull FrameLayout rootView, @NonNull ImageView wArt,
      @NonNull TextView wArtist, @NonNull FrameLayout wCard, @NonNull ImageButton wFav,
      @NonNull LinearLayout wInfo, @NonNull ImageButton wNext, @NonNull ImageButton wPlay,
      @NonNull ImageButton wPrev, @NonNull ProgressBar wProgress, @NonNull FrameLayout wRoot,
      @NonNull TextView wTitle) {
    this.rootView = rootView;
    this.wArt = wArt;
    this.wArtist = wArtist;
    this.wCard = wCard;
    this.wFav = wFav;
    this.wInfo = wInfo;
    this.wNext = wNext;
    this.wPlay = wPlay;
    this.wPrev = wPrev;
    this.wProgress = wProgress;
    this.wRoot = wRoot;
    this.wTitle = wTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetSmallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is only consulted for layout params; the inflater never attaches, so attaching
    // happens below, and attachToParent true with a null parent fails in addView.
    View root = inflater.inflate(R.layout.widget_small, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetSmallBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Breaking out of this block skips the return and keeps id at the failed lookup; if w_fav and
    // w_prev were both absent, id would be R.id.w_fav, since that lookup comes first.
    missingId: {
      id = R.id.w_art;
      ImageView wArt = ViewBindings.findChildViewById(rootView, id);
      if (wArt == null) {
        break missingId;
      }

      id = R.id.w_artist;
      TextView wArtist = ViewBindings.findChildViewById(rootView, id);
      if (wArtist == null) {
        break missingId;
      }

      id = R.id.w_card;
      FrameLayout wCard = ViewBindings.findChildViewById(rootView, id);
      if (wCard == null) {
        break missingId;
      }

      id = R.id.w_fav;
      ImageButton wFav = ViewBindings.findChildViewById(rootView, id);
      if (wFav == null) {
        break missingId;
      }

      id = R.id.w_info;
      LinearLayout wInfo = ViewBindings.findChildViewById(rootView, id);
      if (wInfo == null) {
        break missingId;
      }

      id = R.id.w_next;
      ImageButton wNext = ViewBindings.findChildViewById(rootView, id);
      if (wNext == null) {
        break missingId;
      }

      id = R.id.w_play;
      ImageButton wPlay = ViewBindings.findChildViewById(rootView, id);
      if (wPlay == null) {
        break missingId;
      }

      id = R.id.w_prev;
      ImageButton wPrev = ViewBindings.findChildViewById(rootView, id);
      if (wPrev == null) {
        break missingId;
      }

      id = R.id.w_progress;
      ProgressBar wProgress = ViewBindings.findChildViewById(rootView, id);
      if (wProgress == null) {
        break missingId;
      }

      // findChildViewById does not match the root itself, so the root is cast instead; this throws
      // ClassCastException when it is not a FrameLayout.
      FrameLayout wRoot = (FrameLayout) rootView;

      id = R.id.w_title;
      TextView wTitle = ViewBindings.findChildViewById(rootView, id);
      if (wTitle == null) {
        break missingId;
      }

      return new WidgetSmallBinding((FrameLayout) rootView, wArt, wArtist, wCard, wFav, wInfo,
          wNext, wPlay, wPrev, wProgress, wRoot, wTitle);
    }
    // Reports just the first missing id, as a resource name such as package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
