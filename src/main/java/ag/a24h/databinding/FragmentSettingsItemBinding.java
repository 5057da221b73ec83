/*
 * Holds typed references to the views of the fragment_settings_item layout: two frames and the
 * root. inflate creates the tree and calls bind. bind resolves item_content and property_focus by
 * id and wraps them with the root, or throws naming whichever was missing first.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentSettingsItemBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout itemContent;

  /**
   * Set in bind from the root itself, so it and getRoot return the same object.
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final FrameLayout propertyFocus;

  private FragmentSettingsItemBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FrameLayout itemContent, @NonNull FrameBaseLayout main,
      @NonNull FrameLayout propertyFocus) {
    this.rootView = rootView;
    this.itemContent = itemContent;
    this.main = main;
    this.propertyFocus = propertyFocus;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent needs a non-null parent for addView; the inflater itself is always
    // told not to attach.
    View root = inflater.inflate(R.layout.fragment_settings_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Only two lookups can fail here; the first null one breaks out and is reported.
    missingId: {
      id = R.id.item_content;
      FrameLayout itemContent = ViewBindings.findChildViewById(rootView, id);
      if (itemContent == null) {
        break missingId;
      }

      // The root cast sits between the two lookups, so a wrong root class throws
      // ClassCastException only after item_content was found.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.property_focus;
      FrameLayout propertyFocus = ViewBindings.findChildViewById(rootView, id);
      if (propertyFocus == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the root is cast again for the rootView
      // parameter.
      return new FragmentSettingsItemBinding((FrameBaseLayout) rootView, itemContent, main,
          propertyFocus);
    }
    // id holds either item_content or property_focus, whichever lookup broke the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
