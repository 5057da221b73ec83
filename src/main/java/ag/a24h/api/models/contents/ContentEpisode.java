package ag.a24h.api.models.contents;

import com.google.gson.annotations.SerializedName;

/**
 * The episode a scheduled programme shows: its own id and title plus the series subtitle and the
 * season and series numbers.
 */
public class ContentEpisode extends ScheduleContentContent {
    @SerializedName("subtitle")
    public String subtitle;
    @SerializedName("season")
    public int season;
    @SerializedName("series")
    public int series;

    public ContentEpisode() {
    }

    public ContentEpisode(String id, String name, String subtitle, int season, int series) {
        super(id, name);
        this.subtitle = subtitle;
        this.season = season;
        this.series = series;
    }

    /**
     * The episode part of a content: null gives an episode without id or texts.
     */
    public ContentEpisode(Content episode) {
        if (episode == null) return;
        setId(episode.getStringId());
        name = episode.name;
        shortDescription = episode.shortDescription;
        cover = episode.cover;
        age = episode.age;
        subtitle = episode.subtitle;
        season = episode.season;
        series = episode.series;
    }
}
