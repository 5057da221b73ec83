/*
 * Turns a deep-link target, read by Gson from title, description, src, slug, type and timestamp,
 * into an action in the app; the type string picks the action. start dispatches on type. A few
 * cases launch an activity at once. Most load data asynchronously (content, external ids, rows,
 * row sets, videos, promo keys) and then post named actions through the GlobalVar action bus,
 * where other screens handle them. Call setIsSearch before start so that a "row" link carries the
 * query. getDeepLink goes the other way and builds a launcher intent URI from the same type and
 * id.
 */
package ag.a24h.api.models.system;

import ag.a24h.Managers.UpdateManager;
import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.External;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsFrame;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.PromoActivity;
import ag.common.data.DataLongObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * тип и ссылка на целевой объект при переходе с внешних ссылок
 * "title": "Название ссылки или содержимое промо",
 * "description": "Описание ссылки, необязательно",
 * "src": "https://путь-до-получателя"
 */
public class Destination extends DataLongObject {
    private static final String TAG = Destination.class.getSimpleName();

    public static EventsFrame baseFragment;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("src")
    public String src;

    @SerializedName("slug")
    public String slug;

    @SerializedName("type")
    public String type;

    /**
     * Holds the episode id for playVideo and the playback position for playChannel, where zero
     * also sets the second argument of playBack; the three-argument constructor fills it.
     */
    @SerializedName("timestamp")
    public long timestamp;

    /** признак того что идет поиск */
    private boolean isSearch = false;

    /** поисковый запрос */
    private String searchRequest;

    /**
     * Gson builds instances through this constructor and then fills the public fields.
     */
    public Destination( ) {
        super();
    }

    /**
     * Builds a link in code; the numeric id is stored through the parent's string id and data goes
     * into timestamp.
     */
    public Destination(long id, String type, long data) {
        super();
        setId(String.valueOf(id));
        this.type = type;
        this.timestamp = data;
    }

    /**
     * инициализация поиска
     * @param active признак идет поиск
     * @param request текст запроса
     */
    public void setIsSearch(boolean active, String request) {
        // Only startRow reads this state, to choose the filtered row load.
        isSearch = active;
        searchRequest = request;
    }

    /**
     * определить с какой команды начать
     */
    public void run( EventsFrame fragment ) {
        // Same behaviour as start; it only delegates.
        start( fragment );
    }

    /**
     * стартануть активность
     * @param activity класс активности
     * @param action действие активности
     */
    private void start( Class<?> activity, String action, EventsFrame fragment ) {
        // The context is used only to build the intent, with a fallback to the global context when
        // the fragment is null or detached; the current activity does the launch with request code
        // 100, and nothing starts if there is no current activity.
        Context context = fragment == null ? null : fragment.getContext();
        if ( context == null ) context = WinTools.getContext();
        Intent intent = new Intent( context, activity );
        if ( action != null ) intent.setAction( action );
        Activity at = WinTools.CurrentActivity();
        if ( at != null) at.startActivityForResult( intent, 100);
    }

    /**
     * задать команду на выбор контента и запуск его
     * @param id идентификатор программы
     */
    private void startContent( final String id ) {
        // Without a global context nothing is loaded; otherwise the content is fetched by id and
        // then selected and started through the action bus.
        if (WinTools.getContext() == null) return;
        Content.one( id, new Content.LoaderOne() {

            @Override
            public void onLoad( Content object ) {
                // Fullscreen playback is hidden first so the selected object becomes visible.
                if (ScreenState.isFullScreen()) {
                    GlobalVar.GlobalVars().action("hide_playback", 0L);
                }

                // select_object and pre_select_object are posted at once, and start_object follows
                // 100 ms later, so the selection actions are handled before playback starts.
                GlobalVar.GlobalVars().action("select_object", object.getId(), object);
                GlobalVar.GlobalVars().action("pre_select_object", object.getId(), object);
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    GlobalVar.GlobalVars().action("start_object", object.getId(), object);
                }, 100L);
            }


            @Override
            public void onError( int status, Message result ) {
                // Load failures go to the global error channel and nothing is started.
                GlobalVar.GlobalVars().error(result, 4L) ;
            }
        });
    }

    /**
     * открыть настройки
     * @param id идентификатор раздела настроек
     */
    protected void setting( int id ) {
        // Posts showSettings with the section id; the settings screen reacts to that action.
        GlobalVar.GlobalVars().action("showSettings", id, null);
    }

    /**
     * применить промо ключ
     * @param id идентификатор ключа
     */
    protected void promoKey( final String id ) {
        // The id must be numeric because it is parsed as a long for every metrics event; a
        // non-numeric id throws here before any request is made.
        Metrics.event("deeplink_promo_key", Long.parseLong(id));
        // The key sent to the server is the id with a fixed prefix added.
        String activate_key = "pubW7B3a_" + id;
        // The current metrics page is captured before the async call so that closing either dialog
        // returns metrics to it.
        final String metricsPage = Metrics.getCurrentPage();
        PromoKeys.active( activate_key, new PromoKeys.PromoKeysResult.Result() {

            @Override
            public void onLoad( PromoKeys.PromoKeysResult object ) {
                final String description = object.description;

                Metrics.event("promo_key_ok", Long.parseLong(id));
                // The first reload runs at once, and a second one is posted on a Handler created
                // in this callback.
                reload();

                // повторное обновление через 5 минут
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    reload();
                }, 300000L);

                // Shows the server's description with one OK button; accept and cancel both
                // restore the captured metrics page.
                final ConfirmDialog dlg = BaseDialog.alert(
                        WinTools.getString(R.string.ok_promo_code), description,
                        WinTools.getString(R.string.dialog_ok),
                        new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                Metrics.back(metricsPage);
                            }

                            @Override
                            public void onCancel() {
                                Metrics.back(metricsPage);
                            }
                        });
                dlg.show();
            }

            @Override
            public void onError( int status, Message result ) {
                Metrics.event("promo_key_error", Long.parseLong(id));
                Metrics.backPage();
                // The message falls back to an empty string when the result, its error or the
                // message is null.
                String error = "";
                if (result == null || result.error == null || result.error.message == null) {
                } else {
                    error = result.error.message;
                }
                // A guest-not-allowed error only records a metrics event, with no reload and no
                // dialog; every other error reloads, logs the error page and shows an error
                // dialog.
                if (result != null && result.error_code != null && result.error_code.equals("Promo_key_for_guest_not_allowed")) {
                    Metrics.event("guest_promo_key_register", Long.parseLong(id));
                } else {
                    reload();
                    Metrics.page("promo_key_error", Long.parseLong(id));

                    final ConfirmDialog dlg2 = BaseDialog.alertError(
                            WinTools.getString(R.string.error_promo_code), error,
                            WinTools.getString(R.string.dialog_ok),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    Metrics.back(metricsPage);
                                }

                                @Override
                                public void onCancel() {
                                    Metrics.back(metricsPage);
                                }
                            });
                    dlg2.show();
                }
            }
        });
    }

    /**
     * задать команду для обновления приожения
     */
    protected void update() {
        // Runs the update check against the current activity cast to EventsActivity; the callback
        // moves metrics back with page 0.
        UpdateManager.check( "deeplink_need_update", (EventsActivity) WinTools.getActivity(), false,  new Runnable() {
            @Override
            public void run() {
                Metrics.backPage(0L);
            }
        } );
    }

    /**
     * задать команду для контента по внешнему идентификатору видео
     * @param id идентификатор программы
     */
    protected void video( long id ) {
        // Maps an external video id to a content id; a null content id is reported as not found,
        // otherwise playback goes through startContent.
        External.fromVideo( String.valueOf(id), new External.Load() {

            @Override
            public void onError( int status, Message result ) {
                GlobalVar.GlobalVars().error(result, 2L) ;
            }


            @Override
            public void onLoad( External object ) {
                if ( object.content_id == null ) {
                    GlobalVar.GlobalVars().error(new Message( WinTools.getString( R.string.not_found ) ), 2L) ;
                } else {
                    startContent(object.content_id);
                }
            }
        });
    }

    /**
     * задать команду для контента по внешнему идентификатору programm
     * @param id идентификатор программы
     */
    protected void program( long id ) {
        // Same flow as video, using the external program lookup instead.
        External.fromProgram( String.valueOf(id), new External.Load() {

            @Override
            public void onError( int status, Message result ) {
                GlobalVar.GlobalVars().error(result, 2L) ;
            }


            @Override
            public void onLoad( External object ) {
                if ( object.content_id == null ) {
                    GlobalVar.GlobalVars().error(new Message( WinTools.getString( R.string.not_found ) ), 2L) ;
                } else {
                    startContent(object.content_id);
                }
            }
        });
    }

    /**
     * стартовать в строке по внешнему идентификатору
     * @param id - внешний идентификатор строки
     */
    protected void startRow(long id ) {
        // The main loader is shown first, and both callbacks in each branch hide it again, so it
        // does not stay on screen after a failure.
        GlobalVar.GlobalVars().action("show_main_loader", 0L, null);
        if (isSearch) {
            HashMap<String, String> filters = new HashMap<String, String>();
            filters.put("text", searchRequest);
            // In search mode the row is loaded with a "text" filter, and searchText is stamped on
            // the result so the row screen knows the query.
            RowSetsDetail.Row.load( DataLongObject.toUnsignedString(id), 0L, filters, new RowSetsDetail.Row.Loader() {
                @Override
                public void onLoad(RowSetsDetail.Row object) {
                    object.searchText = searchRequest;
                    GlobalVar.GlobalVars().action("show_row", object.getId(), object);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0L, null);
                }

                @Override
                public void onError(int status, Message result) {
                    GlobalVar.GlobalVars().error(result, 4L) ;
                    GlobalVar.GlobalVars().action("hide_main_loader", 0L, null);
                }
            });

        } else {
            RowSetsDetail.Row.load( DataLongObject.toUnsignedString(id), 0L, new RowSetsDetail.Row.Loader() {
                @Override
                public void onLoad(RowSetsDetail.Row object) {
                    GlobalVar.GlobalVars().action("show_row", object.getId(), object);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0L, null);
                }

                @Override
                public void onError(int status, Message result) {
                    GlobalVar.GlobalVars().error(result, 4L) ;
                    GlobalVar.GlobalVars().action("hide_main_loader", 0L, null);
                }
            });
        }

    }

    /**
     * стартовать в наборе строк
     * @param id - внешний идентификатор набора строк
     */
    protected void startRowSet(long id ) {
        // Follows the same loader pattern as startRow, but on error the loader is hidden before
        // the error is shown.
        GlobalVar.GlobalVars().action("show_main_loader", 0L, null);
        RowSets.load(DataLongObject.toUnsignedString(id), new RowSetsDetail.Loader() {
            @Override
            public void onLoad(RowSetsDetail object) {
                GlobalVar.GlobalVars().action("show_rowset", object.getId(), object);
                GlobalVar.GlobalVars().action("hide_main_loader", 0L, null);
            }

            @Override
            public void onError(int status, Message result) {
                GlobalVar.GlobalVars().action("hide_main_loader", 0L, null);
                GlobalVar.GlobalVars().error(result, 4L) ;
            }
        });
    }

    /**
     * задать команду для контента по внешнему идентификатору фильтра
     * @param id идентификатор
     */
    protected void filter( long id ) {
        /* выполняем преобразование и запуск контента */
        External.fromFilter( String.valueOf(id), new External.Load() {

            @Override
            public void onError( int status, Message result ) {
                GlobalVar.GlobalVars().error(result, 2L) ;
            }


            @Override
            public void onLoad( External object ) {
                // A row id wins over a row-set id; if both are null nothing happens and no error
                // is shown.
                if ( object.row_id != null ) {
                    startRow(getLong( object.row_id ) );
                } else if ( object.rowset_id != null ) {
                    startRowSet(getLong( object.rowset_id ) );
                }

            }
        });
    }

    /**
     * Empty hook called after a promo key succeeds or fails; subclasses override it to refresh
     * data.
     */
    protected void reload(){}
    /**
     * запустить активность
     * @param fragment
     */
    public void start( EventsFrame fragment) {
        // A null type is ignored, and types with no matching case fall out of the switch without
        // doing anything.
        if (type == null) return;

        Log.i( TAG, "type:" + type);
        switch (type) {
            case "channel-last-aired":
                // Opens the play activity with the CATALOG action through the launcher helper
                // above.
                start(ActivityManager.playActivity, "CATALOG",fragment);
                return;

            case "playVideo" : {
                // The id is cast to int for the video lookup; once loaded, VodActivity gets the
                // video and timestamp as episode_id with request code 1, and the result is dropped
                // if there is no current activity.
                ag.a24h.api.models.Video.one((int)getId(), new Video.LoaderOne() {
                    @Override
                    public void onLoad(Video result) {
                        Activity at = WinTools.CurrentActivity();
                        if (at == null) return;
                        Intent intent = new Intent(at, VodActivity.class);
                        intent.putExtra("video", result);
                        intent.putExtra("episode_id", timestamp);
                        at.startActivityForResult(intent, 1);
                    }

                    @Override
                    public void onError(int status, Message result) {
                        GlobalVar.GlobalVars().error(result, 2L);
                    }
                });
              return;
            }
            case "playChannel" : {
                // The channel comes from the local ChannelList by id; an unknown id is ignored
                // without an error.
                ChannelList channel = ChannelList.get( getId());
                if (channel == null) return;

                channelPlayback(channel, timestamp);
                return;
            }

            case "channel" :
            {
                ChannelList channel = ChannelList.get( getId() );
                if (channel != null) {
                    // WillPlay is set before start_object is posted, so its handlers see it
                    // already set.
                    WillPlay.set(true);
                    GlobalVar.GlobalVars().action("start_object", channel.getId(), channel);
                }
                return;
            }


            case "setting" :
                setting((int)getId());
                return;

            case "promo_key":
                promoKey(getStringId());
                return;

            case "update":
                update();
                return;

            case "filter":
                filter( getId());
                return;

            case "program":
                program(getId());
                return;

            case "row":
                startRow( getId());
                return;

            case "rowset":
                startRowSet( getId());
                return;

            case "content":
                startContent(getStringId());
                return;

            case "text" :
            case "image" :
                // Unlike the other cases, this needs a fragment with a context: PromoActivity is
                // started from that fragment with this Destination as the "promo" extra and
                // request code 2.
                if ( fragment != null && fragment.getContext() != null ) {
                    Intent intent = new Intent( fragment.getContext(), ag.a24h.views.PromoActivity.class );
                    intent.putExtra( "promo", this  );
                    fragment.startActivityForResult( intent, 2 );
                }
                return;

            case "video":
                video(getId());
                return;

            case "packet" : {
                // With purchases enabled for the provider the purchase path is used; otherwise a
                // billing packet is looked up, and both cast the id to int.
                if ( Users.Provider.isHavePurchases() ) {
                    Log.i(TAG, "start Purchases");
                    Purchase purchase = Billing.getInstance().getPurchase((int)getId());
                    if (purchase == null) {
                        // A missing purchase is handed to Billing to report as unavailable.
                        Billing.getInstance().purchaseUnavailable(getId());
                    } else {
                        GlobalVar.GlobalVars().action("pay_can_subscribe", getId(), purchase);
                    }
                } else {
                    Log.i(TAG, "start Packet");
                    Packet packet = Billing.getInstance().getPacket((int)getId());
                    //FIXME проверить что пакет со статусом можно показать
                    if (packet != null) {
                        GlobalVar.GlobalVars().action("pay_packet", getId(), packet);
                    }else{
                        // A missing packet is only logged and counted; the user sees nothing.
                        Metrics.event("packet_not_start", getId() );
                        Log.i(TAG, "packet not startedL: " + getId());
                    }
                }
                return;
            }



        }
    }

    private void channelPlayback(final ChannelList channel, long timestamp) {
        // Live playback is requested when timestamp is 0. When playback is ready, the catalog is
        // hidden, the player is shown and the active adapter is cleared, and the controls appear
        // 100 ms later.
        channel.playBack( timestamp,timestamp == 0,null,null, () -> {

            GlobalVar.GlobalVars().action("hideCatalog",0L);
            GlobalVar.GlobalVars().action("showPlayer",0L);


            ApiViewAdapter.activeAdapter=null;
            Handler handler = new Handler();
            handler.postDelayed(()->{
                GlobalVar.GlobalVars().action("showPlayerControls",0L);
            }, 100);
        });
    }



    /**
     * получить диплинк для показа в TV
     *
     * @param passport публичный паспорт поставки
     * @return ссылка диплинка/проигрывания
     */
    public String getDeepLink(String passport) {

        String url;
        String command = "";
        String intent = "";

        // Hex launch flags written into the URI as they are.
        String launch="0x20000000";

        switch (type) {
            case "catalog":
            // Both "catalog" and "channel" open the catalog.
            case "channel":
                command = "catalog";
                intent = "CATALOG";
                break;

            case "promo_key":
                command = "promo_key";
                intent = "PROMO_KEY";
                break;

            case "program":
                command = "program";
                intent = "PREVIEW";
                break;

            case "video":
                command = "videos";
                intent = "VIDEO";
                break;

            case "content":
                command = "content";
                intent = "CONTENT";
                break;

            case "row":
                command = "row";
                intent = "ROW";
                break;

            case "text":
                command = "text";
                intent = "text";
                break;

            case "image":
                command = "image";
                intent = "IMAGE";
                break;

            case "rowset":
                command = "rowset";
                intent = "ROWSET";
                break;

            case "filter":
                command = "filter";
                intent = "FILTER";
                break;

            case "packet":
                command = "packet";
                intent = "PACKET";
                break;

            // start has no case for "profile"; only getDeepLink handles it.
            case "profile":
                command = "profile";
                intent = "PROFILE";
                break;

            default:
                command = "";
                intent = "";
                break;
        }

        // The passport is used as the URI authority, the package and the component package, with
        // TvLoginActivity as the entry point.
        url = "content://" + passport + "/" + command + "/" + getStringId() + "#Intent;action=" + intent + ";category=" + "android.intent.category.LAUNCHER" + ";launchFlags=" + launch + ";" + "package=" + passport + ";component=" + passport + "/.TvLoginActivity;end";
        return url;
    }

}
