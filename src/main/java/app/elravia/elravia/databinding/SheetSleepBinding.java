/*
 * Binds the sheet_sleep layout, a LinearLayout root with a LinearLayout list and a title TextView.
 * Both inflate overloads create the tree and pass it to bind. bind finds the two children in order
 * and either returns a binding with both set or throws, naming the first missing ID.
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

public final class SheetSleepBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Final and non-null, like sleepTitle, because bind throws before construction if either lookup
   * fails.
   */
  @NonNull
  public final LinearLayout sleepList;

  @NonNull
  public final TextView sleepTitle;

  private SheetSleepBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout sleepList,
      @NonNull TextView sleepTitle) {
    this.rootView = rootView;
    this.sleepList = sleepList;
    this.sleepTitle = sleepTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetSleepBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetSleepBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind receives the layout root; when attachToParent is true,
    // parent must be non-null because it is then used for addView.
    View root = inflater.inflate(R.layout.sheet_sleep, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetSleepBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so the throw below can name whichever view was not found.
    missingId: {
      id = R.id.sleepList;
      LinearLayout sleepList = ViewBindings.findChildViewById(rootView, id);
      if (sleepList == null) {
        break missingId;
      }

      id = R.id.sleepTitle;
      TextView sleepTitle = ViewBindings.findChildViewById(rootView, id);
      if (sleepTitle == null) {
        break missingId;
      }

      // Both views were found; the root must be a LinearLayout for this cast to succeed.
      return new SheetSleepBinding((LinearLayout) rootView, sleepList, sleepTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means no binding is ever returned with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
