/*
 * Builds the error text shown for a playback failure: the error on the first line, then a
 * comma-separated list of what was playing and the host, then the user's remote network address on
 * its own line. For live playback the list holds the channel name, the live or archive label and
 * the stream type name; for VOD it holds the parent name and the content name.
 */
package ag.a24h._leanback.playback.players.models;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.Users;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.WinTools;

import java.util.Locale;

public class PlaybackErrorMessage {

    private final String error;
    private final String host;
    private String value = "";

    public PlaybackErrorMessage(String error, String host){
        this.error = error;
        this.host = host;
        // The text is built once here, from the channel or content current at that moment.
        process();
    }

    public String getValue(){
        return error + "\n" + value;
    }

    private void process(){
        switch (PlaybackObjectType.getPlaybackObjectType()){
            case live:
                add(ChannelList.getCurrent() == null ? null : ChannelList.getCurrent().name);
                // Lower-cased with Locale.ROOT so the result does not depend on the device
                // locale's case rules.
                add(WinTools.getString(ChannelList.playbackLive ? R.string.live : R.string.label_archive).toLowerCase(Locale.ROOT));
                add(Stream.streamType().getName());
                break;
            case vod:
                if(Content.getCurrent() != null) {
                    if(Content.getCurrent().getParent() != null) {
                        add(Content.getCurrent().getParent().name);
                    }
                    add(Content.getCurrent().name);
                }
                break;
        }

        add(host);
        // Joined with a newline, so the address goes on a line of its own.
        add(Users.network == null ? "" : Users.network.remote, "\n");
    }

    private void add(String value){
        add(value, ", ");
    }

    private void add(String value, String sep){
        // Null parts are dropped, and a separator is written only between parts, never before the
        // first.
        if(value != null) {
            if(!this.value.isEmpty()) {
                this.value += sep;
            }
            this.value += value;
        }
    }
}
