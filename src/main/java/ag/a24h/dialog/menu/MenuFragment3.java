/*
 * Builds a side menu with a profile header and three stacked lists: two fixed buttons (live and
 * search), program filters, and video filters. The lists' delegates move D-pad focus up and down
 * between the lists, skipping any list that has no adapter or is hidden. Each row's focus and
 * click callbacks log Metrics events and pass named actions to action(). onEvent reacts to actions
 * with those names by starting the search, live, profile or VOD activities. Program and video
 * filters come from static caches or asynchronous loaders that retry after errors.
 */
package ag.a24h.dialog.menu;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.VodActivity;
import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.search.SearchActivity;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.squareup.picasso.Picasso;

/**
 * Relies on onCreateView finding all three lists before any delegate or adapter callback runs,
 * because each delegate reads the other lists' fields.
 */
public class MenuFragment3 extends Base24hFragment {
    /**
     * Holds the two fixed buttons built in initBaseMenu, with ids -1 for live and -5 for search.
     */
    private ListVertical mBaseMenuView;
    /**
     * Stays without an adapter when no program filters exist, and the delegates test for that to
     * skip the list.
     */
    private ListVertical mProgramMenuView;
    private ListVertical mVideoMenuView;
    private View mAccountNameView;
    private TextView mAccount;
    private ImageView mSettings;
    /**
     * Blurred profile picture behind the header, assigned in initProfile; the header's focus
     * listener hides it while the header is focused.
     */
    private ImageView profileImage;
    /**
     * View that onActivityResult refocuses after a started activity returns; it points at the
     * header at creation and at the clicked base button after a click, and onResume clears it.
     */
    private View lastItemFocus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_menu3, container, false);
        init();
        mBaseMenuView = mMainView.findViewById(R.id.menuList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mBaseMenuView.setLayoutManager(mLayoutManager);
        // Up always goes to the account header; down goes to the first program row, or to the
        // first video row when the program list has no adapter.
        mBaseMenuView.setOnDelegate(new ListVertical.listDelegate() {
            @Override
            public boolean onUp() {
                return mMainView.findViewById(R.id.accountNameView).requestFocus();
            }

            @Override
            public boolean onDown() {
                // A null program adapter means initProgram found no filters or has not loaded them
                // yet. The key is consumed even when row 0 is not laid out and so has no holder.
                if (mProgramMenuView.getAdapter() == null) {
                    JViewHolder holder = (JViewHolder) mVideoMenuView.findViewHolderForLayoutPosition(0);
                    if (holder != null) {
                        holder.itemView.requestFocus();
                    }
                    return true;
                }
                JViewHolder holder = (JViewHolder) mProgramMenuView.findViewHolderForLayoutPosition(0);
                if (holder != null) {
                    holder.itemView.requestFocus();
                }
                return true;

            }

            @Override
            public boolean onLeft() {
                return false;
            }

            @Override
            public boolean onRight() {
                return false;
            }
        });

        mProgramMenuView = mMainView.findViewById(R.id.archiveList);
        LinearLayoutManager mProgramManager = new LinearLayoutManager(mMainView.getContext());
        mProgramMenuView.setLayoutManager(mProgramManager);
        mProgramMenuView.setOnDelegate(new ListVertical.listDelegate() {
            @Override
            public boolean onUp() {
                // With the two fixed buttons, getItemCount() - 1 is 1, so up lands on the search
                // button.
                if (mBaseMenuView.getAdapter() != null) {
                    JViewHolder holder = (JViewHolder) mBaseMenuView.findViewHolderForLayoutPosition(mBaseMenuView.getAdapter().getItemCount() - 1);
                    if (holder != null) {
                        holder.itemView.requestFocus();
                    }
                }
                return true;
            }

            @Override
            public boolean onDown() {
                // Returns true only when the video section header is gone, either because use_vod
                // is off or because no video filters arrived.
                return mMainView.findViewById(R.id.videoTitle).getVisibility() == View.GONE;
            }

            @Override
            public boolean onLeft() {
                return false;
            }

            @Override
            public boolean onRight() {
                return false;
            }
        });

        mVideoMenuView = mMainView.findViewById(R.id.videoList);
        // With use_vod off, the video list gets no layout manager or delegate and stays hidden,
        // though initVideo still runs later.
        if (!WinTools.getContext().getResources().getBoolean(R.bool.use_vod)) {
            mVideoMenuView.setVisibility(View.GONE);
            mMainView.findViewById(R.id.videoTitle).setVisibility(View.GONE);
        } else {
            LinearLayoutManager mVideoManager = new LinearLayoutManager(mMainView.getContext());
            mVideoMenuView.setLayoutManager(mVideoManager);
            mVideoMenuView.setOnDelegate(new ListVertical.listDelegate() {
                @Override
                public boolean onUp() {
                    // Up moves to the last program row, or to the last base row when the program
                    // list has no adapter; if neither list has an adapter, the key is still
                    // consumed.
                    if (mProgramMenuView.getAdapter() == null) {
                        if (mBaseMenuView.getAdapter() != null) {
                            JViewHolder holder = (JViewHolder) mBaseMenuView.findViewHolderForLayoutPosition(mBaseMenuView.getAdapter().getItemCount() - 1);
                            if (holder != null){
                                holder.itemView.requestFocus();
                            }
                            return true;
                        }
                    } else {
                        JViewHolder holder = (JViewHolder) mProgramMenuView.findViewHolderForLayoutPosition(mProgramMenuView.getAdapter().getItemCount() - 1);
                        if (holder != null) {
                            holder.itemView.requestFocus();
                        }
                    }
                    return true;
                }

                @Override
                public boolean onDown() {
                    return true;
                }

                @Override
                public boolean onLeft() {
                    return false;
                }

                @Override
                public boolean onRight() {
                    return false;
                }
            });
        }
        // Without a current profile, the view is returned before any header listener is set or any
        // list is filled.
        if (Profiles.current == null) {//обработать выход
            GlobalVar.GlobalVars().app().restart();

            return mMainView;

        }

        mSettings = mMainView.findViewById(R.id.settingsImage);

        mAccountNameView = mMainView.findViewById(R.id.accountNameView);
        mAccountNameView.setOnClickListener(view -> {
            action("selectProfile", 0);
        });

        mAccount = mMainView.findViewById(R.id.accountName);
        // Profile focus and unfocus swap the overlay, the blurred picture's visibility and the
        // tint of the name and settings icon. profileImage is only set later in initProfile, which
        // is safe because this listener fires only after focus changes.
        mAccountNameView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                mMainView.findViewById(R.id.profileBackgroundGray).setBackgroundColor(Color.parseColor("#00000000"));
                profileImage.setVisibility(View.GONE);
                mAccount.setTextColor(Color.parseColor("#606060"));
                mSettings.setColorFilter(Color.parseColor("#606060"));
                Metrics.event("focus_profile", 0);
            } else {
                mMainView.findViewById(R.id.profileBackgroundGray).setBackgroundColor(Color.parseColor("#55000000"));
                profileImage.setVisibility(View.VISIBLE);
                mAccount.setTextColor(Color.argb(255, 255, 255, 255));
                mSettings.setColorFilter(Color.argb(255, 255, 255, 255));
            }
        });

        // Focus landing on the base list container itself, rather than on a row, is passed on to
        // the account header.
        mMainView.findViewById(R.id.menuList).setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                action("mainMenu", 0);
                mAccountNameView.requestFocus();
            }
        });

        lastItemFocus = mAccountNameView;

        // Fills the header first, then the fixed buttons, then the loaded program and video
        // filters.
        initProfile();
        initBaseMenu();
        initProgram();
        initVideo();
        return mMainView;
    }

    protected void initProfile() {
        // Checked again because initProfile also runs on the change_profile action; here the
        // activity finishes with a restart_app result instead of restarting directly.
        if (Profiles.current == null) {//обработать выход
            if (getActivity() != null) {
                getActivity().setResult(ActivityResult.restart_app.index());
                getActivity().finish();
            }
            return;
        }
        mAccount = mMainView.findViewById(R.id.accountName);
        String nameText = Profiles.current == null ? "" : Profiles.current.name;
        mAccount.setText(nameText);

        ImageView iconImage = mMainView.findViewById(R.id.accountImg);

        String icon = Profiles.current.icon;
        // Adds a size query for Picasso; for example, if scaleVal(60) gave 90, the URL gets
        // "?w=90&h=90". The blur download below uses the unsized icon URL.
        icon += "?w=" + GlobalVar.scaleVal(60) + "&h=" + GlobalVar.scaleVal(60);
        profileImage = mMainView.findViewById(R.id.profileBackground);
        if (Profiles.current != null) {
            new DownloadBitmapTask(null, result -> {
                if (result != null && getActivity() != null) {
                    // The blurred image is applied only while the fragment is still attached to an
                    // activity, since the download finishes asynchronously.
                    Bitmap bitmap = BlurBuilder.blur(getActivity(), result, 22.5f);
                    if (bitmap != null) {
                        profileImage.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                    }
                }
            }).execute(Profiles.current.icon);
        }
        Picasso.get().load(icon).into(iconImage);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Right hides the menu but returns false, so the key event still goes on to other
        // handlers.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            action("hideMenu", 0);
        }
        if (GlobalVar.isBack(event)) {
            action("hideMenu", 0);
            // The exit confirmation is posted 100 ms after hiding the menu, and the back key is
            // consumed.
            new Handler().postDelayed(() -> WinTools.exitConfirm("menu"), 100);
            return true;
        }
        return false;
    }

    private void initProgram(Filter[] filters) {
        // With null or empty filters, only the archive title is hidden and no adapter is set,
        // which the focus delegates treat as an absent list.
        if (filters != null && filters.length > 0) {
            // The initial id passed to the adapter is the first filter's id cast to int. Every
            // callback, focus or click, first emits mainMenu.
            ApiViewAdapter adapterMain = new ApiViewAdapter<>(filters, (view, item, event) -> {
                action("mainMenu", 0);
                if (event == FocusType.focus) {
                    Metrics.event("focus_filter", item.getId());
                }
                if (event == FocusType.click) {
                    // The clicked row's holder is looked up by item id and told focus(false)
                    // before the menu action goes out; onEvent only logs open_filter for these
                    // ids.
                    JViewHolder holder = (JViewHolder) mProgramMenuView.findViewHolderForItemId(item.getId());
                    if (holder != null) {
                        holder.focus(false);
                    }
                    action("menu", item.getId());
                }

            }, MenuHolders.class, (int) filters[0].getId(), false);
            adapterMain.bIsButtons = false;
            mProgramMenuView.setAdapter(adapterMain);
        } else {
            mMainView.findViewById(R.id.archiveListTitle).setVisibility(View.GONE);
        }
    }

    private void initProgram() {
        try {
            // A cached Program.filter is used directly. Otherwise filters25 loads the filters, and
            // onLoad reads the static Program.filter rather than the array passed to it.
            if (Program.filter != null) {
                initProgram(Program.filter);
            } else {
                Program.filters25(new Filter.Loader() {
                    @Override
                    public void onLoad(Filter[] filters) {
                        initProgram(Program.filter);
                    }

                    @Override
                    public void onError(int error, Message mes) {
                        // Load errors retry every 100 ms with no limit.
                        new Handler().postDelayed(() -> initProgram(), 100);
                    }
                });
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory while building the list retries after one second.
            new Handler().postDelayed(this::initProgram, 1000);
        }
    }

    private void initVideo(Filter[] filters) {
        if (filters != null && filters.length > 0) {
            // Filters whose template is "subfilters" emit video, which opens VodActivity; all
            // other filters emit menuVideo, which onEvent here does not handle.
            ApiViewAdapter adapterBase = new ApiViewAdapter<>(filters, (view, item, event) -> {
                action("mainMenu", 0);
                if (event == FocusType.focus) {
                    Filter item_export = (Filter) item;
                    if (item_export.template != null && item_export.template.equals("subfilters")) {
                        Metrics.event("focus_menu_video", item.getId());
                    } else {
                        Metrics.event("focus_filter_video", item.getId());
                    }
                }
                if (event == FocusType.click) {
                    Filter item_export = (Filter) item;
                    if (item_export.template != null && item_export.template.equals("subfilters")) {
                        Metrics.event("open_menu_video", item.getId());
                        action("video", item.getId());
                    } else {
                        Metrics.event("open_filter_video", item.getId());
                        action("menuVideo", item.getId());
                    }
                }
            }, MenuHolders.class, (int) filters[0].getId(), false);
            adapterBase.bIsButtons = false;
            mVideoMenuView.setAdapter(adapterBase);

        } else {
            mMainView.findViewById(R.id.videoTitle).setVisibility(View.GONE);
            mVideoMenuView.setVisibility(View.GONE);
        }
    }

    private void initVideo() {
        try {
            // A cached Video.filter fills the list at once, but Video.filters is still requested
            // on every call, and its result replaces the adapter.
            if (Video.filter != null) {
                initVideo(Video.filter);
            }
            Video.filters(new Filter.Loader() {
                @Override
                public void onLoad(Filter[] filters) {
                    initVideo(filters);
                }

                @Override
                public void onError(int error, Message mes) {
                    // Errors retry after 100 ms, and running out of memory retries after 500 ms.
                    new Handler().postDelayed(() -> initVideo(), 100);
                }
            });

        } catch (OutOfMemoryError e) {
            new Handler().postDelayed(this::initVideo, 500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Activity results reach fragments before onResume, so the refocus in onActivityResult
        // runs first and the stored view is dropped afterwards.
        lastItemFocus = null;
    }

    private void initBaseMenu() {
        // The two buttons are anonymous Filter subclasses whose overridden getId supplies the ids
        // -1 and -5 that onEvent and the focus switch dispatch on.
        Filter[] buttons = {
                new Filter() {
                    @Override
                    public long getId() {
                        return -1;
                    }
                },
                new Filter() {
                    @Override
                    public long getId() {
                        return -5;
                    }
                }
        };
        buttons[0].name = getString(R.string.menu_air);
        buttons[1].name = getString(R.string.menu_search);

        ApiViewAdapter adapterMain = new ApiViewAdapter<>(buttons, (view, item, event) -> {
            action("mainMenu", 0);
            if (event == FocusType.focus) {
                switch ((int) item.getId()) {
                    case -1:
                        Metrics.event("focus_live", 0);
                        break;
                    case -5:
                        Metrics.event("focus_search", 0);
                        break;
                }
            }
            if (event == FocusType.click) {
                // Stores the clicked row's view so it can get focus back when the started activity
                // returns.
                lastItemFocus = ((JViewHolder) mBaseMenuView.findViewHolderForItemId(item.getId())).itemView;
                action("menu", item.getId());
            }
        }, MenuHolders.class, (int) buttons[0].getId(), false);
        adapterMain.bIsButtons = false;
        mBaseMenuView.setAdapter(adapterMain);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (lastItemFocus != null) lastItemFocus.requestFocus();
    }

    @Override
    protected void onEvent(String action, long val, Intent intent) {
        Intent intent1;
        // menu handles the fixed buttons, video opens the VOD screen, selectProfile switches
        // profile, and change_profile reloads the header.
        switch (action) {
            case "menu":
                // -5 opens search, -1 opens live playback with the CATALOG action, and any other
                // id, which comes from a program filter, is only logged.
                switch ((int)val){
                    case -5:
                        Metrics.event("open_search", 0);
                        start(SearchActivity.class, null);
                        break;
                    case -1:
                        Metrics.event("open_live", 0);
                        start(PlayActivity.class, "CATALOG");
                        break;
                    default:
                        Metrics.event("open_filter", val);
                        break;
                }
                break;
            case "video":
                video(val);
                break;
            case "selectProfile":
                Metrics.event("open_profile", val);
                action("hideMenu", 0);
                if (getContext() != null) {
                    intent1 = new Intent(getContext(), ProfileActivity.class);
                    Activity activity = getActivity();
                    if (activity != null) {//обработать выход

                        // Sets an exit_app result on the hosting activity, starts ProfileActivity
                        // with request code 2, and then finishes that same activity.
                        activity.setResult(ActivityResult.exit_app.index());
                        startActivityForResult(intent1, 2);
                        if (getActivity() != null) {
                            activity.finish();
                        }
                    }
                }
                break;
            case "change_profile":
                initProfile();
                break;
        }
    }

    /**
     * Does nothing when the fragment is detached; the action string is set only when one is given,
     * and every launch uses request code 100.
     */
    private void start(Class<?> show, String action){
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), show);
            if (action != null)
                intent.setAction(action);
            startActivityForResult(intent, 100);
        }
    }
    /**
     * Passes the chosen filter id as the "filter" extra and starts VodActivity with request code
     * 0.
     */
    private void video(long id) {
        Intent intent = new Intent(getContext(), VodActivity.class);
        intent.putExtra("filter", id);
        startActivityForResult(intent, 0);
    }
}
