/*
 * Gives typed access to the views of the dialog_network_connection_error layout, including a
 * VerticalList, a RelativeLayout scrim and several text views. inflate builds the tree and passes
 * its root to bind; bind looks up each required child by ID in a fixed order and returns a binding
 * only when all are present. The first absent ID is reported by name in a NullPointerException,
 * and the root itself fills the main field.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.a24h.widgets.VerticalList;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DialogNetworkConnectionErrorBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout buttons;

  @NonNull
  public final TextView description;

  /**
   * Typed as the project's VerticalList; a view under the listView ID of any other class fails
   * with ClassCastException during bind.
   */
  @NonNull
  public final VerticalList listView;

  @NonNull
  public final ImageView logoShow1;

  /**
   * Same object as rootView; bind casts the root to fill it.
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final TextView name;

  @NonNull
  public final FrameLayout preview;

  /**
   * Declared as a RelativeLayout here, unlike the FrameLayout scrim of the confirm dialogs, so
   * bind expects that class under the scrim ID in this layout.
   */
  @NonNull
  public final RelativeLayout scrim;

  @NonNull
  public final TextView subName;

  private DialogNetworkConnectionErrorBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FrameLayout buttons, @NonNull TextView description, @NonNull VerticalList listView,
      @NonNull ImageView logoShow1, @NonNull FrameBaseLayout main, @NonNull TextView name,
      @NonNull FrameLayout preview, @NonNull RelativeLayout scrim, @NonNull TextView subName) {
    this.rootView = rootView;
    this.buttons = buttons;
    this.description = description;
    this.listView = listView;
    this.logoShow1 = logoShow1;
    this.main = main;
    this.name = name;
    this.preview = preview;
    this.scrim = scrim;
    this.subName = subName;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNetworkConnectionErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNetworkConnectionErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the new layout root rather than parent;
    // attaching is done afterwards by addView, which needs a non-null parent when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.dialog_network_connection_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNetworkConnectionErrorBinding bind(@NonNull View rootView) {
    int id;
    // id keeps the value of the lookup that returned null, because the break leaves the block
    // before it is overwritten; lookups follow field order, so with buttons and subName both
    // missing the message names buttons.
    missingId: {
      id = R.id.buttons;
      FrameLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.listView;
      // findChildViewById returns a generic type, so the cast to VerticalList happens at this
      // assignment.
      VerticalList listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.logoShow1;
      ImageView logoShow1 = ViewBindings.findChildViewById(rootView, id);
      if (logoShow1 == null) {
        break missingId;
      }

      // A root that is not a FrameBaseLayout fails here with ClassCastException, before name,
      // preview, scrim and subName are checked.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.preview;
      FrameLayout preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.scrim;
      RelativeLayout scrim = ViewBindings.findChildViewById(rootView, id);
      if (scrim == null) {
        break missingId;
      }

      id = R.id.subName;
      TextView subName = ViewBindings.findChildViewById(rootView, id);
      if (subName == null) {
        break missingId;
      }

      // Reached only after all eight lookups have returned non-null views.
      return new DialogNetworkConnectionErrorBinding((FrameBaseLayout) rootView, buttons,
          description, listView, logoShow1, main, name, preview, scrim, subName);
    }
    // getResourceName expands the numeric ID into package:type/entry form for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
