/*
 * Lets the viewer add or remove the current channel and the current program or VOD item as
 * favorites. values1 holds the items that can be added, and values2 holds the items that can be
 * removed. In each list, a Name with id 1 is the channel and a Name with id 2 is the program.
 * init() places the channel row at once and adds the program row after an asynchronous favorite
 * lookup. updateList() then pushes both lists to the adapters, focuses one of them and moves the
 * panels according to which lists have items. Selecting an item sends an add or delete request and
 * then calls updateFav(), which clears both lists and rebuilds them. A global main loader is shown
 * while requests run and hidden when they finish.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.Managers.FavoritesManager;
import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.ScheduleContentContent;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.UsersChannel;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class FavoriteDialog extends SettingsDialog {
    private final static String TAG = FavoriteDialog.class.getSimpleName ();

    /**
     * The channel for the id-1 row; in live mode, when it is still null at init,
     * ChannelList.getCurrent() is used.
     */
    protected ChannelList channelList;
    /**
     * The item whose favorite state is looked up for the id-2 row.
     */
    protected Content content;
    /**
     * Result of the last lookup: null means not a favorite, otherwise its id is what select2
     * deletes.
     */
    protected Favorite favorite;

    /**
     * values1 feeds the add panel and values2 the remove panel; both are cleared and refilled by
     * updateFav().
     */
    protected final ArrayList<Name> values1 = new ArrayList<> ();
    protected final ArrayList<Name> values2 = new ArrayList<> ();

    protected String program = "";
    protected String channel = "";

    /**
     * True animates the panels over 500 ms; init sets it false for live playback with no known
     * program, so panels are placed at once with other offsets.
     */
    protected boolean swipePanels = true;

    public FavoriteDialog (EventsHandler context) {
        super (context);
    }

    @Override
    protected void init() {
        Log.i (TAG, "init: " + PlaybackObjectType.getPlaybackObjectType ());
        // The loader shown here is hidden by whichever branch finishes the set-up.
        GlobalVar.GlobalVars ().action ("show_main_loader", 0);

        // Both panels stay invisible until updateList() sets their alpha.
        settings1.setAlpha (0f);
        settings2.setAlpha (0f);

        title1.setText (R.string.player_add_favorite_title);
        title2.setText (R.string.player_remove_favorite_title);

        ((FrameLayout.LayoutParams) content1.getLayoutParams ()).setMargins (0, GlobalVar.scaleVal (144), 0, 0);
        ((FrameLayout.LayoutParams) content2.getLayoutParams ()).setMargins (0, GlobalVar.scaleVal (144), 0, 0);

        ico1.setVisibility (View.VISIBLE);
        ico2.setVisibility (View.VISIBLE);

        channel = WinTools.getString (R.string.player_fav_channel);
        program = WinTools.getString (R.string.player_fav_program);

        // Item id 1 stands for the channel, id 2 for the program
        switch (PlaybackObjectType.getPlaybackObjectType ()) {
            case live:
                if (channelList == null)
                    channelList = ChannelList.getCurrent ();

                // A channel that is already a favorite is offered for removal, otherwise for
                // adding.
                if (channelList.isFav ())
                    values2.add (new Name (1, channel));
                else
                    values1.add (new Name (1, channel));

                // A content set earlier through setContent() is used as is; otherwise it is built
                // from the id of the current schedule entry's content.
                if (content == null) {
                    if (ScheduleContent.getScheduleContentCurrent () != null && ScheduleContent.getScheduleContentCurrent ().content != null) {
                        content = new Content (ScheduleContent.getScheduleContentCurrent ().content.getId ());
                        loadFav (content);
                    } else {
                        // With no program only the channel row exists, so the lists are placed at
                        // once without swiping.
                        swipePanels = false;
                        // The list refresh runs only on API level 19 (KitKat) or newer; the loader
                        // is hidden either way.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            updateList ();
                        GlobalVar.GlobalVars ().action ("hide_main_loader", 0);
                    }
                } else {
                    loadFav (content);
                }
                break;

            case vod:
            case pack_shot:
            case trailer:
                if (Content.getCurrent () != null) {
                    content = Content.getCurrent ();
                    // A content with a parent is replaced by that parent, so the favorite applies
                    // to the parent item.
                    if (content.getParent () != null)
                        content = content.getParent ();

                    loadFav (content);
                } else {
                    GlobalVar.GlobalVars ().action ("hide_main_loader", 0);
                }
                break;

        }
    }

    /**
     * Reloads the user channels and then rebuilds both rows through updateFav(): on success
     * directly, on failure after reporting the error.
     */
    protected void loadFavChannel() {
        UsersChannel.load (true, new UsersChannel.Loader () {
            @Override
            public void onLoad (UsersChannel[] items) {
                super.onLoad (items);
                updateFav ();
            }

            public void onError(int error, Message message) {
                super.onError (error, message);
                GlobalVar.GlobalVars ().error (message, 2);
                updateFav ();
            }
        });
    }

    /**
     * Asks whether the content is a favorite. A null answer puts id 2 in the add list, and any
     * record puts it in the remove list. On error the lists are refreshed without a program row.
     */
    protected void loadFav(ScheduleContentContent content) {
        Log.i (TAG, "loadFav: " + content.getId ());
        content.isFavorite (new Favorite.LoaderOne () {
            @Override
            public void onLoad (Favorite favorite) {

                // Kept so that select2 can delete by favorite.id.
                FavoriteDialog.this.favorite = favorite;
                Log.i (TAG, "on load fav: " + favorite);
                if (favorite == null)
                    values1.add (new Name (2, FavoriteDialog.this.program));
                else
                    values2.add (new Name (2, FavoriteDialog.this.program));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    updateList ();

                GlobalVar.GlobalVars ().action ("hide_main_loader", 0);
            }

            @Override
            public void onError (int err, Message msg) {
                GlobalVar.GlobalVars ().error (msg, 2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    updateList ();
                GlobalVar.GlobalVars ().action ("hide_main_loader", 0);
            }
        });
    }

    @Override
    protected void focus1() {
        super.focus1();
        // Focus events are sent only while the metrics page is "favorite"; the switch follows the
        // row ids, 1 for channel and 2 for program.
        if (dataObject1 != null && "favorite".equals (Metrics.getCurrentPage ())) {
            switch ((int) dataObject1.getId ()) {
                case 1:
                    if (channelList != null)
                        Metrics.event ("focus_add_channel", channelList.getId ());
                    break;

                case 2:
                    if (content != null)
                        Metrics.event ("focus_add_program", content.getId ());
                    break;
            }
        }
    }

    @Override
    protected void focus2() {
        super.focus2();
        if (dataObject2 != null && "favorite".equals (Metrics.getCurrentPage ())) {
            switch ((int) dataObject2.getId ()) {
                case 1:
                    Metrics.event ("focus_del_channel", channelList.getId ());
                    break;

                case 2:
                    if (content != null)
                        Metrics.event ("focus_del_program", content.getId ());
                    break;
            }
        }
    }

    /**
     * Example: live channel not a favorite and program a favorite gives values1=[channel] and
     * values2=[program]; both lists have items, so both panels fade in to translationX 0. If
     * values1 were empty, settings2 would move left by scaleVal(232) and settings1 would fade out
     * moving right.
     */
    protected void updateList() {
        updateHeight ();
        ((DataObjectAdapter) valueList1.getAdapter ()).setData (values1.toArray (new Name[0]));
        ((DataObjectAdapter) valueList2.getAdapter ()).setData (values2.toArray (new Name[0]));

        // Focus goes to the first add item when there is one, otherwise to the first remove item.
        if (values1.size () != 0) {
            valueList1.getVerticalGridView ().requestFocus ();
            valueList1.setSelectedPosition (0);
        } else {
            valueList2.getVerticalGridView ().requestFocus ();
            valueList2.setSelectedPosition (0);
        }

        // Both lists empty makes both if-blocks run; the second one, for values2, wins because it
        // runs last.
        if (swipePanels) {
            if (values1.size () > 0 && values2.size() > 0) {
                settings2.animate ().setDuration (500).alpha (1.0f).translationX (0f).start ();
                settings1.animate ().setDuration (500).alpha (1.0f).translationX (0f).start ();
            } else {
                if (values1.size() == 0) {
                    settings2.animate ().setDuration (500).alpha (1.0f).translationX (-GlobalVar.scaleVal (232)).start ();
                    settings1.animate ().setDuration (500).alpha (0.0f).translationX (GlobalVar.scaleVal (232)).start ();
                }

                if (values2.size() == 0) {
                    settings1.animate ().setDuration (500).alpha (1.0f).translationX (GlobalVar.scaleVal (232)).start ();
                    settings2.animate ().setDuration (500).alpha (0.0f).translationX (-GlobalVar.scaleVal (232)).start ();
                }
            }
        } else {
            // The no-swipe path applies offsets instantly, with duration 0, and uses 260 and 290
            // rather than 232 for the visible panel.
            if (values1.size() == 0) {
                settings2.animate ().setDuration (0).alpha (1.0f).translationX (-GlobalVar.scaleVal (260)).start ();
                settings1.animate ().setDuration (0).alpha (0.0f).translationX (GlobalVar.scaleVal (232)).start ();
            }

            if (values2.size() == 0) {
                settings1.animate ().setDuration (0).alpha (1.0f).translationX (GlobalVar.scaleVal (290)).start ();
                settings2.animate ().setDuration (0).alpha (0.0f).translationX (-GlobalVar.scaleVal (232)).start ();
            }
        }

        select ();

        GlobalVar.GlobalVars ().action ("hide_main_loader", 0);
    }

    /**
     * For live playback a content set here replaces the schedule lookup; for VOD types init
     * overwrites it whenever Content.getCurrent() is non-null.
     */
    public void setContent (Content content) {
        this.content = content;
    }

    /**
     * A channel set here keeps init from using ChannelList.getCurrent().
     */
    public void setChannelList (ChannelList channelList) {
        this.channelList = channelList;
    }

    @Override
    protected void select1(Name item) {
        if (item == null) return;

        super.select1 (item);

        switch ((int) item.getId ()) {
            case 1:
                if (channelList != null) {
                    Metrics.event ("click_add_channel", channelList.getId ());
                    // After the server adds the channel, the user channels are reloaded before the
                    // rows are rebuilt, so the channel row reads the refreshed list.
                    Users.favorites (channelList, new Channel.LoaderOne () {
                        @Override
                        public void onLoad (Channel channel) {
                            UsersChannel.load (true, new UsersChannel.Loader () {
                                @Override
                                public void onLoad (UsersChannel[] items) {
                                    updateFav ();
                                    GlobalVar.GlobalVars ().action ("hide_main_loader", 0);
                                }

                                @Override
                                public void onError (int error, Message message) {
                                    GlobalVar.GlobalVars ().error (message, 2);
                                    GlobalVar.GlobalVars ().action ("hide_main_loader", 0);
                                }
                            });
                        }

                        @Override
                        public void onError (int error, Message message) {
                            GlobalVar.GlobalVars ().error (message, 2);
                            GlobalVar.GlobalVars ().action ("hide_main_loader", 0);
                        }
                    });
                }
                break;

            case 2:
                // Adds the program, then rebuilds the rows so the id-2 item moves to the remove
                // list.
                if (content != null) {
                    GlobalVar.GlobalVars ().action ("show_main_loader", 0);
                    Metrics.event ("click_add_content", content.getId ());
                    Users.favorites (content, new Content.LoaderOne () {
                        @Override
                        public void onLoad(Content item) {
                            updateFav ();
                            GlobalVar.GlobalVars ().action ("hide_main_loader", 0);
                        }

                        public void onError(int error, Message message) {
                            GlobalVar.GlobalVars ().error (message, 2);
                            GlobalVar.GlobalVars ().action ("hide_main_loader", 0);
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void select2(Name item) {
        if (item == null) return;

        super.select2 (item);

        switch ((int) item.getId ()) {
            case 1:
                if (channelList != null) {
                    Metrics.event("click_del_channel", channelList.getId());
                    GlobalVar.GlobalVars().action("show_main_loader", 0);
                    // Deleting needs the channel's favorite record; without it the rows are only
                    // rebuilt.
                    if (channelList.getFavorite() != null) {
                        Users.favoritesDelete(channelList.getFavorite().id, new UsersChannel.LoaderOne() {
                            @Override
                            public void onLoad(UsersChannel item) {
                                super.onLoad(item);
                                // Reloading the user channels before rebuilding lets the channel
                                // row follow the server state.
                                loadFavChannel();
                            }

                            public void onError(int error, Message message) {
                                GlobalVar.GlobalVars().error(message, 2);
                                GlobalVar.GlobalVars().action("hide_main_loader", 0);
                            }
                        });
                    } else
                        updateFav ();
                }
                break;

            case 2:
                if (content != null) {
                    Metrics.event ("click_del_content", content.getId ());
                    // Uses the record from the last lookup; with none, the rows are only rebuilt.
                    if (favorite != null) {
                        GlobalVar.GlobalVars().action("show_main_loader", 0);
                        Users.favoritesDelete (favorite.id, new Content.LoaderOne () {
                            @Override
                            public void onLoad (Content item) {
                                updateFav ();
                                GlobalVar.GlobalVars ().action ("hide_main_loader", 0);
                            }

                            @Override
                            public void onError (int error, Message message) {
                                // The rows are rebuilt even on error, so they re-query the program
                                // state from the server.
                                updateFav ();
                                GlobalVar.GlobalVars ().error (message, 2);
                                GlobalVar.GlobalVars ().action ("hide_main_loader", 0);
                            }
                        });
                    } else
                        updateFav ();
                }
                break;
        }
    }

    /**
     * Fetches the program row only. All types use the stored content.
     */
    protected void loadFav() {
        switch (PlaybackObjectType.getPlaybackObjectType ()) {
            case live:
                // Live playback with no content places the lists from the channel row alone.
                if (content != null)
                    loadFav (content);
                else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        updateList ();
                    GlobalVar.GlobalVars ().action ("hide_main_loader", 0);
                }
                break;

            case vod:
            case pack_shot:
            case trailer:
                if (content != null) {
                    loadFav (content);
                } else
                    GlobalVar.GlobalVars ().action ("hide_main_loader", 0);
                break;
        }
    }

    /**
     * Example: after a program is added, the lists are emptied, the live channel row is re-added
     * by its isFav() state, and loadFav() then finds a favorite record and puts id 2 into values2.
     */
    protected void updateFav() {

        GlobalVar.GlobalVars ().action ("show_main_loader", 0);
        values1.clear ();
        values2.clear ();

        // Only live playback with a known channel gets an id-1 row; VOD types rebuild just the
        // program row.
        if (PlaybackObjectType.getPlaybackObjectType () == PlaybackObjectType.live && channelList != null) {
            if (channelList.isFav ())
                values2.add (new Name (1, channel));
            else
                values1.add (new Name (1, channel));

            FavoritesManager.run();
        }

        // The program row is fetched when content is known; live without content only places the lists.
        loadFav ();
    }
}
