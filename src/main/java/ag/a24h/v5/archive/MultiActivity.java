package ag.a24h.v5.archive;

import ag.a24h.api.Message;
import ag.a24h.api.models.Video;
import ag.common.tools.GlobalVar;

import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Page of an archive video with several episodes: the facts of SingleActivity above, and the
 * episodes in rows by season (EpisodeFragment, which reads the video from this intent and plays
 * the episode clicked). The episode of "episode_id" is put under the cursor.
 */
public class MultiActivity extends SingleActivity {

    @Override
    protected View content() {
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        EpisodeFragment episodes = new EpisodeFragment();
        // EpisodeFragment.playVideo checks the video's source against the user's sources
        // (Video.notExist), which nothing else loads (users/self/videos).
        Video.userSources(new Video.Source.Loader() {
            @Override
            public void onLoad(Video.Source[] sources) {
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
        getSupportFragmentManager().beginTransaction().add(container.getId(), episodes).commit();

        if (episodeId != 0) {
            Video.Episode episode = video.get(episodeId);
            // The season rows are made when the fragment's activity is created.
            new Handler().post(() -> {
                if (episodes.isAdded())
                    episodes.select(episode);
            });
        }
        return container;
    }
}
