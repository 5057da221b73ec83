/*
 * Drives an electronic programme guide overlay built from four child fragments: categories,
 * channels, schedules and schedule info. Named events arriving in onEvent decide which of these
 * panels is visible and which one holds focus. A shared container is slid horizontally by fixed
 * offsets so that one column position is in view. The show_epg_dlg event opens the overlay through
 * showEpgDlg or showEpgCategoryDlg and sets isShow. The child fragments and views are looked up in
 * onCreateView, and every handler uses them directly, so no event may arrive before that has run.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class EpgPlaybackFragment extends Base24hFragment {

    protected final static String TAG = "EpgPlaybackFragment";

    /**
     * Child panels declared in the inflated layout and fetched by container id in onCreateView;
     * they are kept for the fragment's lifetime.
     */
    protected EpgChannelsFragment epgChannelsFragment;
    protected EpgCategoriesFragment epgCategoriesFragment;

    protected EpgSchedulesFragment epgSchedulesFragment;
    protected EpgScheduleInfoFragment epgScheduleInfoFragment;
    protected TextView channelTitle;

    /**
     * Views whose alpha is faded; main_container is the only one that is translated, by
     * setTranslationX.
     */
    protected View back, EpgChannel, EpgCategory, main_container;
    /**
     * Set true after every show_epg_dlg and false on hide_epg; only select_schedule reads it, so a
     * schedule selection while the guide is closed does not move the panels.
     */
    protected boolean isShow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_epg_playback, container, false);
        init();
        EpgCategory = mMainView.findViewById(R.id.EpgCategory);
        EpgChannel = mMainView.findViewById(R.id.EpgChannel);
        back = mMainView.findViewById(R.id.back);
        main_container = mMainView.findViewById(R.id.epg_container);
        channelTitle = mMainView.findViewById(R.id.channel_title);

        // The casts assume that the layout places these exact fragment classes in the given
        // containers.
        epgCategoriesFragment = (EpgCategoriesFragment) getChildFragmentManager().findFragmentById(R.id.EpgCategory);
        epgChannelsFragment = (EpgChannelsFragment) getChildFragmentManager().findFragmentById(R.id.EpgChannel);
        epgSchedulesFragment = (EpgSchedulesFragment) getChildFragmentManager().findFragmentById(R.id.EpgSchedules);
        epgScheduleInfoFragment = (EpgScheduleInfoFragment) getChildFragmentManager().findFragmentById(R.id.EpgSchedulesInfo);

        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Only ACTION_DOWN is inspected; the matching key-up and all other keys fall through to
        // the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());

            // The back key raises hide_epg through action and consumes the event, so the
            // superclass never sees that key-down.
            if (GlobalVar.isBack(event)) {
                action("hide_epg", 0L);
                handled = true;
            }
        }
        return handled || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onEvent(String function, long id, Intent obj) {
        // The superclass handles the event first, then this switch adjusts the panels.
        super.onEvent(function, id, obj);
        switch (function) {
            case "hide_epg":
                isShow = false;
                break;
            case "return_channel":
                epgScheduleInfoFragment.getMainView().setVisibility(View.GONE);
                epgSchedulesFragment.focusVisible(false);
                epgChannelsFragment.focusVisible(true);
                channelTitle.setVisibility(View.GONE);
                EpgChannel.animate().alpha(1).setDuration(200).start();
                // Offset -521 is the position used whenever the channel list holds focus, as in
                // hide_category and the live branch of showEpgDlg.
                setTranslationX(-521, true);
                back.animate().alpha(1).setDuration(200).start();
                break;
            case "return_schedule":
                epgSchedulesFragment.focusVisible(true);
                epgScheduleInfoFragment.getMainView().setVisibility(View.VISIBLE);
                break;
            case "show_category":
            // Opening and choosing a category share one layout: the categories take focus, the
            // schedule panels are hidden and the container returns to offset 0.
            case "select_category":
                EpgChannel.animate().alpha(1).setDuration(200).start();
                epgSchedulesFragment.focusVisible(false);
                epgChannelsFragment.focusVisible(false);
                epgCategoriesFragment.focusVisible(true);
                epgSchedulesFragment.getMainView().setVisibility(View.GONE);
                epgScheduleInfoFragment.getMainView().setVisibility(View.GONE);
                channelTitle.setVisibility(View.GONE);
                EpgCategory.animate().alpha(1).setDuration(200).start();
                back.animate().alpha(0).setDuration(200).start();
                setTranslationX(0, true);
                break;
            case "hide_category":
                epgChannelsFragment.focusVisible(true);
                epgCategoriesFragment.focusVisible(false);
                epgScheduleInfoFragment.getMainView().setVisibility(View.GONE);
                epgSchedulesFragment.getMainView().setVisibility(View.VISIBLE);
                EpgCategory.animate().alpha(0).setDuration(200).start();
                back.animate().alpha(1).setDuration(200).start();
                setTranslationX(-521, true);
                break;
            case "select_schedule":
                // Ignored until show_epg_dlg has opened the guide, so stray schedule selections
                // leave the layout untouched.
                if( isShow ) {
                    epgSchedulesFragment.focusVisible(true);
                    epgChannelsFragment.focusVisible(false);
                    epgScheduleInfoFragment.getMainView().setVisibility(View.VISIBLE);
                    channelTitle.setVisibility(View.VISIBLE);
                    EpgChannel.animate().alpha(0).setDuration(200).start();
                    back.animate().alpha(1).setDuration(200).start();
                    // Offset -1044 is the schedule column position, with the channel column faded
                    // out as it slides away.
                    setTranslationX(-1044, true);
                }
                break;
            case "show_epg_category_dlg":
                showEpgCategoryDlg(id);
                break;

            case "select_info":
                epgSchedulesFragment.focusVisible(false);
                break;

            case "show_epg_dlg":
                Log.i(TAG, "show_epg_dlg:" + id);
                // An id of 1 moves focus to the schedule info, an id of 2 opens the all-channels
                // category, and any other id shows the current channel.
                switch( (int) id) {
                    case 1:
                        // showSelect(true) runs 100 ms later on this thread's looper, after
                        // focusInfo has already been called.
                        new Handler().postDelayed(() -> epgSchedulesFragment.showSelect(true), 100);
                        epgScheduleInfoFragment.focusInfo();
                        break;
                    case 2:
                        epgSchedulesFragment.showSelect(false);
                        showEpgDlg( id);
                        break;
                    default:
                        epgSchedulesFragment.showSelect(false);
                        // Falls back to the profile's channel; if both are null no panel is shown,
                        // yet isShow still becomes true below.
                        if (ChannelList.getCurrent() == null)
                            ChannelList.setCurrent(Profiles.getChannel());
                        if (ChannelList.getCurrent() != null){
                            showEpgDlg( id);
                        }

                }
                // Set for every id, including the case where no channel was found and nothing was
                // shown.
                isShow = true;
                break;
        }
    }

    protected void showEpgDlg( long id) {

        // The currently selected category is read before any panel changes, so it can be preferred
        // below.
        CategoryList c_f = epgCategoriesFragment.getCurrent();
        Log.i(TAG, "show_epg_dlg: " + (ChannelList.getCurrent() == null ? "no" : ChannelList.getCurrent().name));

        // A zero duration hides the category column at once instead of fading it.
        EpgCategory.animate().alpha(0).setDuration(0).start();
        back.setAlpha(1);
        EpgChannel.setAlpha(1);

        if (id == 2) { // открыть категорию всех каналов
            epgCategoriesFragment.focusVisible(true);
            CategoryList category = CategoryList.AllChannels();
            // Two nested 100 ms delays: showCategory and show_category fire after about 100 ms,
            // and show_channels after about 200 ms.
            if (category != null)
                new Handler().postDelayed(() -> {
                    epgCategoriesFragment.showCategory(category.getId());
                    action("show_category", category.getId(), category);
                    new Handler().postDelayed(() -> action("show_channels", category.getId(), category), 100);
                }, 100);
        } else {
            if (ChannelList.getCurrent() == null)
                ChannelList.setCurrent(Profiles.getChannel());
            if( ChannelList.getCurrent() == null)
                return;

            CategoryList c;
            // The selected category is reused only if it contains the current channel. For
            // example, if the selection lacks channel 42, CategoryList.search finds one that has
            // it.
            if (c_f != null && c_f.existChannel(ChannelList.getCurrent().id))
                c = c_f;
            else
                c = CategoryList.search(ChannelList.getCurrent().id);

            if (c != null) {
                // Live playback opens on the channel list; archive playback opens directly on the
                // channel's schedule.
                if( ChannelList.playbackLive){
                    Log.i(TAG, "SHOW - LIVE: " + c.name);
                    epgChannelsFragment.getMainView().setVisibility(View.VISIBLE);
                    epgSchedulesFragment.getMainView().setVisibility(View.VISIBLE);
                    epgScheduleInfoFragment.getMainView().setVisibility(View.GONE);
                    epgSchedulesFragment.focusVisible(false);
                    epgChannelsFragment.focusVisible(true);
                    action("clear_schedule", 0);
                    Log.i(TAG, "live show_epg_dlg: " + ChannelList.getCurrent().name);

                    // The channel list is filled after a 100 ms delay, then the container jumps to
                    // -521 without animation.
                    new Handler().postDelayed(() -> {
                        epgChannelsFragment.showChannels(c.id, true);
                        setTranslationX(-521, false);
                    }, 100);
                }else {
                    Log.i(TAG, "SHOW - Archive: " + c.name);

                    epgChannelsFragment.getMainView().setVisibility(View.VISIBLE);
                    epgChannelsFragment.getMainView().setVisibility(View.VISIBLE);
                    epgSchedulesFragment.getMainView().setVisibility(View.VISIBLE);
                    epgScheduleInfoFragment.getMainView().setVisibility(View.VISIBLE);

                    epgChannelsFragment.focusVisible(false);
                    epgSchedulesFragment.focusVisible(true);
                    // The jump to the schedule column is immediate; the schedules and the info
                    // panel are then loaded for the current channel and the current schedule
                    // content.
                    setTranslationX(-1044, false);

                    epgChannelsFragment.setCurrent( ChannelList.getCurrent());
                    epgSchedulesFragment.show_schedule( ChannelList.getCurrent(), true);
                    epgScheduleInfoFragment.load(ScheduleContent.getScheduleContentCurrent());
                }

            }else
                Log.i(TAG, "show_epg_dlg: category: null ");
        }
    }


    /**
     * Opens the guide on the category with the given id, falling back to all channels when
     * getCategory returns null.
     */
    protected void showEpgCategoryDlg( long id) {

        EpgCategory.animate().alpha(0).setDuration(0).start();
        back.setAlpha(1);
        epgCategoriesFragment.focusVisible(true);

        CategoryList category = CategoryList.getCategory( id);
        if( category == null)
            category = CategoryList.AllChannels();

        if( category != null) {
            // A separate final copy is needed because category is reassigned above, and a lambda
            // may capture only effectively final locals.
            CategoryList finalCategory = category;
            new Handler().postDelayed(() -> {
                epgCategoriesFragment.showCategory(finalCategory.getId());
                action("show_category", finalCategory.getId(), finalCategory);
                new Handler().postDelayed(() -> action("show_channels", finalCategory.getId(), finalCategory), 100);
            }, 100);
        }
    }

    /**
     * Slides the whole guide to a column offset given in unscaled units that GlobalVar.scaleVal
     * converts; anim selects a 200 ms animation over an instant jump.
     */
    protected void setTranslationX( int x, boolean anim) {
        Log.i(TAG, "setTranslationX: " + x + " anim:" + anim);
        // Cancelling first stops a running slide from continuing toward its old target after the
        // new value is set.
        main_container.animate().cancel();
        if( anim)
            main_container.animate().translationX(GlobalVar.scaleVal( x)).setDuration( 200).start();
        else
            main_container.setTranslationX(GlobalVar.scaleVal( x));
    }
}
