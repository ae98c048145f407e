/*
 * Inflates activity_main and turns its six required child views into final fields, building the
 * nested mini-player binding on the way. Both inflate overloads end in bind, which looks up each
 * id in turn inside a labelled block. The first view not found breaks out of the block, and its
 * resource name goes into a NullPointerException. Only when every lookup succeeds is the root cast
 * and the binding constructed.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;
import app.elravia.elravia.ui.common.FloatingNavBar;
import app.elravia.elravia.ui.common.SwipePagesLayout;

/**
 * Binding for activity_main: a FrameLayout root holding the swipe pages (the fragment container
 * and the peek layer) under the bottom dock with the mini player and the nav bar. Every field is
 * non-null, since bind throws before construction when a view is missing.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final LinearLayout dock;

  @NonNull
  public final ViewMiniPlayerBinding miniPlayer;

  @NonNull
  public final FloatingNavBar navBar;

  @NonNull
  public final FrameLayout peek;

  @NonNull
  public final SwipePagesLayout swipe;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container,
      @NonNull LinearLayout dock, @NonNull ViewMiniPlayerBinding miniPlayer,
      @NonNull FloatingNavBar navBar, @NonNull FrameLayout peek, @NonNull SwipePagesLayout swipe) {
    this.rootView = rootView;
    this.container = container;
    this.dock = dock;
    this.miniPlayer = miniPlayer;
    this.navBar = navBar;
    this.peek = peek;
    this.swipe = swipe;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is inflated detached and without parent-supplied layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach false still lets the parent shape the root's layout
    // params; the root is added afterwards only when asked.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so after a break it still names the view that was missing.
    int id;
    missingId: {
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.dock;
      LinearLayout dock = ViewBindings.findChildViewById(rootView, id);
      if (dock == null) {
        break missingId;
      }

      // The mini player is an included layout. Its nested binding is built at once, so a view
      // missing inside it throws from ViewMiniPlayerBinding.bind.
      id = R.id.miniPlayer;
      View miniPlayer = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayer == null) {
        break missingId;
      }
      ViewMiniPlayerBinding binding_miniPlayer = ViewMiniPlayerBinding.bind(miniPlayer);

      id = R.id.navBar;
      FloatingNavBar navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.peek;
      FrameLayout peek = ViewBindings.findChildViewById(rootView, id);
      if (peek == null) {
        break missingId;
      }

      id = R.id.swipe;
      SwipePagesLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root type throws ClassCastException here.
      return new ActivityMainBinding((FrameLayout) rootView, container, dock, binding_miniPlayer,
          navBar, peek, swipe);
    }
    // getResourceName yields the full package:type/entry name, so the message identifies the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
