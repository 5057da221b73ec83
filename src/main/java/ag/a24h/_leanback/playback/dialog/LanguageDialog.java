/*
 * Lets the viewer pick the audio track in the first panel and the subtitle track in the second,
 * reading the tracks from PlaybackOptions and writing the choice back to it. init() hides the
 * audio panel unless there are at least two audio tracks. The subtitle panel is shown only when
 * subtitle tracks exist, and its list then starts with an extra default entry. Selecting a Track
 * stores it and asks the adapter to redraw. Focus and selection events send metrics with the list
 * position and the track's name or language.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.Track;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObjectAdapter;
import ag.counters.Metrics;
import ag.service.PlaybackOptions;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class LanguageDialog extends SettingsDialog {
    private final static String TAG = LanguageDialog.class.getSimpleName ();

    public LanguageDialog (EventsHandler context) {
        super (context);
    }

    @Override
    protected void init() {
        super.init();
        title1.setText (R.string.player_language_title);
        title2.setText (R.string.player_subtitle_title);

        ArrayList<Track> audios = PlaybackOptions.getAudioTracks ();
        // A single audio track offers no choice, so the panel is shown only from two tracks
        // upward.
        if (audios.size () > 1) {

            ((DataObjectAdapter) valueList1.getAdapter ()).setData (audios.toArray (new Track[0]));
            updateHeight ();

            settings1.setVisibility (View.VISIBLE);
            valueList1.getVerticalGridView ().requestFocus ();

            // Preselects the current audio track by looking up its id in the adapter and scrolling
            // to that row; with no current track the first row is selected.
            if (PlaybackOptions.getAudioTrack() != null) {
                long curId = PlaybackOptions.getAudioTrack().getId ();
                int pos = ((DataObjectAdapter) valueList1.getAdapter ()).getPosition (curId);
                valueList1.setSelectedPosition (pos);
                valueList1.getVerticalGridView ().scrollToPosition (pos);
            } else
                valueList1.setSelectedPosition (0);
        } else {
            // With the audio panel gone, the subtitle panel's start and end margins are cleared.
            settings1.setVisibility (View.GONE);
            ((FrameLayout.LayoutParams) settings2.getLayoutParams ()).setMarginStart (0);
            ((FrameLayout.LayoutParams) settings2.getLayoutParams ()).setMarginEnd (0);
        }


        if (PlaybackOptions.getSubtitleTracks().size () > 0) {
            ArrayList<Track> tracks = new ArrayList<> ();
            // Adds an entry with id -2 and the subtitle_default label in front of the real tracks;
            // choosing it passes this Track to setSubtitleTrack.
            tracks.add (new Track (-2, getContext().getResources().getString (R.string.subtitle_default), -2, -2, -2, "--", 3, null));
            tracks.addAll (PlaybackOptions.getSubtitleTracks());

            ((DataObjectAdapter) valueList2.getAdapter ()).setData (tracks.toArray (new Track[0]));

            // updateHeight() runs in both branches, before any row is selected.
            if (PlaybackOptions.getSubtitleTrack() != null) {
                long curId = PlaybackOptions.getSubtitleTrack().getId ();
                int pos = ((DataObjectAdapter) valueList2.getAdapter ()).getPosition (curId);
                updateHeight ();
                valueList2.setSelectedPosition (pos);
                valueList2.getVerticalGridView ().scrollToPosition (pos);
            } else
                updateHeight ();
            settings2.setVisibility (View.VISIBLE);
        } else
            settings2.setVisibility (View.GONE);
    }

    @Override
    protected void select1(Name item) {
        super.select1 (item);

        // Only Track items act here; a null item or a plain Name is handled by the base class
        // alone.
        if (item instanceof Track) {
            Track track = (Track) item;
            // The click event is sent only when the track has a language and the grid exists; the
            // track is stored either way.
            if (track.lang != null && valueList1.getVerticalGridView () != null)
                Metrics.event ("click_audio", valueList1.getVerticalGridView ().getSelectedPosition (), track.lang);
            PlaybackOptions.setAudioTrack (track);
            ((DataObjectAdapter) valueList1.getAdapter ()).notifyChangedData ();
        }
    }

    @Override
    protected void select2(Name item) {
        super.select2 (item);

        if (item instanceof Track) {
            Track track = (Track) item;
            if (track.lang != null && valueList2.getVerticalGridView () != null)
                Metrics.event("click_subtitle", valueList2.getVerticalGridView().getSelectedPosition(), track.lang);
            PlaybackOptions.setSubtitleTrack (track);
            Log.i (TAG, "update: " + valueList2.getAdapter ().size ());
            ((DataObjectAdapter) valueList2.getAdapter ()).notifyChangedData();
        }
    }

    @Override
    protected void focus1() {
        super.focus1();
        // Focus events report the track name, while clicks report its language.
        if (dataObject1 instanceof Track) {
            Track track = (Track) dataObject1;
            if (track.name != null && valueList1.getVerticalGridView () != null)
                Metrics.event("focus_audio", valueList1.getVerticalGridView().getSelectedPosition(), track.name);
        }
    }

    @Override
    protected void focus2() {
        super.focus2();
        if (dataObject2 instanceof Track) {
            Track track = (Track) dataObject2;
            if (track.name != null && valueList2.getVerticalGridView () != null)
                Metrics.event("focus_subtitle", valueList2.getVerticalGridView().getSelectedPosition(), track.name);
        }
    }
}
