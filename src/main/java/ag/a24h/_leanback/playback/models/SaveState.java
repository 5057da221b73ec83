package ag.a24h._leanback.playback.models;

import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.common.models.JObject;

/**
 * What was playing when a content card was opened from playback: the object type, the live channel
 * or the library and content, and the position. It travels in the "obj" extra of "return_playback",
 * so PlaybackManagerFragment can start the same thing again when the card is closed.
 */
public class SaveState extends JObject implements Cloneable {

    private final PlaybackObjectType playbackObjectType;
    private final ChannelList channelList;
    private final Library library;
    private final Content content;
    /**
     * Player position in milliseconds, as reported by the "progress" event.
     */
    private long position;

    /**
     * Takes the current playback from the static holders; only the position is set by the caller.
     */
    public SaveState() {
        playbackObjectType = PlaybackObjectType.getPlaybackObjectType();
        channelList = ChannelList.getCurrent();
        library = Library.getCurrent();
        content = Content.getCurrent();
    }

    public PlaybackObjectType getPlaybackObjectType() {
        return playbackObjectType;
    }

    public ChannelList getChannelList() {
        return channelList;
    }

    public Library getLibrary() {
        return library;
    }

    public Content getContent() {
        return content;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * A shallow copy: the channel, library and content objects are shared with the original.
     */
    @Override
    public SaveState clone() throws CloneNotSupportedException {
        return (SaveState) super.clone();
    }
}
