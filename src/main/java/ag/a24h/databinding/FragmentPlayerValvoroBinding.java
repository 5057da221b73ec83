/*
 * Holds typed references to the views of the fragment_player_valvoro layout: two ad frames, a
 * video frame, a text label and the root. The static inflate overloads create the view tree and
 * call bind. bind resolves each child under the root and returns the binding, or throws
 * NullPointerException naming the first absent id. Callers get the same root object from getRoot
 * and from liveStreamControls.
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

/**
 * Binds R.layout.fragment_player_valvoro. Here the root is exposed as liveStreamControls rather
 * than main.
 */
public final class FragmentPlayerValvoroBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout ad;

  @NonNull
  public final FrameLayout adEvent;

  /**
   * Never looked up by id; bind fills it with the root view, so it is identical to rootView.
   */
  @NonNull
  public final FrameBaseLayout liveStreamControls;

  @NonNull
  public final FrameLayout video;

  @NonNull
  public final TextView videoInfo;

  private FragmentPlayerValvoroBinding(@NonNull FrameBaseLayout rootView, @NonNull FrameLayout ad,
      @NonNull FrameLayout adEvent, @NonNull FrameBaseLayout liveStreamControls,
      @NonNull FrameLayout video, @NonNull TextView videoInfo) {
    this.rootView = rootView;
    this.ad = ad;
    this.adEvent = adEvent;
    this.liveStreamControls = liveStreamControls;
    this.video = video;
    this.videoInfo = videoInfo;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayerValvoroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayerValvoroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes the root's layout params; attaching happens through
    // addView, which throws if the flag is true and parent is null.
    View root = inflater.inflate(R.layout.fragment_player_valvoro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayerValvoroBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Lookups stop at the first null result; for example, if ad and video are both missing, only
    // ad is reported because it is checked first.
    missingId: {
      id = R.id.ad;
      FrameLayout ad = ViewBindings.findChildViewById(rootView, id);
      if (ad == null) {
        break missingId;
      }

      // The id uses an underscore, ad_event, while the field is adEvent; both must change together
      // if the layout id is renamed.
      id = R.id.ad_event;
      FrameLayout adEvent = ViewBindings.findChildViewById(rootView, id);
      if (adEvent == null) {
        break missingId;
      }

      // Casting the root instead of looking it up; a root of another class throws
      // ClassCastException here, after ad and adEvent have already been found.
      FrameBaseLayout liveStreamControls = (FrameBaseLayout) rootView;

      id = R.id.video;
      FrameLayout video = ViewBindings.findChildViewById(rootView, id);
      if (video == null) {
        break missingId;
      }

      id = R.id.videoInfo;
      TextView videoInfo = ViewBindings.findChildViewById(rootView, id);
      if (videoInfo == null) {
        break missingId;
      }

      return new FragmentPlayerValvoroBinding((FrameBaseLayout) rootView, ad, adEvent,
          liveStreamControls, video, videoInfo);
    }
    // id still holds the value set just before the failing lookup, which getResourceName converts
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
