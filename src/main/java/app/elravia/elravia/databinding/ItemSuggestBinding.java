/*
 * Wraps one inflated item_suggest layout in an object that holds its LinearLayout root and typed
 * references to the views with ids btnRemove, icon and text. Both inflate overloads end in bind.
 * bind looks each id up once, throws a NullPointerException naming the first id it cannot find,
 * and only then calls the private constructor, so every instance has all four fields set.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;

/**
 * ViewBinding for item_suggest.xml.
 */
public final class ItemSuggestBinding implements ViewBinding {
    /**
     * Returned by getRoot. bind casts the given view to LinearLayout, so a layout whose root is
     * another type fails there with a ClassCastException.
     */
    private final LinearLayout rootView;

    public final ImageView btnRemove;
    public final ImageView icon;
    public final TextView text;

    private ItemSuggestBinding(LinearLayout rootView, ImageView btnRemove, ImageView icon, TextView text) {
        this.rootView = rootView;
        this.btnRemove = btnRemove;
        this.icon = icon;
        this.text = text;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemSuggestBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemSuggestBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build layout params from the
        // parent without adding the view; the add happens below, so parent must be non-null
        // whenever attachToParent is true.
        View root = inflater.inflate(R.layout.item_suggest, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemSuggestBinding bind(View rootView) {
        int id;

        id = R.id.btnRemove;
        ImageView btnRemove = ViewBindings.findChildViewById(rootView, id);
        if (btnRemove == null) {
            throw missing(rootView, id);
        }

        id = R.id.icon;
        ImageView icon = ViewBindings.findChildViewById(rootView, id);
        if (icon == null) {
            throw missing(rootView, id);
        }

        id = R.id.text;
        TextView text = ViewBindings.findChildViewById(rootView, id);
        if (text == null) {
            throw missing(rootView, id);
        }

        return new ItemSuggestBinding((LinearLayout) rootView, btnRemove, icon, text);
    }

    /**
     * The exception is returned rather than thrown so bind can write throw missing(...) and the
     * compiler treats that branch as ending.
     */
    private static NullPointerException missing(View v, int id) {
        return new NullPointerException("Missing required view with ID: " + v.getResources().getResourceName(id));
    }
}
