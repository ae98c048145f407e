/*
 * Maps the views of the item_queue_row layout to typed fields: artwork, artist and title text, the
 * EqBarsView named bars, the btnRemove icon and the handle icon. Both inflate overloads funnel
 * into bind, which checks six ids in a fixed order and throws for the first one it cannot find.
 * The root must be a LinearLayout, because bind casts it. All fields are final and assigned once
 * in the private constructor.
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
import app.elravia.elravia.ui.player.EqBarsView;

import com.google.android.material.imageview.ShapeableImageView;

/**
 * View binding for the layout `item_queue_row.xml`.
 */
public final class ItemQueueRowBinding implements ViewBinding {

    /**
     * The root LinearLayout of the layout.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Binding for the `art` ShapeableImageView.
     */
    @NonNull
    public final ShapeableImageView art;

    /**
     * Binding for the `artist` TextView.
     */
    @NonNull
    public final TextView artist;

    /**
     * Binding for the `bars` EqBarsView.
     */
    @NonNull
    public final EqBarsView bars;

    /**
     * Binding for the `btnRemove` ImageView.
     */
    @NonNull
    public final ImageView btnRemove;

    /**
     * Binding for the `handle` ImageView.
     */
    @NonNull
    public final ImageView handle;

    /**
     * Binding for the `title` TextView.
     */
    @NonNull
    public final TextView title;

    /**
     * Only bind calls this, after every child reference has been confirmed non-null.
     */
    private ItemQueueRowBinding(@NonNull LinearLayout rootView,
                                @NonNull ShapeableImageView art,
                                @NonNull TextView artist,
                                @NonNull EqBarsView bars,
                                @NonNull ImageView btnRemove,
                                @NonNull ImageView handle,
                                @NonNull TextView title) {
        this.rootView = rootView;
        this.art = art;
        this.artist = artist;
        this.bars = bars;
        this.btnRemove = btnRemove;
        this.handle = handle;
        this.title = title;
    }

    /**
     * Returns the same LinearLayout that bind received, typed narrowly so callers can use it
     * without a cast.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout without attaching it to a parent.
     */
    @NonNull
    public static ItemQueueRowBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attach, so the returned root is detached and its
        // layout_* attributes are not resolved against a parent.
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the layout and adds its root to {@code parent} when {@code attachToParent} is true.
     */
    @NonNull
    public static ItemQueueRowBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Attach is forced to false here so the inflater returns the layout's own root. Attaching
        // is then done by hand when the caller asks for it.
        View root = inflater.inflate(R.layout.item_queue_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding happens after any addView, so a failed lookup leaves the row already inside
        // parent.
        return bind(root);
    }

    /**
     * Binds an already-inflated root view. Throws NullPointerException naming the resource
     * if a required view is missing.
     */
    @NonNull
    public static ItemQueueRowBinding bind(@NonNull View rootView) {
        // id tracks the lookup in progress. When a check fails, it still names that view: with
        // art, artist and bars present but btnRemove absent, id is R.id.btnRemove when the
        // exception is built.
        int id;
        id = R.id.art;
        ShapeableImageView art = ViewBindings.findChildViewById(rootView, id);
        if (art != null) {
            id = R.id.artist;
            TextView artist = ViewBindings.findChildViewById(rootView, id);
            if (artist != null) {
                id = R.id.bars;
                // The generic lookup casts to EqBarsView on assignment, so a view with this id of
                // a different class throws ClassCastException instead of the missing-view error.
                EqBarsView bars = ViewBindings.findChildViewById(rootView, id);
                if (bars != null) {
                    id = R.id.btnRemove;
                    ImageView btnRemove = ViewBindings.findChildViewById(rootView, id);
                    if (btnRemove != null) {
                        id = R.id.handle;
                        ImageView handle = ViewBindings.findChildViewById(rootView, id);
                        if (handle != null) {
                            id = R.id.title;
                            TextView title = ViewBindings.findChildViewById(rootView, id);
                            if (title != null) {
                                // Runs only when all six views exist. The root cast fails with
                                // ClassCastException for a non-LinearLayout root.
                                return new ItemQueueRowBinding((LinearLayout) rootView, art, artist, bars, btnRemove, handle, title);
                            }
                        }
                    }
                }
            }
        }
        // Only the first missing id is reported, because the nested checks stop at the first null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
