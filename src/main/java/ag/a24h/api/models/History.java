/*
 * Holds one watch-history entry built by Gson, with the watched seconds and percentage and the
 * linked content, episode, library or schedule, plus a static slot that setContent and getContent
 * use to share one current entry.
 */
package ag.a24h.api.models;

import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.contents.Content;
import ag.common.data.DataLongObject;

import com.google.gson.annotations.SerializedName;

public class History extends DataLongObject {

    @SerializedName("seconds")
    public long seconds;
    @SerializedName("content")
    public Content content;
    @SerializedName("content_episode")
    public Content contentEpisode;
    @SerializedName("screenshot")
    public String screenshot;
    @SerializedName("watch_percentage")
    public int watchPercentage;
    @SerializedName("library")
    public Library library;
    @SerializedName("schedule")
    public Schedule schedule;

    public RowSetsDetail.Row row;

    /**
     * A single shared slot: setContent replaces it, and getContent returns null until it is first
     * set.
     */
    protected static History current;

    public static void setContent(History history) {
        History.current = history;
    }

    public static History getContent() {
        return History.current;
    }
}
