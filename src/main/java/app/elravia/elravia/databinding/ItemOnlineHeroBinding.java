/*
 * Binds the item_online_hero layout. inflate creates the view from R.layout.item_online_hero, and
 * bind looks up six children by ID, one ArtImageView, two ImageViews and three TextViews, then
 * stores them with the FrameLayout root. The constructor is private, so a holder exists only after
 * every lookup has succeeded. A missing ID ends bind with a NullPointerException naming it.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;
import app.elravia.elravia.ui.common.ArtImageView;

public final class ItemOnlineHeroBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the supplied view to FrameLayout, so the root must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * An ArtImageView from the app's common UI package. bind assigns the found view to this type, so
   * a view of another class under this ID throws ClassCastException there.
   */
  @NonNull
  public final ArtImageView art;

  @NonNull
  public final TextView artist;

  @NonNull
  public final TextView badge;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final ImageView btnPlay;

  @NonNull
  public final TextView title;

  /**
   * Parameters follow the same order as the lookups in bind.
   */
  private ItemOnlineHeroBinding(@NonNull FrameLayout rootView, @NonNull ArtImageView art,
      @NonNull TextView artist, @NonNull TextView badge, @NonNull ImageView btnMore,
      @NonNull ImageView btnPlay, @NonNull TextView title) {
    this.rootView = rootView;
    this.art = art;
    this.artist = artist;
    this.badge = badge;
    this.btnMore = btnMore;
    this.btnPlay = btnPlay;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOnlineHeroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOnlineHeroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only. Attaching is done by addView below when attachToParent
    // is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.item_online_hero, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOnlineHeroBinding bind(@NonNull View rootView) {
    int id;
    // The first null lookup breaks out with id still set to its ID. All six lookups must succeed
    // to reach the return.
    missingId: {
      id = R.id.art;
      ArtImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.artist;
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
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

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemOnlineHeroBinding((FrameLayout) rootView, art, artist, badge, btnMore,
          btnPlay, title);
    }
    // getResourceName converts the ID into a name for the message. The resulting exception is a
    // NullPointerException, not a resource error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
