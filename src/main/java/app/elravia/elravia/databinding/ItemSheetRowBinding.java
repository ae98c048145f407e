/*
 * Gives typed access to the icon and two text lines of the item_sheet_row layout, whose root must
 * be a LinearLayout. Inflating goes through bind, which checks all three children and throws on
 * the first one missing.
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

public final class ItemSheetRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView line1;

  @NonNull
  public final TextView line2;

  /**
   * Private, so instances exist only through bind, with all three views present.
   */
  private ItemSheetRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull TextView line1, @NonNull TextView line2) {
    this.rootView = rootView;
    this.icon = icon;
    this.line1 = line1;
    this.line2 = line2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSheetRowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is built without a container's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSheetRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by addView below, so this call returns the root that bind needs; that
    // step needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_sheet_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSheetRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.line1;
      TextView line1 = ViewBindings.findChildViewById(rootView, id);
      if (line1 == null) {
        break missingId;
      }

      id = R.id.line2;
      TextView line2 = ViewBindings.findChildViewById(rootView, id);
      if (line2 == null) {
        break missingId;
      }

      return new ItemSheetRowBinding((LinearLayout) rootView, icon, line1, line2);
    }
    // id still holds the ID whose lookup failed, and getResourceName turns it into a readable name
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
