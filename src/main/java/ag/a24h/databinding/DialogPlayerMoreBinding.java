/*
 * Binds the player-more dialog layout, exposing its content row, dialog frame, list focus frame,
 * scrim and title, plus the root under the field main1. inflate creates the tree and delegates to
 * bind, which checks the children in order and builds the binding only when all five are found;
 * otherwise it throws naming the first missing id.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DialogPlayerMoreBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout content1;

  @NonNull
  public final FrameLayout dialog;

  @NonNull
  public final FrameLayout listFocus;

  /**
   * main1 is the root view itself, the same object getRoot returns.
   */
  @NonNull
  public final FrameLayout main1;

  @NonNull
  public final RelativeLayout scrim;

  @NonNull
  public final TextView title;

  private DialogPlayerMoreBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout content1,
      @NonNull FrameLayout dialog, @NonNull FrameLayout listFocus, @NonNull FrameLayout main1,
      @NonNull RelativeLayout scrim, @NonNull TextView title) {
    this.rootView = rootView;
    this.content1 = content1;
    this.dialog = dialog;
    this.listFocus = listFocus;
    this.main1 = main1;
    this.scrim = scrim;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPlayerMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPlayerMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps bind's input the layout's own root; the optional addView
    // afterwards requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_player_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPlayerMoreBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.content1;
      LinearLayout content1 = ViewBindings.findChildViewById(rootView, id);
      if (content1 == null) {
        break missingId;
      }

      id = R.id.dialog;
      FrameLayout dialog = ViewBindings.findChildViewById(rootView, id);
      if (dialog == null) {
        break missingId;
      }

      id = R.id.list_focus;
      FrameLayout listFocus = ViewBindings.findChildViewById(rootView, id);
      if (listFocus == null) {
        break missingId;
      }

      // The root is not a candidate for findChildViewById, which searches only below it, so the
      // root's own entry is taken by casting; the cast throws ClassCastException if the root is
      // not a FrameLayout, and no id is checked for it.
      FrameLayout main1 = (FrameLayout) rootView;

      id = R.id.scrim;
      RelativeLayout scrim = ViewBindings.findChildViewById(rootView, id);
      if (scrim == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // main1 fills both the root slot and the main1 field.
      return new DialogPlayerMoreBinding(main1, content1, dialog, listFocus, main1, scrim,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
