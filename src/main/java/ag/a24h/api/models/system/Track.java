/*
 * Describes one selectable audio or subtitle track of an ExoPlayer stream, holding its renderer,
 * group and track indices, language and format. isSelect() reports whether this track is the one
 * stored in PlaybackOptions by matching both track_id and group_id. getName() builds the display
 * label from the language and, for audio, the codec. The object slot lets callers attach any
 * payload to the track.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.service.PlaybackOptions;

import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class Track extends Name {

    private static final String TAG = Track.class.getSimpleName();

    @SerializedName("track_id")
    public final int track_id;

    @SerializedName("group_id")
    public final int group_id;

    @SerializedName("render_index")
    public final int render_index;

    @SerializedName("lang")
    public final String lang;

    @SerializedName("track_type")
    public final int track_type;

    @SerializedName("format")
    private final Format format;

    private Object object;

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    /**
     * Swaps between two- and three-letter codes for en, ru and lv in both directions, e.g. "ru"
     * gives "rus" and "rus" gives "ru". Other codes come back unchanged, and a null lang gives an
     * empty string.
     */
    public String getLang2() {
        if ( lang != null ) switch (lang) {
            case "en":
                return "eng";
            case "eng":
                return "en";
            case "ru":
                return "rus";
            case "rus":
                return "ru";
            case "lv":
                return "lav";
            case "lav":
                return "lv";
            default:
                return lang;
        }
        return "";

    }

    public Format getFormat() {
        return format;
    }

    /**
     * Audio and text tracks match only when both track_id and group_id equal those of the stored
     * track; any other track type is never selected.
     */
    @Override
    public boolean isSelect() {
        switch (track_type) {
            case C.TRACK_TYPE_AUDIO :
                return PlaybackOptions.getAudioTrack() != null &&
                        PlaybackOptions.getAudioTrack().track_id == track_id &&
                        PlaybackOptions.getAudioTrack().group_id == group_id;
            case C.TRACK_TYPE_TEXT :
                // A negative track_id marks the entry with no subtitle track, which counts as
                // selected while no subtitle track is stored.
                if(track_id < 0 && PlaybackOptions.getSubtitleTrack() == null){
                    return true;
                }

                if (PlaybackOptions.getSubtitleTrack() != null){
                    Log.i(TAG, "Active subtitle: " + PlaybackOptions.getSubtitleTrack().track_id + " groupId: " + PlaybackOptions.getSubtitleTrack().group_id +" name: " + PlaybackOptions.getSubtitleTrack().getName());
                }
                Log.i(TAG, "Current subtitle: " + track_id + " groupId: " + group_id +" name: " + this.getName());


                return PlaybackOptions.getSubtitleTrack() != null &&
                        PlaybackOptions.getSubtitleTrack().track_id == track_id &&
                        PlaybackOptions.getSubtitleTrack().group_id == group_id;
        }
        return false;
    }

    public Track(int id, String name, int render_index, int group_id, int track_id, String lang, int track_type, Format format) {
        super(id, name);

        this.render_index = render_index;
        this.group_id = group_id;
        this.track_id = track_id;
        this.lang = lang;
        this.track_type = track_type;
        this.format = format;
    }

    /**
     * Starts from name. When lang is set, is not "--" and the use_track_language flag is on, the
     * name becomes the language's display name in the current UI language, e.g. lang "ru" with UI
     * "en" gives "Russian". Audio tracks may then get the codec appended, so "audio/mp4a-latm"
     * adds " (MP4A-LATM)". format must be non-null once showMimeType allows that step.
     */
    public String getTitle() {
        String name = this.name;

        if ( this.lang != null && !lang.equals("--")) {
            if (WinTools.getContext().getResources().getBoolean(R.bool.use_track_language)){
                String language = PropertyWrapper.getCurrentLanguage();
                Locale locale = new Locale(this.lang);
                Locale localeCurrent = new Locale(language);
                String lang = locale.getDisplayName(localeCurrent);
                name = lang;
            }
            switch (track_type) {
                case C.TRACK_TYPE_AUDIO:
                    if (PlaybackOptions.showMimeType(this.lang) && format.sampleMimeType != null )
                        name += " (" + format.sampleMimeType.replace("audio/", "").toUpperCase() + ")";
            }
        }
        return name;
    }

    @Override
    public String getName() {
        return GlobalVar.showValue(getTitle());
    }
}
