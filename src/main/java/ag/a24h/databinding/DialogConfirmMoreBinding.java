/*
 * Gives typed access to the views of the dialog_confirm_more layout, which holds the same views as
 * the confirm-list dialog plus three buttons and their LinearLayout container. inflate creates the
 * tree and passes its root to bind; bind looks up each child by ID in a fixed order and builds the
 * binding only if all are found. The first missing ID aborts binding with a NullPointerException
 * naming that ID, and the root itself fills mainViewWindow.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DialogConfirmMoreBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  /**
   * Found under the button_close ID; bind maps each underscored ID to a camel-case field in the
   * same way, such as button_more to buttonMore.
   */
  @NonNull
  public final Button buttonClose;

  @NonNull
  public final Button buttonMore;

  @NonNull
  public final Button buttonOk;

  /**
   * Looked up separately from the three buttons; bind does not check whether the buttons sit
   * inside it.
   */
  @NonNull
  public final LinearLayout buttons;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView description;

  @NonNull
  public final FrameLayout dialog;

  @NonNull
  public final ImageView error;

  @NonNull
  public final LinearLayout loader;

  /**
   * Not looked up: bind assigns the root view, so this and getRoot return the same object.
   */
  @NonNull
  public final FrameBaseLayout mainViewWindow;

  @NonNull
  public final ImageView ok;

  @NonNull
  public final TextView process;

  @NonNull
  public final FrameLayout scrim;

  @NonNull
  public final FrameLayout scrim1;

  @NonNull
  public final TextView title;

  private DialogConfirmMoreBinding(@NonNull FrameBaseLayout rootView, @NonNull Button buttonClose,
      @NonNull Button buttonMore, @NonNull Button buttonOk, @NonNull LinearLayout buttons,
      @NonNull LinearLayout content, @NonNull TextView description, @NonNull FrameLayout dialog,
      @NonNull ImageView error, @NonNull LinearLayout loader, @NonNull FrameBaseLayout mainViewWindow,
      @NonNull ImageView ok, @NonNull TextView process, @NonNull FrameLayout scrim,
      @NonNull FrameLayout scrim1, @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.buttonMore = buttonMore;
    this.buttonOk = buttonOk;
    this.buttons = buttons;
    this.content = content;
    this.description = description;
    this.dialog = dialog;
    this.error = error;
    this.loader = loader;
    this.mainViewWindow = mainViewWindow;
    this.ok = ok;
    this.process = process;
    this.scrim = scrim;
    this.scrim1 = scrim1;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConfirmMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConfirmMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so inflate returns the new layout root rather than parent; bind
    // needs that root. When attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.dialog_confirm_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConfirmMoreBinding bind(@NonNull View rootView) {
    // Holds the last ID tried; leaving the labeled block with break keeps it, so the message after
    // the block names exactly the view that failed.
    int id;
    // Order matters for error reporting: if both button_ok and title are missing, the exception
    // names button_ok, because it is checked first.
    missingId: {
      id = R.id.button_close;
      // findChildViewById returns a generic type, so a view with this ID that is not a Button
      // fails with ClassCastException here rather than taking the missing-ID path.
      Button buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.button_more;
      Button buttonMore = ViewBindings.findChildViewById(rootView, id);
      if (buttonMore == null) {
        break missingId;
      }

      id = R.id.button_ok;
      Button buttonOk = ViewBindings.findChildViewById(rootView, id);
      if (buttonOk == null) {
        break missingId;
      }

      id = R.id.buttons;
      LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.dialog;
      FrameLayout dialog = ViewBindings.findChildViewById(rootView, id);
      if (dialog == null) {
        break missingId;
      }

      id = R.id.error;
      ImageView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.loader;
      LinearLayout loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      // The cast also makes a non-FrameBaseLayout root fail with ClassCastException before the
      // remaining lookups run.
      FrameBaseLayout mainViewWindow = (FrameBaseLayout) rootView;

      id = R.id.ok;
      ImageView ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      id = R.id.process;
      TextView process = ViewBindings.findChildViewById(rootView, id);
      if (process == null) {
        break missingId;
      }

      id = R.id.scrim;
      FrameLayout scrim = ViewBindings.findChildViewById(rootView, id);
      if (scrim == null) {
        break missingId;
      }

      id = R.id.scrim1;
      FrameLayout scrim1 = ViewBindings.findChildViewById(rootView, id);
      if (scrim1 == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Only reached once all fifteen lookups have returned non-null views.
      return new DialogConfirmMoreBinding((FrameBaseLayout) rootView, buttonClose, buttonMore,
          buttonOk, buttons, content, description, dialog, error, loader, mainViewWindow, ok,
          process, scrim, scrim1, title);
    }
    // getResourceName expands the numeric ID into its package:type/entry form so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
