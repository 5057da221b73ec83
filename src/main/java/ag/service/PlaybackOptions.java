/*
 * Holds the player's track lists and the chosen audio and subtitle tracks in static fields shared
 * across the app. The lists returned by the getters are filled from outside. prepareAudioTracks
 * and prepareTextTracks then order them by the preferred languages from Language.
 * prepareAudioTracks also counts tracks per language for showMimeType, so it must run before that
 * method is used. Choosing a track through setSubtitleTrack or setAudioTrack stores its language
 * as a preference and fires a GlobalVar action.
 */
package ag.service;

import ag.a24h.R;
import ag.a24h.api.Language;
import ag.a24h.api.models.system.Track;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaybackOptions {

    private static final String TAG = PlaybackOptions.class.getSimpleName();

    private static Track audioTrack;
    private static Track subtitleTrack;

    private static final ArrayList<Track> subtitleTracks = new ArrayList<>();

    private static final ArrayList<Track> audioTracks = new ArrayList<>();

    private static final ArrayList<Track> videoTracks = new ArrayList<>();

    /**
     * Empties only the lists; the chosen audio and subtitle tracks stay set.
     */
    public static void clear() {
        subtitleTracks.clear();
        audioTracks.clear();
        videoTracks.clear();
    }

    public static Track getSubtitleTrack() {
        return subtitleTrack;
    }

    public static void setSubtitleTrack(Track track) {
        Log.i(TAG, "Current subtitle: " + track.track_id + " groupId: " + track.group_id + " name: " + track.getName());
        // The action fires only when the language differs from the previous choice. For example,
        // switching between two "eng" tracks stores the new track but sends no "play_subtitle".
        // The preference is written either way.
        boolean changed = subtitleTrack == null || !subtitleTrack.lang.equals(track.lang);
        subtitleTrack = track;
        GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang", track.lang);
        if (changed)
            GlobalVar.GlobalVars().action("play_subtitle", track.getId(), track);
    }

    /**
     * Unlike setAudioTrack, this records the track without saving a preference or firing
     * "play_language".
     */
    public static void setAudioPlayTrack(Track track) {
        audioTrack = track;
        Log.i(TAG, "setAudioTrack: " + track.lang);
    }

    public static void setAudioTrack(Track tr) {
        audioTrack = tr;
        Log.i(TAG, "setAudioTrack: " + tr.lang);
        GlobalVar.GlobalVars().setPrefStr("play_audio_lang", tr.lang);
        GlobalVar.GlobalVars().action("play_language", tr.getId(), tr);
    }

    public static Track getAudioTrack() {
        return audioTrack;
    }

    public static ArrayList<Track> getSubtitleTracks() {
        return subtitleTracks;
    }

    public static ArrayList<Track> getAudioTracks() {
        return audioTracks;
    }

    /**
     * Number of audio tracks per language code, rebuilt from the current list by
     * prepareAudioTracks.
     */
    protected static HashMap<String, Integer> languages = new HashMap<>();
    public static boolean showMimeType(String lang) {
        boolean showAudioMimeType = WinTools.getContext().getResources().getBoolean(R.bool.show_audio_mime_type);
        if(showAudioMimeType) {
            Integer count = languages.get(lang);
            // True only for a language with two or more tracks. For example, two "eng" tracks give
            // true for "eng", while a single "fra" track or a language never counted gives false.
            return count != null && count > 1;
        } else {
            return false;
        }
    }

    public static void prepareAudioTracks() {
        languages.clear();
        for(Track track: PlaybackOptions.getAudioTracks()) {
            if(languages.get(track.lang) == null) {
                languages.put(track.lang, 1);
            } else {
                Integer count = languages.get(track.lang);
                if(count == null)
                    count = 0;
                languages.put(track.lang, count + 1);
            }
        }


        // List.sort needs API 24, so on older versions the tracks keep the order they were added
        // in.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            ArrayList <String> index = Language.AudioLanguage.getAudioLanguages();
            for(String item: index)
                Log.i(TAG, "index: " + item);
            // Each track is ranked by the position of its lang in the preferred list, or of
            // getLang2() when lang is not found. Unranked tracks go after ranked ones. With
            // preferences [rus, eng] and tracks eng, fra, rus, the result is rus, eng, fra.
            // ArrayList.sort is stable, so unranked tracks keep their relative order.
            audioTracks.sort((o1, o2) -> {
                int v1 = index.indexOf(o1.lang);
                if(v1 == -1) v1 = index.indexOf(o1.getLang2());
                int v2 = index.indexOf(o2.lang);
                if(v2 == -1)  v2 = index.indexOf(o2.getLang2());
                Log.i(TAG, "lang1: " + o1.lang + " v1: " + v1 + " lang2: " + o2.lang + "  v2: " + v2);
                if(v1 == -1) return v2 == -1 ? 0 : 10;
                if(v2 == -1) return -10;
                return v1 - v2;
            });
        }
    }

    public static void prepareTextTracks() {
        for(Track item: subtitleTracks)
            Log.i(TAG, "index: " + item.lang);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            ArrayList <String> index = Language.SubtitleLanguage.getTextLanguages();
            subtitleTracks.sort((o1, o2) -> {
                int v1 = index.indexOf(o1.lang);
                if(v1 == -1) v1 = index.indexOf(o1.getLang2());
                int v2 = index.indexOf(o2.lang);
                if(v2 == -1)  v2 = index.indexOf(o2.getLang2());

                Log.i(TAG, "text => lang1: " + o1.lang + " v1: " + v1 + " lang2: " + o2.lang + "  v2: " + v2);
                // This is the same ordering as for audio tracks. Only the sign of the result
                // matters, so 1 and -1 rank exactly like 10 and -10 there.
                if(v1 == -1) return v2 == -1 ? 0 : 1;
                if(v2 == -1) return -1;
                return v1 - v2;
            });
        }
    }

    public static ArrayList<Track> getVideoTracks() {
        return videoTracks;
    }

    public static Track[] getVideoTracksArray() {
        // An array longer than the list gets a null after the copied items. The arraycopy then
        // shifts every item right by one, so [a, b, null] becomes [a, a, b], and slot 0 is
        // replaced with the default entry, giving [default, a, b].
        Track[] array = videoTracks.toArray(new Track[videoTracks.size() + 1]);
        System.arraycopy(array, 0, array, 1, videoTracks.size());
        array[0] = new Track(-2, WinTools.getContext().getResources().getString(R.string.video_default), -2, -2, -2, "--",2, null);
        return array;
    }

}
