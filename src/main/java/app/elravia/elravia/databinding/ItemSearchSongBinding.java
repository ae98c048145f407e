/*
 * Maps the views of the item_search_song layout to typed fields: artwork, artist, title, duration
 * and meta text, the btnMore icon and the EqBarsView named playing. Either inflate overload
 * inflates the layout detached, optionally adds it to a parent, then hands the root to bind. bind
 * checks seven ids one after another and builds the binding only when all are present. Otherwise
 * it throws a NullPointerException naming the first absent resource. The root is cast to
 * LinearLayout, so bind accepts only a LinearLayout root.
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
 * View binding for the layout `item_search_song.xml`.
 */
public final class ItemSearchSongBinding implements ViewBinding {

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
     * Binding for the `btnMore` ImageView.
     */
    @NonNull
    public final ImageView btnMore;

    /**
     * Binding for the `duration` TextView.
     */
    @NonNull
    public final TextView duration;

    /**
     * Binding for the `meta` TextView.
     */
    @NonNull
    public final TextView meta;

    /**
     * Binding for the `playing` EqBarsView.
     */
    @NonNull
    public final EqBarsView playing;

    /**
     * Binding for the `title` TextView.
     */
    @NonNull
    public final TextView title;

    private ItemSearchSongBinding(@NonNull LinearLayout rootView,
                                  @NonNull ShapeableImageView art,
                                  @NonNull TextView artist,
                                  @NonNull ImageView btnMore,
                                  @NonNull TextView duration,
                                  @NonNull TextView meta,
                                  @NonNull EqBarsView playing,
                                  @NonNull TextView title) {
        this.rootView = rootView;
        this.art = art;
        this.artist = artist;
        this.btnMore = btnMore;
        this.duration = duration;
        this.meta = meta;
        this.playing = playing;
        this.title = title;
    }

    /**
     * Returns the LinearLayout root exactly as bind received it.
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
    public static ItemSearchSongBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the row comes back unattached and its root layout params are not
        // derived from any container.
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the layout and adds its root to {@code parent} when {@code attachToParent} is true.
     */
    @NonNull
    public static ItemSearchSongBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // Passes false for attach so the return value is the inflated root, not parent. Attachment
        // is handled separately below.
        View root = inflater.inflate(R.layout.item_search_song, parent, false);
        // parent is dereferenced only on this branch, so a null parent is tolerated only when
        // attachToParent is false.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds an already-inflated root view. Throws NullPointerException naming the resource
     * if a required view is missing.
     */
    @NonNull
    public static ItemSearchSongBinding bind(@NonNull View rootView) {
        // Each step reassigns id before its lookup, so the exception message reflects the exact
        // view that failed. If art, artist, btnMore and duration exist but meta is missing, id is
        // R.id.meta.
        int id;
        id = R.id.art;
        ShapeableImageView art = ViewBindings.findChildViewById(rootView, id);
        if (art != null) {
            id = R.id.artist;
            TextView artist = ViewBindings.findChildViewById(rootView, id);
            if (artist != null) {
                id = R.id.btnMore;
                ImageView btnMore = ViewBindings.findChildViewById(rootView, id);
                if (btnMore != null) {
                    id = R.id.duration;
                    TextView duration = ViewBindings.findChildViewById(rootView, id);
                    if (duration != null) {
                        id = R.id.meta;
                        TextView meta = ViewBindings.findChildViewById(rootView, id);
                        if (meta != null) {
                            id = R.id.playing;
                            // The declared EqBarsView type sets the generic cast, so a different
                            // view class under this id throws ClassCastException rather than
                            // reaching the missing-view branch.
                            EqBarsView playing = ViewBindings.findChildViewById(rootView, id);
                            if (playing != null) {
                                id = R.id.title;
                                TextView title = ViewBindings.findChildViewById(rootView, id);
                                if (title != null) {
                                    // Reached only with seven non-null children. Casting rootView
                                    // here throws ClassCastException if the root is not a
                                    // LinearLayout.
                                    return new ItemSearchSongBinding((LinearLayout) rootView, art, artist, btnMore, duration, meta, playing, title);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Falling out of the nested checks means exactly one lookup failed. The id is resolved to
        // its resource name so the message identifies it readably.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
