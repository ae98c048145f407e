/*
 * Gives typed access to the child views of the item_smart_playlist layout: a FrameLayout root
 * holding seven ImageViews, two LinearLayouts, two TextViews and a plain View. The inflate
 * overloads create the tree and pass its root to bind. bind looks each child up by ID and either
 * returns a complete binding or throws naming the first missing one. The root is exposed twice,
 * through getRoot and through the public root field, and both refer to the same object.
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

public final class ItemSmartPlaylistBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final ImageView btnPlay;

  @NonNull
  public final ImageView c1;

  @NonNull
  public final ImageView c2;

  @NonNull
  public final ImageView c3;

  @NonNull
  public final ImageView c4;

  @NonNull
  public final LinearLayout collage;

  @NonNull
  public final LinearLayout collageRow2;

  @NonNull
  public final TextView meta;

  /**
   * Same object as rootView; bind sets it from the root itself rather than finding it among the
   * children.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final View scrim;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView watermark;

  private ItemSmartPlaylistBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnMore,
      @NonNull ImageView btnPlay, @NonNull ImageView c1, @NonNull ImageView c2,
      @NonNull ImageView c3, @NonNull ImageView c4, @NonNull LinearLayout collage,
      @NonNull LinearLayout collageRow2, @NonNull TextView meta, @NonNull FrameLayout root,
      @NonNull View scrim, @NonNull TextView title, @NonNull ImageView watermark) {
    this.rootView = rootView;
    this.btnMore = btnMore;
    this.btnPlay = btnPlay;
    this.c1 = c1;
    this.c2 = c2;
    this.c3 = c3;
    this.c4 = c4;
    this.collage = collage;
    this.collageRow2 = collageRow2;
    this.meta = meta;
    this.root = root;
    this.scrim = scrim;
    this.title = title;
    this.watermark = watermark;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Typed as FrameLayout, matching the cast in bind.
    return rootView;
  }

  @NonNull
  public static ItemSmartPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSmartPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Kept unattached so the inflated FrameLayout, not the parent, is returned and bound;
    // attachToParent true requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.item_smart_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSmartPlaylistBinding bind(@NonNull View rootView) {
    int id;
    // Lookups follow a fixed order and store each ID in id first, so the first absent view ends
    // the block and its ID reaches the throw below.
    missingId: {
      id = R.id.btnMore;
      ImageView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnPlay;
      ImageView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.c1;
      ImageView c1 = ViewBindings.findChildViewById(rootView, id);
      if (c1 == null) {
        break missingId;
      }

      id = R.id.c2;
      ImageView c2 = ViewBindings.findChildViewById(rootView, id);
      if (c2 == null) {
        break missingId;
      }

      id = R.id.c3;
      ImageView c3 = ViewBindings.findChildViewById(rootView, id);
      if (c3 == null) {
        break missingId;
      }

      id = R.id.c4;
      ImageView c4 = ViewBindings.findChildViewById(rootView, id);
      if (c4 == null) {
        break missingId;
      }

      id = R.id.collage;
      LinearLayout collage = ViewBindings.findChildViewById(rootView, id);
      if (collage == null) {
        break missingId;
      }

      id = R.id.collageRow2;
      LinearLayout collageRow2 = ViewBindings.findChildViewById(rootView, id);
      if (collageRow2 == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      // The root is taken by casting rootView rather than by a lookup, so it has no missing-ID
      // check and id is not changed. A root that is not a FrameLayout throws ClassCastException
      // here, before scrim, title and watermark are checked.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.scrim;
      View scrim = ViewBindings.findChildViewById(rootView, id);
      if (scrim == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.watermark;
      ImageView watermark = ViewBindings.findChildViewById(rootView, id);
      if (watermark == null) {
        break missingId;
      }

      // rootView is passed twice, once as the binding's root and once as the root field.
      return new ItemSmartPlaylistBinding((FrameLayout) rootView, btnMore, btnPlay, c1, c2, c3, c4,
          collage, collageRow2, meta, root, scrim, title, watermark);
    }
    // For example, if c3 is absent, the lookups of btnMore through c2 succeed, id is R.id.c3, and
    // the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
