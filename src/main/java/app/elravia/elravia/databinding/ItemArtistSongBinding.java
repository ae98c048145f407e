/*
 * Turns an inflated item_artist_song view tree into typed references for its seven named views.
 * inflate hands the root to bind, which checks art, artDim, artist, btnMore, duration, playing and
 * title in that order inside a labelled block and breaks out at the first null. Only a complete
 * set reaches the private constructor; otherwise a NullPointerException names the id that was last
 * tried.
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

/**
 * Binding for item_artist_song: a LinearLayout root with art (and its now-playing dim and bars),
 * title and artist, duration and a more button.
 */
public final class ItemArtistSongBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView art;

  /**
   * Typed as ShapeableImageView like art, so the layout must use that class for both ids.
   */
  @NonNull
  public final ShapeableImageView artDim;

  @NonNull
  public final TextView artist;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final TextView duration;

  /**
   * EqBarsView comes from the app's player package; bind requires a view of that class under this
   * id.
   */
  @NonNull
  public final EqBarsView playing;

  @NonNull
  public final TextView title;

  private ItemArtistSongBinding(@NonNull LinearLayout rootView, @NonNull ShapeableImageView art,
      @NonNull ShapeableImageView artDim, @NonNull TextView artist, @NonNull ImageView btnMore,
      @NonNull TextView duration, @NonNull EqBarsView playing, @NonNull TextView title) {
    this.rootView = rootView;
    this.art = art;
    this.artDim = artDim;
    this.artist = artist;
    this.btnMore = btnMore;
    this.duration = duration;
    this.playing = playing;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemArtistSongBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root's layout_ attributes unapplied, since the inflater has no
    // parent to build layout parameters from.
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only to resolve the root's layout parameters. Attaching happens through
   * addView, so parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static ItemArtistSongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_artist_song, parent, false);
    if (attachToParent) {
      // Runs before bind, so the root is already in parent if a missing view makes bind throw.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemArtistSongBinding bind(@NonNull View rootView) {
    int id;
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

      id = R.id.playing;
      // The generic lookup casts on assignment: a view with this id that is not an EqBarsView
      // throws ClassCastException here.
      EqBarsView playing = ViewBindings.findChildViewById(rootView, id);
      if (playing == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout.
      return new ItemArtistSongBinding((LinearLayout) rootView, art, artDim, artist, btnMore,
          duration, playing, title);
    }
    // Only the first missing id in lookup order is reported; with artDim and playing both absent,
    // the message names artDim.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
