/*
 * Holds the play-sources dialog layout's root FrameLayout together with its down arrow, top image
 * and two FrameLayout containers, resolved once so callers use fields rather than lookups. inflate
 * builds the view tree and hands it to bind, which checks each id in a fixed order and throws on
 * the first one absent, so a returned binding never carries a null field.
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

public final class DialogPlaySourcesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView downArrow;

  @NonNull
  public final FrameLayout playListContainer;

  @NonNull
  public final FrameLayout timeLineFocus;

  @NonNull
  public final ImageView top;

  private DialogPlaySourcesBinding(@NonNull FrameLayout rootView, @NonNull ImageView downArrow,
      @NonNull FrameLayout playListContainer, @NonNull FrameLayout timeLineFocus,
      @NonNull ImageView top) {
    this.rootView = rootView;
    this.downArrow = downArrow;
    this.playListContainer = playListContainer;
    this.timeLineFocus = timeLineFocus;
    this.top = top;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPlaySourcesBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, leaving the root unattached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPlaySourcesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false here so bind always sees the same root; when attachToParent is
    // true the root is added afterwards, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_play_sources, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPlaySourcesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If down_arrow and top were both absent, id would still be down_arrow at the break, since it
    // is checked first, and only that name would be reported.
    missingId: {
      id = R.id.down_arrow;
      ImageView downArrow = ViewBindings.findChildViewById(rootView, id);
      if (downArrow == null) {
        break missingId;
      }

      id = R.id.play_list_container;
      FrameLayout playListContainer = ViewBindings.findChildViewById(rootView, id);
      if (playListContainer == null) {
        break missingId;
      }

      id = R.id.time_line_focus;
      FrameLayout timeLineFocus = ViewBindings.findChildViewById(rootView, id);
      if (timeLineFocus == null) {
        break missingId;
      }

      id = R.id.top;
      ImageView top = ViewBindings.findChildViewById(rootView, id);
      if (top == null) {
        break missingId;
      }

      return new DialogPlaySourcesBinding((FrameLayout) rootView, downArrow, playListContainer,
          timeLineFocus, top);
    }
    // getResourceName turns the numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
