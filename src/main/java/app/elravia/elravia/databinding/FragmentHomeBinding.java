/*
 * Turns an inflated fragment_home view tree into typed references to the list and the title.
 * inflate passes the root to bind, which looks up homeScroll, then title, and reaches the private
 * constructor only when both are found. Otherwise it throws a NullPointerException naming the
 * missing id.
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

/**
 * Binding for fragment_home: a LinearLayout root with the title over the home list.
 */
public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView homeScroll;

  @NonNull
  public final TextView title;

  private FragmentHomeBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView homeScroll,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.homeScroll = homeScroll;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only to resolve the root's layout parameters. Attaching happens through
   * addView, so parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; when asked, addView below adds the root before bind runs,
    // so a failed bind leaves it attached.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.homeScroll;
      // The generic lookup casts on assignment, so a view with this id that is not a RecyclerView
      // throws ClassCastException here.
      RecyclerView homeScroll = ViewBindings.findChildViewById(rootView, id);
      if (homeScroll == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when both lookups returned non-null; the cast requires the root to be a
      // LinearLayout.
      return new FragmentHomeBinding((LinearLayout) rootView, homeScroll, title);
    }
    // If homeScroll and title are both missing, only homeScroll is reported, since it is checked
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
