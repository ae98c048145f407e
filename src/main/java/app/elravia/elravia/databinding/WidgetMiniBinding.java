/*
 * Binds the three children of the widget_mini layout, plus its FrameLayout root, into final
 * fields. Either inflate overload inflates that layout and calls bind, which may also be used on
 * an existing tree. If any of the three lookups returns null, bind throws instead of returning a
 * partial binding.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;

public final class WidgetMiniBinding implements ViewBinding {
  /**
   * Same object as wRoot; getRoot returns it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView wArt;

  @NonNull
  public final FrameLayout wCard;

  @NonNull
  public final ImageButton wPlay;

  @NonNull
  public final FrameLayout wRoot;

  private WidgetMiniBinding(@NonNull FrameLayout rootView, @NonNull ImageView wArt,
      @NonNull FrameLayout wCard, @NonNull ImageButton wPlay, @NonNull FrameLayout wRoot) {
    this.rootView = rootView;
    this.wArt = wArt;
    this.wCard = wCard;
    this.wPlay = wPlay;
    this.wRoot = wRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetMiniBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetMiniBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens below, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.widget_mini, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetMiniBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // A null lookup breaks out with id left at the failing id, for example R.id.w_card if only
    // that view is absent.
    missingId: {
      id = R.id.w_art;
      ImageView wArt = ViewBindings.findChildViewById(rootView, id);
      if (wArt == null) {
        break missingId;
      }

      id = R.id.w_card;
      FrameLayout wCard = ViewBindings.findChildViewById(rootView, id);
      if (wCard == null) {
        break missingId;
      }

      id = R.id.w_play;
      ImageButton wPlay = ViewBindings.findChildViewById(rootView, id);
      if (wPlay == null) {
        break missingId;
      }

      // The root is cast rather than searched for, because findChildViewById looks only below it;
      // a non-FrameLayout root throws ClassCastException.
      FrameLayout wRoot = (FrameLayout) rootView;

      return new WidgetMiniBinding((FrameLayout) rootView, wArt, wCard, wPlay, wRoot);
    }
    // Only the first missing id in lookup order is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
