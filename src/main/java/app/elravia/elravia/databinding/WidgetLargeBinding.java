/*
 * Gives typed access to the views of the widget_large layout so callers can skip their own id
 * lookups. Both inflate overloads build the layout and pass its root to bind. bind can also take a
 * tree that is already inflated. It finds all fourteen required children and hands them, with the
 * root, to the private constructor. If any child is missing, bind throws rather than returning a
 * partial binding.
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

public final class WidgetLargeBinding implements ViewBinding {
  /**
   * The inflated FrameLayout itself; getRoot returns it, and wRoot refers to the same object.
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
  public final TextView wDur;

  @NonNull
  public final ImageButton wFav;

  @NonNull
  public final LinearLayout wInfo;

  @NonNull
  public final ImageButton wNext;

  @NonNull
  public final ImageButton wPlay;

  @NonNull
  public final TextView wPos;

  @NonNull
  public final ImageButton wPrev;

  @NonNull
  public final ProgressBar wProgress;

  @NonNull
  public final ImageButton wRepeat;

  /**
   * Not found by id: it is the root view itself, so it is the same object as rootView.
   */
  @NonNull
  public final FrameLayout wRoot;

  @NonNull
  public final ImageButton wShuffle;

  @NonNull
  public final TextView wTitle;

  /**
   * Private, so instances come only from bind, which has already rejected every null lookup
   * result.
   */
  private WidgetLargeBinding(@NonNull FrameLayout rootView, @NonNull ImageView wArt,
      @NonNull TextView wArtist, @NonNull FrameLayout wCard, @NonNull TextView wDur,
      @NonNull ImageButton wFav, @NonNull LinearLayout wInfo, @NonNull ImageButton wNext,
      @NonNull ImageButton wPlay, @NonNull TextView wPos, @NonNull ImageButton wPrev,
      @NonNull ProgressBar wProgress, @NonNull ImageButton wRepeat, @NonNull FrameLayout wRoot,
      @NonNull ImageButton wShuffle, @NonNull TextView wTitle) {
    this.rootView = rootView;
    this.wArt = wArt;
    this.wArtist = wArtist;
    this.wCard = wCard;
    this.wDur = wDur;
    this.wFav = wFav;
    this.wInfo = wInfo;
    this.wNext = wNext;
    this.wPlay = wPlay;
    this.wPos = wPos;
    this.wPrev = wPrev;
    this.wProgress = wProgress;
    this.wRepeat = wRepeat;
    this.wRoot = wRoot;
    this.wShuffle = wShuffle;
    this.wTitle = wTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is attached
   * nowhere.
   */
  @NonNull
  public static WidgetLargeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetLargeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so that layout params come from it, but the inflater never attaches;
    // attaching is done by hand below, and with attachToParent true a null parent makes addView
    // fail.
    View root = inflater.inflate(R.layout.widget_large, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetLargeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // A break leaves this block and skips the return, with id still holding the id that failed.
    // For example, if only w_fav is absent, the first four lookups succeed and id is R.id.w_fav at
    // the break.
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

      id = R.id.w_dur;
      TextView wDur = ViewBindings.findChildViewById(rootView, id);
      if (wDur == null) {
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

      id = R.id.w_pos;
      TextView wPos = ViewBindings.findChildViewById(rootView, id);
      if (wPos == null) {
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

      id = R.id.w_repeat;
      ImageButton wRepeat = ViewBindings.findChildViewById(rootView, id);
      if (wRepeat == null) {
        break missingId;
      }

      // Taken by cast rather than looked up, since findChildViewById searches below the root, not
      // the root itself; a root that is not a FrameLayout throws ClassCastException, and id is not
      // updated for this step.
      FrameLayout wRoot = (FrameLayout) rootView;

      id = R.id.w_shuffle;
      ImageButton wShuffle = ViewBindings.findChildViewById(rootView, id);
      if (wShuffle == null) {
        break missingId;
      }

      id = R.id.w_title;
      TextView wTitle = ViewBindings.findChildViewById(rootView, id);
      if (wTitle == null) {
        break missingId;
      }

      return new WidgetLargeBinding((FrameLayout) rootView, wArt, wArtist, wCard, wDur, wFav, wInfo,
          wNext, wPlay, wPos, wPrev, wProgress, wRepeat, wRoot, wShuffle, wTitle);
    }
    // Only the first missing view in lookup order is named, even when several are absent; the name
    // is in package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
