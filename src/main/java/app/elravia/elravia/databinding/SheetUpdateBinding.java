/*
 * Holds typed references to the seven child views of the sheet_update layout, so callers reach
 * them as fields. Either inflate overload creates the layout and hands the root to bind, which
 * finds each child by id and builds the instance. bind can also wrap a view that was inflated
 * elsewhere. An instance exists only when every child was found and the root is a LinearLayout.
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

public final class SheetUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View updDot;

  @NonNull
  public final TextView updLater;

  @NonNull
  public final LinearLayout updList;

  @NonNull
  public final TextView updNow;

  @NonNull
  public final TextView updSize;

  @NonNull
  public final TextView updTitle;

  @NonNull
  public final TextView updVersion;

  private SheetUpdateBinding(@NonNull LinearLayout rootView, @NonNull View updDot,
      @NonNull TextView updLater, @NonNull LinearLayout updList, @NonNull TextView updNow,
      @NonNull TextView updSize, @NonNull TextView updTitle, @NonNull TextView updVersion) {
    this.rootView = rootView;
    this.updDot = updDot;
    this.updLater = updLater;
    this.updList = updList;
    this.updNow = updNow;
    this.updSize = updSize;
    this.updTitle = updTitle;
    this.updVersion = updVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated view stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here, and attaching is left to addView below.
    // When attachToParent is true the parent must be non-null, or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.sheet_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetUpdateBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each id is stored in id before its lookup, so a break carries that id out. For example, if
    // updDot and updLater are found but updList is absent, id is R.id.updList and the last four
    // children are never searched.
    missingId: {
      id = R.id.updDot;
      View updDot = ViewBindings.findChildViewById(rootView, id);
      if (updDot == null) {
        break missingId;
      }

      id = R.id.updLater;
      TextView updLater = ViewBindings.findChildViewById(rootView, id);
      if (updLater == null) {
        break missingId;
      }

      id = R.id.updList;
      LinearLayout updList = ViewBindings.findChildViewById(rootView, id);
      if (updList == null) {
        break missingId;
      }

      id = R.id.updNow;
      TextView updNow = ViewBindings.findChildViewById(rootView, id);
      if (updNow == null) {
        break missingId;
      }

      id = R.id.updSize;
      TextView updSize = ViewBindings.findChildViewById(rootView, id);
      if (updSize == null) {
        break missingId;
      }

      id = R.id.updTitle;
      TextView updTitle = ViewBindings.findChildViewById(rootView, id);
      if (updTitle == null) {
        break missingId;
      }

      id = R.id.updVersion;
      TextView updVersion = ViewBindings.findChildViewById(rootView, id);
      if (updVersion == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root type throws ClassCastException here
      // even when every child was found.
      return new SheetUpdateBinding((LinearLayout) rootView, updDot, updLater, updList, updNow,
          updSize, updTitle, updVersion);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
