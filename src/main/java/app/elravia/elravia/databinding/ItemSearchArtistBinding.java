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

import com.google.android.material.imageview.ShapeableImageView;

/**
 * View binding for the layout `item_search_artist.xml`.
 */
public final class ItemSearchArtistBinding implements ViewBinding {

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
     * Binding for the `count` TextView.
     */
    @NonNull
    public final TextView count;

    /**
     * Binding for the `name` TextView.
     */
    @NonNull
    public final TextView name;

    private ItemSearchArtistBinding(@NonNull LinearLayout rootView,
                                    @NonNull ShapeableImageView art,
                                    @NonNull TextView count,
                                    @NonNull TextView name) {
        this.rootView = rootView;
        this.art = art;
        this.count = count;
        this.name = name;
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
    public static ItemSearchArtistBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the layout and adds its root to {@code parent} when {@code attachToParent} is true.
     */
    @NonNull
    public static ItemSearchArtistBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
        // The parent supplies layout params only. Attaching is done below, so a null parent is
        // fine while attachToParent is false.
        View root = inflater.inflate(R.layout.item_search_artist, parent, false);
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
    public static ItemSearchArtistBinding bind(@NonNull View rootView) {
        // id keeps the last ID looked up. The error names the first missing view in order art,
        // count, name.
        int id;
        id = R.id.art;
        // The result is cast to ShapeableImageView on assignment, so another view class under this
        // ID throws ClassCastException.
        ShapeableImageView art = ViewBindings.findChildViewById(rootView, id);
        if (art != null) {
            id = R.id.count;
            TextView count = ViewBindings.findChildViewById(rootView, id);
            if (count != null) {
                id = R.id.name;
                TextView name = ViewBindings.findChildViewById(rootView, id);
                if (name != null) {
                    // This cast throws ClassCastException if the root view is not a LinearLayout.
                    return new ItemSearchArtistBinding((LinearLayout) rootView, art, count, name);
                }
            }
        }
        // Reached only after a null lookup, with id still holding that lookup's ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
