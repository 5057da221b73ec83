/*
 * Plays a stream's pack shots one after another as ad clips, then hands playback back to the main
 * stream. instance keeps one PackShots per events handler: it re-registers the instance when the
 * same handler asks again and destroys the old one otherwise. play resets the shared index and
 * starts the chain; each playback_ended or pack_shot_error event moves on to the next clip. After
 * the last clip, complete restores the original stream and fires play_library. Events are ignored
 * while no chain is active.
 */
package ag.a24h.Managers;

import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.common.EventsHandler;
import ag.advertising.common.Events;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.util.Log;

public class PackShots extends Events
{

    /**
     * A single shared instance, replaced whenever a different handler asks for one.
     */
    private static PackShots packShots;
    protected static final String TAG=PackShots.class.getSimpleName();
    private Library library;
    private Stream stream;
    private Content content;

    /**
     * Frame key built from the class name and the base-class key; used to register this object
     * with the handler and later remove it.
     */
    private String addKey="";

    public static PackShots instance(EventsHandler action)
    {
        // Same handler: onCreate runs again and re-adds the frame under the same key.
        if(packShots!=null && action==packShots.getEventsActivity())
        {
            packShots.onCreate(action);
        }
        else
        {
            if(packShots!=null)
                packShots.destroy();
            packShots=new PackShots(action);
        }
        return packShots;
    }

    @Override
    public void onCreate(EventsHandler action) {
        addKey=getClass().getSimpleName()+"_"+key;
        addCalls(action);
    }

    @Override
    public void addCalls(EventsHandler action)
    {
        action.addFrame(addKey,this);
        eventsActivity=action;
    }

    @Override
    public void destroy() {
        eventsActivity.deleteFrame(addKey);
    }

    /**
     * Static, so the chain position is shared across instances; it holds the index of the next
     * clip to play.
     */
    private static int adsIndex=0;

    public static int getPackIndex() {
        return adsIndex;
    }

    public static void setPackIndex(int i)
    {
        adsIndex=i;
        Log.i(TAG,"adsIndex: "+adsIndex);
    }

    public PackShots(EventsHandler action) {
        super(action);
    }

    /**
     * stream.packShots must be non-null; an empty array goes straight to complete.
     */
    public  void play(Library library,Stream stream, Content content)
    {
        isActive=true;
        this.library=library;
        this.stream=stream;
        this.content=content;
        Log.i(TAG,"play count: "+stream.packShots.length);
        setPackIndex(0);
        playNext();
    }

    private void playNext()
    {
        // Example: with 2 clips, index 0 plays clip 0 and becomes 1, index 1 plays clip 1 and
        // becomes 2, and the next call completes; the index advances after play() returns.
        if(getPackIndex()<stream.packShots.length)
        {
            play(stream.packShots[getPackIndex()]);
            setPackIndex(adsIndex+1);
        }
        else
            complete();
    }

    protected Stream.PackShot current;
    protected void play(Stream.PackShot current)
    {
        this.current=current;
        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.ad);
        // Builds a temporary stream with the clip's URL but the main stream's images, marked as
        // pack-shot content.
        Stream s = new Stream();
        s.url = current.url;
        s.imgSrc = stream.imgSrc;
        s.img = stream.img;
        s.setStreamContent(StreamContent.pack_shot);

        Metrics.event("pack_shot_play",current.getId(),"c="+content.getStringId()+"&lb="+library.getId());

        Log.i(TAG, "playVideo img:" + s.img);
        Log.i(TAG, "playVideo imgSrc:" + s.imgSrc);
        Log.i(TAG, "playVideo src:" + current.type);
        Log.i(TAG, "playVideo url:" + s.url);

        Stream.setCurrent(s);
        WillPlay.set(true);

        // The type is set to ad first and to pack_shot just before play_stream is broadcast, so
        // listeners see pack_shot.
        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.pack_shot);
        GlobalVar.GlobalVars().action("play_stream",0L,s);
    }

    protected boolean isActive=false;

    @Override
    protected void onEvent(String event, long itemId, Intent data) {
        super.onEvent(event, itemId, data);
        // The base handling always runs first; only the chain logic depends on isActive.
        if(!isActive)
            return;
        switch (event)
        {
            case "playback_ended":
                Metrics.event("pack_shot_end",current.getId(),"c="+content.getStringId()+"&lb="+library.getId());
                playNext();
                break;
            case "pack_shot_error":
                Metrics.event("pack_shot_error",current.getId(),"c="+content.getStringId()+"&lb="+library.getId());
                playbackError();
                break;
        }
    }

    /**
     * An error is treated like an ended clip, so the chain moves on instead of stopping.
     */
    private void playbackError() {
        // если ошибка плейбека, то продолжим на следующем пак шоте
        playNext();
    }

    private  void complete()
    {
        // isActive is cleared first so events from the resumed stream are ignored; the main stream
        // becomes current again before play_library is requested with the content id.
        isActive=false;
        Stream.setCurrent(stream);
        Log.i(TAG,"complete: "+stream.getStreamContent());
        action("play_library", content.getId(), stream);
    }
}
