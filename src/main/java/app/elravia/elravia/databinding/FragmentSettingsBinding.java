/*
 * Builds a typed holder for the settings screen by inflating the fragment_settings layout and
 * resolving each required child view by its ID into a public final field. The inflate overloads
 * create the view tree and hand its root to bind. bind looks up every ID in a fixed sequence and
 * wraps included sub-layouts with ItemSettingHeadBinding, ItemSettingRowBinding or
 * ItemSettingWideBinding. Only when every lookup succeeds does it call the private constructor,
 * which stores the references. If any ID is absent, bind throws a NullPointerException naming that
 * resource, so a returned object never has a null field.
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

/**
 * Holds direct references to the settings layout's views so callers skip repeated findViewById
 * calls. Instances come only from bind, directly or through inflate, because the constructor is
 * private. All fields are final and set once, so an instance always refers to the same view tree.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot. It is the same object bind received, cast to
   * LinearLayout, so the layout's root element must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The about area's container; its lookup in bind is the first one, so a layout without it fails
   * before any other ID is checked.
   */
  @NonNull
  public final LinearLayout aboutCard;

  @NonNull
  public final TextView aboutTitle;

  @NonNull
  public final TextView aboutVersion;

  /**
   * Each settings section appears as a Body, Card and Head trio (appearance, controls, custom,
   * library, playback, storage, stream). The Body and Card members are plain LinearLayouts, while
   * the Head member is a nested binding object.
   */
  @NonNull
  public final LinearLayout appearanceBody;

  @NonNull
  public final LinearLayout appearanceCard;

  /**
   * Holds the binding object that ItemSettingHeadBinding.bind returned for the view with this ID,
   * not that view itself. The included header's own children are reached through this object's
   * members.
   */
  @NonNull
  public final ItemSettingHeadBinding appearanceHead;

  @NonNull
  public final LinearLayout controlsBody;

  @NonNull
  public final LinearLayout controlsCard;

  @NonNull
  public final ItemSettingHeadBinding controlsHead;

  @NonNull
  public final LinearLayout customBody;

  @NonNull
  public final LinearLayout customCard;

  @NonNull
  public final ItemSettingHeadBinding customHead;

  @NonNull
  public final LinearLayout libraryBody;

  @NonNull
  public final LinearLayout libraryCard;

  @NonNull
  public final ItemSettingHeadBinding libraryHead;

  /**
   * The three link image views and the two link text views are looked up like any other required
   * view. A layout variant without one of them makes bind throw rather than leave the field null.
   */
  @NonNull
  public final ImageView linkFacebook;

  @NonNull
  public final ImageView linkGithub;

  @NonNull
  public final TextView linkPrivacy;

  @NonNull
  public final TextView linkTerms;

  @NonNull
  public final ImageView linkX;

  @NonNull
  public final LinearLayout playbackBody;

  @NonNull
  public final LinearLayout playbackCard;

  @NonNull
  public final ItemSettingHeadBinding playbackHead;

  /**
   * Each row field of type ItemSettingRowBinding wraps an included row layout. Two rows sharing
   * that type share the same member set, so code written for one row works on any other.
   */
  @NonNull
  public final ItemSettingRowBinding rowCache;

  @NonNull
  public final ItemSettingRowBinding rowClearAll;

  @NonNull
  public final ItemSettingRowBinding rowDock;

  @NonNull
  public final ItemSettingRowBinding rowDur;

  @NonNull
  public final ItemSettingRowBinding rowEndless;

  @NonNull
  public final ItemSettingRowBinding rowEq;

  @NonNull
  public final ItemSettingRowBinding rowFolders;

  @NonNull
  public final ItemSettingRowBinding rowGapless;

  @NonNull
  public final ItemSettingRowBinding rowHaptic;

  @NonNull
  public final ItemSettingRowBinding rowHd;

  @NonNull
  public final ItemSettingRowBinding rowMini;

  /**
   * Unlike most rows, this one is typed ItemSettingWideBinding, as are rowStartTab and rowTheme.
   * Swapping the include in the layout for the other row type means changing both this field's
   * type and the bind call in bind, or the wrapper will be built from the wrong member set.
   */
  @NonNull
  public final ItemSettingWideBinding rowNow;

  @NonNull
  public final ItemSettingRowBinding rowPause;

  @NonNull
  public final ItemSettingRowBinding rowPlayerSpecs;

  @NonNull
  public final ItemSettingRowBinding rowPlays;

  @NonNull
  public final ItemSettingRowBinding rowRescan;

  @NonNull
  public final ItemSettingRowBinding rowShort;

  @NonNull
  public final ItemSettingRowBinding rowSleep;

  @NonNull
  public final ItemSettingRowBinding rowSpecs;

  /**
   * One of the three rows bound with ItemSettingWideBinding instead of ItemSettingRowBinding.
   */
  @NonNull
  public final ItemSettingWideBinding rowStartTab;

  /**
   * The rowStream fields form a run that bind resolves in alphabetical order. Their order matters
   * only for which missing ID is reported first.
   */
  @NonNull
  public final ItemSettingRowBinding rowStreamBuffer;

  @NonNull
  public final ItemSettingRowBinding rowStreamCache;

  @NonNull
  public final ItemSettingRowBinding rowStreamCell;

  @NonNull
  public final ItemSettingRowBinding rowStreamCodec;

  @NonNull
  public final ItemSettingRowBinding rowStreamData;

  @NonNull
  public final ItemSettingRowBinding rowStreamQuota;

  @NonNull
  public final ItemSettingRowBinding rowStreamStart;

  @NonNull
  public final ItemSettingRowBinding rowStreamWifi;

  @NonNull
  public final ItemSettingRowBinding rowSwipe;

  /**
   * The last of the three rows wrapped with ItemSettingWideBinding. It is resolved after rowSwipe
   * and before the share views.
   */
  @NonNull
  public final ItemSettingWideBinding rowTheme;

  /**
   * A plain TextView, not a wrapped include. It is checked and stored as is, with no nested
   * binding step.
   */
  @NonNull
  public final TextView shareButton;

  @NonNull
  public final LinearLayout shareRow;

  @NonNull
  public final LinearLayout storageBody;

  @NonNull
  public final LinearLayout storageCard;

  @NonNull
  public final ItemSettingHeadBinding storageHead;

  @NonNull
  public final LinearLayout streamBody;

  @NonNull
  public final LinearLayout streamCard;

  @NonNull
  public final ItemSettingHeadBinding streamHead;

  /**
   * The screen's heading text; it is looked up by ID like every other child, not read from
   * rootView directly.
   */
  @NonNull
  public final TextView title;

  @NonNull
  public final TextView updatesButton;

  @NonNull
  public final TextView updatesVersion;

  /**
   * Receives views that bind has already found and checked as non-null, and only copies them into
   * fields. The parameters follow the same alphabetical sequence as the fields. The argument list
   * in bind must match it position by position, because many neighbours share a type and a swap
   * would still compile.
   */
  private FragmentSettingsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout aboutCard,
      @NonNull TextView aboutTitle, @NonNull TextView aboutVersion,
      @NonNull LinearLayout appearanceBody, @NonNull LinearLayout appearanceCard,
      @NonNull ItemSettingHeadBinding appearanceHead, @NonNull LinearLayout controlsBody,
      @NonNull LinearLayout controlsCard, @NonNull ItemSettingHeadBinding controlsHead,
      @NonNull LinearLayout customBody, @NonNull LinearLayout customCard,
      @NonNull ItemSettingHeadBinding customHead, @NonNull LinearLayout libraryBody,
      @NonNull LinearLayout libraryCard, @NonNull ItemSettingHeadBinding libraryHead,
      @NonNull ImageView linkFacebook, @NonNull ImageView linkGithub, @NonNull TextView linkPrivacy,
      @NonNull TextView linkTerms, @NonNull ImageView linkX, @NonNull LinearLayout playbackBody,
      @NonNull LinearLayout playbackCard, @NonNull ItemSettingHeadBinding playbackHead,
      @NonNull ItemSettingRowBinding rowCache, @NonNull ItemSettingRowBinding rowClearAll,
      @NonNull ItemSettingRowBinding rowDock, @NonNull ItemSettingRowBinding rowDur,
      @NonNull ItemSettingRowBinding rowEndless, @NonNull ItemSettingRowBinding rowEq,
      @NonNull ItemSettingRowBinding rowFolders, @NonNull ItemSettingRowBinding rowGapless,
      @NonNull ItemSettingRowBinding rowHaptic, @NonNull ItemSettingRowBinding rowHd,
      @NonNull ItemSettingRowBinding rowMini, @NonNull ItemSettingWideBinding rowNow,
      @NonNull ItemSettingRowBinding rowPause, @NonNull ItemSettingRowBinding rowPlayerSpecs,
      @NonNull ItemSettingRowBinding rowPlays, @NonNull ItemSettingRowBinding rowRescan,
      @NonNull ItemSettingRowBinding rowShort, @NonNull ItemSettingRowBinding rowSleep,
      @NonNull ItemSettingRowBinding rowSpecs, @NonNull ItemSettingWideBinding rowStartTab,
      @NonNull ItemSettingRowBinding rowStreamBuffer, @NonNull ItemSettingRowBinding rowStreamCache,
      @NonNull ItemSettingRowBinding rowStreamCell, @NonNull ItemSettingRowBinding rowStreamCodec,
      @NonNull ItemSettingRowBinding rowStreamData, @NonNull ItemSettingRowBinding rowStreamQuota,
      @NonNull ItemSettingRowBinding rowStreamStart, @NonNull ItemSettingRowBinding rowStreamWifi,
      @NonNull ItemSettingRowBinding rowSwipe, @NonNull ItemSettingWideBinding rowTheme,
      @NonNull TextView shareButton, @NonNull LinearLayout shareRow,
      @NonNull LinearLayout storageBody, @NonNull LinearLayout storageCard,
      @NonNull ItemSettingHeadBinding storageHead, @NonNull LinearLayout streamBody,
      @NonNull LinearLayout streamCard, @NonNull ItemSettingHeadBinding streamHead,
      @NonNull TextView title, @NonNull TextView updatesButton, @NonNull TextView updatesVersion) {
    // Plain field assignments with no validation. The non-null guarantee comes entirely from the
    // checks in bind.
    this.rootView = rootView;
    this.aboutCard = aboutCard;
    this.aboutTitle = aboutTitle;
    this.aboutVersion = aboutVersion;
    this.appearanceBody = appearanceBody;
    this.appearanceCard = appearanceCard;
    this.appearanceHead = appearanceHead;
    this.controlsBody = controlsBody;
    this.controlsCard = controlsCard;
    this.controlsHead = controlsHead;
    this.customBody = customBody;
    this.customCard = customCard;
    this.customHead = customHead;
    this.libraryBody = libraryBody;
    this.libraryCard = libraryCard;
    this.libraryHead = libraryHead;
    this.linkFacebook = linkFacebook;
    this.linkGithub = linkGithub;
    this.linkPrivacy = linkPrivacy;
    this.linkTerms = linkTerms;
    this.linkX = linkX;
    this.playbackBody = playbackBody;
    this.playbackCard = playbackCard;
    this.playbackHead = playbackHead;
    this.rowCache = rowCache;
    this.rowClearAll = rowClearAll;
    this.rowDock = rowDock;
    this.rowDur = rowDur;
    this.rowEndless = rowEndless;
    this.rowEq = rowEq;
    this.rowFolders = rowFolders;
    this.rowGapless = rowGapless;
    this.rowHaptic = rowHaptic;
    this.rowHd = rowHd;
    this.rowMini = rowMini;
    this.rowNow = rowNow;
    this.rowPause = rowPause;
    this.rowPlayerSpecs = rowPlayerSpecs;
    this.rowPlays = rowPlays;
    this.rowRescan = rowRescan;
    this.rowShort = rowShort;
    this.rowSleep = rowSleep;
    this.rowSpecs = rowSpecs;
    this.rowStartTab = rowStartTab;
    this.rowStreamBuffer = rowStreamBuffer;
    this.rowStreamCache = rowStreamCache;
    this.rowStreamCell = rowStreamCell;
    this.rowStreamCodec = rowStreamCodec;
    this.rowStreamData = rowStreamData;
    this.rowStreamQuota = rowStreamQuota;
    this.rowStreamStart = rowStreamStart;
    this.rowStreamWifi = rowStreamWifi;
    this.rowSwipe = rowSwipe;
    this.rowTheme = rowTheme;
    this.shareButton = shareButton;
    this.shareRow = shareRow;
    this.storageBody = storageBody;
    this.storageCard = storageCard;
    this.storageHead = storageHead;
    this.streamBody = streamBody;
    this.streamCard = streamCard;
    this.streamHead = streamHead;
    this.title = title;
    this.updatesButton = updatesButton;
    this.updatesVersion = updatesVersion;
  }

  /**
   * Returns the LinearLayout that bind cast from its argument. A fragment can return it from
   * onCreateView to show this layout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload that inflates with no parent and no attachment. Because no parent is
   * given, LayoutInflater cannot build parent-specific LayoutParams, so the root element's layout_
   * attributes are not applied until the view is added somewhere.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent set to true, parent must be non-null, because it is dereferenced for
   * addView.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here even when the caller asks to attach. With true,
    // LayoutInflater.inflate returns the parent instead of the inflated root, and bind would then
    // search the wrong view. Passing parent still lets the inflater build LayoutParams that match
    // it.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Attachment is done by hand after inflation so that root keeps pointing at the inflated
    // layout. addView runs before bind, so a bind failure leaves the view already added to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // The outcome of bind is returned unchanged, including its NullPointerException when a
    // required child is missing.
    return bind(root);
  }

  /**
   * Wraps a view tree that already exists. Every required ID is looked up in a fixed order, and
   * the first one not found stops the sequence. Nested includes are wrapped as they are found, and
   * the result is built only after all lookups pass.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the ID that failed
    // and the error path can name it.
    int id;
    // A labeled block used as a single exit for every failed lookup. Each break skips the
    // remaining lookups and the return, landing on the exception code below the block.
    missingId: {
      id = R.id.aboutCard;
      // findChildViewById is generic, so the result is cast to the declared local type at this
      // assignment. A view of the wrong class under this ID throws ClassCastException here instead
      // of being reported as missing.
      LinearLayout aboutCard = ViewBindings.findChildViewById(rootView, id);
      // A null result means no view with this ID was found under rootView. Control then leaves the
      // block with id still set to R.id.aboutCard.
      if (aboutCard == null) {
        break missingId;
      }

      id = R.id.aboutTitle;
      TextView aboutTitle = ViewBindings.findChildViewById(rootView, id);
      if (aboutTitle == null) {
        break missingId;
      }

      id = R.id.aboutVersion;
      TextView aboutVersion = ViewBindings.findChildViewById(rootView, id);
      if (aboutVersion == null) {
        break missingId;
      }

      id = R.id.appearanceBody;
      LinearLayout appearanceBody = ViewBindings.findChildViewById(rootView, id);
      if (appearanceBody == null) {
        break missingId;
      }

      id = R.id.appearanceCard;
      LinearLayout appearanceCard = ViewBindings.findChildViewById(rootView, id);
      if (appearanceCard == null) {
        break missingId;
      }

      id = R.id.appearanceHead;
      // Included sub-layouts are fetched as plain View, because the binding class wraps them and
      // the exact root class does not matter at this point.
      View appearanceHead = ViewBindings.findChildViewById(rootView, id);
      if (appearanceHead == null) {
        break missingId;
      }
      // Wrapping happens right after the null check and before the next ID is tried. This nested
      // bind is therefore the only point where failures inside the included header can surface
      // during this sequence.
      ItemSettingHeadBinding binding_appearanceHead = ItemSettingHeadBinding.bind(appearanceHead);

      id = R.id.controlsBody;
      LinearLayout controlsBody = ViewBindings.findChildViewById(rootView, id);
      if (controlsBody == null) {
        break missingId;
      }

      id = R.id.controlsCard;
      LinearLayout controlsCard = ViewBindings.findChildViewById(rootView, id);
      if (controlsCard == null) {
        break missingId;
      }

      id = R.id.controlsHead;
      View controlsHead = ViewBindings.findChildViewById(rootView, id);
      if (controlsHead == null) {
        break missingId;
      }
      ItemSettingHeadBinding binding_controlsHead = ItemSettingHeadBinding.bind(controlsHead);

      id = R.id.customBody;
      LinearLayout customBody = ViewBindings.findChildViewById(rootView, id);
      if (customBody == null) {
        break missingId;
      }

      id = R.id.customCard;
      LinearLayout customCard = ViewBindings.findChildViewById(rootView, id);
      if (customCard == null) {
        break missingId;
      }

      id = R.id.customHead;
      View customHead = ViewBindings.findChildViewById(rootView, id);
      if (customHead == null) {
        break missingId;
      }
      ItemSettingHeadBinding binding_customHead = ItemSettingHeadBinding.bind(customHead);

      id = R.id.libraryBody;
      LinearLayout libraryBody = ViewBindings.findChildViewById(rootView, id);
      if (libraryBody == null) {
        break missingId;
      }

      id = R.id.libraryCard;
      LinearLayout libraryCard = ViewBindings.findChildViewById(rootView, id);
      if (libraryCard == null) {
        break missingId;
      }

      id = R.id.libraryHead;
      View libraryHead = ViewBindings.findChildViewById(rootView, id);
      if (libraryHead == null) {
        break missingId;
      }
      ItemSettingHeadBinding binding_libraryHead = ItemSettingHeadBinding.bind(libraryHead);

      // The three link image views are requested as ImageView, and the two link text views as
      // TextView. The local type fixes the cast applied to each result.
      id = R.id.linkFacebook;
      ImageView linkFacebook = ViewBindings.findChildViewById(rootView, id);
      if (linkFacebook == null) {
        break missingId;
      }

      id = R.id.linkGithub;
      ImageView linkGithub = ViewBindings.findChildViewById(rootView, id);
      if (linkGithub == null) {
        break missingId;
      }

      id = R.id.linkPrivacy;
      TextView linkPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (linkPrivacy == null) {
        break missingId;
      }

      id = R.id.linkTerms;
      TextView linkTerms = ViewBindings.findChildViewById(rootView, id);
      if (linkTerms == null) {
        break missingId;
      }

      id = R.id.linkX;
      ImageView linkX = ViewBindings.findChildViewById(rootView, id);
      if (linkX == null) {
        break missingId;
      }

      id = R.id.playbackBody;
      LinearLayout playbackBody = ViewBindings.findChildViewById(rootView, id);
      if (playbackBody == null) {
        break missingId;
      }

      id = R.id.playbackCard;
      LinearLayout playbackCard = ViewBindings.findChildViewById(rootView, id);
      if (playbackCard == null) {
        break missingId;
      }

      id = R.id.playbackHead;
      View playbackHead = ViewBindings.findChildViewById(rootView, id);
      if (playbackHead == null) {
        break missingId;
      }
      ItemSettingHeadBinding binding_playbackHead = ItemSettingHeadBinding.bind(playbackHead);

      // Rows follow the same two-step pattern as headers: find the included root by ID, then wrap
      // it. For example, if R.id.rowCache exists but R.id.rowClearAll does not, binding_rowCache
      // is built, and the break happens on the next lookup with id equal to R.id.rowClearAll.
      id = R.id.rowCache;
      View rowCache = ViewBindings.findChildViewById(rootView, id);
      if (rowCache == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowCache = ItemSettingRowBinding.bind(rowCache);

      id = R.id.rowClearAll;
      View rowClearAll = ViewBindings.findChildViewById(rootView, id);
      if (rowClearAll == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowClearAll = ItemSettingRowBinding.bind(rowClearAll);

      id = R.id.rowDock;
      View rowDock = ViewBindings.findChildViewById(rootView, id);
      if (rowDock == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowDock = ItemSettingRowBinding.bind(rowDock);

      id = R.id.rowDur;
      View rowDur = ViewBindings.findChildViewById(rootView, id);
      if (rowDur == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowDur = ItemSettingRowBinding.bind(rowDur);

      id = R.id.rowEndless;
      View rowEndless = ViewBindings.findChildViewById(rootView, id);
      if (rowEndless == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowEndless = ItemSettingRowBinding.bind(rowEndless);

      id = R.id.rowEq;
      View rowEq = ViewBindings.findChildViewById(rootView, id);
      if (rowEq == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowEq = ItemSettingRowBinding.bind(rowEq);

      id = R.id.rowFolders;
      View rowFolders = ViewBindings.findChildViewById(rootView, id);
      if (rowFolders == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowFolders = ItemSettingRowBinding.bind(rowFolders);

      id = R.id.rowGapless;
      View rowGapless = ViewBindings.findChildViewById(rootView, id);
      if (rowGapless == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowGapless = ItemSettingRowBinding.bind(rowGapless);

      id = R.id.rowHaptic;
      View rowHaptic = ViewBindings.findChildViewById(rootView, id);
      if (rowHaptic == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowHaptic = ItemSettingRowBinding.bind(rowHaptic);

      id = R.id.rowHd;
      View rowHd = ViewBindings.findChildViewById(rootView, id);
      if (rowHd == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowHd = ItemSettingRowBinding.bind(rowHd);

      id = R.id.rowMini;
      View rowMini = ViewBindings.findChildViewById(rootView, id);
      if (rowMini == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowMini = ItemSettingRowBinding.bind(rowMini);

      // This lookup uses ItemSettingWideBinding to match the field type, while its neighbours use
      // ItemSettingRowBinding.
      id = R.id.rowNow;
      View rowNow = ViewBindings.findChildViewById(rootView, id);
      if (rowNow == null) {
        break missingId;
      }
      ItemSettingWideBinding binding_rowNow = ItemSettingWideBinding.bind(rowNow);

      id = R.id.rowPause;
      View rowPause = ViewBindings.findChildViewById(rootView, id);
      if (rowPause == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowPause = ItemSettingRowBinding.bind(rowPause);

      id = R.id.rowPlayerSpecs;
      View rowPlayerSpecs = ViewBindings.findChildViewById(rootView, id);
      if (rowPlayerSpecs == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowPlayerSpecs = ItemSettingRowBinding.bind(rowPlayerSpecs);

      id = R.id.rowPlays;
      View rowPlays = ViewBindings.findChildViewById(rootView, id);
      if (rowPlays == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowPlays = ItemSettingRowBinding.bind(rowPlays);

      id = R.id.rowRescan;
      View rowRescan = ViewBindings.findChildViewById(rootView, id);
      if (rowRescan == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowRescan = ItemSettingRowBinding.bind(rowRescan);

      id = R.id.rowShort;
      View rowShort = ViewBindings.findChildViewById(rootView, id);
      if (rowShort == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowShort = ItemSettingRowBinding.bind(rowShort);

      id = R.id.rowSleep;
      View rowSleep = ViewBindings.findChildViewById(rootView, id);
      if (rowSleep == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowSleep = ItemSettingRowBinding.bind(rowSleep);

      id = R.id.rowSpecs;
      View rowSpecs = ViewBindings.findChildViewById(rootView, id);
      if (rowSpecs == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowSpecs = ItemSettingRowBinding.bind(rowSpecs);

      // The second row wrapped with ItemSettingWideBinding, taken in alphabetical turn between
      // rowSpecs and the rowStream group.
      id = R.id.rowStartTab;
      View rowStartTab = ViewBindings.findChildViewById(rootView, id);
      if (rowStartTab == null) {
        break missingId;
      }
      ItemSettingWideBinding binding_rowStartTab = ItemSettingWideBinding.bind(rowStartTab);

      // The rowStream rows are resolved one after another. A layout missing several of them
      // reports only the first one in this order, which here is R.id.rowStreamBuffer.
      id = R.id.rowStreamBuffer;
      View rowStreamBuffer = ViewBindings.findChildViewById(rootView, id);
      if (rowStreamBuffer == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowStreamBuffer = ItemSettingRowBinding.bind(rowStreamBuffer);

      id = R.id.rowStreamCache;
      View rowStreamCache = ViewBindings.findChildViewById(rootView, id);
      if (rowStreamCache == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowStreamCache = ItemSettingRowBinding.bind(rowStreamCache);

      id = R.id.rowStreamCell;
      View rowStreamCell = ViewBindings.findChildViewById(rootView, id);
      if (rowStreamCell == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowStreamCell = ItemSettingRowBinding.bind(rowStreamCell);

      id = R.id.rowStreamCodec;
      View rowStreamCodec = ViewBindings.findChildViewById(rootView, id);
      if (rowStreamCodec == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowStreamCodec = ItemSettingRowBinding.bind(rowStreamCodec);

      id = R.id.rowStreamData;
      View rowStreamData = ViewBindings.findChildViewById(rootView, id);
      if (rowStreamData == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowStreamData = ItemSettingRowBinding.bind(rowStreamData);

      id = R.id.rowStreamQuota;
      View rowStreamQuota = ViewBindings.findChildViewById(rootView, id);
      if (rowStreamQuota == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowStreamQuota = ItemSettingRowBinding.bind(rowStreamQuota);

      id = R.id.rowStreamStart;
      View rowStreamStart = ViewBindings.findChildViewById(rootView, id);
      if (rowStreamStart == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowStreamStart = ItemSettingRowBinding.bind(rowStreamStart);

      id = R.id.rowStreamWifi;
      View rowStreamWifi = ViewBindings.findChildViewById(rootView, id);
      if (rowStreamWifi == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowStreamWifi = ItemSettingRowBinding.bind(rowStreamWifi);

      id = R.id.rowSwipe;
      View rowSwipe = ViewBindings.findChildViewById(rootView, id);
      if (rowSwipe == null) {
        break missingId;
      }
      ItemSettingRowBinding binding_rowSwipe = ItemSettingRowBinding.bind(rowSwipe);

      // The third and last row wrapped with ItemSettingWideBinding.
      id = R.id.rowTheme;
      View rowTheme = ViewBindings.findChildViewById(rootView, id);
      if (rowTheme == null) {
        break missingId;
      }
      ItemSettingWideBinding binding_rowTheme = ItemSettingWideBinding.bind(rowTheme);

      // From here on the remaining views are plain widgets or containers and need no nested
      // wrapping.
      id = R.id.shareButton;
      TextView shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.shareRow;
      LinearLayout shareRow = ViewBindings.findChildViewById(rootView, id);
      if (shareRow == null) {
        break missingId;
      }

      id = R.id.storageBody;
      LinearLayout storageBody = ViewBindings.findChildViewById(rootView, id);
      if (storageBody == null) {
        break missingId;
      }

      id = R.id.storageCard;
      LinearLayout storageCard = ViewBindings.findChildViewById(rootView, id);
      if (storageCard == null) {
        break missingId;
      }

      // The last section header to be wrapped. Sections are handled in alphabetical order by name,
      // not in their order on screen.
      id = R.id.storageHead;
      View storageHead = ViewBindings.findChildViewById(rootView, id);
      if (storageHead == null) {
        break missingId;
      }
      ItemSettingHeadBinding binding_storageHead = ItemSettingHeadBinding.bind(storageHead);

      id = R.id.streamBody;
      LinearLayout streamBody = ViewBindings.findChildViewById(rootView, id);
      if (streamBody == null) {
        break missingId;
      }

      id = R.id.streamCard;
      LinearLayout streamCard = ViewBindings.findChildViewById(rootView, id);
      if (streamCard == null) {
        break missingId;
      }

      id = R.id.streamHead;
      View streamHead = ViewBindings.findChildViewById(rootView, id);
      if (streamHead == null) {
        break missingId;
      }
      ItemSettingHeadBinding binding_streamHead = ItemSettingHeadBinding.bind(streamHead);

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.updatesButton;
      TextView updatesButton = ViewBindings.findChildViewById(rootView, id);
      if (updatesButton == null) {
        break missingId;
      }

      // The final required lookup. Passing it is the only way to reach the constructor call below.
      id = R.id.updatesVersion;
      TextView updatesVersion = ViewBindings.findChildViewById(rootView, id);
      if (updatesVersion == null) {
        break missingId;
      }

      // The cast of rootView runs only after every child lookup has passed. A layout whose root is
      // not a LinearLayout therefore fails with ClassCastException here, and only when all
      // children are present. Every header, row and wide entry is passed as its binding wrapper;
      // the rest go through as the views that were found.
      return new FragmentSettingsBinding((LinearLayout) rootView, aboutCard, aboutTitle,
          aboutVersion, appearanceBody, appearanceCard, binding_appearanceHead, controlsBody,
          controlsCard, binding_controlsHead, customBody, customCard, binding_customHead,
          libraryBody, libraryCard, binding_libraryHead, linkFacebook, linkGithub, linkPrivacy,
          linkTerms, linkX, playbackBody, playbackCard, binding_playbackHead, binding_rowCache,
          binding_rowClearAll, binding_rowDock, binding_rowDur, binding_rowEndless, binding_rowEq,
          binding_rowFolders, binding_rowGapless, binding_rowHaptic, binding_rowHd, binding_rowMini,
          binding_rowNow, binding_rowPause, binding_rowPlayerSpecs, binding_rowPlays,
          binding_rowRescan, binding_rowShort, binding_rowSleep, binding_rowSpecs,
          binding_rowStartTab, binding_rowStreamBuffer, binding_rowStreamCache,
          binding_rowStreamCell, binding_rowStreamCodec, binding_rowStreamData,
          binding_rowStreamQuota, binding_rowStreamStart, binding_rowStreamWifi, binding_rowSwipe,
          binding_rowTheme, shareButton, shareRow, storageBody, storageCard, binding_storageHead,
          streamBody, streamCard, binding_streamHead, title, updatesButton, updatesVersion);
    }
    // Reached only through a break, so id holds the ID that was not found. getResourceName turns
    // it into the qualified package:type/entry name, and a missing R.id.linkTerms is reported by
    // that entry's name, not as a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is thrown, not returned as null, so callers never need a null check on the
    // result. The message joins a fixed prefix with the name resolved above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
