package ag.a24h.api.v3.tools;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * The audio and subtitle choice a channel remembers (POST users/self/channels/{id}/language).
 */
public class TracksLanguages extends DataObject {
    @SerializedName("audio_language")
    public String audioLanguage;
    @SerializedName("audio_codec")
    public String audioCodec;
    @SerializedName("subtitle_language")
    public String subtitleLanguage;
}
