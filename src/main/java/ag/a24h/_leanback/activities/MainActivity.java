/*
 * Main screen activity that decides on start what to show. In TV-only or failover mode, when there
 * is no deep link, it starts the profile's channel. With loaded metadata it authorizes the deep
 * link and then opens the start page's row set. Otherwise it hands the intent over to the
 * authorization activity. startMain builds the start page on the stack manager only when no page
 * is loaded yet, and call maps named actions onto these routines.
 */
package ag.a24h._leanback.activities;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.FailOver;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSets;
import ag.a24h.api.models.system.property.OnlyTV;
import ag.a24h.api.v3.ChannelList;
import ag.common.models.JObject;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.WinTools;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

public class MainActivity extends BaseActivity {

    private final static String TAG = "MainActivity";
    private final String startKey = "startpage";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            Log.i(TAG, "onCreate");
            super.onCreate(savedInstanceState);
        } catch (NoSuchFieldError | NoSuchMethodError | OutOfMemoryError | RuntimeException e) {
            e.printStackTrace();
            Log.i(TAG, "FinishPlayer");
            startActivity(new Intent(this, ActivityManager.getMainActivity()));
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent:" + intent.getData());

    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Registers this activity again as the current one after it comes back from the stopped
        // state.
        WinTools.setActivity(this);
        Log.i(TAG, "start: " + getEventsFrames().size());

    }


    @Override
    public void onResume() {

        super.onResume();
        // Only after the first start: returning to the screen in failover mode starts the channel
        // again.
        if(!firstStart && FailOver.isFailOver){
            startTvOnly();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(TAG, "onPostCreate: " + FailOver.isFailOver);
        // A deep link in the intent takes priority over TV-only and failover playback.
        if ((OnlyTV.isActive() || FailOver.isFailOver) && !DeepLinkManger.exist(getIntent())) {
            startTvOnly();
            action("hide_main_loader", 0L);
        } else if (GlobalDataLoader.getInstance().getLoadMetaData()) {
            action("stop_play", 0L);
            action("cancel_error", 0L);
            // After auth, the deep link runs after a one-second delay, with startMain handed over
            // as its continuation.
            DeepLinkManger.auth(getIntent(), (boolean state) -> {
                Log.i(TAG, "DeepLinkManger.auth: " + state);
                new Handler().postDelayed(() -> DeepLinkManger.run(getIntent(), this, this::startMain), 1000);
            });
        } else {    // Если метаданныее не пришли, запускаем активити авторизации.
            // The original action and data are copied over, so a deep link is not lost on the way
            // through authorization.
            Intent intent = new Intent(this, ActivityManager.startActivity);
            Intent from = getIntent();
            if (from != null) {
                intent.setAction(from.getAction());
                intent.setData(from.getData());
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * Unlike the failover activity, there is no fallback channel: a channel missing from
     * ChannelList means nothing starts.
     */
    protected void startTvOnly() {
        Log.i(TAG, "startTvOnly");
        if (null != Profiles.getChannel()) {
            long id = Profiles.getChannel().id;
            ChannelList item = ChannelList.get(id);
            if (null != item) {
                long deley = 100;
                // 500 ms in TV-only mode and 100 ms otherwise.
                if(OnlyTV.isActive())deley = 500;
                Log.i(TAG, "startTvOnly: " + item.getId());

                new Handler().postDelayed(() -> {
                    WillPlay.set(true);
                    action("start_object", item.getId(), item);
                }, deley);
            }
        }
    }

    public void startMain(){
        startMain(true);
    }

    public void startMain(boolean set_focus) {
        startMain(startKey, set_focus);
    }

    /**
     * Opens the first row set whose template equals the key. The loader stays up while that page
     * loads, because waitRowSet skips hide_main_loader. For example, the key "startpage" with no
     * matching template hides the loader and opens nothing.
     */
    public void startMain(String key, boolean set_focus) {
        Log.i(TAG, "startMain: " + key + " restoreFocus: " + set_focus);
        // Переходим на главную страницу только в том случае если она не загружена
        boolean waitRowSet = false;
        Fragment curentPage = stackManager.getCurrentFragment();
        // Only an empty stack or a stack of one fragment is rebuilt. With more fragments, the page
        // already exists and is only made visible.
        if(null == curentPage || stackManager.getCount() == 1){
            if(null != RowSets.getRowSets()) {
                if (stackManager.getCount() == 1){     // Проверка на активити метаданных если она
                    stackManager.removeTopFragment();
                }
                for(RowSets rowSets: RowSets.getRowSets()){
                    if(rowSets.template.equals(key)){
                        Log.i(TAG, "startKey: " + key + " rowSets: " + rowSets.getStringId());
                        waitRowSet = true;
                        RowSets.setCurrentRowSet(rowSets);
                        stackManager.changePage(rowSets.getId(), rowSets);
                        if (set_focus)
                            new Handler().postDelayed(this::restoreFocus, 500);
                        break;
                    }
                }

            }
        }
        else {
            // The existing page is shown again, and focus is restored after 500 ms when asked for.
            home.setVisibility(View.VISIBLE);
            if (set_focus)
                new Handler().postDelayed(this::restoreFocus, 500);
        }
        if (!waitRowSet)
            action("hide_main_loader", 0L);
    }


    @Override
    public void call(String act, long id, JObject obj) {
        super.call(act, id, obj);
        switch (act) {
            // reload_data and start_main both rebuild with the default start page and restore
            // focus.
            case "reload_data":
            case "start_main":
                startMain();
                break;
            case "start_tv_only":
                startTvOnly();
                break;
            case "change_page": // Точка захвата очередной страницы
                // The id is narrowed to int for the menu's page index, and is ignored when no menu
                // dialog exists.
                if(null != mainMenuDialog)
                    mainMenuDialog.setCurrentPage((int) id);
                break;
            case "restore_data":
                // Rebuilds only when the stack is empty.
                if(getStackManager().getCount() == 0)
                    startMain();
                break;
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void finish() {
        Log.i(TAG, "finish");
        super.finish();
    }

}
