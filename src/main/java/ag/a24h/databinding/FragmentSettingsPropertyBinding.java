/*
 * Gives typed access to the views of the fragment_settings_property layout, so callers can use
 * them without looking each one up. inflate builds the view tree from the layout and hands the new
 * root to bind. bind looks up nine required children by id in a fixed order and stops at the first
 * one that is absent, throwing with that id's resource name. When all are found, it passes them to
 * the private constructor. The root itself must be a FrameBaseLayout, and it is stored both as the
 * root and as the public main field.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.a24h.widgets.H24tvButton;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentSettingsPropertyBinding implements ViewBinding {
  /**
   * The root of the bound tree, returned by getRoot; it is the same object as main.
   */
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout background;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView exitQuestion;

  @NonNull
  public final FrameLayout items;

  /**
   * Filled by casting the root view itself rather than by an id lookup, so it always equals
   * getRoot().
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final FrameLayout propertyContent;

  @NonNull
  public final FrameLayout propertyFocus;

  @NonNull
  public final FrameLayout propertyInfo;

  @NonNull
  public final H24tvButton sendButton;

  @NonNull
  public final FrameLayout sendSMS;

  private FragmentSettingsPropertyBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FrameLayout background, @NonNull TextView description,
      @NonNull TextView exitQuestion, @NonNull FrameLayout items, @NonNull FrameBaseLayout main,
      @NonNull FrameLayout propertyContent, @NonNull FrameLayout propertyFocus,
      @NonNull FrameLayout propertyInfo, @NonNull H24tvButton sendButton,
      @NonNull FrameLayout sendSMS) {
    this.rootView = rootView;
    this.background = background;
    this.description = description;
    this.exitQuestion = exitQuestion;
    this.items = items;
    this.main = main;
    this.propertyContent = propertyContent;
    this.propertyFocus = propertyFocus;
    this.propertyInfo = propertyInfo;
    this.sendButton = sendButton;
    this.sendSMS = sendSMS;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsPropertyBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build the root's layout parameters from,
    // so the root's own layout attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsPropertyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching is requested, because attaching inside
    // inflate would return the parent instead of the new root, and bind needs the root. The parent
    // is still passed so the root gets layout parameters from it.
    View root = inflater.inflate(R.layout.fragment_settings_property, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws a NullPointerException here, so callers
      // that attach must pass a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsPropertyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every failed lookup breaks out to the shared error path below, and id still holds the last
    // id tried. For example, if background and description are found but exit_question is not, id
    // is R.id.exit_question when the break happens.
    missingId: {
      id = R.id.background;
      // The result type is inferred from the local variable, so a view of another class under this
      // id fails with a ClassCastException, not the missing-view error.
      FrameLayout background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.exit_question;
      TextView exitQuestion = ViewBindings.findChildViewById(rootView, id);
      if (exitQuestion == null) {
        break missingId;
      }

      id = R.id.items;
      FrameLayout items = ViewBindings.findChildViewById(rootView, id);
      if (items == null) {
        break missingId;
      }

      // Needs no null check, since it is the root itself; a root that is not a FrameBaseLayout
      // fails here with a ClassCastException.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.property_content;
      FrameLayout propertyContent = ViewBindings.findChildViewById(rootView, id);
      if (propertyContent == null) {
        break missingId;
      }

      id = R.id.property_focus;
      FrameLayout propertyFocus = ViewBindings.findChildViewById(rootView, id);
      if (propertyFocus == null) {
        break missingId;
      }

      id = R.id.property_info;
      FrameLayout propertyInfo = ViewBindings.findChildViewById(rootView, id);
      if (propertyInfo == null) {
        break missingId;
      }

      id = R.id.send_button;
      H24tvButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.sendSMS;
      FrameLayout sendSMS = ViewBindings.findChildViewById(rootView, id);
      if (sendSMS == null) {
        break missingId;
      }

      // Reached only when all nine looked-up children are non-null.
      return new FragmentSettingsPropertyBinding((FrameBaseLayout) rootView, background,
          description, exitQuestion, items, main, propertyContent, propertyFocus, propertyInfo,
          sendButton, sendSMS);
    }
    // getResourceName turns the numeric id into a readable package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
