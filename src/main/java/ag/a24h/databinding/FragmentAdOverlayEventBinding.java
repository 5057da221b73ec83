/*
 * Wraps the ad overlay event layout, whose only bound view is its root FrameLayout. inflate
 * creates the tree and passes it to bind, which just checks the root and wraps it.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

public final class FragmentAdOverlayEventBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private FragmentAdOverlayEventBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdOverlayEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdOverlayEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand so bind sees the layout root; attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_ad_overlay_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdOverlayEventBinding bind(@NonNull View rootView) {
    // A null root fails here with a message naming the parameter; a root that is not a FrameLayout
    // fails at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FragmentAdOverlayEventBinding((FrameLayout) rootView);
  }
}
