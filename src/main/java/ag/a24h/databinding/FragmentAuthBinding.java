/*
 * Binds the auth fragment layout, giving callers a loader container frame, code and phone
 * containers, a send-ok frame, a message text and the root again as main. inflate builds the tree
 * and delegates to bind, which looks up the five child ids in order and returns a binding only
 * when all exist; the first absent id is named in a thrown NullPointerException.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentAuthBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout authLoaderFragmentContainer;

  @NonNull
  public final RelativeLayout codeContainer;

  /**
   * main is the root view itself, identical to what getRoot returns.
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final RelativeLayout phoneContainer;

  @NonNull
  public final FrameLayout sendOk;

  private FragmentAuthBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FrameLayout authLoaderFragmentContainer, @NonNull RelativeLayout codeContainer,
      @NonNull FrameBaseLayout main, @NonNull TextView messageText,
      @NonNull RelativeLayout phoneContainer, @NonNull FrameLayout sendOk) {
    this.rootView = rootView;
    this.authLoaderFragmentContainer = authLoaderFragmentContainer;
    this.codeContainer = codeContainer;
    this.main = main;
    this.messageText = messageText;
    this.phoneContainer = phoneContainer;
    this.sendOk = sendOk;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to attach to.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false but with parent lets the root take parent-generated layout
    // params; the manual addView that follows needs parent to be non-null whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.fragment_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAuthBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first, so if code_container and send_ok were both absent, id would be
    // code_container at the break and that name would be reported.
    missingId: {
      id = R.id.authLoaderFragmentContainer;
      FrameLayout authLoaderFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (authLoaderFragmentContainer == null) {
        break missingId;
      }

      id = R.id.code_container;
      RelativeLayout codeContainer = ViewBindings.findChildViewById(rootView, id);
      if (codeContainer == null) {
        break missingId;
      }

      // findChildViewById searches only below the root, so main is cast from the root and needs no
      // null check; a root of another type throws ClassCastException here.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.phone_container;
      RelativeLayout phoneContainer = ViewBindings.findChildViewById(rootView, id);
      if (phoneContainer == null) {
        break missingId;
      }

      id = R.id.send_ok;
      FrameLayout sendOk = ViewBindings.findChildViewById(rootView, id);
      if (sendOk == null) {
        break missingId;
      }

      return new FragmentAuthBinding((FrameBaseLayout) rootView, authLoaderFragmentContainer,
          codeContainer, main, messageText, phoneContainer, sendOk);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
