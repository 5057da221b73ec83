package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.mitv.patchwall.support.media.HistoryVideo;
import com.mitv.patchwall.support.media.PatchWallUtils;
import com.mitv.patchwall.support.media.Subscription;

public class PatchWall extends Wrapper
{
    private final static String TAG = "PatchWall";
    /**
     * Only Live reads and clears this flag. Once any library call in Live throws, it stays false
     * and every later Live call returns early.
     */
    private static boolean usePatchWall = true;




    /**
     * Records progress in a scheduled broadcast. Position is time minus the program start, or
     * minus realTimestamp when that is positive. Nothing is written while that difference is below
     * 60. For example, time 1000, timestamp 900 and realTimestamp 950 give 50, so it returns.
     */
    public static void PatchWallUtils(Schedule sch, long time)
    {
        if( ! WinTools.getContext().getResources().getBoolean(R.bool.xiaomi) )
            return;

        if( Vendor.isXiaomi() == 0 )
            return;

        // The path carries the channel id and the requested time. This variant names the package
        // and component literally instead of using the running package name.
        String deep = "content://"+WinTools.getContext().getPackageName()+"/schedule/"+sch.channel_id+"/"+time;
        deep += "#Intent;action=SCHEDULE;category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package=ag.tv.a24h;component=ag.tv.a24h/.TvLoginActivity;end";
        String id = String.valueOf(sch.program.getId());
        // Asks the image service for a 480x720 crop, matching the 2:3 aspect requested from
        // getImageAr.
        String imageUrl = sch.program.getImageAr("2:3")+"?w=480&h=720&crop=true";

        try
        {
            long pos = 0;

            Log.i(TAG, "MI_STAT:"+id);
            // An existing record gets only a new poster, position and duration. Title-like fields
            // are written only on insert.
            if (PatchWallUtils.existHistoryVideo(WinTools.CurrentActivity(), id)) {
                pos = time - sch.timestamp;
                if (sch.realTimestamp > 0) {
                    pos = time - sch.realTimestamp;
                }

                if (pos<60)
                    return;

                // The third builder argument is "0-" followed by the program age value. The same
                // form is used in every method here.
                HistoryVideo.Builder builder = new HistoryVideo.Builder(id, deep, "0-"+sch.program.age);
                builder.setVerticalPoster(imageUrl).setCP(300003);
                builder.setPosition(pos);
                // Duration is always the scheduled length, etm minus timestamp, even when the
                // position was measured from realTimestamp.
                builder.setDuration(sch.etm()-sch.timestamp);
                PatchWallUtils.updateHistoryVideo(WinTools.CurrentActivity(), builder.build());

                Log.i(TAG, "NotifyLive updateHistoryVideo pos:" + pos);   //позиция просмотра

                Log.i(TAG, "NotifyLive poster:" + imageUrl + " pos:" + pos);

            } else {

                pos = time - sch.timestamp;
                if (sch.realTimestamp > 0) {
                    pos = time - sch.realTimestamp;
                }

                if (pos<60)
                    return;

                Log.i(TAG, "NotifyLive poster:" + imageUrl + " pos:" + pos);

                HistoryVideo.Builder builder = new HistoryVideo.Builder(id, deep, "0-"+sch.program.age);

                builder.setVerticalPoster(imageUrl).setEpisodeId(sch.getStrId()).setPosition(pos).setCP(300003);
                // The insert path also sets the horizontal poster and uses the schedule's string
                // id as the episode id.
                builder.setVerticalPoster(imageUrl).setHorizontalPoster(imageUrl).setEpisodeId(sch.getStrId()).setPosition(pos);
                builder.setDuration(sch.etm()-sch.timestamp);

                Log.i(TAG, "NotifyLive: Add NotifyLive builder:" + builder.toString());

                Uri result = PatchWallUtils.insertHistoryVideo(WinTools.CurrentActivity(), builder.build());

                Log.i(TAG, "NotifyLive:" + result);

            }
        }
        catch (SecurityException|IllegalStateException e)
        {
            Log.i(TAG, "NotifyLive: error" + e.getMessage());
            e.printStackTrace();

        } catch (RuntimeException re) {
            re.printStackTrace();
            Log.i(TAG, "NotifyLive: error2" + re.getMessage());
        }
    }



    /**
     * Records progress of a library video. pos arrives in milliseconds and is rounded to whole
     * seconds, so 90500 becomes 91. There is no try block, so exceptions from the library reach
     * the caller.
     */
    public static void PatchWallUtilsVideo(Video video, int last_series, long pos)
    {

        if( Vendor.isXiaomi() == 0 )
            return;

        if( ! WinTools.getContext().getResources().getBoolean(R.bool.xiaomi) )
            return;

        // Skips when WinTools.getActivity() is null. The library calls below use CurrentActivity()
        // or getContext() instead.
        if ( WinTools.getActivity() == null )
        {
            Log.i(TAG, "NotifyLive skip");
            return;
        }

        long time = Math.round(pos/1000.0F);
        // The record id is the negated video id as text, so video 42 is stored as "-42".
        String id = ""+-video.id;
        // The deep link carries the video id, the last watched series and the rounded seconds, so
        // the launcher can resume at that point.
        String deep = "content://"+WinTools.getContext().getPackageName()+"/video/"+video.id+"/"+last_series+"/"+time;
        deep += "#Intent;action=VIDEOPLAY;category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package=ag.tv.a24h;component=ag.tv.a24h/.TvLoginActivity;end";


        Log.i(TAG, "MI_STAT:"+id);
        if (PatchWallUtils.existHistoryVideo(WinTools.getContext(), id)) {

            HistoryVideo.Builder builder = new HistoryVideo.Builder(id, deep, "0-"+ video.age);
            builder.setCP(300003);
            builder.setPosition(time);
            PatchWallUtils.updateHistoryVideo(WinTools.CurrentActivity(), builder.build());

            Log.i(TAG, "NotifyLive appLink:" + deep);

            Log.i(TAG, "NotifyLive updateHistoryVideo pos:" + time);   //позиция просмотра
        }
        else
        {
            // The cover image is fetched only for a new record, because an update sends no
            // posters.
            String imageUrl = video.getImage("cover")+"?w=480&h=720&crop=true";
            Log.i(TAG, "NotifyLive poster:" + imageUrl + " pos:" + time);
            HistoryVideo.Builder builder = new HistoryVideo.Builder(id, deep, "0-"+video.age);
            builder.setTitle(video.name).setCP(300003);
            builder
                    .setVerticalPoster(imageUrl)
                    .setHorizontalPoster(imageUrl)
                    .setEpisodeId(String.valueOf(last_series))
                    .setPosition(time)
                    .setDuration(0)
            ;

            Uri result = PatchWallUtils.insertHistoryVideo(WinTools.CurrentActivity(), builder.build());
            Log.i(TAG, "NotifyLive appLink:" + deep);
            Log.i(TAG, "NotifyLive:" + result);
            Log.i(TAG, "NotifyLive builder" + builder);
        }

    }




    /**
     * Mirrors a promo as a subscription keyed by the promo id. Unlike the static methods, it does
     * no vendor or resource check. Every exception is printed and swallowed, so a failure never
     * reaches the caller.
     */
    public void patchWallPacket(Filter.promoStandart promo)
    {
        try

        {
            String id = String.valueOf(promo.getId());
            Log.i(TAG, "promoStandart:"+promo.title+" id:"+id);
            String packageName  = WinTools.getContext().getPackageName();
            String deeplink     = promo.destination.getDeepLink(packageName);
            Log.i(TAG, "promoStandart:"+deeplink);

            Subscription.Builder subscription = new Subscription.Builder(id, deeplink);
            subscription.setTitle(promo.title);
            // The wide image is requested as a 450x300 crop.
            subscription.setHorizontalPoster(promo.getTypeImage("wide")+"?w=450&h=300&crop=true");
            subscription.setDescription(promo.description);
            subscription.setCP(300003);
            if (PatchWallUtils.existSubscription(WinTools.getContext(), id))
            {
                PatchWallUtils.updateSubscription(WinTools.getContext(), subscription.build());
            }
            else
            {
                Uri result = PatchWallUtils.insertSubscription(WinTools.getContext(), subscription.build());
                // The log line dereferences result, so a null result here throws and ends up in
                // the RuntimeException handler.
                Log.i(TAG, "packet uri: " + result.toString());
            }

        }
        catch(SecurityException e)
        {
            e.printStackTrace();

        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch(RuntimeException e)
        {
            e.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Live-channel counterpart of PatchWallUtils with stricter guards. It needs the kill switch
     * on, a schedule with content and a non-zero channel. It also needs both a current Content and
     * a current ChannelList, so it records nothing before those are loaded.
     */
    public static void Live(ScheduleContent sch, long time)
    {
        if( ! WinTools.getContext().getResources().getBoolean(R.bool.xiaomi) )
            return;

        if( !usePatchWall )
            return;

        if( Vendor.isXiaomi() == 0 )
            return;

        if ( sch == null )
            return;

        if ( sch.content == null )
            return;

        if ( sch.channel_id == 0 )
            return;

        Content currentContent = Content.getCurrent();
        if ( currentContent == null )
            return;

        ChannelList channels = ChannelList.getCurrent();
        if ( channels == null )
            return;

        // The deep link comes from the current channel list for the given time, tagged with the
        // "patchwall" source. The Intent fragment then uses the running package name rather than a
        // literal one.
        String deep = channels.getDeeplLink(time, "patchwall").toString();

        String packageName = WinTools.getContext().getPackageName();
        deep += "#Intent;category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package="+packageName+";component="+packageName+"/.TvLoginActivity;end";

        // The record id comes from the schedule's content, but the poster and age come from
        // Content.getCurrent(). The two can differ if the current content is another item.
        String id = sch.content.getStringId();
        String imageUrl = currentContent.getCover2x3();
        Log.i(TAG, "MI_POSTER: "+imageUrl);

        try
        {
            long pos = 0;

            Log.i(TAG, "MI_STAT:"+id);
            if (PatchWallUtils.existHistoryVideo(WinTools.CurrentActivity(), id)) {
                pos = time - sch.timestamp;
                if (sch.realTimestamp > 0) {
                    pos = time - sch.realTimestamp;
                }

                if (pos<60)
                    return;

                HistoryVideo.Builder builder = new HistoryVideo.Builder(id, deep, "0-"+currentContent.age);
                builder.setVerticalPoster(imageUrl).setCP(300003);
                builder.setPosition(pos);
                builder.setDuration(sch.etm()-sch.timestamp);
                // The existence check and insert use CurrentActivity(), while this update passes
                // the application context.
                PatchWallUtils.updateHistoryVideo(WinTools.getContext(), builder.build());

                Log.i(TAG, "NotifyLive updateHistoryVideo pos:" + pos);   //позиция просмотра

                Log.i(TAG, "NotifyLive poster:" + imageUrl + " pos:" + pos);

            } else {

                pos = time - sch.timestamp;
                if (sch.realTimestamp > 0) {
                    pos = time - sch.realTimestamp;
                }

                if (pos<60)
                    return;

                Log.i(TAG, "NotifyLive poster:" + imageUrl + " pos:" + pos);

                HistoryVideo.Builder builder = new HistoryVideo.Builder(id, deep, "0-"+currentContent.age);

                builder.setVerticalPoster(imageUrl).setEpisodeId(sch.getStrId()).setPosition(pos).setCP(300003);
                builder.setVerticalPoster(imageUrl).setHorizontalPoster(imageUrl).setEpisodeId(sch.getStrId()).setPosition(pos);
                builder.setDuration(sch.etm()-sch.timestamp);

                Log.i(TAG, "NotifyLive: Add NotifyLive builder:" + builder.toString());

                Uri result = PatchWallUtils.insertHistoryVideo(WinTools.CurrentActivity(), builder.build());

                Log.i(TAG, "NotifyLive:" + result);

            }
        }
        catch (SecurityException |IllegalStateException e)
        {
            usePatchWall = false;
            Log.i(TAG, "NotifyLive: error" + e.getMessage());
            e.printStackTrace();

        } catch (RuntimeException e) {
            usePatchWall = false;
            e.printStackTrace();
            Log.i(TAG, "NotifyLive: error2" + e.getMessage());
        }
    }




    /**
     * Records VOD progress. pos is in milliseconds and is rounded to seconds for the stored
     * position, but passed unchanged to getDeepLink. With no current activity or Library it does
     * nothing.
     */
    public static void VOD(Content content, final long pos)
    {
        if( Vendor.isXiaomi() == 0 )
            return;

        if( ! WinTools.getContext().getResources().getBoolean(R.bool.xiaomi) )
            return;

        if ( content == null )
            return;

        Library library = Library.getCurrent();
        if ( library == null )
            return;

        Activity activity = WinTools.CurrentActivity();
        if ( activity != null )
        {
            long time = Math.round(pos / 1000.0F);

            // The id is taken before any parent swap, so an episode keeps its own record id even
            // though the remaining fields come from its parent.
            String id = content.getStringId();

            String title = content.name;

            // With a loaded parent, the title gets the parent's name as prefix: "Show" and "Ep 3"
            // give "Show. Ep 3". Content is then replaced by the parent, so deep link, age, cover
            // and series all describe the parent.
            if (content.getParent() != null) {
                title = content.getParent().name + ". " + title;
                Content tmp = content.getParent();

                content = tmp;
            } else {
                // When only parent_id is known, the parent is fetched asynchronously and this call
                // returns. onLoad attaches the parent and re-runs VOD with the same pos. A null
                // parent or an error records nothing.
                if (content.parent_id != null && !content.parent_id.isEmpty()) {

                    // load the parent first, then repeat with it
                    final Content tc = content;
                    Content.one(content.parent_id, new Content.LoaderOne() {
                        @Override
                        public void onLoad(Content o) {
                            tc.setParent(o);
                            if (o != null)
                                VOD(tc, pos);
                        }

                        @Override
                        public void onError(int code, Message ex) {
                        }
                    });
                    return;
                }
            }


            String packageName = activity.getPackageName();
            String deep = content.getDeepLink("patchwall", library, pos).toString();
            deep += "#Intent;category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package="+packageName+";component="+packageName+"/.TvLoginActivity;end";


            Log.i(TAG, "MI_STAT:"+id);

       try {

                // Only SecurityException and NullPointerException are caught here. Other runtime
                // exceptions from the library propagate to the caller.
                if (PatchWallUtils.existHistoryVideo(activity, id)) {
                    HistoryVideo.Builder builder = new HistoryVideo.Builder(id, deep, "0-"+content.age);
                    builder.setCP(300003);
                    builder.setPosition(time);
                    PatchWallUtils.updateHistoryVideo(activity, builder.build());
                    Log.i(TAG, "NotifyLive appLink:" + deep);
                    Log.i(TAG, "NotifyLive updateHistoryVideo pos:" + time);   //позиция просмотра


                } else {

                    String imageUrl = content.getCover2x3();

                    Log.i(TAG, "NotifyVOD poster:" + imageUrl + " pos:" + time);

                    HistoryVideo.Builder builder = new HistoryVideo.Builder(id, deep, "0-"+content.age);

                    // A new VOD record gets the title and a zero duration. The episode id is the
                    // series value of the content after any parent swap.
                    builder.setTitle(title).setCP(300003).setDuration(0);
                    builder
                            .setVerticalPoster(imageUrl)
                            .setHorizontalPoster(imageUrl)
                            .setEpisodeId(String.valueOf(content.series))
                            .setPosition(time)
                    ;

                    Uri result = PatchWallUtils.insertHistoryVideo(activity, builder.build());
                    Log.i(TAG, "NotifyLive appLink:" + deep);
                    Log.i(TAG, "NotifyLive:" + result);
                    Log.i(TAG, "NotifyLive builder" + builder);

                }
            }
            catch (SecurityException|NullPointerException e)
            {
                e.printStackTrace();
            }
        }

    }


}
