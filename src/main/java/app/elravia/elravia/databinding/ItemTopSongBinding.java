/*
 * Wraps one inflated item_top_song layout so callers reach its art image and its artist, plays,
 * rank and title text views through typed final fields instead of repeated id lookups. Both
 * inflate overloads inflate the layout and hand the root to bind. bind resolves every id under
 * that root before building the object, so a layout missing any of the five views never yields an
 * instance. The class sets no text, images or listeners on any view; it only hands out references.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;

import com.google.android.material.imageview.ShapeableImageView;

/**
 * ViewBinding for item_top_song.xml.
 */
public final class ItemTopSongBinding implements ViewBinding {
    /**
     * Typed as LinearLayout because bind casts the root to it; that cast runs after the five
     * lookups, so a missing child is reported before a wrong root type.
     */
    private final LinearLayout rootView;

    public final ShapeableImageView art;
    public final TextView artist;
    public final TextView plays;
    public final TextView rank;
    public final TextView title;

    private ItemTopSongBinding(LinearLayout rootView, ShapeableImageView art, TextView artist, TextView plays, TextView rank,
            TextView title) {
        this.rootView = rootView;
        this.art = art;
        this.artist = artist;
        this.plays = plays;
        this.rank = rank;
        this.title = title;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemTopSongBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemTopSongBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout params come from parent while the view stays detached; with attachToParent
        // true a null parent cannot work, since addView is then called on it.
        View root = inflater.inflate(R.layout.item_top_song, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemTopSongBinding bind(View rootView) {
        int id;

        // Ids are checked in this fixed order, so when several are absent the message names the
        // earliest one here, and the lookups after it never run.
        id = R.id.art;
        ShapeableImageView art = ViewBindings.findChildViewById(rootView, id);
        if (art == null) {
            throw missing(rootView, id);
        }

        id = R.id.artist;
        TextView artist = ViewBindings.findChildViewById(rootView, id);
        if (artist == null) {
            throw missing(rootView, id);
        }

        id = R.id.plays;
        TextView plays = ViewBindings.findChildViewById(rootView, id);
        if (plays == null) {
            throw missing(rootView, id);
        }

        id = R.id.rank;
        TextView rank = ViewBindings.findChildViewById(rootView, id);
        if (rank == null) {
            throw missing(rootView, id);
        }

        id = R.id.title;
        TextView title = ViewBindings.findChildViewById(rootView, id);
        if (title == null) {
            throw missing(rootView, id);
        }

        return new ItemTopSongBinding((LinearLayout) rootView, art, artist, plays, rank, title);
    }

    /**
     * getResourceName turns the numeric id into its package:type/entry name, so the message points
     * at the layout id rather than a bare integer.
     */
    private static NullPointerException missing(View v, int id) {
        return new NullPointerException("Missing required view with ID: " + v.getResources().getResourceName(id));
    }
}
