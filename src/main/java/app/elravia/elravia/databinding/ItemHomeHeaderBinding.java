/*
 * Binds the item_home_header layout to typed view references. inflate builds the view tree from
 * R.layout.item_home_header and hands it to bind, which looks up fourteen required child views by
 * ID and stores them, with the LinearLayout root, in an immutable holder. Callers can use either
 * inflate overload or call bind on a view they already inflated. Every path ends in bind, so a
 * returned object always has every field non-null. If the layout lacks any listed ID, bind throws
 * instead of returning a partly filled binding.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;

public final class ItemHomeHeaderBinding implements ViewBinding {
  /**
   * The top-level view of the layout, kept private and exposed only through getRoot. bind casts
   * the supplied view to LinearLayout, so a root of another type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView allBtnFilter;

  @NonNull
  public final FrameLayout allBtnLocate;

  @NonNull
  public final TextView allBtnPlay;

  @NonNull
  public final ImageView allBtnShuffle;

  @NonNull
  public final TextView allCount;

  /**
   * Declared as plain View, so callers get only View methods on it unless they cast.
   */
  @NonNull
  public final View allLocateDot;

  @NonNull
  public final TextView allSortLabel;

  @NonNull
  public final TextView btnShuffle;

  @NonNull
  public final TextView emptyText;

  /**
   * A nested list inside the header. The binding only holds the reference, so any adapter or
   * layout manager must be set by the caller.
   */
  @NonNull
  public final RecyclerView featured;

  @NonNull
  public final LinearLayout statsBody;

  @NonNull
  public final ImageView statsChevron;

  @NonNull
  public final LinearLayout statsHeader;

  @NonNull
  public final TextView statsHint;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ItemHomeHeaderBinding(@NonNull LinearLayout rootView, @NonNull ImageView allBtnFilter,
      @NonNull FrameLayout allBtnLocate, @NonNull TextView allBtnPlay,
      @NonNull ImageView allBtnShuffle, @NonNull TextView allCount, @NonNull View allLocateDot,
      @NonNull TextView allSortLabel, @NonNull TextView btnShuffle, @NonNull TextView emptyText,
      @NonNull RecyclerView featured, @NonNull LinearLayout statsBody,
      @NonNull ImageView statsChevron, @NonNull LinearLayout statsHeader,
      @NonNull TextView statsHint) {
    this.rootView = rootView;
    this.allBtnFilter = allBtnFilter;
    this.allBtnLocate = allBtnLocate;
    this.allBtnPlay = allBtnPlay;
    this.allBtnShuffle = allBtnShuffle;
    this.allCount = allCount;
    this.allLocateDot = allLocateDot;
    this.allSortLabel = allSortLabel;
    this.btnShuffle = btnShuffle;
    this.emptyText = emptyText;
    this.featured = featured;
    this.statsBody = statsBody;
    this.statsChevron = statsChevron;
    this.statsHeader = statsHeader;
    this.statsHint = statsHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container. Callers who add
   * it to a parent later must supply their own.
   */
  @NonNull
  public static ItemHomeHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params for parent's
    // type without adding the view. The add happens on the next lines, and only when asked. If
    // attachToParent is true and parent is null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_home_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeHeaderBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so when a lookup returns null and control breaks out of the
    // block, id still names the missing view.
    int id;
    // Labeled block: any break skips the return and falls through to the error path below, so
    // reaching the return means all fourteen lookups succeeded. Lookups run in field order, so
    // when several IDs are missing only the first is reported, for example allBtnFilter before
    // allBtnLocate.
    missingId: {
      id = R.id.allBtnFilter;
      ImageView allBtnFilter = ViewBindings.findChildViewById(rootView, id);
      if (allBtnFilter == null) {
        break missingId;
      }

      id = R.id.allBtnLocate;
      FrameLayout allBtnLocate = ViewBindings.findChildViewById(rootView, id);
      if (allBtnLocate == null) {
        break missingId;
      }

      id = R.id.allBtnPlay;
      TextView allBtnPlay = ViewBindings.findChildViewById(rootView, id);
      if (allBtnPlay == null) {
        break missingId;
      }

      id = R.id.allBtnShuffle;
      ImageView allBtnShuffle = ViewBindings.findChildViewById(rootView, id);
      if (allBtnShuffle == null) {
        break missingId;
      }

      id = R.id.allCount;
      TextView allCount = ViewBindings.findChildViewById(rootView, id);
      if (allCount == null) {
        break missingId;
      }

      id = R.id.allLocateDot;
      View allLocateDot = ViewBindings.findChildViewById(rootView, id);
      if (allLocateDot == null) {
        break missingId;
      }

      id = R.id.allSortLabel;
      TextView allSortLabel = ViewBindings.findChildViewById(rootView, id);
      if (allSortLabel == null) {
        break missingId;
      }

      id = R.id.btnShuffle;
      TextView btnShuffle = ViewBindings.findChildViewById(rootView, id);
      if (btnShuffle == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.featured;
      RecyclerView featured = ViewBindings.findChildViewById(rootView, id);
      if (featured == null) {
        break missingId;
      }

      id = R.id.statsBody;
      LinearLayout statsBody = ViewBindings.findChildViewById(rootView, id);
      if (statsBody == null) {
        break missingId;
      }

      id = R.id.statsChevron;
      ImageView statsChevron = ViewBindings.findChildViewById(rootView, id);
      if (statsChevron == null) {
        break missingId;
      }

      id = R.id.statsHeader;
      LinearLayout statsHeader = ViewBindings.findChildViewById(rootView, id);
      if (statsHeader == null) {
        break missingId;
      }

      id = R.id.statsHint;
      TextView statsHint = ViewBindings.findChildViewById(rootView, id);
      if (statsHint == null) {
        break missingId;
      }

      return new ItemHomeHeaderBinding((LinearLayout) rootView, allBtnFilter, allBtnLocate,
          allBtnPlay, allBtnShuffle, allCount, allLocateDot, allSortLabel, btnShuffle, emptyText,
          featured, statsBody, statsChevron, statsHeader, statsHint);
    }
    // getResourceName turns the int ID back into its resource name for the message, so a missing
    // statsHint is reported by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
