/*
 * Holds typed references to the views of the fragment_player_exo layout: an ExoPlayer
 * StyledPlayerView, a frame, a text label and the root. inflate inflates the layout and passes the
 * root to bind. bind looks up each child by id and builds the binding only when all three are
 * found, otherwise it throws with the missing id's resource name.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.StyledPlayerView;

public final class FragmentPlayerExoBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  /**
   * The capitalised name follows the resource id R.id.Video used in bind.
   */
  @NonNull
  public final StyledPlayerView Video;

  @NonNull
  public final FrameLayout hide;

  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final TextView videoInfo;

  private FragmentPlayerExoBinding(@NonNull FrameBaseLayout rootView,
      @NonNull StyledPlayerView Video, @NonNull FrameLayout hide, @NonNull FrameBaseLayout main,
      @NonNull TextView videoInfo) {
    this.rootView = rootView;
    this.Video = Video;
    this.hide = hide;
    this.main = main;
    this.videoInfo = videoInfo;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayerExoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayerExoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent; addView performs the attachment the inflater
    // was told to skip.
    View root = inflater.inflate(R.layout.fragment_player_exo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayerExoBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The first missing child breaks out of this block, skipping the constructor, and is reported
    // below.
    missingId: {
      id = R.id.Video;
      StyledPlayerView Video = ViewBindings.findChildViewById(rootView, id);
      if (Video == null) {
        break missingId;
      }

      id = R.id.hide;
      FrameLayout hide = ViewBindings.findChildViewById(rootView, id);
      if (hide == null) {
        break missingId;
      }

      // main is the root view cast, with no lookup, so it cannot be reported as missing; a
      // non-FrameBaseLayout root throws ClassCastException here.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.videoInfo;
      TextView videoInfo = ViewBindings.findChildViewById(rootView, id);
      if (videoInfo == null) {
        break missingId;
      }

      return new FragmentPlayerExoBinding((FrameBaseLayout) rootView, Video, hide, main, videoInfo);
    }
    // Runs only after a break; getResourceName maps the failed id to a readable name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
