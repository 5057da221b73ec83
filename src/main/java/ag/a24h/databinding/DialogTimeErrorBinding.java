/*
 * Binds the time-error dialog layout: a FrameBaseLayout root with a buttons frame, a preview
 * frame, a logo image, a name text, six description texts and a VerticalList. Callers inflate it
 * or pass an existing view to bind, which looks up the eleven child ids in declaration order and
 * constructs the binding only when every one is found. A missing id ends the lookup at once and
 * raises a NullPointerException naming it, so later views are never searched. The root is also
 * exposed as main.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DialogTimeErrorBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout buttons;

  @NonNull
  public final TextView description1;

  /**
   * description21 and description22 map to the ids description2_1 and description2_2; the
   * underscore is dropped in the field names.
   */
  @NonNull
  public final TextView description21;

  @NonNull
  public final TextView description22;

  @NonNull
  public final TextView description3;

  @NonNull
  public final TextView description31;

  @NonNull
  public final TextView description32;

  /**
   * bind assigns whatever view carries the listView id to this type, so the layout must use
   * VerticalList or a subclass there or the assignment throws ClassCastException.
   */
  @NonNull
  public final VerticalList listView;

  @NonNull
  public final ImageView logoShow1;

  /**
   * main and rootView refer to the same view object.
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final TextView name;

  @NonNull
  public final FrameLayout preview;

  private DialogTimeErrorBinding(@NonNull FrameBaseLayout rootView, @NonNull FrameLayout buttons,
      @NonNull TextView description1, @NonNull TextView description21,
      @NonNull TextView description22, @NonNull TextView description3,
      @NonNull TextView description31, @NonNull TextView description32,
      @NonNull VerticalList listView, @NonNull ImageView logoShow1, @NonNull FrameBaseLayout main,
      @NonNull TextView name, @NonNull FrameLayout preview) {
    this.rootView = rootView;
    this.buttons = buttons;
    this.description1 = description1;
    this.description21 = description21;
    this.description22 = description22;
    this.description3 = description3;
    this.description31 = description31;
    this.description32 = description32;
    this.listView = listView;
    this.logoShow1 = logoShow1;
    this.main = main;
    this.name = name;
    this.preview = preview;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTimeErrorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTimeErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but not attaching lets the root take layout params from that parent while
    // bind runs on the same root either way; attachToParent true requires parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_time_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTimeErrorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Because id is reassigned before each lookup, a layout lacking both description3 and preview
    // would report description3, the earlier of the two.
    missingId: {
      id = R.id.buttons;
      FrameLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.description1;
      TextView description1 = ViewBindings.findChildViewById(rootView, id);
      if (description1 == null) {
        break missingId;
      }

      id = R.id.description2_1;
      TextView description21 = ViewBindings.findChildViewById(rootView, id);
      if (description21 == null) {
        break missingId;
      }

      id = R.id.description2_2;
      TextView description22 = ViewBindings.findChildViewById(rootView, id);
      if (description22 == null) {
        break missingId;
      }

      id = R.id.description3;
      TextView description3 = ViewBindings.findChildViewById(rootView, id);
      if (description3 == null) {
        break missingId;
      }

      id = R.id.description3_1;
      TextView description31 = ViewBindings.findChildViewById(rootView, id);
      if (description31 == null) {
        break missingId;
      }

      id = R.id.description3_2;
      TextView description32 = ViewBindings.findChildViewById(rootView, id);
      if (description32 == null) {
        break missingId;
      }

      id = R.id.listView;
      VerticalList listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.logoShow1;
      ImageView logoShow1 = ViewBindings.findChildViewById(rootView, id);
      if (logoShow1 == null) {
        break missingId;
      }

      // The root cannot be found by a child search, so main is cast from it and no break is
      // possible at this step.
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

      // The root is passed twice, as rootView and as main.
      return new DialogTimeErrorBinding((FrameBaseLayout) rootView, buttons, description1,
          description21, description22, description3, description31, description32, listView,
          logoShow1, main, name, preview);
    }
    // The message reads the resource name of the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
