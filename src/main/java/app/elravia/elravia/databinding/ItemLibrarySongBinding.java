/*
 * Binds the item_library_song layout. inflate builds the view from R.layout.item_library_song, and
 * bind finds seven child views by ID, including an EqBarsView and a more button, then stores them
 * with the LinearLayout root, which also appears as the public root field. The holder is
 * immutable, and every field is non-null once bind returns. If any of the seven IDs is absent,
 * bind throws NullPointerException naming the first absent one in lookup order.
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

public final class ItemLibrarySongBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView art;

  @NonNull
  public final TextView artist;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView meta;

  /**
   * Typed as EqBarsView. The lookup result is assigned to that type, so a view of another class
   * under this ID makes bind throw ClassCastException.
   */
  @NonNull
  public final EqBarsView playing;

  /**
   * An alias of rootView, obtained by cast in bind.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView title;

  /**
   * Private, and its only caller is bind, after every lookup has succeeded.
   */
  private ItemLibrarySongBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView art, @NonNull TextView artist, @NonNull ImageView btnMore,
      @NonNull TextView duration, @NonNull TextView meta, @NonNull EqBarsView playing,
      @NonNull LinearLayout root, @NonNull TextView title) {
    this.rootView = rootView;
    this.art = art;
    this.artist = artist;
    this.btnMore = btnMore;
    this.duration = duration;
    this.meta = meta;
    this.playing = playing;
    this.root = root;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLibrarySongBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLibrarySongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params. The view is added to it below only when
    // attachToParent is true, which then requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_library_song, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibrarySongBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so after a break it identifies the missing view for
    // the error message.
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

      // The cast happens before title is looked up, so a wrong root type surfaces as
      // ClassCastException ahead of any missing-title error.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemLibrarySongBinding((LinearLayout) rootView, art, artist, btnMore, duration,
          meta, playing, root, title);
    }
    // Converts the numeric ID to its resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
