/*
 * Gives typed access to the views of the dialog_password_access layout: two buttons, text and
 * image views, a LinearLayout under the inputPhone ID, loader and success frames, and eight value
 * text views. inflate builds the tree and passes its root to bind, which looks up each required
 * child by ID in a fixed order. The first absent ID stops binding with a NullPointerException
 * naming it. The root itself fills the main field.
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

public final class DialogPasswordAccessBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final Button btnExit;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView ico;

  @NonNull
  public final LinearLayout inputPhone;

  /**
   * Field name comes from the loader_frame ID with the underscore dropped and the next letter
   * upper-cased.
   */
  @NonNull
  public final FrameLayout loaderFrame;

  /**
   * Same object as rootView; bind assigns the root rather than searching for it.
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final TextView process;

  @NonNull
  public final FrameLayout success;

  @NonNull
  public final TextView title;

  /**
   * value1 to value4 come from the IDs value_1 to value_4, and value21 to value24 from value2_1 to
   * value2_4, so value21 is the value2_1 view and is unrelated to value2.
   */
  @NonNull
  public final TextView value1;

  @NonNull
  public final TextView value2;

  @NonNull
  public final TextView value21;

  @NonNull
  public final TextView value22;

  @NonNull
  public final TextView value23;

  @NonNull
  public final TextView value24;

  @NonNull
  public final TextView value3;

  @NonNull
  public final TextView value4;

  private DialogPasswordAccessBinding(@NonNull FrameBaseLayout rootView, @NonNull Button btnExit,
      @NonNull Button btnNext, @NonNull TextView description, @NonNull ImageView ico,
      @NonNull LinearLayout inputPhone, @NonNull FrameLayout loaderFrame,
      @NonNull FrameBaseLayout main, @NonNull TextView process, @NonNull FrameLayout success,
      @NonNull TextView title, @NonNull TextView value1, @NonNull TextView value2,
      @NonNull TextView value21, @NonNull TextView value22, @NonNull TextView value23,
      @NonNull TextView value24, @NonNull TextView value3, @NonNull TextView value4) {
    this.rootView = rootView;
    this.btnExit = btnExit;
    this.btnNext = btnNext;
    this.description = description;
    this.ico = ico;
    this.inputPhone = inputPhone;
    this.loaderFrame = loaderFrame;
    this.main = main;
    this.process = process;
    this.success = success;
    this.title = title;
    this.value1 = value1;
    this.value2 = value2;
    this.value21 = value21;
    this.value22 = value22;
    this.value23 = value23;
    this.value24 = value24;
    this.value3 = value3;
    this.value4 = value4;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPasswordAccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPasswordAccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params; attachToRoot stays false so the inflated layout root is
    // returned and handed to bind. When attachToParent is true, parent must not be null or addView
    // throws.
    View root = inflater.inflate(R.layout.dialog_password_access, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPasswordAccessBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break leaves id holding the ID that failed; with value_3 and
    // value_4 both missing, only value_3 is reported, since it is checked first.
    missingId: {
      id = R.id.btnExit;
      // findChildViewById returns a generic type, so a view with this ID that is not a Button
      // fails with ClassCastException here rather than reaching the missing-ID error.
      Button btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnNext;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.ico;
      ImageView ico = ViewBindings.findChildViewById(rootView, id);
      if (ico == null) {
        break missingId;
      }

      id = R.id.inputPhone;
      LinearLayout inputPhone = ViewBindings.findChildViewById(rootView, id);
      if (inputPhone == null) {
        break missingId;
      }

      id = R.id.loader_frame;
      FrameLayout loaderFrame = ViewBindings.findChildViewById(rootView, id);
      if (loaderFrame == null) {
        break missingId;
      }

      // Casting the root fails with ClassCastException if it is not a FrameBaseLayout; this
      // happens after the first six lookups and before process and the value views are checked.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.process;
      TextView process = ViewBindings.findChildViewById(rootView, id);
      if (process == null) {
        break missingId;
      }

      id = R.id.success;
      FrameLayout success = ViewBindings.findChildViewById(rootView, id);
      if (success == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.value_1;
      TextView value1 = ViewBindings.findChildViewById(rootView, id);
      if (value1 == null) {
        break missingId;
      }

      id = R.id.value_2;
      TextView value2 = ViewBindings.findChildViewById(rootView, id);
      if (value2 == null) {
        break missingId;
      }

      // The ID contains two underscores' worth of structure (value2_1), but the field collapses it
      // to value21.
      id = R.id.value2_1;
      TextView value21 = ViewBindings.findChildViewById(rootView, id);
      if (value21 == null) {
        break missingId;
      }

      id = R.id.value2_2;
      TextView value22 = ViewBindings.findChildViewById(rootView, id);
      if (value22 == null) {
        break missingId;
      }

      id = R.id.value2_3;
      TextView value23 = ViewBindings.findChildViewById(rootView, id);
      if (value23 == null) {
        break missingId;
      }

      id = R.id.value2_4;
      TextView value24 = ViewBindings.findChildViewById(rootView, id);
      if (value24 == null) {
        break missingId;
      }

      id = R.id.value_3;
      TextView value3 = ViewBindings.findChildViewById(rootView, id);
      if (value3 == null) {
        break missingId;
      }

      id = R.id.value_4;
      TextView value4 = ViewBindings.findChildViewById(rootView, id);
      if (value4 == null) {
        break missingId;
      }

      // Reached only once all eighteen lookups have returned non-null views; rootView and main are
      // passed as the same object.
      return new DialogPasswordAccessBinding((FrameBaseLayout) rootView, btnExit, btnNext,
          description, ico, inputPhone, loaderFrame, main, process, success, title, value1, value2,
          value21, value22, value23, value24, value3, value4);
    }
    // Reached only through a break; getResourceName turns the numeric ID into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
