/*
 * Gives typed access to the child views of the item_setting_head layout. Both inflate overloads
 * build the view tree and pass its root to bind. bind looks up each required child by ID and
 * either returns a binding holding all of them or throws naming the first one that is absent. The
 * binding only holds view references and keeps no other state.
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

/**
 * The private constructor leaves bind as the only way to get an instance, so every field has
 * already passed its null check.
 */
public final class ItemSettingHeadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView headChevron;

  @NonNull
  public final ImageView headIcon;

  @NonNull
  public final FrameLayout headIconBox;

  @NonNull
  public final TextView headSummary;

  @NonNull
  public final TextView headTitle;

  private ItemSettingHeadBinding(@NonNull LinearLayout rootView, @NonNull ImageView headChevron,
      @NonNull ImageView headIcon, @NonNull FrameLayout headIconBox, @NonNull TextView headSummary,
      @NonNull TextView headTitle) {
    this.rootView = rootView;
    this.headChevron = headChevron;
    this.headIcon = headIcon;
    this.headIconBox = headIconBox;
    this.headSummary = headSummary;
    this.headTitle = headTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingHeadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingHeadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the inflated root rather than the parent is returned and
    // then added by hand. A true attachToParent therefore needs a non-null parent, or addView
    // throws.
    View root = inflater.inflate(R.layout.item_setting_head, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingHeadBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before the lookup, so breaking out of this labelled block
    // leaves id holding the first view, in checking order, that was not found.
    missingId: {
      id = R.id.headChevron;
      ImageView headChevron = ViewBindings.findChildViewById(rootView, id);
      if (headChevron == null) {
        break missingId;
      }

      id = R.id.headIcon;
      ImageView headIcon = ViewBindings.findChildViewById(rootView, id);
      if (headIcon == null) {
        break missingId;
      }

      id = R.id.headIconBox;
      FrameLayout headIconBox = ViewBindings.findChildViewById(rootView, id);
      if (headIconBox == null) {
        break missingId;
      }

      id = R.id.headSummary;
      TextView headSummary = ViewBindings.findChildViewById(rootView, id);
      if (headSummary == null) {
        break missingId;
      }

      id = R.id.headTitle;
      TextView headTitle = ViewBindings.findChildViewById(rootView, id);
      if (headTitle == null) {
        break missingId;
      }

      return new ItemSettingHeadBinding((LinearLayout) rootView, headChevron, headIcon,
          headIconBox, headSummary, headTitle);
    }
    // For example, with no headSummary child the exception message ends in the resource name of
    // R.id.headSummary.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
