/*
 * Wraps one inflated sheet_file_specs layout and exposes its ShapeableImageView fsArt, its text
 * views fsSong, fsSub and fsTitle, and the LinearLayout specList as typed final fields. Callers
 * get an instance from inflate, which creates the view tree and forwards its root to bind, or from
 * bind directly when the layout is already inflated. bind checks the five ids in a fixed order,
 * throws a NullPointerException for the first missing one, and only then builds the object.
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
 * ViewBinding for sheet_file_specs.xml.
 */
public final class SheetFileSpecsBinding implements ViewBinding {
    /**
     * bind casts the given root to LinearLayout after every child lookup has succeeded, so another
     * root type throws a ClassCastException at that point.
     */
    private final LinearLayout rootView;

    public final ShapeableImageView fsArt;
    public final TextView fsSong;
    public final TextView fsSub;
    public final TextView fsTitle;
    /**
     * Exposed as a LinearLayout rather than a plain View, so callers can add or remove child views
     * on it without a cast; this class puts nothing in it.
     */
    public final LinearLayout specList;

    private SheetFileSpecsBinding(LinearLayout rootView, ShapeableImageView fsArt, TextView fsSong, TextView fsSub,
            TextView fsTitle, LinearLayout specList) {
        this.rootView = rootView;
        this.fsArt = fsArt;
        this.fsSong = fsSong;
        this.fsSub = fsSub;
        this.fsTitle = fsTitle;
        this.specList = specList;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static SheetFileSpecsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SheetFileSpecsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // parent supplies only the layout params here; the view is attached by the explicit
        // addView below, which requires a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.sheet_file_specs, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SheetFileSpecsBinding bind(View rootView) {
        int id;

        // Lookups run fsArt, fsSong, fsSub, fsTitle, specList; if both fsSub and specList are
        // missing, the message names fsSub.
        id = R.id.fsArt;
        ShapeableImageView fsArt = ViewBindings.findChildViewById(rootView, id);
        if (fsArt == null) {
            throw missing(rootView, id);
        }

        id = R.id.fsSong;
        TextView fsSong = ViewBindings.findChildViewById(rootView, id);
        if (fsSong == null) {
            throw missing(rootView, id);
        }

        id = R.id.fsSub;
        TextView fsSub = ViewBindings.findChildViewById(rootView, id);
        if (fsSub == null) {
            throw missing(rootView, id);
        }

        id = R.id.fsTitle;
        TextView fsTitle = ViewBindings.findChildViewById(rootView, id);
        if (fsTitle == null) {
            throw missing(rootView, id);
        }

        id = R.id.specList;
        LinearLayout specList = ViewBindings.findChildViewById(rootView, id);
        if (specList == null) {
            throw missing(rootView, id);
        }

        return new SheetFileSpecsBinding((LinearLayout) rootView, fsArt, fsSong, fsSub, fsTitle, specList);
    }

    /**
     * getResourceName converts the numeric id into its package:type/entry name; the exception is
     * returned so bind can throw it directly.
     */
    private static NullPointerException missing(View v, int id) {
        return new NullPointerException("Missing required view with ID: " + v.getResources().getResourceName(id));
    }
}
