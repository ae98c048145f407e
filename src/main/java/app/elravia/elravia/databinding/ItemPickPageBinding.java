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

/**
 * View binding for the layout `item_pick_page.xml`.
 */
public final class ItemPickPageBinding implements ViewBinding {

    /**
     * The root FrameLayout of the layout.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Binding for the `rows` LinearLayout.
     */
    @NonNull
    public final LinearLayout rows;

    private ItemPickPageBinding(@NonNull FrameLayout rootView,
                                @NonNull LinearLayout rows) {
        this.rootView = rootView;
        this.rows = rows;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout without attaching it to a parent.
     */
    @NonNull
    public static ItemPickPageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the layout and adds its root to {@code parent} when {@code attachToParent} is true.
     */
    @NonNull
    public static ItemPickPageBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // The parent is passed only so the inflater can build the root's layout params from it.
        // Attaching is done below instead, so both choices share one path.
        View root = inflater.inflate(R.layout.item_pick_page, parent, false);
        if (attachToParent) {
            // If attachToParent is true, the parent must be non-null, or this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds an already-inflated root view. Throws NullPointerException naming the resource
     * if a required view is missing.
     */
    @NonNull
    public static ItemPickPageBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.rows;
        LinearLayout rows = ViewBindings.findChildViewById(rootView, id);
        if (rows == null) {
            // The error message carries the full resource name, so a layout without `rows` fails
            // here with the ID named, not later through a null field.
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // This cast throws ClassCastException if the root view is not a FrameLayout.
        return new ItemPickPageBinding((FrameLayout) rootView, rows);
    }
}
