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

/**
 * View binding for the layout `item_radio_row.xml`.
 */
public final class ItemRadioRowBinding implements ViewBinding {

    /**
     * The root LinearLayout of the layout.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Binding for the `radio` ImageView.
     */
    @NonNull
    public final ImageView radio;

    /**
     * Binding for the `title` TextView.
     */
    @NonNull
    public final TextView title;

    private ItemRadioRowBinding(@NonNull LinearLayout rootView,
                                @NonNull ImageView radio,
                                @NonNull TextView title) {
        this.rootView = rootView;
        this.radio = radio;
        this.title = title;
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
    public static ItemRadioRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the layout and adds its root to {@code parent} when {@code attachToParent} is true.
     */
    @NonNull
    public static ItemRadioRowBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // The parent supplies layout params only. Attaching is done below, so a null parent is
        // fine while attachToParent is false.
        View root = inflater.inflate(R.layout.item_radio_row, parent, false);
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
    public static ItemRadioRowBinding bind(@NonNull View rootView) {
        // id keeps the last ID looked up. If both views are absent, only `radio` is reported,
        // because checking stops at the first null.
        int id;
        id = R.id.radio;
        ImageView radio = ViewBindings.findChildViewById(rootView, id);
        if (radio != null) {
            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title != null) {
                // This cast throws ClassCastException if the root view is not a LinearLayout.
                return new ItemRadioRowBinding((LinearLayout) rootView, radio, title);
            }
        }
        // Reached only after a null lookup, with id naming that view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
