/*
 * Turns an inflated item_artist view tree into typed references to the picture and the name.
 * inflate passes the root to bind, which checks art, then name, and breaks out at the first null.
 * Only when both exist does it call the private constructor; otherwise it throws a
 * NullPointerException naming the missing id.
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

/**
 * Binding for item_artist: a LinearLayout root with the round artist picture over the name.
 */
public final class ItemArtistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView art;

  @NonNull
  public final TextView name;

  /**
   * Private, so every instance comes from bind with both views found.
   */
  private ItemArtistBinding(@NonNull LinearLayout rootView, @NonNull ShapeableImageView art,
      @NonNull TextView name) {
    this.rootView = rootView;
    this.art = art;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemArtistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only to resolve the root's layout parameters. Attaching happens through
   * addView, so parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static ItemArtistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_artist, parent, false);
    if (attachToParent) {
      // Runs before bind, so a missing view throws with the root already in parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemArtistBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.art;
      // The cast on assignment means a view with this id of another class throws
      // ClassCastException here.
      ShapeableImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ItemArtistBinding((LinearLayout) rootView, art, name);
    }
    // The message ends with the resource name in the form package:id/entry, for example
    // package:id/name when only the name view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
