/*
 * Gives typed access to the four child views of the sheet_stream_quality layout, following the
 * same flow as the song sheet binding. inflate inflates the layout and passes its root to bind,
 * which looks up qIcon, qList, qSub and qTitle in that order. The first id not found ends the
 * lookups and is reported by resource name in a NullPointerException. Otherwise the private
 * constructor stores the root and the four views in final fields.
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

public final class SheetStreamQualityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView qIcon;

  @NonNull
  public final LinearLayout qList;

  @NonNull
  public final TextView qSub;

  @NonNull
  public final TextView qTitle;

  private SheetStreamQualityBinding(@NonNull LinearLayout rootView, @NonNull ImageView qIcon,
      @NonNull LinearLayout qList, @NonNull TextView qSub, @NonNull TextView qTitle) {
    this.rootView = rootView;
    this.qIcon = qIcon;
    this.qList = qList;
    this.qSub = qSub;
    this.qTitle = qTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetStreamQualityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetStreamQualityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching keeps the returned view as the layout's own root,
    // which bind casts; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.sheet_stream_quality, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetStreamQualityBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported below.
    int id;
    missingId: {
      // Order matters only for reporting: if qIcon and qTitle are both missing, the message names
      // qIcon.
      id = R.id.qIcon;
      ImageView qIcon = ViewBindings.findChildViewById(rootView, id);
      if (qIcon == null) {
        break missingId;
      }

      id = R.id.qList;
      LinearLayout qList = ViewBindings.findChildViewById(rootView, id);
      if (qList == null) {
        break missingId;
      }

      id = R.id.qSub;
      TextView qSub = ViewBindings.findChildViewById(rootView, id);
      if (qSub == null) {
        break missingId;
      }

      id = R.id.qTitle;
      TextView qTitle = ViewBindings.findChildViewById(rootView, id);
      if (qTitle == null) {
        break missingId;
      }

      // The unchecked cast requires the layout's root to be a LinearLayout.
      return new SheetStreamQualityBinding((LinearLayout) rootView, qIcon, qList, qSub, qTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
