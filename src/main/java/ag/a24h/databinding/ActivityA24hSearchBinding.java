/*
 * Wraps the root ConstraintLayout of the activity_a24h_search layout, so callers can inflate it or
 * bind an existing view and then fetch the root. No child views are looked up, so the binding
 * holds only the root.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ActivityA24hSearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private ActivityA24hSearchBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityA24hSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityA24hSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed so the inflater can build layout params for it, but attachToRoot stays
    // false so the call returns the inflated root rather than parent. Attaching is then done by
    // hand, which requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_a24h_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityA24hSearchBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a ConstraintLayout fails here with ClassCastException.
    return new ActivityA24hSearchBinding((ConstraintLayout) rootView);
  }
}
