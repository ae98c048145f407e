/*
 * Gives typed, non-null references to the twelve views of the item_cover layout in place of
 * lookups by id. Either inflate overload creates the layout and hands its root to bind. bind
 * resolves every child id in a fixed order and builds the instance only when all of them are
 * found; it can also be called on a view that was inflated elsewhere. The instance holds nothing
 * beyond these final references, and getRoot returns the FrameLayout that every lookup started
 * from.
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
import app.elravia.elravia.ui.common.ArtImageView;

public final class ItemCoverBinding implements ViewBinding {
  /**
   * Root of the inflated layout; it is kept private and returned through getRoot, while the child
   * views below are public fields.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ArtImageView art;

  @NonNull
  public final ImageView backdrop;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final ImageView btnPlay;

  @NonNull
  public final View dim;

  @NonNull
  public final LinearLayout ovBox;

  @NonNull
  public final TextView ovMeta;

  @NonNull
  public final TextView ovTitle;

  @NonNull
  public final View scrim;

  @NonNull
  public final View shade;

  @NonNull
  public final TextView sub;

  @NonNull
  public final TextView title;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ItemCoverBinding(@NonNull FrameLayout rootView, @NonNull ArtImageView art,
      @NonNull ImageView backdrop, @NonNull ImageView btnMore, @NonNull ImageView btnPlay,
      @NonNull View dim, @NonNull LinearLayout ovBox, @NonNull TextView ovMeta,
      @NonNull TextView ovTitle, @NonNull View scrim, @NonNull View shade, @NonNull TextView sub,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.art = art;
    this.backdrop = backdrop;
    this.btnMore = btnMore;
    this.btnPlay = btnPlay;
    this.dim = dim;
    this.ovBox = ovBox;
    this.ovMeta = ovMeta;
    this.ovTitle = ovTitle;
    this.scrim = scrim;
    this.shade = shade;
    this.sub = sub;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ItemCoverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when a parent is given. The parent still supplies
    // layout params, and attaching is done by hand below. That way the view passed to bind is the
    // new layout itself, not the parent that inflate would return when attaching.
    View root = inflater.inflate(R.layout.item_cover, parent, false);
    // A true flag with a null parent fails on addView, so callers must pass a parent whenever they
    // ask for attachment.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be a FrameLayout whose subtree holds all twelve ids; a different root
   * type fails the cast before the return with a ClassCastException.
   */
  @NonNull
  public static ItemCoverBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.art;
      // findChildViewById searches the root's descendants, not the root itself, and returns null
      // for a missing id, which ends the block.
      ArtImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.backdrop;
      ImageView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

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

      id = R.id.dim;
      View dim = ViewBindings.findChildViewById(rootView, id);
      if (dim == null) {
        break missingId;
      }

      id = R.id.ovBox;
      LinearLayout ovBox = ViewBindings.findChildViewById(rootView, id);
      if (ovBox == null) {
        break missingId;
      }

      id = R.id.ovMeta;
      TextView ovMeta = ViewBindings.findChildViewById(rootView, id);
      if (ovMeta == null) {
        break missingId;
      }

      id = R.id.ovTitle;
      TextView ovTitle = ViewBindings.findChildViewById(rootView, id);
      if (ovTitle == null) {
        break missingId;
      }

      id = R.id.scrim;
      View scrim = ViewBindings.findChildViewById(rootView, id);
      if (scrim == null) {
        break missingId;
      }

      id = R.id.shade;
      View shade = ViewBindings.findChildViewById(rootView, id);
      if (shade == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // All lookups succeeded; the cast ties the binding to the layout's FrameLayout root.
      return new ItemCoverBinding((FrameLayout) rootView, art, backdrop, btnMore, btnPlay, dim,
          ovBox, ovMeta, ovTitle, scrim, shade, sub, title);
    }
    // Reached only through a break, so id holds the first id that was not found. For example, if
    // art and backdrop exist but btnMore does not, the message names the btnMore resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
