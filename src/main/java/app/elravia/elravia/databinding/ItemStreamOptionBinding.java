/*
 * Gives typed access to the three TextViews and one ImageView of the item_stream_option layout.
 * inflate creates the tree and delegates to bind, which must find all four children by ID. bind
 * either returns a binding or throws naming the first missing one. The fields are final and set
 * once, so each binding keeps pointing at the views it was built from.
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

public final class ItemStreamOptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView optBadge;

  @NonNull
  public final ImageView optCheck;

  @NonNull
  public final TextView optDesc;

  @NonNull
  public final TextView optTitle;

  private ItemStreamOptionBinding(@NonNull LinearLayout rootView, @NonNull TextView optBadge,
      @NonNull ImageView optCheck, @NonNull TextView optDesc, @NonNull TextView optTitle) {
    this.rootView = rootView;
    this.optBadge = optBadge;
    this.optCheck = optCheck;
    this.optDesc = optDesc;
    this.optTitle = optTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStreamOptionBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root is built without container layout params and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStreamOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the method can return a binding for the option row itself.
    // Attachment follows through addView and requires a non-null parent.
    View root = inflater.inflate(R.layout.item_stream_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStreamOptionBinding bind(@NonNull View rootView) {
    int id;
    // If optCheck and optTitle are both missing, the break happens at optCheck, so only its ID is
    // reported.
    missingId: {
      id = R.id.optBadge;
      TextView optBadge = ViewBindings.findChildViewById(rootView, id);
      if (optBadge == null) {
        break missingId;
      }

      id = R.id.optCheck;
      ImageView optCheck = ViewBindings.findChildViewById(rootView, id);
      if (optCheck == null) {
        break missingId;
      }

      id = R.id.optDesc;
      TextView optDesc = ViewBindings.findChildViewById(rootView, id);
      if (optDesc == null) {
        break missingId;
      }

      id = R.id.optTitle;
      TextView optTitle = ViewBindings.findChildViewById(rootView, id);
      if (optTitle == null) {
        break missingId;
      }

      return new ItemStreamOptionBinding((LinearLayout) rootView, optBadge, optCheck, optDesc,
          optTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
