/*
 * Holds typed references to the views of the fragment_controls layout, which include time labels,
 * arrow images, progress and time-line frames, and a fragment container. inflate builds the view
 * tree and calls bind. bind resolves nineteen children by id plus the root, and either returns a
 * complete binding or throws naming the first view it could not find. The binding keeps no state
 * beyond these final references, so it stays valid only as long as the caller keeps using the same
 * inflated tree.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentControlsBinding implements ViewBinding {
  /**
   * Same object that bind also stores in main; getRoot returns it.
   */
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final FrameLayout controls;

  @NonNull
  public final FrameLayout controlsInner;

  @NonNull
  public final FrameLayout current;

  @NonNull
  public final TextView currentTimeView;

  @NonNull
  public final ImageView downArrow;

  @NonNull
  public final FrameLayout liveLine;

  /**
   * Assigned in bind by casting the root, not by an id lookup, so it is never a separate child
   * view.
   */
  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final FragmentContainerView playerButtons;

  @NonNull
  public final FrameLayout progress;

  @NonNull
  public final FrameLayout progressLine;

  @NonNull
  public final TextView timeEnd;

  @NonNull
  public final FrameLayout timeLineFocus;

  @NonNull
  public final FrameLayout timeLineView;

  @NonNull
  public final TextView timeStart;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final FrameLayout titles;

  @NonNull
  public final ImageView top;

  @NonNull
  public final ImageView topArrow;

  /**
   * Parameter order must match the single call at the end of bind. Many parameters share the types
   * FrameLayout or TextView, so swapping two arguments would still compile and bind the wrong
   * views.
   */
  private FragmentControlsBinding(@NonNull FrameBaseLayout rootView, @NonNull FrameLayout content,
      @NonNull LinearLayout contentContainer, @NonNull FrameLayout controls,
      @NonNull FrameLayout controlsInner, @NonNull FrameLayout current,
      @NonNull TextView currentTimeView, @NonNull ImageView downArrow,
      @NonNull FrameLayout liveLine, @NonNull FrameBaseLayout main,
      @NonNull FragmentContainerView playerButtons, @NonNull FrameLayout progress,
      @NonNull FrameLayout progressLine, @NonNull TextView timeEnd,
      @NonNull FrameLayout timeLineFocus, @NonNull FrameLayout timeLineView,
      @NonNull TextView timeStart, @NonNull TextView timeText, @NonNull FrameLayout titles,
      @NonNull ImageView top, @NonNull ImageView topArrow) {
    this.rootView = rootView;
    this.content = content;
    this.contentContainer = contentContainer;
    this.controls = controls;
    this.controlsInner = controlsInner;
    this.current = current;
    this.currentTimeView = currentTimeView;
    this.downArrow = downArrow;
    this.liveLine = liveLine;
    this.main = main;
    this.playerButtons = playerButtons;
    this.progress = progress;
    this.progressLine = progressLine;
    this.timeEnd = timeEnd;
    this.timeLineFocus = timeLineFocus;
    this.timeLineView = timeLineView;
    this.timeStart = timeStart;
    this.timeText = timeText;
    this.titles = titles;
    this.top = top;
    this.topArrow = topArrow;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to calling the three-argument overload with a null parent and no attachment; the
    // root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false, and attaching is done separately so bind receives this
    // layout's own root rather than the parent. A true flag requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentControlsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Each null result breaks to the code after this block. A complete pass reaches the return
    // inside and never reaches the throw below.
    missingId: {
      id = R.id.content;
      // A view found under the id but of a different class throws ClassCastException here, because
      // the generic result is cast to the declared type.
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.controls;
      FrameLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      // Resource ids here use underscores while fields use camel case, as controls_inner becomes
      // controlsInner; renaming an id in the layout requires changing this lookup too.
      id = R.id.controls_inner;
      FrameLayout controlsInner = ViewBindings.findChildViewById(rootView, id);
      if (controlsInner == null) {
        break missingId;
      }

      id = R.id.current;
      FrameLayout current = ViewBindings.findChildViewById(rootView, id);
      if (current == null) {
        break missingId;
      }

      id = R.id.current_time_view;
      TextView currentTimeView = ViewBindings.findChildViewById(rootView, id);
      if (currentTimeView == null) {
        break missingId;
      }

      id = R.id.down_arrow;
      ImageView downArrow = ViewBindings.findChildViewById(rootView, id);
      if (downArrow == null) {
        break missingId;
      }

      id = R.id.live_line;
      FrameLayout liveLine = ViewBindings.findChildViewById(rootView, id);
      if (liveLine == null) {
        break missingId;
      }

      // Cast of the root itself, placed between lookups; a wrong root type throws
      // ClassCastException here, after the eight lookups above have already passed.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.player_buttons;
      FragmentContainerView playerButtons = ViewBindings.findChildViewById(rootView, id);
      if (playerButtons == null) {
        break missingId;
      }

      id = R.id.progress;
      FrameLayout progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_line;
      FrameLayout progressLine = ViewBindings.findChildViewById(rootView, id);
      if (progressLine == null) {
        break missingId;
      }

      id = R.id.timeEnd;
      TextView timeEnd = ViewBindings.findChildViewById(rootView, id);
      if (timeEnd == null) {
        break missingId;
      }

      id = R.id.time_line_focus;
      FrameLayout timeLineFocus = ViewBindings.findChildViewById(rootView, id);
      if (timeLineFocus == null) {
        break missingId;
      }

      id = R.id.time_line_view;
      FrameLayout timeLineView = ViewBindings.findChildViewById(rootView, id);
      if (timeLineView == null) {
        break missingId;
      }

      id = R.id.timeStart;
      TextView timeStart = ViewBindings.findChildViewById(rootView, id);
      if (timeStart == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.titles;
      FrameLayout titles = ViewBindings.findChildViewById(rootView, id);
      if (titles == null) {
        break missingId;
      }

      id = R.id.top;
      ImageView top = ViewBindings.findChildViewById(rootView, id);
      if (top == null) {
        break missingId;
      }

      id = R.id.top_arrow;
      ImageView topArrow = ViewBindings.findChildViewById(rootView, id);
      if (topArrow == null) {
        break missingId;
      }

      // Every argument is non-null by this point; the root is cast again for the rootView
      // parameter and is the same object as main.
      return new FragmentControlsBinding((FrameBaseLayout) rootView, content, contentContainer,
          controls, controlsInner, current, currentTimeView, downArrow, liveLine, main,
          playerButtons, progress, progressLine, timeEnd, timeLineFocus, timeLineView, timeStart,
          timeText, titles, top, topArrow);
    }
    // id holds the first failed lookup, for example R.id.progress when both progress and titles
    // are absent, because progress is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
