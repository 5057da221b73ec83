/*
 * Gives typed access to the views of the dialog_learning_screen layout: a footer, an image, a
 * title and a sub-title, held under a FrameBaseLayout root. inflate creates the tree and passes
 * the root to bind, which finds each child by ID and throws a NullPointerException naming the
 * first one that is absent. The root itself also fills the main field.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DialogLearningScreenBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final TextView footer;

  @NonNull
  public final ImageView image;

  /**
   * Same object as rootView; bind fills it by casting the root, not by a lookup.
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final TextView subTitle;

  @NonNull
  public final TextView title;

  private DialogLearningScreenBinding(@NonNull FrameBaseLayout rootView, @NonNull TextView footer,
      @NonNull ImageView image, @NonNull FrameBaseLayout main, @NonNull TextView subTitle,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.footer = footer;
    this.image = image;
    this.main = main;
    this.subTitle = subTitle;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLearningScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLearningScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params; attachToRoot stays false so the layout root, not parent,
    // comes back for bind. Attaching requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_learning_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLearningScreenBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block by break keeps id set to the lookup that failed, which the error message
    // then names.
    missingId: {
      id = R.id.footer;
      TextView footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // A root that is not a FrameBaseLayout fails here with ClassCastException, after footer and
      // image have been found but before sub_title and title are checked.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.sub_title;
      TextView subTitle = ViewBindings.findChildViewById(rootView, id);
      if (subTitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DialogLearningScreenBinding((FrameBaseLayout) rootView, footer, image, main,
          subTitle, title);
    }
    // Reached only through a break; getResourceName gives the package:type/entry name of the
    // missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
