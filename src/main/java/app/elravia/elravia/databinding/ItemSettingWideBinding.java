/*
 * Gives typed access to the icon, the two text lines and the SegmentedView of the
 * item_setting_wide layout. inflate creates the tree and delegates to bind, which finds the four
 * children in order and either returns a binding or throws naming the first missing ID.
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
import app.elravia.elravia.ui.settings.SegmentedView;

public final class ItemSettingWideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView line1;

  @NonNull
  public final TextView line2;

  /**
   * Unlike seg in the row binding, which is a FrameLayout, this seg field is the SegmentedView
   * itself.
   */
  @NonNull
  public final SegmentedView seg;

  private ItemSettingWideBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull TextView line1, @NonNull TextView line2, @NonNull SegmentedView seg) {
    this.rootView = rootView;
    this.icon = icon;
    this.line1 = line1;
    this.line2 = line2;
    this.seg = seg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingWideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingWideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added afterwards, so bind receives the root and not the
    // parent; attachToParent true with a null parent throws in addView.
    View root = inflater.inflate(R.layout.item_setting_wide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingWideBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so if line2 is the first absent view, the message below names
    // line2 even though icon and line1 were found.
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

      id = R.id.seg;
      SegmentedView seg = ViewBindings.findChildViewById(rootView, id);
      if (seg == null) {
        break missingId;
      }

      // Reached only when all four lookups returned non-null views.
      return new ItemSettingWideBinding((LinearLayout) rootView, icon, line1, line2, seg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
