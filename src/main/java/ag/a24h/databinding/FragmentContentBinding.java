/*
 * Holds typed references to the views of the fragment_content layout, so callers can reach them
 * without their own id lookups. Either inflate overload inflates the layout and hands the root to
 * bind. bind finds each required child by id and passes them all to the private constructor. bind
 * can also be called directly on a root inflated elsewhere. The object only stores references, and
 * both main and getRoot point at the root view itself.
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
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentContentBinding implements ViewBinding {
  /**
   * Same object that bind also stores in main; getRoot returns it typed as FrameBaseLayout.
   */
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FragmentContainerView buttonList;

  @NonNull
  public final FrameLayout detail;

  @NonNull
  public final FragmentContainerView detailList;

  @NonNull
  public final FrameLayout detailListFrame;

  @NonNull
  public final FrameLayout focus2;

  @NonNull
  public final RecyclerView genres;

  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final FrameLayout menuBorder;

  @NonNull
  public final FrameLayout menuContainer;

  @NonNull
  public final FrameLayout similar;

  @NonNull
  public final FragmentContainerView subButtonList;

  /**
   * Private, so instances come only from bind, which has already rejected any null lookup; each
   * reference is assigned once here.
   */
  private FragmentContentBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FragmentContainerView buttonList, @NonNull FrameLayout detail,
      @NonNull FragmentContainerView detailList, @NonNull FrameLayout detailListFrame,
      @NonNull FrameLayout focus2, @NonNull RecyclerView genres, @NonNull FrameBaseLayout main,
      @NonNull FrameLayout menuBorder, @NonNull FrameLayout menuContainer,
      @NonNull FrameLayout similar, @NonNull FragmentContainerView subButtonList) {
    this.rootView = rootView;
    this.buttonList = buttonList;
    this.detail = detail;
    this.detailList = detailList;
    this.detailListFrame = detailListFrame;
    this.focus2 = focus2;
    this.genres = genres;
    this.main = main;
    this.menuBorder = menuBorder;
    this.menuContainer = menuContainer;
    this.similar = similar;
    this.subButtonList = subButtonList;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and stays
    // detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, and
    // attachment is left to addView below; attachToParent true with a null parent makes addView
    // throw NullPointerException.
    View root = inflater.inflate(R.layout.fragment_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContentBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The first lookup that returns null leaves this labeled block and skips the constructor call.
    // Lookups run in declaration order, so when both detail and genres are absent only detail is
    // named.
    missingId: {
      id = R.id.buttonList;
      // The generic result takes its type from the assignment target, so a view found under this
      // id but of another class fails with ClassCastException instead of returning null.
      FragmentContainerView buttonList = ViewBindings.findChildViewById(rootView, id);
      if (buttonList == null) {
        break missingId;
      }

      id = R.id.detail;
      FrameLayout detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.detailList;
      FragmentContainerView detailList = ViewBindings.findChildViewById(rootView, id);
      if (detailList == null) {
        break missingId;
      }

      id = R.id.detailListFrame;
      FrameLayout detailListFrame = ViewBindings.findChildViewById(rootView, id);
      if (detailListFrame == null) {
        break missingId;
      }

      id = R.id.focus2;
      FrameLayout focus2 = ViewBindings.findChildViewById(rootView, id);
      if (focus2 == null) {
        break missingId;
      }

      id = R.id.genres;
      RecyclerView genres = ViewBindings.findChildViewById(rootView, id);
      if (genres == null) {
        break missingId;
      }

      // The root itself is the main view, so there is no lookup or null check; a root that is not
      // a FrameBaseLayout fails this cast with ClassCastException. id keeps the genres value,
      // which no break can use before it is reassigned.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.menu_border;
      FrameLayout menuBorder = ViewBindings.findChildViewById(rootView, id);
      if (menuBorder == null) {
        break missingId;
      }

      id = R.id.menu_container;
      FrameLayout menuContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuContainer == null) {
        break missingId;
      }

      id = R.id.similar;
      FrameLayout similar = ViewBindings.findChildViewById(rootView, id);
      if (similar == null) {
        break missingId;
      }

      id = R.id.subButtonList;
      FragmentContainerView subButtonList = ViewBindings.findChildViewById(rootView, id);
      if (subButtonList == null) {
        break missingId;
      }

      return new FragmentContentBinding((FrameBaseLayout) rootView, buttonList, detail, detailList,
          detailListFrame, focus2, genres, main, menuBorder, menuContainer, similar, subButtonList);
    }
    // Reached only after a break, with id still holding the lookup that failed; getResourceName
    // turns that number into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
