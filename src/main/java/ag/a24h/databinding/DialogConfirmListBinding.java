/*
 * Gives typed access to the views of the dialog_confirm_list layout. inflate builds the view tree
 * and hands its root to bind, which finds each required child by ID and stores them in final
 * fields next to the root. Lookups stop at the first absent ID, which is reported by resource name
 * in a NullPointerException, so a partly filled binding is never returned. The root itself also
 * serves as mainViewWindow.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DialogConfirmListBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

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
   * Same object as rootView; bind casts the root to fill it instead of searching for a child.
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

  private DialogConfirmListBinding(@NonNull FrameBaseLayout rootView, @NonNull LinearLayout content,
      @NonNull TextView description, @NonNull FrameLayout dialog, @NonNull ImageView error,
      @NonNull LinearLayout loader, @NonNull FrameBaseLayout mainViewWindow, @NonNull ImageView ok,
      @NonNull TextView process, @NonNull FrameLayout scrim, @NonNull FrameLayout scrim1,
      @NonNull TextView title) {
    this.rootView = rootView;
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
  public static DialogConfirmListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConfirmListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attachToRoot is false so the returned view is the
    // layout root, not parent, which bind needs. A true attachToParent with a null parent throws
    // from addView.
    View root = inflater.inflate(R.layout.dialog_confirm_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConfirmListBinding bind(@NonNull View rootView) {
    // Tracks the ID currently being looked up; on a null result the labeled block is left with id
    // still holding that ID, and the code after the block names it in the error.
    int id;
    // Lookups run in the order below, so when several views are missing only the first in this
    // order is reported: with description and title both absent, the message names description.
    missingId: {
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

      // Taken from the root by cast, not by lookup, so a root that is not a FrameBaseLayout fails
      // with ClassCastException before ok, process and the rest are checked.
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

      // Reached only when every lookup succeeded; rootView and mainViewWindow are the same object.
      return new DialogConfirmListBinding((FrameBaseLayout) rootView, content, description, dialog,
          error, loader, mainViewWindow, ok, process, scrim, scrim1, title);
    }
    // Reached only through a break; getResourceName turns the numeric ID into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
