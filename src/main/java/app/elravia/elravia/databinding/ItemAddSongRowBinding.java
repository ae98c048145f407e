/*
 * Turns an inflated item_add_song_row view tree into typed references for its five named views.
 * inflate hands the root to bind, which checks addedTag, art, artist, tick and title in that order
 * and breaks out at the first null. Only when all five are present does the private constructor
 * run; otherwise a NullPointerException names the missing id.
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

/**
 * Binding for item_add_song_row: a LinearLayout root with art, title and artist, the "added" tag
 * and the pick tick.
 */
public final class ItemAddSongRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView addedTag;

  /**
   * ShapeableImageView comes from the Material Components library; the layout must use that class
   * or a subclass of it for this id.
   */
  @NonNull
  public final ShapeableImageView art;

  @NonNull
  public final TextView artist;

  @NonNull
  public final ImageView tick;

  @NonNull
  public final TextView title;

  private ItemAddSongRowBinding(@NonNull LinearLayout rootView, @NonNull TextView addedTag,
      @NonNull ShapeableImageView art, @NonNull TextView artist, @NonNull ImageView tick,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.addedTag = addedTag;
    this.art = art;
    this.artist = artist;
    this.tick = tick;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAddSongRowBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the inflater does not turn the root's layout_ attributes into layout
    // parameters.
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only to resolve the root's layout parameters. Attaching happens through
   * addView, so parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static ItemAddSongRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_add_song_row, parent, false);
    if (attachToParent) {
      // Happens before bind, so a missing view throws with the root already added to parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAddSongRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.addedTag;
      TextView addedTag = ViewBindings.findChildViewById(rootView, id);
      if (addedTag == null) {
        break missingId;
      }

      id = R.id.art;
      // The generic lookup casts on assignment, so a plain ImageView with this id throws
      // ClassCastException here.
      ShapeableImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.artist;
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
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

      // The root must be a LinearLayout for this cast to succeed.
      return new ItemAddSongRowBinding((LinearLayout) rootView, addedTag, art, artist, tick,
          title);
    }
    // Only the first missing id in lookup order is named; if addedTag and tick are both absent,
    // the message names addedTag.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
