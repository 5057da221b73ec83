/*
 * Holds typed references to the views of the fragment_settings_general layout: three frames and
 * the root. inflate creates the tree and passes the root to bind. bind looks up each frame by id,
 * then casts the root for main, and returns the binding or throws naming the first missing id.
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

public final class FragmentSettingsGeneralBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout generalContainer;

  @NonNull
  public final FrameLayout generalFocus;

  @NonNull
  public final FrameLayout generalValueContent;

  /**
   * Not found by id; bind sets it to the root view, so it is the same object getRoot returns.
   */
  @NonNull
  public final FrameBaseLayout main;

  private FragmentSettingsGeneralBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FrameLayout generalContainer, @NonNull FrameLayout generalFocus,
      @NonNull FrameLayout generalValueContent, @NonNull FrameBaseLayout main) {
    this.rootView = rootView;
    this.generalContainer = generalContainer;
    this.generalFocus = generalFocus;
    this.generalValueContent = generalValueContent;
    this.main = main;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsGeneralBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsGeneralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; when attachToParent is true, addView does it and the parent
    // must not be null.
    View root = inflater.inflate(R.layout.fragment_settings_general, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsGeneralBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Leaving this block by break skips both the cast and the constructor, so a partly found
    // layout never produces a binding.
    missingId: {
      id = R.id.general_container;
      FrameLayout generalContainer = ViewBindings.findChildViewById(rootView, id);
      if (generalContainer == null) {
        break missingId;
      }

      id = R.id.general_focus;
      FrameLayout generalFocus = ViewBindings.findChildViewById(rootView, id);
      if (generalFocus == null) {
        break missingId;
      }

      id = R.id.general_value_content;
      FrameLayout generalValueContent = ViewBindings.findChildViewById(rootView, id);
      if (generalValueContent == null) {
        break missingId;
      }

      // Here the cast follows every lookup, so a root that is the wrong class and also lacks a
      // child reports the missing id, not a ClassCastException.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      // All four arguments are non-null by now, and the cast root and main are the same object.
      return new FragmentSettingsGeneralBinding((FrameBaseLayout) rootView, generalContainer,
          generalFocus, generalValueContent, main);
    }
    // id names the lookup that broke out, such as general_focus when that frame is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
