/*
 * Gives typed access to the views of the sheet_filter layout, so callers can use them without
 * their own ID lookups. Both inflate overloads build the view tree and hand it to bind. bind can
 * also wrap a tree that was inflated elsewhere. bind finds each required child by ID and either
 * returns a complete binding or throws, naming the first ID it could not find. The root must be a
 * LinearLayout, and getRoot returns that same root for placing in a container.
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

public final class SheetFilterBinding implements ViewBinding {
  /**
   * The view passed to bind, kept so getRoot can return it; bind casts it to LinearLayout before
   * storing it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like every public field below, this is final and never null, because bind throws rather than
   * construct a binding with a missing view.
   */
  @NonNull
  public final LinearLayout btnDone;

  @NonNull
  public final LinearLayout dirCard;

  @NonNull
  public final TextView dirChip;

  @NonNull
  public final TextView dirSub;

  @NonNull
  public final TextView dirTitle;

  @NonNull
  public final LinearLayout filterList;

  @NonNull
  public final TextView filterTitle;

  /**
   * Private, so the only way to get an instance is through bind after all seven lookups succeed;
   * it stores the references without checking them again.
   */
  private SheetFilterBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnDone,
      @NonNull LinearLayout dirCard, @NonNull TextView dirChip, @NonNull TextView dirSub,
      @NonNull TextView dirTitle, @NonNull LinearLayout filterList,
      @NonNull TextView filterTitle) {
    this.rootView = rootView;
    this.btnDone = btnDone;
    this.dirCard = dirCard;
    this.dirChip = dirChip;
    this.dirSub = dirSub;
    this.dirTitle = dirTitle;
    this.filterList = filterList;
    this.filterTitle = filterTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the returned root is not added to any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false; attaching happens by hand below, so bind receives
    // the layout's own root rather than the parent that LayoutInflater would return on attach.
    View root = inflater.inflate(R.layout.sheet_filter, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetFilterBinding bind(@NonNull View rootView) {
    // Assigned before each lookup, so after a break it still holds the ID of the view that was not
    // found.
    int id;
    // Any failed lookup breaks out of this block to the throw below, so only the first missing
    // view in this order is reported.
    missingId: {
      id = R.id.btnDone;
      LinearLayout btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.dirCard;
      LinearLayout dirCard = ViewBindings.findChildViewById(rootView, id);
      if (dirCard == null) {
        break missingId;
      }

      id = R.id.dirChip;
      TextView dirChip = ViewBindings.findChildViewById(rootView, id);
      if (dirChip == null) {
        break missingId;
      }

      id = R.id.dirSub;
      TextView dirSub = ViewBindings.findChildViewById(rootView, id);
      if (dirSub == null) {
        break missingId;
      }

      id = R.id.dirTitle;
      TextView dirTitle = ViewBindings.findChildViewById(rootView, id);
      if (dirTitle == null) {
        break missingId;
      }

      id = R.id.filterList;
      LinearLayout filterList = ViewBindings.findChildViewById(rootView, id);
      if (filterList == null) {
        break missingId;
      }

      id = R.id.filterTitle;
      TextView filterTitle = ViewBindings.findChildViewById(rootView, id);
      if (filterTitle == null) {
        break missingId;
      }

      // Reached only when all seven views were found.
      return new SheetFilterBinding((LinearLayout) rootView, btnDone, dirCard, dirChip, dirSub,
          dirTitle, filterList, filterTitle);
    }
    // The name has the form "app.elravia.elravia:id/dirChip".
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means callers never hold a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
