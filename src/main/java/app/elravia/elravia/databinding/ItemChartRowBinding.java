/*
 * Holds typed references to the child views of one chart row, built from the item_chart_row
 * layout. Both inflate overloads create the row from the layout and pass its root to bind, which
 * can also be called on a row that is already inflated. bind looks up each child by id, in a fixed
 * order, and hands all of them to the private constructor, so the public fields are set once and
 * never change. getRoot returns the same root view that bind received.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;

import com.google.android.material.imageview.ShapeableImageView;

/**
 * Binding for item_chart_row: a LinearLayout root with the rank, art, title and artist, duration
 * and the favourite, download and more buttons.
 */
public final class ItemChartRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView art;

  @NonNull
  public final TextView artist;

  @NonNull
  public final ImageView btnDownload;

  @NonNull
  public final ImageView btnFav;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView rank;

  @NonNull
  public final TextView title;

  private ItemChartRowBinding(@NonNull LinearLayout rootView, @NonNull ShapeableImageView art,
      @NonNull TextView artist, @NonNull ImageView btnDownload, @NonNull ImageView btnFav,
      @NonNull ImageView btnMore, @NonNull TextView duration, @NonNull TextView rank,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.art = art;
    this.artist = artist;
    this.btnDownload = btnDownload;
    this.btnFav = btnFav;
    this.btnMore = btnMore;
    this.duration = duration;
    this.rank = rank;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChartRowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only to resolve the root's layout parameters. Attaching happens through
   * addView, so parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static ItemChartRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes the call return the row's own root rather than parent,
    // which bind needs; the root still takes its layout parameters from parent when one is given.
    View root = inflater.inflate(R.layout.item_chart_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChartRowBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the view that was
    // not found, so the code after the block can report it. The order of lookups decides which id
    // is named when several are absent.
    missingId: {
      id = R.id.art;
      ShapeableImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.artist;
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.btnDownload;
      ImageView btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btnFav;
      ImageView btnFav = ViewBindings.findChildViewById(rootView, id);
      if (btnFav == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.rank;
      TextView rank = ViewBindings.findChildViewById(rootView, id);
      if (rank == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so bind expects a root view of that type.
      return new ItemChartRowBinding((LinearLayout) rootView, art, artist, btnDownload, btnFav,
          btnMore, duration, rank, title);
    }
    // getResourceName turns the numeric id into its resource name, so the exception names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
