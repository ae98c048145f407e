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
 * View binding for the layout `item_section_header.xml`.
 */
public final class ItemSectionHeaderBinding implements ViewBinding {

    /**
     * The root LinearLayout of the layout.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Binding for the `action` TextView.
     */
    @NonNull
    public final TextView action;

    /**
     * Binding for the `label` TextView.
     */
    @NonNull
    public final TextView label;

    private ItemSectionHeaderBinding(@NonNull LinearLayout rootView,
                                     @NonNull TextView action,
                                     @NonNull TextView label) {
        this.rootView = rootView;
        this.action = action;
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
    public static ItemSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the layout and adds its root to {@code parent} when {@code attachToParent} is true.
     */
    @NonNull
    public static ItemSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent,
                                                   boolean attachToParent) {
        // The parent supplies layout params only. Attaching is done below, so a null parent is
        // fine while attachToParent is false.
        View root = inflater.inflate(R.layout.item_section_header, parent, false);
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
    public static ItemSectionHeaderBinding bind(@NonNull View rootView) {
        // id keeps the last ID looked up. If both views are absent, only `action` is reported,
        // because checking stops at the first null.
        int id;
        id = R.id.action;
        TextView action = ViewBindings.findChildViewById(rootView, id);
        if (action != null) {
            id = R.id.label;
            TextView label = ViewBindings.findChildViewById(rootView, id);
            if (label != null) {
                // This cast throws ClassCastException if the root view is not a LinearLayout.
                return new ItemSectionHeaderBinding((LinearLayout) rootView, action, label);
            }
        }
        // Reached only after a null lookup, with id naming that view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
