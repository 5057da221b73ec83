/*
 * Binds the confirm dialog layout, exposing its three buttons, button row, content and loader
 * rows, title, description and process texts, error and ok images, dialog and scrim frames, and
 * the root again as mainViewWindow. inflate creates the tree and passes it to bind, which resolves
 * the thirteen child ids in a fixed order; only if all are found does it build the binding,
 * otherwise it throws naming the first absent id. Every field of a returned binding is therefore
 * non-null.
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

public final class DialogV3ConfirmBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonClose;

  @NonNull
  public final Button buttonOk;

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
   * mainViewWindow is the same object as the root returned by getRoot.
   */
  @NonNull
  public final FrameBaseLayout mainViewWindow;

  /**
   * ok is an ImageView bound from id ok, distinct from the buttonOk Button bound from button_ok.
   */
  @NonNull
  public final ImageView ok;

  @NonNull
  public final TextView process;

  @NonNull
  public final FrameLayout scrim;

  @NonNull
  public final TextView title;

  private DialogV3ConfirmBinding(@NonNull FrameBaseLayout rootView, @NonNull Button buttonCancel,
      @NonNull Button buttonClose, @NonNull Button buttonOk, @NonNull LinearLayout buttons,
      @NonNull LinearLayout content, @NonNull TextView description, @NonNull FrameLayout dialog,
      @NonNull ImageView error, @NonNull LinearLayout loader,
      @NonNull FrameBaseLayout mainViewWindow, @NonNull ImageView ok, @NonNull TextView process,
      @NonNull FrameLayout scrim, @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonClose = buttonClose;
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
    this.title = title;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogV3ConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogV3ConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; when attachToParent is true, the root is added to parent
    // afterwards, which requires parent to be non-null, and bind receives the same root on both
    // paths.
    View root = inflater.inflate(R.layout.dialog_v3_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogV3ConfirmBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The order of these lookups decides which name the exception carries: with both loader and
    // title absent, id is loader at the break, so loader is reported and title is never searched.
    missingId: {
      id = R.id.button_cancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.button_close;
      Button buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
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

      // The root is not searched by findChildViewById, so mainViewWindow comes from a cast of the
      // root instead of an id lookup; the cast throws ClassCastException if the root is another
      // type.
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

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root reaches the constructor twice, as rootView and as mainViewWindow.
      return new DialogV3ConfirmBinding((FrameBaseLayout) rootView, buttonCancel, buttonClose,
          buttonOk, buttons, content, description, dialog, error, loader, mainViewWindow, ok,
          process, scrim, title);
    }
    // getResourceName converts the failing numeric id into a readable resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
