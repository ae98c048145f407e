/*
 * Binds the item_library_album layout. inflate creates the view tree, and bind looks up art,
 * btnPlay, meta and title by ID, then stores them with the FrameLayout root. The root is held
 * twice, as the private rootView returned by getRoot and as the public root field, and both refer
 * to the same object. bind throws when any of the four looked-up IDs is missing.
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

public final class ItemLibraryAlbumBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ArtImageView art;

  @NonNull
  public final ImageView btnPlay;

  @NonNull
  public final TextView meta;

  /**
   * The same object as rootView, obtained by casting rather than by an ID lookup, so it can never
   * be reported missing.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView title;

  private ItemLibraryAlbumBinding(@NonNull FrameLayout rootView, @NonNull ArtImageView art,
      @NonNull ImageView btnPlay, @NonNull TextView meta, @NonNull FrameLayout root,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.art = art;
    this.btnPlay = btnPlay;
    this.meta = meta;
    this.root = root;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLibraryAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLibraryAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only to build layout params. addView runs below only when
    // attachToParent is true, and it then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_library_album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibraryAlbumBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.art;
      ArtImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.btnPlay;
      ImageView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      // This cast sits between the meta and title lookups. A root that is not a FrameLayout
      // therefore throws ClassCastException before title is checked, even if title is also
      // missing.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemLibraryAlbumBinding((FrameLayout) rootView, art, btnPlay, meta, root, title);
    }
    // Reached only through a break. id holds the last ID assigned, which is the one whose lookup
    // returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
