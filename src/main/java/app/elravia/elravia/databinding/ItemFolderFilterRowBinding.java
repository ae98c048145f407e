/*
 * Binds the item_folder_filter_row layout to four typed fields: name, sub and trail text views and
 * a remove image view. inflate creates the LinearLayout row detached, adds it to the parent when
 * asked, and passes it to bind. bind resolves the four ids in order and throws with the resource
 * name of the first missing one.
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

public final class ItemFolderFilterRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView name;

  /**
   * Image view found by R.id.remove; bind checks it second, after name.
   */
  @NonNull
  public final ImageView remove;

  @NonNull
  public final TextView sub;

  @NonNull
  public final TextView trail;

  /**
   * Called only once bind has found all four views.
   */
  private ItemFolderFilterRowBinding(@NonNull LinearLayout rootView, @NonNull TextView name,
      @NonNull ImageView remove, @NonNull TextView sub, @NonNull TextView trail) {
    this.rootView = rootView;
    this.name = name;
    this.remove = remove;
    this.sub = sub;
    this.trail = trail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFolderFilterRowBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFolderFilterRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the row as the returned view.
    View root = inflater.inflate(R.layout.item_folder_filter_row, parent, false);
    // parent must be non-null when this runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFolderFilterRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.remove;
      ImageView remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      id = R.id.trail;
      TextView trail = ViewBindings.findChildViewById(rootView, id);
      if (trail == null) {
        break missingId;
      }

      // All four views were found; the root must be a LinearLayout.
      return new ItemFolderFilterRowBinding((LinearLayout) rootView, name, remove, sub, trail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
