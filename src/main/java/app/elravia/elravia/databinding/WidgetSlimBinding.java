/*
 * Gives typed access to the nine required children of the widget_slim layout and its FrameLayout
 * root. The two inflate overloads inflate the layout and forward the root to bind, which also
 * works on an already inflated tree. bind looks up each child in a fixed order and builds the
 * binding through the private constructor only when every lookup succeeded. Otherwise it throws,
 * naming the first id that was not found.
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

public final class WidgetSlimBinding implements ViewBinding {
  /**
   * The bound FrameLayout; getRoot returns it, and wRoot holds the same object.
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
  public final ImageButton wNext;

  @NonNull
  public final ImageButton wPlay;

  @NonNull
  public final ImageButton wPrev;

  @NonNull
  public final ProgressBar wProgress;

  /**
   * The root itself, not a looked-up child, so it equals rootView.
   */
  @NonNull
  public final FrameLayout wRoot;

  @NonNull
  public final TextView wTitle;

  /**
   * Reached only from bind after all nine lookups returned non-null views.
   */
  private WidgetSlimBinding(@NonNull FrameLayout rootView, @NonNull ImageView wArt,
      @NonNull TextView wArtist, @NonNull FrameLayout wCard, @NonNull LinearLayout wInfo,
      @NonNull ImageButton wNext, @NonNull ImageButton wPlay, @NonNull ImageButton wPrev,
      @NonNull ProgressBar wProgress, @NonNull FrameLayout wRoot, @NonNull TextView wTitle) {
    this.rootView = rootView;
    this.wArt = wArt;
    this.wArtist = wArtist;
    this.wCard = wCard;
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
  public static WidgetSlimBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetSlimBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent gives the root that parent's layout params without attaching it;
    // the manual addView below then needs parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.widget_slim, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetSlimBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // On a null result the break lands after this block, with id naming the lookup that failed;
    // for example, a layout without w_info fails on the fourth lookup with id equal to
    // R.id.w_info.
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

      // Taken as a cast because findChildViewById searches below the root, not the root itself; a
      // root of another class throws ClassCastException, and id stays unchanged.
      FrameLayout wRoot = (FrameLayout) rootView;

      id = R.id.w_title;
      TextView wTitle = ViewBindings.findChildViewById(rootView, id);
      if (wTitle == null) {
        break missingId;
      }

      return new WidgetSlimBinding((FrameLayout) rootView, wArt, wArtist, wCard, wInfo, wNext,
          wPlay, wPrev, wProgress, wRoot, wTitle);
    }
    // Turns the failing id into its resource name for the message; later missing views go
    // unreported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
