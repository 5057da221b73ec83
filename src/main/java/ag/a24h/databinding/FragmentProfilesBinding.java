/*
 * Holds typed references to the views of the fragment_profiles layout: a settings button, a
 * circular image, two text labels and the root. Unlike the other bindings shown, the root is typed
 * as a plain FrameLayout. inflate creates the tree and calls bind, which resolves each child by id
 * and returns the binding only when all are present. A missing child ends in a
 * NullPointerException that names its resource id.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.hdodenhof.circleimageview.CircleImageView;

public final class FragmentProfilesBinding implements ViewBinding {
  /**
   * Same object that bind stores in main; getRoot returns it as a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnSettings;

  /**
   * CircleImageView comes from the de.hdodenhof circleimageview library, so the view under
   * focus_image must be that class or bind fails with ClassCastException.
   */
  @NonNull
  public final CircleImageView focusImage;

  @NonNull
  public final FrameLayout main;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView subTile;

  private FragmentProfilesBinding(@NonNull FrameLayout rootView, @NonNull Button btnSettings,
      @NonNull CircleImageView focusImage, @NonNull FrameLayout main, @NonNull TextView name,
      @NonNull TextView subTile) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.focusImage = focusImage;
    this.main = main;
    this.name = name;
    this.subTile = subTile;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfilesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; addView below attaches only when asked, and
    // then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_profiles, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfilesBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this block before later views are searched, so only the
    // first absent id reaches the error message.
    missingId: {
      id = R.id.btnSettings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.focus_image;
      CircleImageView focusImage = ViewBindings.findChildViewById(rootView, id);
      if (focusImage == null) {
        break missingId;
      }

      // The cast accepts any FrameLayout subclass as root; any other view class throws
      // ClassCastException here, after btnSettings and focusImage were found.
      FrameLayout main = (FrameLayout) rootView;

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // The resource id sub_tile maps to the field subTile; renaming one requires renaming the
      // other.
      id = R.id.sub_tile;
      TextView subTile = ViewBindings.findChildViewById(rootView, id);
      if (subTile == null) {
        break missingId;
      }

      return new FragmentProfilesBinding((FrameLayout) rootView, btnSettings, focusImage, main,
          name, subTile);
    }
    // Reached only through a break; getResourceName turns the failing numeric id into its full
    // name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
