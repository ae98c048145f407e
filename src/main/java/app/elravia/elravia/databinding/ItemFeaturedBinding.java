/*
 * Connects the item_featured layout, rooted in a FrameLayout, to typed references for a custom
 * artwork view, a shaped backdrop image, title and artist text, and play and more buttons.
 * Inflation and binding follow one path. inflate creates the tree detached and optionally adds it
 * to the parent, then bind resolves each id and throws if any is absent. The resulting object only
 * carries these references.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;
import app.elravia.elravia.ui.common.ArtImageView;

import com.google.android.material.imageview.ShapeableImageView;

public final class ItemFeaturedBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * ArtImageView from the app's common UI package; bind relies on the layout declaring this exact
   * class for this id.
   */
  @NonNull
  public final ArtImageView art;

  @NonNull
  public final TextView artist;

  /**
   * Here backdrop is a ShapeableImageView rather than a plain ImageView, so the layout id must map
   * to that class.
   */
  @NonNull
  public final ShapeableImageView backdrop;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final ImageView btnPlay;

  @NonNull
  public final TextView title;

  private ItemFeaturedBinding(@NonNull FrameLayout rootView, @NonNull ArtImageView art,
      @NonNull TextView artist, @NonNull ShapeableImageView backdrop, @NonNull ImageView btnMore,
      @NonNull ImageView btnPlay, @NonNull TextView title) {
    this.rootView = rootView;
    this.art = art;
    this.artist = artist;
    this.backdrop = backdrop;
    this.btnMore = btnMore;
    this.btnPlay = btnPlay;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFeaturedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFeaturedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the inflated root rather than the parent because attachToRoot is false.
    View root = inflater.inflate(R.layout.item_featured, parent, false);
    // Adds the root last; addView is called on parent, so parent must not be null when the flag is
    // true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFeaturedBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.art;
      ArtImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.artist;
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.backdrop;
      ShapeableImageView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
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

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast only after every child lookup has passed.
      return new ItemFeaturedBinding((FrameLayout) rootView, art, artist, backdrop, btnMore, btnPlay,
          title);
    }
    // Converts the failing numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
