/*
 * Turns an inflated item_artist_album view tree into typed references to the cover, the song count
 * and the name. inflate passes the root to bind, which checks art, count and name in that order
 * and breaks out at the first null. Only a complete set reaches the private constructor; otherwise
 * a NullPointerException names the missing id.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;

import com.google.android.material.imageview.ShapeableImageView;

/**
 * Binding for item_artist_album: a LinearLayout root with the album cover over its name and song
 * count.
 */
public final class ItemArtistAlbumBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView art;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView name;

  private ItemArtistAlbumBinding(@NonNull LinearLayout rootView, @NonNull ShapeableImageView art,
      @NonNull TextView count, @NonNull TextView name) {
    this.rootView = rootView;
    this.art = art;
    this.count = count;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemArtistAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflater builds no layout parameters for the root, so its layout_
    // attributes are not applied.
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only to resolve the root's layout parameters. Attaching happens through
   * addView, so parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static ItemArtistAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_artist_album, parent, false);
    if (attachToParent) {
      // Done before bind, so a failed bind leaves the root attached to parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemArtistAlbumBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.art;
      // A view with this id that is not a ShapeableImageView throws ClassCastException on
      // assignment, not the missing-view exception.
      ShapeableImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout.
      return new ItemArtistAlbumBinding((LinearLayout) rootView, art, count, name);
    }
    // If count and name are both absent, only count is named, since it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
