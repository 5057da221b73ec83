/*
 * Base fragment that registers itself with the current activity's EventsHandler while attached and
 * offers helpers to send actions and open videos. onAttach adds it under a key made of the class's
 * simple name and the per-instance key, and detach removes that same key, so both must build it
 * the same way. Incoming calls arrive through call, which wraps the object in a mainEvent intent
 * for the overridable onEvent. playVideo puts adult titles behind a parental code before it starts
 * a player activity.
 */
package ag.a24h.common;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.dialog.NumbersDialog;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.widget.FrameBaseLayout;
import ag.common.widget.RelativeBaseLayout;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import es.dmoral.toasty.Toasty;

/**
 * Фрагмент, должен быть универсальным для подключение эвентов на главное активити
 */

public class Base24hFragment extends Fragment implements Common, EventsFrame {
    protected final static String TAG = Base24hFragment.class.getSimpleName();
    /**
     * Counts the instances created in the process. It is appended to key so that each fragment
     * instance registers under its own name.
     */
    private static int nKey = 0;
    protected EventsHandler eventsHandler;
    protected final String key;
    protected View mMainView;

    public Base24hFragment() {
        nKey++;
        key = getId() + "_" + nKey;
    }

    @Override
    public Context getContext() {
        return (Context) getActivity();
    }

    @Override
    public View getMainView() {
        return mMainView;
    }

    protected void main() {
        Log.i(TAG, "main:" + getClass().getName());
    }
    protected void init() {
        // The subclass must set mMainView first. This makes the fragment the owner of the layout
        // with id main when that layout is one of the two base layout types.
        if (mMainView != null && mMainView.findViewById(R.id.main) != null) {
            final View view = mMainView.findViewById(R.id.main);
            if (view instanceof ag.common.widget.FrameBaseLayout) {
                ((FrameBaseLayout) view).owner = this;
            }
            if (view instanceof ag.common.widget.RelativeBaseLayout) {
                ((RelativeBaseLayout) view).owner = this;
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        eventsHandler = EventsHandlerManager.getCurrent(getActivity());
        if (eventsHandler != null) {
            String key = getClass().getSimpleName() + "_" + this.key;
            eventsHandler.addFrame(key, this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detach();
    }

    public void detach() {
        // Looks the handler up again instead of relying on the field, then deletes the same
        // composite key that onAttach used.
        eventsHandler = EventsHandlerManager.getCurrent(getActivity());
        if (eventsHandler != null) {
            String key = getClass().getSimpleName() + "_" + this.key;
            eventsHandler.deleteFrame(key);
        }
    }

    /**
     * Routes through the activity's handler to callMain, while the three-argument overload goes
     * through GlobalVar's runAction instead.
     */
    public void action(String name, long value ) {
        eventsHandler = EventsHandlerManager.getCurrent(getActivity());
        if (eventsHandler != null)
            eventsHandler.callMain(name, value, null);
    }

    public void action(String name, long value, JObject object ) {
        GlobalVar.GlobalVars().runAction(name, value, object);
    }

    @Override
    public void call(String name, long value, JObject object ) {
        Intent intent = new Intent("mainEvent");

        if (object != null)
            intent.putExtra("obj", object);

        // The default onEvent ignores everything. Subclasses override it to react to calls and
        // read the object from the obj extra when one was given.
        onEvent(name, value, intent);
    }

    /**
     * Загрузить видео и показать его
     */
    public void showVideo(long videoId) {
        Video.one(videoId, new Video.LoaderOne() {

            @Override
            public void onLoad(Video item) {
                playVideo(item);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 2L);
            }
        });
    }

    /**
     * Показать видео
     */
    public void playVideo(final Video video) {
        playVideo(video, 0);
    }

    /**
     * Показать видео
     */
    public void playVideo(final Video video, long episodeId) {
        if (getActivity() == null )
            return;

        // For an 18+ title without current parental access, the dialog checks the entered code
        // against the user's parental code, and a match records the access time.
        if (video.age >= 18 && AgeTime.notAccess()) {
            NumbersDialog.run((EventsActivity) getActivity(), getActivity().getResources().getString(R.string.parent_control), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String result) {
                    boolean equal = result.equals(Users.user.parental_code);
                    if (equal) {
                        AgeTime.setAccessTime();
                    }
                    else {
                        if (getActivity() != null) {
                            GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
                            Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return equal;
                }

                @Override
                public void onHide () {
                    // On closing, playback restarts through the one-argument overload, so episode
                    // 0 is used. After a correct code the access check passes, and after a wrong
                    // one the check runs again.
                    playVideo(video);
                }
            });
        }
        else {
            Intent intent = new Intent(WinTools.CurrentActivity(), ActivityManager.multiActivity);
            // Titles with at most one episode open the single-item player, and all others open the
            // multi-episode one. The result returns to the current activity with request code
            // 1000.
            if (video.episodes.length <= 1)
                intent = new Intent(WinTools.CurrentActivity(), ActivityManager.singleActivity);
            intent.putExtra("video", video);
            intent.putExtra("episode_id", episodeId);
            Activity activity = WinTools.CurrentActivity();
            if (activity != null) activity.startActivityForResult(intent, 1000);

        }
    }

    @Override
    public boolean focus() {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    protected void onEvent(String name, long value, Intent intent) {

    }

}
