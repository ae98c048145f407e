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

/**
 * View binding for the layout `item_search_section.xml`.
 */
public final class ItemSearchSectionBinding implements ViewBinding {

    /**
     * The root LinearLayout of the layout.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Binding for the `label` TextView.
     */
    @NonNull
    public final TextView label;

    private ItemSearchSectionBinding(@NonNull LinearLayout rootView,
                                     @NonNull TextView label) {
        this.rootView = rootView;
        this.label = label;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout without attaching it to a parent.
     */
    @NonNull
    public static ItemSearchSectionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the layout and adds its root to {@code parent} when {@code attachToParent} is true.
     */
    @NonNull
    public static ItemSearchSectionBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent,
                                                   boolean attachToParent) {
        // The parent supplies layout params only. Attaching is done below, so a null parent is
        // fine while attachToParent is false.
        View root = inflater.inflate(R.layout.item_search_section, parent, false);
        if (attachToParent) {
            // If attachToParent is true, the parent must be non-null, or this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds an already-inflated root view. Throws NullPointerException naming the resource
     * if the `label` view is missing.
     */
    @NonNull
    public static ItemSearchSectionBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.label;
        // The lookup searches the root's descendants, and the result is cast to TextView on
        // assignment. A different view class here throws ClassCastException.
        TextView label = ViewBindings.findChildViewById(rootView, id);
        if (label == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // This cast throws ClassCastException if the root view is not a LinearLayout.
        return new ItemSearchSectionBinding((LinearLayout) rootView, label);
    }
}
