/*
 * Gives typed access to the ten child views of the item_setting_row layout, among them a
 * MaterialSwitch and a SegmentedView alongside text and image views. The inflate overloads create
 * the tree and feed its root to bind, which must find all ten or fail, so no partial binding is
 * ever returned. Each field is final and fixed at construction. A layout that drops any of these
 * IDs makes every call to bind throw at run time.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;
import app.elravia.elravia.ui.settings.SegmentedView;

import com.google.android.material.materialswitch.MaterialSwitch;

public final class ItemSettingRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView action;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView line1;

  @NonNull
  public final TextView line2;

  @NonNull
  public final FrameLayout seg;

  @NonNull
  public final TextView segA;

  @NonNull
  public final TextView segB;

  @NonNull
  public final SegmentedView segN;

  @NonNull
  public final View segThumb;

  @NonNull
  public final MaterialSwitch toggle;

  /**
   * Arguments arrive in the same alphabetical order as the lookups in bind, and each is stored
   * unchanged.
   */
  private ItemSettingRowBinding(@NonNull LinearLayout rootView, @NonNull TextView action,
      @NonNull ImageView icon, @NonNull TextView line1, @NonNull TextView line2,
      @NonNull FrameLayout seg, @NonNull TextView segA, @NonNull TextView segB,
      @NonNull SegmentedView segN, @NonNull View segThumb, @NonNull MaterialSwitch toggle) {
    this.rootView = rootView;
    this.action = action;
    this.icon = icon;
    this.line1 = line1;
    this.line2 = line2;
    this.seg = seg;
    this.segA = segA;
    this.segB = segB;
    this.segN = segN;
    this.segThumb = segThumb;
    this.toggle = toggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingRowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attachment, the root has no parent layout params until the caller adds
    // it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below keeps the return value the inflated root; with
    // attachToParent true, a null parent makes addView throw.
    View root = inflater.inflate(R.layout.item_setting_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingRowBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in a fixed order. The first null jumps past the constructor call to the
    // throw, so later views are never searched.
    missingId: {
      id = R.id.action;
      TextView action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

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
      FrameLayout seg = ViewBindings.findChildViewById(rootView, id);
      if (seg == null) {
        break missingId;
      }

      id = R.id.segA;
      TextView segA = ViewBindings.findChildViewById(rootView, id);
      if (segA == null) {
        break missingId;
      }

      id = R.id.segB;
      TextView segB = ViewBindings.findChildViewById(rootView, id);
      if (segB == null) {
        break missingId;
      }

      id = R.id.segN;
      // The lookup's type comes from the local variable, so a view with this ID of another class
      // fails with ClassCastException rather than the missing-ID error.
      SegmentedView segN = ViewBindings.findChildViewById(rootView, id);
      if (segN == null) {
        break missingId;
      }

      id = R.id.segThumb;
      View segThumb = ViewBindings.findChildViewById(rootView, id);
      if (segThumb == null) {
        break missingId;
      }

      id = R.id.toggle;
      MaterialSwitch toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws
      // ClassCastException, but only after all ten lookups succeed.
      return new ItemSettingRowBinding((LinearLayout) rootView, action, icon, line1, line2, seg,
          segA, segB, segN, segThumb, toggle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
