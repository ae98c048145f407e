/*
 * Binds the seven required children of the widget_small_row layout and its FrameLayout root into
 * final fields. The inflate overloads inflate that layout and delegate to bind, which can also
 * wrap a view tree that was inflated elsewhere. bind looks up each child in turn and constructs
 * the binding only once all seven were found. Otherwise it throws with the name of the first id it
 * could not find.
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

public final class WidgetSmallRowBinding implements ViewBinding {
  /**
   * Returned by getRoot; wRoot refers to the same object.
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
  public final LinearLayout wInfo;

  @NonNull
  public final ImageButton wPlay;

  @NonNull
  public final ProgressBar wProgress;

  /**
   * The root itself rather than a child, set from a cast in bind.
   */
  @NonNull
  public final FrameLayout wRoot;

  @NonNull
  public final TextView wTitle;

  private WidgetSmallRowBinding(@NonNull FrameLayout rootView, @NonNull ImageView wArt,
      @NonNull TextView wArtist, @NonNull FrameLayout wCard, @NonNull LinearLayout wInfo,
      @NonNull ImageButton wPlay, @NonNull ProgressBar wProgress, @NonNull FrameLayout wRoot,
      @NonNull TextView wTitle) {
    this.rootView = rootView;
    this.wArt = wArt;
    this.wArtist = wArtist;
    this.wCard = wCard;
    this.wInfo = wInfo;
    this.wPlay = wPlay;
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
  public static WidgetSmallRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetSmallRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only provides layout params, and the addView below needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_small_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetSmallRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // A null result breaks here with id kept at the failed lookup; for a layout lacking w_play,
    // the first four lookups pass and id is R.id.w_play.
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

      id = R.id.w_info;
      LinearLayout wInfo = ViewBindings.findChildViewById(rootView, id);
      if (wInfo == null) {
        break missingId;
      }

      id = R.id.w_play;
      ImageButton wPlay = ViewBindings.findChildViewById(rootView, id);
      if (wPlay == null) {
        break missingId;
      }

      id = R.id.w_progress;
      ProgressBar wProgress = ViewBindings.findChildViewById(rootView, id);
      if (wProgress == null) {
        break missingId;
      }

      // Cast rather than looked up, as findChildViewById searches only below the root; a root of
      // another type throws ClassCastException.
      FrameLayout wRoot = (FrameLayout) rootView;

      id = R.id.w_title;
      TextView wTitle = ViewBindings.findChildViewById(rootView, id);
      if (wTitle == null) {
        break missingId;
      }

      return new WidgetSmallRowBinding((FrameLayout) rootView, wArt, wArtist, wCard, wInfo, wPlay,
          wProgress, wRoot, wTitle);
    }
    // Only the first absent id in lookup order makes it into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
