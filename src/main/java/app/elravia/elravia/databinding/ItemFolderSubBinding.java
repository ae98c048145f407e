/*
 * Binds the item_folder_sub layout to its count and name text views and to root, the LinearLayout
 * row itself. Both inflate overloads lead to bind. bind looks up the two child ids, takes the root
 * by cast, and either builds the binding or throws naming the missing id.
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

public final class ItemFolderSubBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView name;

  /**
   * Same object as rootView.
   */
  @NonNull
  public final LinearLayout root;

  private ItemFolderSubBinding(@NonNull LinearLayout rootView, @NonNull TextView count,
      @NonNull TextView name, @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.count = count;
    this.name = name;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFolderSubBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFolderSubBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation so bind receives the row rather than the parent.
    View root = inflater.inflate(R.layout.item_folder_sub, parent, false);
    // Requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFolderSubBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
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

      // No null check is needed because rootView is annotated non-null; a root of another class
      // fails this cast.
      LinearLayout root = (LinearLayout) rootView;

      return new ItemFolderSubBinding((LinearLayout) rootView, count, name, root);
    }
    // Reached only when a break left the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
