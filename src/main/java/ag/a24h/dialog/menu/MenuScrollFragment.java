/*
 * Builds the side menu: a profile header on top and a list that starts with two fixed entries
 * (live and search). Program filters are appended to that list with an archive heading, and then
 * video filters, sometimes with a cinema heading. Focus and clicks on list rows become named
 * actions passed to action(), and onEvent handles some of them by starting activities or redrawing
 * the profile header. initBaseMenu must run before initProgram, because initProgram and initVideo
 * append to the adapter's current data set. initVideo runs only after initProgram's append, so
 * program rows always come before video rows.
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
import ag.common.models.JObject;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuScrollFragment extends Base24hFragment {
    protected static  final String TAG = "MenuScrollFragment";
    protected ApiViewAdapter<MenuHolders> baseMenuAdapter;
    /**
     * Set to the row view of the most recently clicked menu item, found through its view holder by
     * item id.
     */
    protected View lastItemFocus;
    private ListVertical mBaseMenuView;
    private ImageView profileImage;
    private View mAccountNameView;
    private TextView mAccount;
    private ImageView mSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mMainView= inflater.inflate(R.layout.fragment_menu_scroll, container, false);
        init();

        mBaseMenuView = mMainView.findViewById(R.id.menuList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mBaseMenuView.setLayoutManager(linearLayoutManager);

        mBaseMenuView.setScroll(5);

        // Key delegate for the list: onUp moves focus to the profile header row and returns
        // whether that focus request succeeded; onDown returns true and onLeft and onRight return
        // false.
        mBaseMenuView.setOnDelegate(new ListVertical.listDelegate() {
            @Override
            public boolean onUp() {
                return mMainView.findViewById(R.id.accountNameView).requestFocus();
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

        // Without a current profile the header and menu cannot be built. The hosting activity gets
        // the restart_app result and is finished, and the bare inflated view is returned, so
        // initProfile, which reads Profiles.current fields, never runs.
        if (Profiles.current == null){
            if(getActivity() != null) {
                getActivity().setResult(ActivityResult.restart_app.index());
                getActivity().finish();
            }
            return mMainView;
        }

        // Order matters: initBaseMenu creates baseMenuAdapter, which initProgram and then
        // initVideo extend.
        initProfile();
        initBaseMenu();
        initProgram();
        return mMainView;
    }

    protected void initProfile() {
        mAccount = mMainView.findViewById(R.id.accountName);
        String name = "";
        if (Profiles.current != null){
            name = Profiles.current.name;
        }
        mAccount.setText(name);
        mSettings = mMainView.findViewById(R.id.settingsImage);
        ImageView profile_icon_view = mMainView.findViewById(R.id.accountImg);
        // The icon URL asks for a square image whose width and height are both
        // GlobalVar.scaleVal(60).
        String icon = Profiles.current.icon+"?w="+ GlobalVar.scaleVal(60) +"&h="+ GlobalVar.scaleVal(60);
        profileImage = mMainView.findViewById(R.id.profileBackground);

        if (Profiles.current != null) {
            try {
                // With the profile_server_background flag on and a non-empty background URL, the
                // gray overlay is made transparent and the downloaded background is shown as is.
                // Otherwise the profile icon is downloaded, blurred with radius 22.5 and used as
                // the background. Both callbacks check getActivity() because the download finishes
                // asynchronously and the fragment may be detached by then.
                if (getResources().getBoolean(R.bool.profile_server_background) &&
                        Profiles.current.background != null && !Profiles.current.background.isEmpty()) {
                    Log.i(TAG, "Bg: "+Profiles.current.background);
                    mMainView.findViewById(R.id.profileBackgroundGray).
                            setBackgroundColor(getResources().getColor(R.color.transparent));
                    new DownloadBitmapTask(null, selectedImage -> {
                        if(selectedImage != null && getActivity() != null) {
                            BitmapDrawable  ob = new BitmapDrawable(getResources(), selectedImage);
                            profileImage.setImageDrawable(ob);
                        }
                    }).execute(Profiles.current.background);
                } else {
                    new DownloadBitmapTask(null, selectedImage -> {
                        if(selectedImage != null && getActivity() != null) {
                            final Bitmap blurredBitmap = BlurBuilder.blur(getActivity(), selectedImage, 22.5f);
                            if (blurredBitmap != null) {
                                BitmapDrawable ob = new BitmapDrawable(getResources(), blurredBitmap);
                                profileImage.setImageDrawable(ob);
                            }
                        }
                    }).execute(Profiles.current.icon);
                }
            } catch (OutOfMemoryError e){
                // An OutOfMemoryError from the bitmap work is only logged, so the icon load and
                // the header listeners below are still set up.
                e.printStackTrace();
            }
        }

        Picasso.get().load(icon).into(profile_icon_view);

        mAccountNameView = mMainView.findViewById(R.id.accountNameView);
        // Clicking the header sends selectProfile, which onEvent turns into opening the profile
        // screen.
        mAccountNameView.setOnClickListener(v -> {
            action("selectProfile", 0);
        });

        mAccount = mMainView.findViewById(R.id.accountName);

        // On focus, the blurred background is hidden and the name and settings icon take the focus
        // color. The gray overlay is cleared only when server backgrounds are off. Losing focus
        // reverses this and restores the #55000000 overlay in the same case.
        mAccountNameView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus){
                if (!getResources().getBoolean(R.bool.profile_server_background)) {
                    mMainView.findViewById(R.id.profileBackgroundGray).setBackgroundColor(Color.parseColor("#00000000"));
                }
                profileImage.setVisibility(View.GONE);
                mAccount.setTextColor(getResources().getColor(R.color.profile_menu_color_focus));
                mSettings.setColorFilter( getResources().getColor(R.color.profile_menu_color_focus));
                Metrics.event("focus_profile", 0);
            } else {
                if (!getResources().getBoolean(R.bool.profile_server_background)) {
                    mMainView.findViewById(R.id.profileBackgroundGray).setBackgroundColor(Color.parseColor("#55000000"));
                }
                profileImage.setVisibility(View.VISIBLE);
                mAccount.setTextColor(getResources().getColor(R.color.profile_menu_color));
                mSettings.setColorFilter( getResources().getColor(R.color.profile_menu_color));

            }
        });
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event ){
        // Right hides the menu but still returns false, so the key is not consumed here.
        if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT){
            action("hideMenu", 0);
        }

        // Back hides the menu and consumes the key, and the exit confirmation is posted 100 ms
        // later.
        if(GlobalVar.isBack(event)){
            action("hideMenu", 0);
            new Handler().postDelayed( ()->{
                WinTools.exitConfirm("menu");
            }, 100);
            return true;
        }

        return false;
    }


    /**
     * Does nothing when the fragment is detached; results come back with request code 100, and
     * action, when not null, becomes the intent action.
     */
    private void start( Class<?> cls, String action ){
        if (getActivity() != null) {
            Intent playActivity = new Intent(getActivity(), cls);
            if (action != null) {
                playActivity.setAction(action);
            }
            startActivityForResult(playActivity, 100);
        }
    }
    /**
     * The filter id travels as the long extra "filter", with request code 0.
     */
    private void video( long filter ){
        Intent video = new Intent(getContext(), VodActivity.class);
        video.putExtra("filter", filter);
        startActivityForResult(video, 0);
    }


    @Override
    protected void onEvent(String action, final long item_id,  Intent intent ){
        switch( action ){
            case "menu":
                // The long id is cast to int, so only ids in int range match these cases.
                switch ((int)item_id){
                    case -1:
                        Metrics.event("open_live", 0);
                        start(PlayActivity.class, "CATALOG");
                        break;
                    case -5:
                        Metrics.event("open_search", 0);
                        start(SearchActivity.class, null);
                        break;
                    default:
                        Metrics.event("open_filter", item_id);
                }
                break;
            case "video":
                video(item_id);
                break;
            case "change_profile":
                initProfile();
                break;
            case "selectProfile":
                Metrics.event("open_profile", item_id);
                action("hideMenu", 0);
                if (getContext() != null) {
                    Intent profile = new Intent(getContext(), ProfileActivity.class);
                    Activity activity = getActivity();
                    if (activity != null) {
                        startActivityForResult(profile, 1);
                        activity.finish();
                    }
                }
                break;
        }
    }

    private void initBaseMenu()
    {

        // The two fixed entries are anonymous Filter subclasses whose overridden getId returns -1
        // (live) or -5 (search); onEvent and the focus handler below switch on these same values.
        Filter[] filters = new Filter[2];
        filters[0] = new Filter() {
            @Override
            public long getId() {
                return -1;
            }
        };
        filters[0].name = getString(R.string.menu_air);

        filters[1] = new Filter() {
            @Override
            public long getId() {
                return -5;
            }
        };
        filters[1].name = getString(R.string.menu_search);

        // Every focus or click callback first reports mainMenu. On focus, the fixed entries and
        // the program and video filters each log a different metric. On click, a null type or
        // "program" sends "menu" with the item id. "video" sends "video" when the template is
        // subfilters, which onEvent answers by opening VodActivity, and "menuVideo" otherwise.
        baseMenuAdapter = new ApiViewAdapter<>(filters,
                (view, item,  type) -> {
            action("mainMenu", 0);

            if( type == FocusType.focus ){
                switch ((int)item.getId()) {
                    case -1:
                        Metrics.event("focus_live", 0);
                        break;
                    case -5:
                        Metrics.event("focus_search", 0);
                        break;
                    default:
                        if (item instanceof Filter) {
                            Filter f = (Filter) item;
                            // A type other than program or video logs no metric but is still
                            // written to the log.
                            switch (f.type) {

                                case "program":
                                    Metrics.event("focus_filter", item.getId());
                                    break;
                                case "video":
                                    if (f.template != null && f.template.equals("subfilters")) {
                                        Metrics.event("focus_menu_video", item.getId());
                                    } else {
                                        Metrics.event("focus_filter_video", item.getId());
                                    }
                                    break;
                            }
                            Log.i(TAG, "filter.type: " + f.type);
                        }
                }
            }

            if( type == FocusType.click ){
                // The view holder is looked up by the item's own id, so this relies on the list
                // using stable ids equal to the filter ids.
                JViewHolder cardHolder = (JViewHolder) mBaseMenuView.findViewHolderForItemId(item.getId());
                lastItemFocus = cardHolder.itemView;
                Filter filter = (Filter) item;
                if( filter.type == null){
                    action("menu", item.getId());
                    return;
                }

                switch( filter.type ) {

                    case "program":
                        action("menu", item.getId());
                        break;

                    case "video":

                        if (filter.template != null && filter.template.equals("subfilters")) {
                            Metrics.event("open_menu_video", item.getId());
                            action("video", item.getId());
                        } else {
                            Metrics.event("open_filter_video", item.getId());
                            action("menuVideo", item.getId());
                        }
                        break;

                }

            }

        }, MenuHolders.class, (int)filters[0].getId(), false );
        baseMenuAdapter.bIsButtons = false;
        mBaseMenuView.setAdapter(baseMenuAdapter);
    }

    /**
     * Cached Program.filter is used when present; otherwise filters25 loads it and onLoad passes
     * Program.filter on. A load error retries after 100 ms with no limit, and an OutOfMemoryError
     * retries after 1000 ms.
     */
    private void initProgram() {

        try{
            if ( Program.filter != null) {
                initProgram(Program.filter);
            } else {
                Program.filters25(new Filter.Loader() {
                    @Override
                    public void onLoad(Filter[] result) {
                        initProgram(Program.filter);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        new Handler().postDelayed(()->{initProgram();}, 100);
                    }
                });
            }

        } catch ( OutOfMemoryError e) {
            new Handler().postDelayed(this::initProgram, 1000);
        }
    }

    /**
     * The new data set is the current one, then a heading Filter with id -10, then the program
     * filters. For example, the two fixed rows plus 3 programs give 2 + 1 + 3 = 6 rows. A null or
     * empty result leaves the list unchanged.
     */
    private void initProgram(Filter[] result) {
        try {
            if (result != null && result.length > 0) {
                List<JObject> list = new ArrayList<>();
                list.addAll(Arrays.asList(baseMenuAdapter.getDataSet()));
                list.add( new Filter(-10, getString( R.string.menu_archive )));
                list.addAll(Arrays.asList(result));
                baseMenuAdapter.setDataSet( list.toArray(new JObject[0]) );
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        // Runs even when no program filters were added, so the video section is always attempted
        // after the program step.
        initVideo();
    }

    /**
     * Appends to whatever the list holds by now. The heading with id -11 is added only when
     * show_cinema_title is true. For example, 6 rows plus 4 video filters give 11 rows with the
     * heading and 10 without it.
     */
    private void initVideo(Filter[] result) {
        try {
            if (result != null && result.length > 0) {
                List<JObject> list = new ArrayList<>();
                list.addAll(Arrays.asList(baseMenuAdapter.getDataSet()));
                if (getResources().getBoolean(R.bool.show_cinema_title)){
                    list.add( new Filter(-11, getString( R.string.menu_video )));
                }
                list.addAll(Arrays.asList(result));
                baseMenuAdapter.setDataSet( list.toArray(new JObject[0]) );
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }
    /**
     * Uses cached Video.filter when present, otherwise loads through Video.filters and appends the
     * loaded result. A load error retries after 100 ms with no limit, and an OutOfMemoryError
     * retries after 500 ms.
     */
    private void initVideo() {
        try {
            if ( Video.filter != null) {
                initVideo(Video.filter);
            } else {

                Video.filters(new Filter.Loader() {
                    @Override
                    public void onLoad(Filter[] result) {
                        initVideo(result);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        new Handler().postDelayed(()->{initVideo();}, 100);
                    }
                });
            }
        } catch (OutOfMemoryError e){
            new Handler().postDelayed(this::initVideo, 500);
        }
    }

}
