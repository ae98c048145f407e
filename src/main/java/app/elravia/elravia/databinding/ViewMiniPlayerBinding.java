/*
 * Wraps the view_mini_player layout, whose root is a ScrubLinearLayout, and exposes its thirteen
 * child views as final fields. Instances come only through bind, which both inflate overloads call
 * on freshly inflated views. bind searches each id in a fixed order and throws on the first one
 * that is absent. getRoot returns the root as ScrubLinearLayout, so callers use that type directly
 * without a cast.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;
import app.elravia.elravia.ui.common.ScrubLinearLayout;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ViewMiniPlayerBinding implements ViewBinding {
  /**
   * Kept as the custom root type rather than LinearLayout, so getRoot can return it without a
   * cast.
   */
  @NonNull
  private final ScrubLinearLayout rootView;

  @NonNull
  public final ShapeableImageView art;

  @NonNull
  public final TextView artist;

  @NonNull
  public final ImageView btnNext;

  @NonNull
  public final ImageView btnPlay;

  @NonNull
  public final ImageView btnPrev;

  @NonNull
  public final FrameLayout disc;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final LinearLayout row;

  @NonNull
  public final LinearLayout scrubBox;

  @NonNull
  public final TextView scrubDelta;

  @NonNull
  public final ImageView scrubIcon;

  @NonNull
  public final TextView scrubTime;

  @NonNull
  public final TextView title;

  /**
   * Only bind calls this, after every argument has passed its null check.
   */
  private ViewMiniPlayerBinding(@NonNull ScrubLinearLayout rootView,
      @NonNull ShapeableImageView art, @NonNull TextView artist, @NonNull ImageView btnNext,
      @NonNull ImageView btnPlay, @NonNull ImageView btnPrev, @NonNull FrameLayout disc,
      @NonNull LinearProgressIndicator progress, @NonNull LinearLayout row,
      @NonNull LinearLayout scrubBox, @NonNull TextView scrubDelta, @NonNull ImageView scrubIcon,
      @NonNull TextView scrubTime, @NonNull TextView title) {
    this.rootView = rootView;
    this.art = art;
    this.artist = artist;
    this.btnNext = btnNext;
    this.btnPlay = btnPlay;
    this.btnPrev = btnPrev;
    this.disc = disc;
    this.progress = progress;
    this.row = row;
    this.scrubBox = scrubBox;
    this.scrubDelta = scrubDelta;
    this.scrubIcon = scrubIcon;
    this.scrubTime = scrubTime;
    this.title = title;
  }

  @Override
  @NonNull
  public ScrubLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMiniPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the view is not attached, and the inflater builds no layout parameters for
    // the root from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMiniPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, and parent.addView follows instead. A null parent with
    // attachToParent set to true throws there.
    View root = inflater.inflate(R.layout.view_mini_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMiniPlayerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The views are searched from art to title in this order, and id always holds the one being
    // searched, so after a break it names the first absent view. For example, if only scrubIcon is
    // missing, the first ten lookups succeed and the message names scrubIcon.
    missingId: {
      id = R.id.art;
      ShapeableImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.artist;
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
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

      id = R.id.disc;
      FrameLayout disc = ViewBindings.findChildViewById(rootView, id);
      if (disc == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.row;
      LinearLayout row = ViewBindings.findChildViewById(rootView, id);
      if (row == null) {
        break missingId;
      }

      id = R.id.scrubBox;
      LinearLayout scrubBox = ViewBindings.findChildViewById(rootView, id);
      if (scrubBox == null) {
        break missingId;
      }

      id = R.id.scrubDelta;
      TextView scrubDelta = ViewBindings.findChildViewById(rootView, id);
      if (scrubDelta == null) {
        break missingId;
      }

      id = R.id.scrubIcon;
      ImageView scrubIcon = ViewBindings.findChildViewById(rootView, id);
      if (scrubIcon == null) {
        break missingId;
      }

      id = R.id.scrubTime;
      TextView scrubTime = ViewBindings.findChildViewById(rootView, id);
      if (scrubTime == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // If the root is not a ScrubLinearLayout, this cast throws ClassCastException even when all
      // thirteen children were found.
      return new ViewMiniPlayerBinding((ScrubLinearLayout) rootView, art, artist, btnNext, btnPlay,
          btnPrev, disc, progress, row, scrubBox, scrubDelta, scrubIcon, scrubTime, title);
    }
    // The id is turned into its full resource name so that the NullPointerException message
    // identifies the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
