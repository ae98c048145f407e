/*
 * Gives typed access to the permission screen's layout. `inflate` loads
 * `R.layout.activity_permission` and passes the root to `bind`. `bind` looks up the three required
 * child views by id. It either wraps them in a binding or throws, naming the first one that is
 * absent. The binding only keeps final references, so it shows the view tree as it was when `bind`
 * ran.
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

public final class ActivityPermissionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnAllow;

  @NonNull
  public final LinearLayout eqBars;

  @NonNull
  public final TextView nameTop;

  private ActivityPermissionBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnAllow,
      @NonNull LinearLayout eqBars, @NonNull TextView nameTop) {
    this.rootView = rootView;
    this.btnAllow = btnAllow;
    this.eqBars = eqBars;
    this.nameTop = nameTop;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets `parent` only so that the root gets matching layout params. Attaching is
    // done by hand below so that the inflated root, and not `parent`, reaches `bind`. Passing
    // `true` for `attachToParent` needs a non-null `parent`.
    View root = inflater.inflate(R.layout.activity_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPermissionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnAllow;
      LinearLayout btnAllow = ViewBindings.findChildViewById(rootView, id);
      if (btnAllow == null) {
        break missingId;
      }

      id = R.id.eqBars;
      LinearLayout eqBars = ViewBindings.findChildViewById(rootView, id);
      if (eqBars == null) {
        break missingId;
      }

      id = R.id.nameTop;
      TextView nameTop = ViewBindings.findChildViewById(rootView, id);
      if (nameTop == null) {
        break missingId;
      }

      // The cast needs the layout's root element to be a `LinearLayout`; any other root type fails
      // here with a `ClassCastException` instead of the missing-view error.
      return new ActivityPermissionBinding((LinearLayout) rootView, btnAllow, eqBars, nameTop);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
