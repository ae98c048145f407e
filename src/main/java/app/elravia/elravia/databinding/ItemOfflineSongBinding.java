/*
 * Binds the item_offline_song layout. inflate builds the view from R.layout.item_offline_song, and
 * bind finds nine child views by ID, two of them ShapeableImageViews (art and artDim) and one an
 * EqBarsView, then stores them with the LinearLayout root. bind either returns a fully populated
 * holder or throws NullPointerException with the resource name of the first missing ID. IDs are
 * checked in the order art, artDim, artist, btnFav, btnMore, duration, meta, playing, title.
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
import app.elravia.elravia.ui.player.EqBarsView;

import com.google.android.material.imageview.ShapeableImageView;

public final class ItemOfflineSongBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView art;

  /**
   * A second image view separate from art, found under its own ID. The binding sets the content of
   * neither, leaving that to callers.
   */
  @NonNull
  public final ShapeableImageView artDim;

  @NonNull
  public final TextView artist;

  @NonNull
  public final ImageView btnFav;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView meta;

  /**
   * Holds an EqBarsView, so a view of a different class under this ID makes the assignment in bind
   * throw ClassCastException.
   */
  @NonNull
  public final EqBarsView playing;

  @NonNull
  public final TextView title;

  /**
   * Reached only from bind, after all nine lookups returned non-null views.
   */
  private ItemOfflineSongBinding(@NonNull LinearLayout rootView, @NonNull ShapeableImageView art,
      @NonNull ShapeableImageView artDim, @NonNull TextView artist, @NonNull ImageView btnFav,
      @NonNull ImageView btnMore, @NonNull TextView duration, @NonNull TextView meta,
      @NonNull EqBarsView playing, @NonNull TextView title) {
    this.rootView = rootView;
    this.art = art;
    this.artDim = artDim;
    this.artist = artist;
    this.btnFav = btnFav;
    this.btnMore = btnMore;
    this.duration = duration;
    this.meta = meta;
    this.playing = playing;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOfflineSongBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent, so the root has no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOfflineSongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater's attach flag is always false here. The manual addView below does the
    // attaching, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.item_offline_song, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOfflineSongBinding bind(@NonNull View rootView) {
    int id;
    // Each step assigns id, then looks up the view, then breaks on null. So when control leaves
    // the block, id identifies the view that failed.
    missingId: {
      id = R.id.art;
      ShapeableImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.artDim;
      ShapeableImageView artDim = ViewBindings.findChildViewById(rootView, id);
      if (artDim == null) {
        break missingId;
      }

      id = R.id.artist;
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.btnFav;
      ImageView btnFav = ViewBindings.findChildViewById(rootView, id);
      if (btnFav == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.playing;
      EqBarsView playing = ViewBindings.findChildViewById(rootView, id);
      if (playing == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a wrong root type shows up as
      // ClassCastException only when no ID is missing.
      return new ItemOfflineSongBinding((LinearLayout) rootView, art, artDim, artist, btnFav,
          btnMore, duration, meta, playing, title);
    }
    // Maps the int ID back to its resource name, so the exception says which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
