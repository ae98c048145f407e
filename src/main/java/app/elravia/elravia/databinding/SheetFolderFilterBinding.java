/*
 * Exposes the views of the sheet_folder_filter layout as typed final fields: a NestedScrollView
 * root and eighteen required descendants, among them an EditText, a nested ScrollView and a
 * SegmentedView. Both inflate overloads create the tree from the layout and pass it to bind. bind
 * may also wrap a tree that was inflated elsewhere. bind checks the views in a fixed order and
 * either returns a fully filled binding or throws, naming the first ID it could not find, so
 * callers never deal with partial state. The fields are assigned once in the private constructor
 * and are not changed afterwards.
 */
package app.elravia.elravia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.elravia.elravia.R;
import app.elravia.elravia.ui.settings.SegmentedView;

public final class SheetFolderFilterBinding implements ViewBinding {
  /**
   * Typed as NestedScrollView because bind casts the root to that class; a layout with another
   * root type fails with ClassCastException instead of the missing-ID message.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Every public field is final and non-null; it is set only after bind has confirmed that its
   * lookup returned a view.
   */
  @NonNull
  public final LinearLayout fAddBox;

  @NonNull
  public final TextView fAddCancel;

  @NonNull
  public final LinearLayout fAddFolder;

  @NonNull
  public final TextView fAddLabel;

  @NonNull
  public final TextView fAddOk;

  @NonNull
  public final LinearLayout fChips;

  /**
   * A plain ScrollView nested inside the NestedScrollView root; bind needs the view with this ID
   * to be a ScrollView or a subclass of it.
   */
  @NonNull
  public final ScrollView fDetScroll;

  @NonNull
  public final LinearLayout fDetected;

  @NonNull
  public final LinearLayout fDone;

  @NonNull
  public final TextView fEmpty;

  @NonNull
  public final LinearLayout fFoot;

  @NonNull
  public final TextView fHint;

  /**
   * bind only looks this widget up; it reads or sets no text, so any input handling belongs to
   * callers.
   */
  @NonNull
  public final EditText fInput;

  @NonNull
  public final LinearLayout fList;

  @NonNull
  public final LinearLayout fListBox;

  @NonNull
  public final TextView fPresetLabel;

  /**
   * SegmentedView comes from the app's settings UI package; the view declared in the layout must
   * be that class or a subclass for bind to succeed.
   */
  @NonNull
  public final SegmentedView fSeg;

  @NonNull
  public final TextView fTitle;

  /**
   * Private, so instances exist only after bind has found all eighteen views; it copies the
   * references in without further checks.
   */
  private SheetFolderFilterBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout fAddBox, @NonNull TextView fAddCancel,
      @NonNull LinearLayout fAddFolder, @NonNull TextView fAddLabel, @NonNull TextView fAddOk,
      @NonNull LinearLayout fChips, @NonNull ScrollView fDetScroll,
      @NonNull LinearLayout fDetected, @NonNull LinearLayout fDone, @NonNull TextView fEmpty,
      @NonNull LinearLayout fFoot, @NonNull TextView fHint, @NonNull EditText fInput,
      @NonNull LinearLayout fList, @NonNull LinearLayout fListBox,
      @NonNull TextView fPresetLabel, @NonNull SegmentedView fSeg, @NonNull TextView fTitle) {
    this.rootView = rootView;
    this.fAddBox = fAddBox;
    this.fAddCancel = fAddCancel;
    this.fAddFolder = fAddFolder;
    this.fAddLabel = fAddLabel;
    this.fAddOk = fAddOk;
    this.fChips = fChips;
    this.fDetScroll = fDetScroll;
    this.fDetected = fDetected;
    this.fDone = fDone;
    this.fEmpty = fEmpty;
    this.fFoot = fFoot;
    this.fHint = fHint;
    this.fInput = fInput;
    this.fList = fList;
    this.fListBox = fListBox;
    this.fPresetLabel = fPresetLabel;
    this.fSeg = fSeg;
    this.fTitle = fTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetFolderFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetFolderFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; with true, LayoutInflater would return the parent, and
    // bind would then search and cast the wrong view. A non-null parent still supplies layout
    // params for the root.
    View root = inflater.inflate(R.layout.sheet_folder_filter, parent, false);
    // parent must not be null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetFolderFilterBinding bind(@NonNull View rootView) {
    // Updated just before each lookup so that, on a break, it identifies the view that failed.
    int id;
    // Every lookup that finds nothing jumps past the return to the throw, so only the first
    // missing view in this order is named.
    missingId: {
      id = R.id.fAddBox;
      // findChildViewById has a generic return type, so a view with this ID but the wrong class
      // throws ClassCastException at this assignment instead of breaking out.
      LinearLayout fAddBox = ViewBindings.findChildViewById(rootView, id);
      if (fAddBox == null) {
        break missingId;
      }

      id = R.id.fAddCancel;
      TextView fAddCancel = ViewBindings.findChildViewById(rootView, id);
      if (fAddCancel == null) {
        break missingId;
      }

      id = R.id.fAddFolder;
      LinearLayout fAddFolder = ViewBindings.findChildViewById(rootView, id);
      if (fAddFolder == null) {
        break missingId;
      }

      id = R.id.fAddLabel;
      TextView fAddLabel = ViewBindings.findChildViewById(rootView, id);
      if (fAddLabel == null) {
        break missingId;
      }

      id = R.id.fAddOk;
      TextView fAddOk = ViewBindings.findChildViewById(rootView, id);
      if (fAddOk == null) {
        break missingId;
      }

      id = R.id.fChips;
      LinearLayout fChips = ViewBindings.findChildViewById(rootView, id);
      if (fChips == null) {
        break missingId;
      }

      id = R.id.fDetScroll;
      ScrollView fDetScroll = ViewBindings.findChildViewById(rootView, id);
      if (fDetScroll == null) {
        break missingId;
      }

      id = R.id.fDetected;
      LinearLayout fDetected = ViewBindings.findChildViewById(rootView, id);
      if (fDetected == null) {
        break missingId;
      }

      id = R.id.fDone;
      LinearLayout fDone = ViewBindings.findChildViewById(rootView, id);
      if (fDone == null) {
        break missingId;
      }

      id = R.id.fEmpty;
      TextView fEmpty = ViewBindings.findChildViewById(rootView, id);
      if (fEmpty == null) {
        break missingId;
      }

      id = R.id.fFoot;
      LinearLayout fFoot = ViewBindings.findChildViewById(rootView, id);
      if (fFoot == null) {
        break missingId;
      }

      id = R.id.fHint;
      TextView fHint = ViewBindings.findChildViewById(rootView, id);
      if (fHint == null) {
        break missingId;
      }

      id = R.id.fInput;
      EditText fInput = ViewBindings.findChildViewById(rootView, id);
      if (fInput == null) {
        break missingId;
      }

      id = R.id.fList;
      LinearLayout fList = ViewBindings.findChildViewById(rootView, id);
      if (fList == null) {
        break missingId;
      }

      id = R.id.fListBox;
      LinearLayout fListBox = ViewBindings.findChildViewById(rootView, id);
      if (fListBox == null) {
        break missingId;
      }

      id = R.id.fPresetLabel;
      TextView fPresetLabel = ViewBindings.findChildViewById(rootView, id);
      if (fPresetLabel == null) {
        break missingId;
      }

      id = R.id.fSeg;
      SegmentedView fSeg = ViewBindings.findChildViewById(rootView, id);
      if (fSeg == null) {
        break missingId;
      }

      id = R.id.fTitle;
      TextView fTitle = ViewBindings.findChildViewById(rootView, id);
      if (fTitle == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeed; the cast requires the root to be a
      // NestedScrollView.
      return new SheetFolderFilterBinding((NestedScrollView) rootView, fAddBox, fAddCancel,
          fAddFolder, fAddLabel, fAddOk, fChips, fDetScroll, fDetected, fDone, fEmpty, fFoot,
          fHint, fInput, fList, fListBox, fPresetLabel, fSeg, fTitle);
    }
    // Turns the numeric ID into its full resource name, for example
    // "app.elravia.elravia:id/fInput".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here keeps the non-null promise of every public field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
