/*
 * Binds the sheet_playback layout: a LinearLayout root and eleven required descendants, including
 * a SeekBar, are looked up once and stored in final fields. The inflate overloads create the tree
 * and delegate to bind. bind can also be called directly on a view that was inflated elsewhere.
 * bind searches in a fixed order, stops at the first ID that yields no view, and reports that ID
 * in the exception, so a returned binding always has all its fields set.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;

public final class SheetPlaybackBinding implements ViewBinding {
  /**
   * The view given to bind, cast to LinearLayout there; getRoot returns exactly this object.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like every public field here, this is final and never null once the binding exists, since bind
   * throws before constructing it otherwise.
   */
  @NonNull
  public final TextView btnClearLoop;

  @NonNull
  public final LinearLayout chipRow;

  /**
   * bind only locates this SeekBar; its range, progress and listener come from the layout or from
   * callers.
   */
  @NonNull
  public final SeekBar fineSeek;

  @NonNull
  public final TextView fineValue;

  @NonNull
  public final LinearLayout pbBody;

  @NonNull
  public final LinearLayout pbHeader;

  @NonNull
  public final TextView pbTitle;

  @NonNull
  public final LinearLayout pointA;

  @NonNull
  public final TextView pointAValue;

  @NonNull
  public final LinearLayout pointB;

  @NonNull
  public final TextView pointBValue;

  /**
   * Private, so a binding can only come from bind after all eleven views have been found; the
   * references are stored as given.
   */
  private SheetPlaybackBinding(@NonNull LinearLayout rootView, @NonNull TextView btnClearLoop,
      @NonNull LinearLayout chipRow, @NonNull SeekBar fineSeek, @NonNull TextView fineValue,
      @NonNull LinearLayout pbBody, @NonNull LinearLayout pbHeader, @NonNull TextView pbTitle,
      @NonNull LinearLayout pointA, @NonNull TextView pointAValue, @NonNull LinearLayout pointB,
      @NonNull TextView pointBValue) {
    this.rootView = rootView;
    this.btnClearLoop = btnClearLoop;
    this.chipRow = chipRow;
    this.fineSeek = fineSeek;
    this.fineValue = fineValue;
    this.pbBody = pbBody;
    this.pbHeader = pbHeader;
    this.pbTitle = pbTitle;
    this.pointA = pointA;
    this.pointAValue = pointAValue;
    this.pointB = pointB;
    this.pointBValue = pointBValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetPlaybackBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the layout's root is returned on its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetPlaybackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the returned view is the layout root that bind expects; a
    // given parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.sheet_playback, parent, false);
    // attachToParent true with a null parent is not allowed.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetPlaybackBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so the throw after a break names the view that was
    // missing.
    int id;
    // A break from any check jumps to the throw; later views are not checked, so only the first
    // missing one is reported.
    missingId: {
      id = R.id.btnClearLoop;
      // A view with this ID but of another class throws ClassCastException here, because the
      // generic return value is cast on assignment.
      TextView btnClearLoop = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLoop == null) {
        break missingId;
      }

      id = R.id.chipRow;
      LinearLayout chipRow = ViewBindings.findChildViewById(rootView, id);
      if (chipRow == null) {
        break missingId;
      }

      id = R.id.fineSeek;
      SeekBar fineSeek = ViewBindings.findChildViewById(rootView, id);
      if (fineSeek == null) {
        break missingId;
      }

      id = R.id.fineValue;
      TextView fineValue = ViewBindings.findChildViewById(rootView, id);
      if (fineValue == null) {
        break missingId;
      }

      id = R.id.pbBody;
      LinearLayout pbBody = ViewBindings.findChildViewById(rootView, id);
      if (pbBody == null) {
        break missingId;
      }

      id = R.id.pbHeader;
      LinearLayout pbHeader = ViewBindings.findChildViewById(rootView, id);
      if (pbHeader == null) {
        break missingId;
      }

      id = R.id.pbTitle;
      TextView pbTitle = ViewBindings.findChildViewById(rootView, id);
      if (pbTitle == null) {
        break missingId;
      }

      id = R.id.pointA;
      LinearLayout pointA = ViewBindings.findChildViewById(rootView, id);
      if (pointA == null) {
        break missingId;
      }

      id = R.id.pointAValue;
      TextView pointAValue = ViewBindings.findChildViewById(rootView, id);
      if (pointAValue == null) {
        break missingId;
      }

      id = R.id.pointB;
      LinearLayout pointB = ViewBindings.findChildViewById(rootView, id);
      if (pointB == null) {
        break missingId;
      }

      id = R.id.pointBValue;
      TextView pointBValue = ViewBindings.findChildViewById(rootView, id);
      if (pointBValue == null) {
        break missingId;
      }

      // All eleven lookups succeeded; the cast throws ClassCastException if the root is not a
      // LinearLayout.
      return new SheetPlaybackBinding((LinearLayout) rootView, btnClearLoop, chipRow, fineSeek,
          fineValue, pbBody, pbHeader, pbTitle, pointA, pointAValue, pointB, pointBValue);
    }
    // Message example: "Missing required view with ID: app.elravia.elravia:id/pointA".
    String missingId = rootView.getResources().getResourceName(id);
    // Callers therefore get either a complete binding or this exception, never a binding with a
    // null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
