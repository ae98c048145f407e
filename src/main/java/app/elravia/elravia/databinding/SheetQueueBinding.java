/*
 * Binds the sheet_queue layout, a LinearLayout root holding a header TextView and a RecyclerView.
 * The inflate overloads create the tree and pass it to bind. bind looks up both children in turn
 * and throws, naming the first ID not found, so a returned binding always has both fields set.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;

public final class SheetQueueBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView queueHeader;

  /**
   * bind attaches no adapter or layout manager; setting those is left to callers.
   */
  @NonNull
  public final RecyclerView queueList;

  private SheetQueueBinding(@NonNull LinearLayout rootView, @NonNull TextView queueHeader,
      @NonNull RecyclerView queueList) {
    this.rootView = rootView;
    this.queueHeader = queueHeader;
    this.queueList = queueList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetQueueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetQueueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so bind gets the layout root rather than the parent;
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.sheet_queue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetQueueBinding bind(@NonNull View rootView) {
    int id;
    // A break from either check skips the return and reaches the throw, with id naming the missing
    // view.
    missingId: {
      id = R.id.queueHeader;
      TextView queueHeader = ViewBindings.findChildViewById(rootView, id);
      if (queueHeader == null) {
        break missingId;
      }

      id = R.id.queueList;
      RecyclerView queueList = ViewBindings.findChildViewById(rootView, id);
      if (queueList == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new SheetQueueBinding((LinearLayout) rootView, queueHeader, queueList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Turns the numeric ID into its resource name so the message shows which view was missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
