/*
 * Wraps one inflated sheet_add_songs layout: a LinearLayout root holding text views btnAdd, empty
 * and header, the EditText input and the RecyclerView list. Callers build it either with inflate,
 * which inflates and optionally attaches the root before calling bind, or by passing an already
 * inflated view straight to bind. bind finds all five views first and only then constructs the
 * object, so a partly matching layout throws instead of giving a binding with null fields.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;

/**
 * ViewBinding for sheet_add_songs.xml.
 */
public final class SheetAddSongsBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView btnAdd;
    public final TextView empty;
    public final TextView header;
    public final EditText input;
    public final RecyclerView list;

    /**
     * Private, so bind is the only place an instance is created, and it passes only views it has
     * already checked for null.
     */
    private SheetAddSongsBinding(LinearLayout rootView, TextView btnAdd, TextView empty, TextView header, EditText input,
            RecyclerView list) {
        this.rootView = rootView;
        this.btnAdd = btnAdd;
        this.empty = empty;
        this.header = header;
        this.input = input;
        this.list = list;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static SheetAddSongsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SheetAddSongsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the inflater only uses parent for layout params; attaching
        // is done by hand below and needs a non-null parent.
        View root = inflater.inflate(R.layout.sheet_add_songs, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup goes through ViewBindings.findChildViewById, which searches below rootView; a
     * null result means the id is absent from this view tree, and the first such id ends bind.
     */
    public static SheetAddSongsBinding bind(View rootView) {
        int id;

        id = R.id.btnAdd;
        TextView btnAdd = ViewBindings.findChildViewById(rootView, id);
        if (btnAdd == null) {
            throw missing(rootView, id);
        }

        id = R.id.empty;
        TextView empty = ViewBindings.findChildViewById(rootView, id);
        if (empty == null) {
            throw missing(rootView, id);
        }

        id = R.id.header;
        TextView header = ViewBindings.findChildViewById(rootView, id);
        if (header == null) {
            throw missing(rootView, id);
        }

        id = R.id.input;
        EditText input = ViewBindings.findChildViewById(rootView, id);
        if (input == null) {
            throw missing(rootView, id);
        }

        id = R.id.list;
        RecyclerView list = ViewBindings.findChildViewById(rootView, id);
        if (list == null) {
            throw missing(rootView, id);
        }

        // The cast comes after all five lookups succeed, so a wrong root type is found only for a
        // view tree that already has every required child.
        return new SheetAddSongsBinding((LinearLayout) rootView, btnAdd, empty, header, input, list);
    }

    /**
     * Built with the offending id's resource name, for example the name for list when only the
     * RecyclerView is absent.
     */
    private static NullPointerException missing(View v, int id) {
        return new NullPointerException("Missing required view with ID: " + v.getResources().getResourceName(id));
    }
}
