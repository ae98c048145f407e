package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;
import app.elravia.elravia.ui.common.ArtImageView;

/**
 * View binding for the layout `item_playlist_card.xml`.
 */
public final class ItemPlaylistCardBinding implements ViewBinding {

    /**
     * The root FrameLayout of the layout.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Binding for the `art` ArtImageView.
     */
    @NonNull
    public final ArtImageView art;

    /**
     * Binding for the `backdrop` ImageView.
     */
    @NonNull
    public final ImageView backdrop;

    /**
     * Binding for the `btnMore` ImageView.
     */
    @NonNull
    public final ImageView btnMore;

    /**
     * Binding for the `btnPlay` ImageView.
     */
    @NonNull
    public final ImageView btnPlay;

    /**
     * Binding for the `meta` TextView.
     */
    @NonNull
    public final TextView meta;

    /**
     * The root FrameLayout itself, exposed as `root`.
     */
    @NonNull
    public final FrameLayout root;

    /**
     * Binding for the `title` TextView.
     */
    @NonNull
    public final TextView title;

    /**
     * The `rootView` and `root` arguments are the same object, so getRoot() and the public `root`
     * field always refer to one view.
     */
    private ItemPlaylistCardBinding(@NonNull FrameLayout rootView,
                                    @NonNull ArtImageView art,
                                    @NonNull ImageView backdrop,
                                    @NonNull ImageView btnMore,
                                    @NonNull ImageView btnPlay,
                                    @NonNull TextView meta,
                                    @NonNull FrameLayout root,
                                    @NonNull TextView title) {
        this.rootView = rootView;
        this.art = art;
        this.backdrop = backdrop;
        this.btnMore = btnMore;
        this.btnPlay = btnPlay;
        this.meta = meta;
        this.root = root;
        this.title = title;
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
    public static ItemPlaylistCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the layout and adds its root to {@code parent} when {@code attachToParent} is true.
     */
    @NonNull
    public static ItemPlaylistCardBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
        // The parent supplies layout params only. Attaching is done below, so a null parent is
        // fine while attachToParent is false.
        View root = inflater.inflate(R.layout.item_playlist_card, parent, false);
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
    public static ItemPlaylistCardBinding bind(@NonNull View rootView) {
        // id tracks the last lookup. The error names the first missing view in order art,
        // backdrop, btnMore, btnPlay, meta, title.
        int id;
        id = R.id.art;
        // The result is cast to ArtImageView on assignment, so a different view class under this
        // ID throws ClassCastException.
        ArtImageView art = ViewBindings.findChildViewById(rootView, id);
        if (art != null) {
            id = R.id.backdrop;
            ImageView backdrop = ViewBindings.findChildViewById(rootView, id);
            if (backdrop != null) {
                id = R.id.btnMore;
                ImageView btnMore = ViewBindings.findChildViewById(rootView, id);
                if (btnMore != null) {
                    id = R.id.btnPlay;
                    ImageView btnPlay = ViewBindings.findChildViewById(rootView, id);
                    if (btnPlay != null) {
                        id = R.id.meta;
                        TextView meta = ViewBindings.findChildViewById(rootView, id);
                        if (meta != null) {
                            // `root` is the root view itself, not a looked-up child. It needs no
                            // null check and leaves id unchanged, and the cast throws
                            // ClassCastException if the root is not a FrameLayout.
                            FrameLayout root = (FrameLayout) rootView;
                            id = R.id.title;
                            TextView title = ViewBindings.findChildViewById(rootView, id);
                            if (title != null) {
                                return new ItemPlaylistCardBinding((FrameLayout) rootView, art, backdrop, btnMore, btnPlay, meta, root, title);
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a null lookup. The message names the ID still held in id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
