/*
 * Binds the item_edit_song_row layout, a LinearLayout row, to typed fields for its artwork, two
 * text views and three image views. The inflate overloads build the view tree and pass its root to
 * bind. bind checks six ids in declaration order and either returns a fully populated binding or
 * throws naming the first absent id. Nothing is mutable after construction, so one binding stays
 * tied to one row view.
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

import com.google.android.material.imageview.ShapeableImageView;

public final class ItemEditSongRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView art;

  @NonNull
  public final TextView artist;

  @NonNull
  public final ImageView btnRemove;

  @NonNull
  public final ImageView handle;

  @NonNull
  public final ImageView tick;

  @NonNull
  public final TextView title;

  /**
   * Only reachable from bind, after each view has been found.
   */
  private ItemEditSongRowBinding(@NonNull LinearLayout rootView, @NonNull ShapeableImageView art,
      @NonNull TextView artist, @NonNull ImageView btnRemove, @NonNull ImageView handle,
      @NonNull ImageView tick, @NonNull TextView title) {
    this.rootView = rootView;
    this.art = art;
    this.artist = artist;
    this.btnRemove = btnRemove;
    this.handle = handle;
    this.tick = tick;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEditSongRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEditSongRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the row itself; the parent, when present, only
    // provides layout params until addView runs.
    View root = inflater.inflate(R.layout.item_edit_song_row, parent, false);
    // Needs a non-null parent when true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEditSongRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.art;
      // The lookup's generic result is assigned to ShapeableImageView, so the layout must declare
      // that class for this id.
      ShapeableImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.artist;
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.btnRemove;
      ImageView btnRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnRemove == null) {
        break missingId;
      }

      id = R.id.handle;
      ImageView handle = ViewBindings.findChildViewById(rootView, id);
      if (handle == null) {
        break missingId;
      }

      id = R.id.tick;
      ImageView tick = ViewBindings.findChildViewById(rootView, id);
      if (tick == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemEditSongRowBinding((LinearLayout) rootView, art, artist, btnRemove, handle,
          tick, title);
    }
    // id still holds the last id tried, which is the one that came back null; for example
    // R.id.tick when the first four views were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
