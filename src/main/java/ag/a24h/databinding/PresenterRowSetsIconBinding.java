/*
 * Gives typed access to the presenter_row_sets_icon layout: a FrameLayout root with FrameLayouts
 * bg and select and ImageViews icon and iconSelect. These use the same ids that
 * PresenterRowSetsBinding looks up, but this layout has no bg_full, bg_select or name. inflate
 * builds the tree and passes its root to bind. bind checks the four children in order and throws
 * at the first one missing.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PresenterRowSetsIconBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout bg;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView iconSelect;

  @NonNull
  public final FrameLayout select;

  private PresenterRowSetsIconBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout bg,
      @NonNull ImageView icon, @NonNull ImageView iconSelect, @NonNull FrameLayout select) {
    this.rootView = rootView;
    this.bg = bg;
    this.icon = icon;
    this.iconSelect = iconSelect;
    this.select = select;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PresenterRowSetsIconBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PresenterRowSetsIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Adding the root to the parent by hand keeps bind working on the inflated root, not the
    // parent.
    View root = inflater.inflate(R.layout.presenter_row_sets_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PresenterRowSetsIconBinding bind(@NonNull View rootView) {
    int id;
    // After a break, id holds the failed lookup; for example, with bg and icon present but
    // icon_select absent, the message names R.id.icon_select.
    missingId: {
      id = R.id.bg;
      // The inferred type acts as an unchecked cast, so a view of another class under this id
      // throws a ClassCastException.
      FrameLayout bg = ViewBindings.findChildViewById(rootView, id);
      if (bg == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.icon_select;
      ImageView iconSelect = ViewBindings.findChildViewById(rootView, id);
      if (iconSelect == null) {
        break missingId;
      }

      id = R.id.select;
      FrameLayout select = ViewBindings.findChildViewById(rootView, id);
      if (select == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws.
      return new PresenterRowSetsIconBinding((FrameLayout) rootView, bg, icon, iconSelect, select);
    }
    // The message uses the id's resource name, not its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
