/*
 * Binds the widget_dot layout: its FrameLayout root contains a FrameLayout card and an
 * ImageButton, both found by id in bind. inflate creates the layout and then calls bind. The root
 * is exposed twice, through getRoot and through the field wRoot.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;

public final class WidgetDotBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout wCard;

  @NonNull
  public final ImageButton wPlay;

  /**
   * Same object as rootView; bind sets it from the root rather than by a lookup.
   */
  @NonNull
  public final FrameLayout wRoot;

  private WidgetDotBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout wCard,
      @NonNull ImageButton wPlay, @NonNull FrameLayout wRoot) {
    this.rootView = rootView;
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
  public static WidgetDotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetDotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the layout parameters. Attaching happens through addView, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_dot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetDotBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Only w_card and w_play are searched, in that order, so if both are absent the message names
    // w_card.
    missingId: {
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

      // Taken from the root itself rather than looked up, so this field can never trigger the
      // exception. The root must be a FrameLayout, or this cast throws.
      FrameLayout wRoot = (FrameLayout) rootView;

      return new WidgetDotBinding((FrameLayout) rootView, wCard, wPlay, wRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
