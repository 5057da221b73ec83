/*
 * Gives typed access to the fragment_v4_video_exo layout, whose RelativeLayout root holds a
 * StyledPlayerView and a TextView. inflate creates the tree and passes its root to bind. bind
 * looks up Video and then videoInfo, and throws naming the first id not found. The player field
 * keeps the capitalised name of its id.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.StyledPlayerView;

public final class FragmentV4VideoExoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final StyledPlayerView Video;

  @NonNull
  public final TextView videoInfo;

  private FragmentV4VideoExoBinding(@NonNull RelativeLayout rootView,
      @NonNull StyledPlayerView Video, @NonNull TextView videoInfo) {
    this.rootView = rootView;
    this.Video = Video;
    this.videoInfo = videoInfo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentV4VideoExoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentV4VideoExoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflating so that bind receives the new root and not the
    // parent.
    View root = inflater.inflate(R.layout.fragment_v4_video_exo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentV4VideoExoBinding bind(@NonNull View rootView) {
    int id;
    // On a break, id names the lookup that failed; for example, it is R.id.videoInfo when Video
    // was found but videoInfo was not.
    missingId: {
      id = R.id.Video;
      StyledPlayerView Video = ViewBindings.findChildViewById(rootView, id);
      if (Video == null) {
        break missingId;
      }

      id = R.id.videoInfo;
      TextView videoInfo = ViewBindings.findChildViewById(rootView, id);
      if (videoInfo == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails here with a ClassCastException.
      return new FragmentV4VideoExoBinding((RelativeLayout) rootView, Video, videoInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name of the missing id rather than its number.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
