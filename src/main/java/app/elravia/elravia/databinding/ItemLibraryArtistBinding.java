/*
 * Binds the item_library_artist layout. bind looks up art, meta and title by ID beneath the given
 * root and stores them with the LinearLayout root, which is also exposed as the public root field.
 * Both inflate overloads create the view from R.layout.item_library_artist and delegate to bind.
 * Any missing ID makes bind throw rather than return.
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

public final class ItemLibraryArtistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView art;

  @NonNull
  public final TextView meta;

  /**
   * The same reference as rootView, taken by cast rather than by lookup.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView title;

  private ItemLibraryArtistBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView art, @NonNull TextView meta, @NonNull LinearLayout root,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.art = art;
    this.meta = meta;
    this.root = root;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLibraryArtistBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so no layout params are derived from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLibraryArtistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_library_artist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibraryArtistBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order art, meta, title. A break leaves id on the failing one, which the
    // code after the block turns into the exception message.
    missingId: {
      id = R.id.art;
      ShapeableImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      // Because the cast happens here, a root that is not a LinearLayout throws ClassCastException
      // before title is checked.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemLibraryArtistBinding((LinearLayout) rootView, art, meta, root, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
