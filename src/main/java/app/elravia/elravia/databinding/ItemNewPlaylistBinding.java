/*
 * Binds the item_new_playlist layout, which exposes no child views, so the binding holds only its
 * LinearLayout root. inflate creates the view, and bind wraps it after a null check.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.elravia.elravia.R;

public final class ItemNewPlaylistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemNewPlaylistBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNewPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNewPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_new_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNewPlaylistBinding bind(@NonNull View rootView) {
    // There are no child lookups here, so null has to be checked explicitly. Casting null succeeds
    // in Java, so without this check a null root would yield a binding whose getRoot returns null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException here.
    return new ItemNewPlaylistBinding((LinearLayout) rootView);
  }
}
