/*
 * Wraps one inflated sheet_edit_meta layout, whose root is a NestedScrollView rather than a
 * LinearLayout, and exposes its eleven required views as typed final fields. These are the text
 * views btnCancel, btnSave, emFile, emSong and emTitle, the ShapeableImageView emArt, and the
 * EditText fields etAlbum, etArtist, etTitle, etTrack and etYear. inflate only creates the view
 * tree and optionally attaches it; bind does every id lookup and raises a NullPointerException for
 * the first missing one. The private constructor runs only after all eleven are found, so no field
 * of an instance is ever null.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;

import com.google.android.material.imageview.ShapeableImageView;

/**
 * ViewBinding for sheet_edit_meta.xml, with one field per required view id.
 */
public final class SheetEditMetaBinding implements ViewBinding {
    /**
     * Declared as NestedScrollView, and bind casts the given root to that type, so binding a view
     * tree with a LinearLayout or other root fails with a ClassCastException after the lookups.
     */
    private final NestedScrollView rootView;

    public final TextView btnCancel;
    public final TextView btnSave;
    public final ShapeableImageView emArt;
    public final TextView emFile;
    public final TextView emSong;
    public final TextView emTitle;
    public final EditText etAlbum;
    public final EditText etArtist;
    public final EditText etTitle;
    public final EditText etTrack;
    public final EditText etYear;

    /**
     * Parameter order must match the argument order in bind, since several neighbouring parameters
     * share a type and swapping two EditText arguments would compile but store views under the
     * wrong fields.
     */
    private SheetEditMetaBinding(NestedScrollView rootView, TextView btnCancel, TextView btnSave, ShapeableImageView emArt,
            TextView emFile, TextView emSong, TextView emTitle, EditText etAlbum, EditText etArtist, EditText etTitle,
            EditText etTrack, EditText etYear) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnSave = btnSave;
        this.emArt = emArt;
        this.emFile = emFile;
        this.emSong = emSong;
        this.emTitle = emTitle;
        this.etAlbum = etAlbum;
        this.etArtist = etArtist;
        this.etTitle = etTitle;
        this.etTrack = etTrack;
        this.etYear = etYear;
    }

    @Override
    public NestedScrollView getRoot() {
        return rootView;
    }

    public static SheetEditMetaBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SheetEditMetaBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can size the root with the parent's layout
        // params; the view is attached below, and only when attachToParent is true and parent is
        // non-null.
        View root = inflater.inflate(R.layout.sheet_edit_meta, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * One local int id is reused for every lookup so the throw in each branch reports exactly the
     * id that was just tried.
     */
    public static SheetEditMetaBinding bind(View rootView) {
        int id;

        // Lookups run in alphabetical id order; with several views missing, the exception names
        // the first one in this order, for example btnCancel before etYear.
        id = R.id.btnCancel;
        TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
        if (btnCancel == null) {
            throw missing(rootView, id);
        }

        id = R.id.btnSave;
        TextView btnSave = ViewBindings.findChildViewById(rootView, id);
        if (btnSave == null) {
            throw missing(rootView, id);
        }

        id = R.id.emArt;
        ShapeableImageView emArt = ViewBindings.findChildViewById(rootView, id);
        if (emArt == null) {
            throw missing(rootView, id);
        }

        id = R.id.emFile;
        TextView emFile = ViewBindings.findChildViewById(rootView, id);
        if (emFile == null) {
            throw missing(rootView, id);
        }

        id = R.id.emSong;
        TextView emSong = ViewBindings.findChildViewById(rootView, id);
        if (emSong == null) {
            throw missing(rootView, id);
        }

        id = R.id.emTitle;
        TextView emTitle = ViewBindings.findChildViewById(rootView, id);
        if (emTitle == null) {
            throw missing(rootView, id);
        }

        id = R.id.etAlbum;
        EditText etAlbum = ViewBindings.findChildViewById(rootView, id);
        if (etAlbum == null) {
            throw missing(rootView, id);
        }

        id = R.id.etArtist;
        EditText etArtist = ViewBindings.findChildViewById(rootView, id);
        if (etArtist == null) {
            throw missing(rootView, id);
        }

        id = R.id.etTitle;
        EditText etTitle = ViewBindings.findChildViewById(rootView, id);
        if (etTitle == null) {
            throw missing(rootView, id);
        }

        id = R.id.etTrack;
        EditText etTrack = ViewBindings.findChildViewById(rootView, id);
        if (etTrack == null) {
            throw missing(rootView, id);
        }

        id = R.id.etYear;
        EditText etYear = ViewBindings.findChildViewById(rootView, id);
        if (etYear == null) {
            throw missing(rootView, id);
        }

        // The eleven views go to the constructor in its parameter order, with the root cast to the
        // NestedScrollView type that getRoot returns.
        return new SheetEditMetaBinding((NestedScrollView) rootView, btnCancel, btnSave, emArt, emFile, emSong, emTitle,
                etAlbum, etArtist, etTitle, etTrack, etYear);
    }

    /**
     * getResourceName turns the numeric id into its package:type/entry form for the message; the
     * exception is returned so each branch in bind can throw it.
     */
    private static NullPointerException missing(View v, int id) {
        return new NullPointerException("Missing required view with ID: " + v.getResources().getResourceName(id));
    }
}
