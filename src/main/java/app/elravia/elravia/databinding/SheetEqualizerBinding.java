/*
 * Wraps one inflated sheet_equalizer layout and exposes its eighteen required views as typed final
 * fields. Among them are the LinearLayout containers bandsCard, enhCard, eqContent, eqHeader and
 * presetRow, a ScrollView and a HorizontalScrollView, the MaterialSwitch eqSwitch, the SeekBar
 * fields bassSeek, loudSeek and virtSeek, and text views such as bassValue and eqTitle. inflate
 * builds the view tree and hands its root to bind; bind resolves every id before calling the
 * private constructor and throws on the first one missing. The class sets no values or listeners
 * on any view, so all behaviour comes from whoever holds the binding.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;

import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * ViewBinding for sheet_equalizer.xml.
 */
public final class SheetEqualizerBinding implements ViewBinding {
    /**
     * The root is itself a LinearLayout, separate from the container fields below, and bind casts
     * the given view to that type.
     */
    private final LinearLayout rootView;

    /**
     * Container views are exposed with their concrete LinearLayout type, so callers can use
     * methods such as addView on them without a cast.
     */
    public final LinearLayout bandsCard;
    public final TextView bandsLabel;
    /**
     * Each SeekBar field has a TextView field with the same prefix, such as bassSeek and
     * bassValue; the binding links neither to the other.
     */
    public final SeekBar bassSeek;
    public final TextView bassValue;
    public final LinearLayout enhCard;
    public final TextView enhLabel;
    public final LinearLayout eqContent;
    public final LinearLayout eqHeader;
    public final ScrollView eqScroll;
    /**
     * Typed as MaterialSwitch, so bind needs the view with this id to be that widget or a
     * subclass, or the generic lookup result fails its cast.
     */
    public final MaterialSwitch eqSwitch;
    public final TextView eqTitle;
    public final SeekBar loudSeek;
    public final TextView loudValue;
    public final LinearLayout presetRow;
    public final HorizontalScrollView presetScroll;
    public final TextView presetsLabel;
    public final SeekBar virtSeek;
    public final TextView virtValue;

    /**
     * With nineteen parameters, several of the same type in a row, the argument order in bind must
     * match this list exactly or views end up in the wrong fields without any compile error.
     */
    private SheetEqualizerBinding(LinearLayout rootView, LinearLayout bandsCard, TextView bandsLabel, SeekBar bassSeek,
            TextView bassValue, LinearLayout enhCard, TextView enhLabel, LinearLayout eqContent, LinearLayout eqHeader,
            ScrollView eqScroll, MaterialSwitch eqSwitch, TextView eqTitle, SeekBar loudSeek, TextView loudValue,
            LinearLayout presetRow, HorizontalScrollView presetScroll, TextView presetsLabel, SeekBar virtSeek,
            TextView virtValue) {
        this.rootView = rootView;
        this.bandsCard = bandsCard;
        this.bandsLabel = bandsLabel;
        this.bassSeek = bassSeek;
        this.bassValue = bassValue;
        this.enhCard = enhCard;
        this.enhLabel = enhLabel;
        this.eqContent = eqContent;
        this.eqHeader = eqHeader;
        this.eqScroll = eqScroll;
        this.eqSwitch = eqSwitch;
        this.eqTitle = eqTitle;
        this.loudSeek = loudSeek;
        this.loudValue = loudValue;
        this.presetRow = presetRow;
        this.presetScroll = presetScroll;
        this.presetsLabel = presetsLabel;
        this.virtSeek = virtSeek;
        this.virtValue = virtValue;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static SheetEqualizerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SheetEqualizerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the inflater uses parent only for layout params; the explicit
        // addView below needs a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.sheet_equalizer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups search below rootView; views nested inside eqScroll or the cards are still found,
     * since the search is not limited to direct children of the root.
     */
    public static SheetEqualizerBinding bind(View rootView) {
        int id;

        // The eighteen ids are checked in alphabetical order, so when several are missing the
        // message names the earliest, for example bandsCard before virtValue.
        id = R.id.bandsCard;
        LinearLayout bandsCard = ViewBindings.findChildViewById(rootView, id);
        if (bandsCard == null) {
            throw missing(rootView, id);
        }

        id = R.id.bandsLabel;
        TextView bandsLabel = ViewBindings.findChildViewById(rootView, id);
        if (bandsLabel == null) {
            throw missing(rootView, id);
        }

        id = R.id.bassSeek;
        SeekBar bassSeek = ViewBindings.findChildViewById(rootView, id);
        if (bassSeek == null) {
            throw missing(rootView, id);
        }

        id = R.id.bassValue;
        TextView bassValue = ViewBindings.findChildViewById(rootView, id);
        if (bassValue == null) {
            throw missing(rootView, id);
        }

        id = R.id.enhCard;
        LinearLayout enhCard = ViewBindings.findChildViewById(rootView, id);
        if (enhCard == null) {
            throw missing(rootView, id);
        }

        id = R.id.enhLabel;
        TextView enhLabel = ViewBindings.findChildViewById(rootView, id);
        if (enhLabel == null) {
            throw missing(rootView, id);
        }

        id = R.id.eqContent;
        LinearLayout eqContent = ViewBindings.findChildViewById(rootView, id);
        if (eqContent == null) {
            throw missing(rootView, id);
        }

        id = R.id.eqHeader;
        LinearLayout eqHeader = ViewBindings.findChildViewById(rootView, id);
        if (eqHeader == null) {
            throw missing(rootView, id);
        }

        id = R.id.eqScroll;
        ScrollView eqScroll = ViewBindings.findChildViewById(rootView, id);
        if (eqScroll == null) {
            throw missing(rootView, id);
        }

        id = R.id.eqSwitch;
        MaterialSwitch eqSwitch = ViewBindings.findChildViewById(rootView, id);
        if (eqSwitch == null) {
            throw missing(rootView, id);
        }

        id = R.id.eqTitle;
        TextView eqTitle = ViewBindings.findChildViewById(rootView, id);
        if (eqTitle == null) {
            throw missing(rootView, id);
        }

        id = R.id.loudSeek;
        SeekBar loudSeek = ViewBindings.findChildViewById(rootView, id);
        if (loudSeek == null) {
            throw missing(rootView, id);
        }

        id = R.id.loudValue;
        TextView loudValue = ViewBindings.findChildViewById(rootView, id);
        if (loudValue == null) {
            throw missing(rootView, id);
        }

        id = R.id.presetRow;
        LinearLayout presetRow = ViewBindings.findChildViewById(rootView, id);
        if (presetRow == null) {
            throw missing(rootView, id);
        }

        id = R.id.presetScroll;
        HorizontalScrollView presetScroll = ViewBindings.findChildViewById(rootView, id);
        if (presetScroll == null) {
            throw missing(rootView, id);
        }

        id = R.id.presetsLabel;
        TextView presetsLabel = ViewBindings.findChildViewById(rootView, id);
        if (presetsLabel == null) {
            throw missing(rootView, id);
        }

        id = R.id.virtSeek;
        SeekBar virtSeek = ViewBindings.findChildViewById(rootView, id);
        if (virtSeek == null) {
            throw missing(rootView, id);
        }

        id = R.id.virtValue;
        TextView virtValue = ViewBindings.findChildViewById(rootView, id);
        if (virtValue == null) {
            throw missing(rootView, id);
        }

        // Reached only after all eighteen lookups return non-null; the root cast to LinearLayout
        // comes last, so a wrong root type is reported only when no child is missing.
        return new SheetEqualizerBinding((LinearLayout) rootView, bandsCard, bandsLabel, bassSeek, bassValue, enhCard,
                enhLabel, eqContent, eqHeader, eqScroll, eqSwitch, eqTitle, loudSeek, loudValue, presetRow, presetScroll,
                presetsLabel, virtSeek, virtValue);
    }

    /**
     * The message carries the resource name of the missing id instead of its number, which shows
     * which view the layout lacks.
     */
    private static NullPointerException missing(View v, int id) {
        return new NullPointerException("Missing required view with ID: " + v.getResources().getResourceName(id));
    }
}
