/*
 * Maps the item_fav_song layout onto final fields: artwork, title and artist text, play and more
 * buttons, and a LinearProgressIndicator. Both inflate overloads end in bind. bind walks six ids
 * in a fixed order, stops at the first one that cannot be found and reports its resource name in a
 * NullPointerException. A successful bind returns a binding whose getRoot is the LinearLayout
 * passed in.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ItemFavSongBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView art;

  @NonNull
  public final TextView artist;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final ImageView btnPlay;

  /**
   * Material linear progress indicator from the row layout; the view with this id must be of this
   * class for the assignment in bind to hold.
   */
  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final TextView title;

  private ItemFavSongBinding(@NonNull LinearLayout rootView, @NonNull ShapeableImageView art,
      @NonNull TextView artist, @NonNull ImageView btnMore, @NonNull ImageView btnPlay,
      @NonNull LinearProgressIndicator progress, @NonNull TextView title) {
    this.rootView = rootView;
    this.art = art;
    this.artist = artist;
    this.btnMore = btnMore;
    this.btnPlay = btnPlay;
    this.progress = progress;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFavSongBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFavSongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the returned view is the row root that bind needs.
    View root = inflater.inflate(R.layout.item_fav_song, parent, false);
    // parent must be non-null here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFavSongBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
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

      id = R.id.btnMore;
      ImageView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnPlay;
      ImageView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemFavSongBinding((LinearLayout) rootView, art, artist, btnMore, btnPlay,
          progress, title);
    }
    // The labeled break skips the return, so this runs only on failure.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
