/*
 * Gives typed access to the presenter_row_sets layout: a FrameLayout root with four FrameLayouts
 * (bg, bgFull, bgSelect, select), two ImageViews (icon, iconSelect) and a TextView name. inflate
 * builds the tree and hands its root to bind. bind looks up the seven children in declaration
 * order and throws at the first absent one, naming its id. The constructor is private, so
 * instances come only from bind.
 */
package ag.a24h.databinding;

import ag.a24h.R;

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

public final class PresenterRowSetsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout bg;

  @NonNull
  public final FrameLayout bgFull;

  @NonNull
  public final FrameLayout bgSelect;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView iconSelect;

  @NonNull
  public final TextView name;

  @NonNull
  public final FrameLayout select;

  private PresenterRowSetsBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout bg,
      @NonNull FrameLayout bgFull, @NonNull FrameLayout bgSelect, @NonNull ImageView icon,
      @NonNull ImageView iconSelect, @NonNull TextView name, @NonNull FrameLayout select) {
    this.rootView = rootView;
    this.bg = bg;
    this.bgFull = bgFull;
    this.bgSelect = bgSelect;
    this.icon = icon;
    this.iconSelect = iconSelect;
    this.name = name;
    this.select = select;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PresenterRowSetsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PresenterRowSetsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and then adds the root to the parent itself, because inflating attached
    // would return the parent and bind needs the new root.
    View root = inflater.inflate(R.layout.presenter_row_sets, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PresenterRowSetsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each lookup, so after a break it names the failed view; for example, if
    // bg, bg_full and bg_select are found but icon is not, the message names R.id.icon.
    missingId: {
      id = R.id.bg;
      // The view's class is checked only by the implicit cast to the variable's type, so a wrong
      // class under this id gives a ClassCastException.
      FrameLayout bg = ViewBindings.findChildViewById(rootView, id);
      if (bg == null) {
        break missingId;
      }

      id = R.id.bg_full;
      FrameLayout bgFull = ViewBindings.findChildViewById(rootView, id);
      if (bgFull == null) {
        break missingId;
      }

      id = R.id.bg_select;
      FrameLayout bgSelect = ViewBindings.findChildViewById(rootView, id);
      if (bgSelect == null) {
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

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.select;
      FrameLayout select = ViewBindings.findChildViewById(rootView, id);
      if (select == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the root cast fails if the root is not a
      // FrameLayout.
      return new PresenterRowSetsBinding((FrameLayout) rootView, bg, bgFull, bgSelect, icon,
          iconSelect, name, select);
    }
    // getResourceName turns the id into its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
