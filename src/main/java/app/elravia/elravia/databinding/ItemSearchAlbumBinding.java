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
import app.elravia.elravia.ui.common.ArtImageView;

/**
 * View binding for the layout `item_search_album.xml`.
 */
public final class ItemSearchAlbumBinding implements ViewBinding {

    /**
     * The root LinearLayout of the layout.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Binding for the `art` ArtImageView.
     */
    @NonNull
    public final ArtImageView art;

    /**
     * Binding for the `artist` TextView.
     */
    @NonNull
    public final TextView artist;

    /**
     * Binding for the `title` TextView.
     */
    @NonNull
    public final TextView title;

    private ItemSearchAlbumBinding(@NonNull LinearLayout rootView,
                                   @NonNull ArtImageView art,
                                   @NonNull TextView artist,
                                   @NonNull TextView title) {
        this.rootView = rootView;
        this.art = art;
        this.artist = artist;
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
    public static ItemSearchAlbumBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the layout and adds its root to {@code parent} when {@code attachToParent} is true.
     */
    @NonNull
    public static ItemSearchAlbumBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // The parent supplies layout params only. Attaching is done below, so a null parent is
        // fine while attachToParent is false.
        View root = inflater.inflate(R.layout.item_search_album, parent, false);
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
    public static ItemSearchAlbumBinding bind(@NonNull View rootView) {
        // id keeps the last ID looked up. The error names the first missing view in order art,
        // artist, title.
        int id;
        id = R.id.art;
        // The result is cast to ArtImageView on assignment, so another view class under this ID
        // throws ClassCastException.
        ArtImageView art = ViewBindings.findChildViewById(rootView, id);
        if (art != null) {
            id = R.id.artist;
            TextView artist = ViewBindings.findChildViewById(rootView, id);
            if (artist != null) {
                id = R.id.title;
                TextView title = ViewBindings.findChildViewById(rootView, id);
                if (title != null) {
                    // This cast throws ClassCastException if the root view is not a LinearLayout.
                    return new ItemSearchAlbumBinding((LinearLayout) rootView, art, artist, title);
                }
            }
        }
        // Reached only after a null lookup, with id still holding that lookup's ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
