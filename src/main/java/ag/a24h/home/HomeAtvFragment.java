/*
 * Builds a leanback home screen with one horizontal row per filter returned by Filter.mainFilters,
 * and fills each row's card adapter asynchronously. loadData creates a fresh row adapter and adds
 * a typed ListRow subclass for each filter, so the ClassPresenterSelector built in
 * onActivityCreated can choose a presenter with the matching row height; it then schedules loadRow
 * for each row. loadRow stores the adapter and index of the channel, archive-history and
 * video-history rows in fields, so partUpdate can later refresh only those rows. Failed loads are
 * reported and retried on a Handler after a short delay.
 */
package ag.a24h.home;

import ag.a24h._leanback.common.AtvFragment;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsFrame;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PingWrapper;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.leanback.R;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.RowPresenter;
import androidx.recyclerview.widget.RecyclerView;

public class HomeAtvFragment extends AtvFragment {

    private static final String TAG = HomeAtvFragment.class.getCanonicalName();
    private ClassPresenterSelector mPresenterSelector;
    /**
     * Wall-clock millis of the last partUpdate that got through the throttle; starting at 0 lets
     * the first call pass.
     */
    private long lastTimeUpdate = 0;
    /**
     * Set by loadRow for the channel row and stays null until that row has been requested;
     * partUpdate checks it for null before writing into it.
     */
    private DataObjectAdapter channelAdapter;
    private DataObjectAdapter programAdapter;
    /**
     * The three index fields hold the 1-based row index that loadRow passed to setDataIndexIndex,
     * so partUpdate can write to the same slot.
     */
    private int channel_index = 0;
    private int program_index = 0;
    private int video_index = 0;
    private DataObjectAdapter videoAdapter;

    /**
     * Assigned in onActivityCreated, so it refers to the most recently created instance.
     */
    public static EventsFrame self = null;

    /**
     * The reload, fullUpdate and change_profile actions rebuild every row through loadData, while
     * partUpdate refreshes only the recommendation rows; any other action is handled by super
     * alone.
     */
    protected void onEvent(String action, long pos, Intent data) {
        super.onEvent(action, pos, data);
        switch (action) {
            case "reload":
            case "fullUpdate":
            case "change_profile":
                loadData();
                break;
            case "partUpdate":
                partUpdate();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the current init_count and then increments it, so each return to this screen
        // reports the next value.
        Metrics.back("home", init_count++);
        super.onActivityResult(requestCode, resultCode, data);
        // Asks for a partial refresh through the action mechanism rather than calling partUpdate
        // directly.
        action("partUpdate", 0);
    }

    private void partUpdate() {
        // Throttles the refresh to once per second. For example, a call at 10000 ms stores 10000,
        // a call at 10600 returns early, and a call at 11000 runs because 1000 is not less than
        // 1000.
        if (System.currentTimeMillis() - lastTimeUpdate < 1000)
            return;
        lastTimeUpdate = System.currentTimeMillis();

        // Each loader writes into the adapter that loadRow stored for its row. If that row was
        // never loaded, the result is dropped, and errors here are only reported, not retried as
        // they are in loadRow.
        Users.channelsRecommended(new Channel.Loader() {
            @Override
            public void onLoad(Channel[] channels) {
                if (channelAdapter != null)
                    channelAdapter.setDataIndexIndex(channel_index, channels);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 2);
            }
        });

        Users.recommended(new Program.Loader() {
            @Override
            public void onLoad(Program[] programs) {
                // Sets the same isHistory flag that loadRow sets on this row's first load, so
                // refreshed items carry it too.
                for (Program aPrograms : programs) {
                    aPrograms.isHistory = true;
                }
                if (programAdapter != null) programAdapter.setDataIndexIndex(program_index, programs);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 2);
            }
        });

        // Uses the same trailing 0 argument as loadRow's video-history request.
        Video.recommended(new Video.Loader() {
            @Override
            public void onLoad(Video[] videos) {
                for (Video aVideo : videos) {
                    aVideo.isHistory = true;
                }
                if (videoAdapter != null) videoAdapter.setDataIndexIndex(video_index, videos);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error( error, 2);
            }
        }, 0);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);
        self = this;
        // The selector has to exist before loadData runs, because loadData builds its row adapter
        // from it.
        mPresenterSelector = new ClassPresenterSelector();
        // Gives the row list a top gap of 40 scaled pixels.
        getVerticalGridView().setPadding( 0, GlobalVar.scaleVal( 40 ), 0, 0);

        ChannelListRowPresenter channelPresenter = new ChannelListRowPresenter();

        // The selector matches on the row's class, so each ListRow subclass gets its own
        // presenter. Heights in unscaled units are 185 for standard promos, 270 for wide promos,
        // 233 for video and 167 for programs. A plain ListRow falls back to
        // CommonListRowPresenter.
        mPresenterSelector.addClassPresenter(ChannelListRow.class, channelPresenter);
        mPresenterSelector.addClassPresenter(PromoWidesStandartListRow.class, new CommonWidthListRowPresenter(185));
        mPresenterSelector.addClassPresenter(PromoWidesListRow.class, new CommonWidthListRowPresenter(270));
        mPresenterSelector.addClassPresenter(VideoListRow.class, new CommonWidthListRowPresenter(233));
        mPresenterSelector.addClassPresenter(ProgramListRow.class, new CommonWidthListRowPresenter(167));
        mPresenterSelector.addClassPresenter(ListRow.class, new CommonListRowPresenter());

        setupUIElements();
        loadData();

        // On every selection this reports select_left as 1 when the focused item sits at the start
        // of its row and 0 otherwise, then adjusts the header margins of the visible rows.
        setOnItemViewSelectedListener(
                (OnItemViewSelectedListener) (itemViewHolder, item, rowViewHolder, row) -> {

                    if (row instanceof ListRow) {
                        ListRow listRow = (ListRow) row;
                        if (listRow.getAdapter() != null && listRow.getAdapter().size() > 0) {
                            Object first = listRow.getAdapter().get(0);
                            // Channel rows use a two-row grid, so positions 0 and 1 both count as
                            // leftmost. For example, position 1 sends 1 and position 2 sends 0.
                            if (item instanceof DataObjectAdapter.DataView
                                    && ((DataObjectAdapter.DataView) item).object instanceof Channel) {
                                DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView) item;
                                GlobalVar.GlobalVars().action("select_left", (dataView.position < 2) ? 1 : 0);
                            } else {
                                // Other rows compare the item by reference with the adapter's
                                // first element.
                                Log.i(TAG, "select_left:" + ((first == item) ? 1 : 0));
                                GlobalVar.GlobalVars().action("select_left", (first == item) ? 1 : 0);
                            }
                        }

                        // Pull the selected row's header closer to its content
                        for (int i = 0; i < getVerticalGridView().getAdapter().getItemCount(); i++) {
                            // Only rows that are laid out have a holder; off-screen positions
                            // return null and are skipped.
                            RecyclerView.ViewHolder holder = getVerticalGridView().findViewHolderForLayoutPosition(i);
                            if (holder != null) {
                                View v = holder.itemView.findViewById( R.id.row_header);
                                if (v != null) {
                                    // The selected row's header container gets a bottom margin of
                                    // minus 8 scaled pixels. Every other row is reset to 0, which
                                    // undoes the shift on the row that was selected before.
                                    if (i == getVerticalGridView().getSelectedPosition())
                                        ((LinearLayout.LayoutParams) ((ViewGroup) v.getParent().getParent()).getLayoutParams())
                                            .setMargins(0, 0, 0, -GlobalVar.scaleVal(8));
                                    else
                                        ((LinearLayout.LayoutParams) ((ViewGroup) v.getParent().getParent()).getLayoutParams())
                                            .setMargins(0, 0, 0, -GlobalVar.scaleVal(0));
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Fetches the content for one row according to filter.type. The channel and history types use
     * dedicated recommendation calls and record their adapter and index for partUpdate; every
     * other type goes through filter.load. Each error path reports the error and calls loadRow
     * again with the same arguments after 100 ms, so it keeps retrying until a load succeeds.
     */
    private void loadRow(final int index, final Filter filter, final DataObjectAdapter adapter) {
        switch (filter.type) {
            case "channel":
                channel_index = index;
                channelAdapter = adapter;
                Users.channelsRecommended(new Channel.Loader() {
                    @Override
                    public void onLoad(Channel[] channels) {
                        adapter.setDataIndexIndex(index, channels);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, 2);
                        (new Handler()).postDelayed(() ->
                                loadRow(index, filter, adapter), 100);
                    }
                });
                break;
            case "history":
                // A history filter with the template archive loads programs; any other template
                // loads videos. loadData gives the template archive_video a VideoListRow and every
                // other template a ProgramListRow.
                if (filter.template.equals("archive")) {
                    programAdapter = adapter;
                    program_index = index;
                    Users.recommended(new Program.Loader() {
                        @Override
                        public void onLoad(Program[] programs) {
                            for (Program aPrograms : programs) {
                                aPrograms.isHistory = true;
                            }
                            adapter.setDataIndexIndex(index, programs);
                        }

                        @Override
                        public void onError(int code, Message error) {
                            GlobalVar.GlobalVars().error( error, 2);
                            (new Handler()).postDelayed(() ->
                                    loadRow(index, filter, adapter), 100);
                        }
                    });
                } else {
                    video_index = index;
                    videoAdapter = adapter;
                    Video.recommended(new Video.Loader() {
                        @Override
                        public void onLoad(Video[] videos) {
                            for (Video aVideo : videos) {
                                aVideo.isHistory = true;
                            }
                            adapter.setDataIndexIndex(index, videos);
                        }

                        @Override
                        public void onError(int code, Message error) {
                            GlobalVar.GlobalVars().error( error, 2);
                            (new Handler()).postDelayed(() ->
                                    loadRow(index, filter, adapter), 100);
                        }
                    }, 0);
                }
                break;
            default:
                // plus is the loaded filter; the array field read from it is chosen by the
                // original filter's type.
                filter.load(new Filter.LoaderOn() {
                    @Override
                    public void onLoad(Filter plus) {

                        switch (filter.type) {
                            // The promo types are written without null checks on plus or the
                            // array.
                            case "promo_wide":
                                adapter.setDataIndexIndex(index, plus.promo_wides);
                                break;
                            case "promo_standart":
                                adapter.setDataIndexIndex(index, plus.promo_standarts);
                                break;
                            case "program":
                                // Program results are applied only when non-empty, so an empty
                                // response leaves the row's current items in place.
                                if (plus != null && plus.programs != null && plus.programs.length > 0) {
                                    adapter.setDataIndexIndex(index, plus.programs);
                                }
                                break;
                            case "video":
                                // Video results are applied even when the array is empty, which
                                // clears the row.
                                if (plus != null && plus.videos != null) {
                                    adapter.setDataIndexIndex(index, plus.videos);
                                }
                                break;
                            // Any unknown type leaves the row without items.
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error( error, 2);
                        (new Handler()).postDelayed(() ->
                                loadRow(index, filter, adapter), 100);
                    }
                });

        }
    }

    /**
     * Load main filters and its content
     */
    private void loadData() {

        // Every call builds a new row adapter, so a reload replaces all rows rather than updating
        // them.
        final ArrayObjectAdapter mAdapter = new ArrayObjectAdapter(mPresenterSelector);
        // Returns before any request is made when the fragment is not attached to an activity.
        if (getActivity() == null) return;
        final CardPresenterSelector cardPresenterSelector = new CardPresenterSelector();

        Filter.mainFilters(new Filter.Loader() {
            @Override
            public void onLoad(Filter[] filters) {
                if (filters != null) {
                    int index = 0;
                    for (final Filter filter : filters) {
                        final DataObjectAdapter adapter = new DataObjectAdapter(cardPresenterSelector);

                        String name = filter.name;
                        // Promo rows get a null header name, which leaves their header text empty
                        // so HomeHeaderPresenter hides it.
                        if (filter.type != null && (filter.type.equals("promo_standart") || filter.type.equals("promo_wide")))
                            name = null;

                        final HeaderItem header = new HeaderItem(filter.id, name);
                        // A filter type that matches no case adds no row, but loadRow is still
                        // scheduled for it and the index still advances.
                        switch (filter.type) {
                            case "channel":
                                mAdapter.add(new ChannelListRow(header, adapter));
                                break;
                            case "promo_wide":
                                mAdapter.add(new PromoWidesListRow(header, adapter));
                                break;
                            case "promo_standart":
                                mAdapter.add(new PromoWidesStandartListRow(header, adapter));
                                break;
                            case "program":
                                mAdapter.add(new ProgramListRow(header, adapter));
                                break;
                            case "video":
                                mAdapter.add(new VideoListRow(header, adapter));
                                break;
                            case "history":
                                if (filter.template.equals("archive_video"))
                                    mAdapter.add(new VideoListRow(header, adapter));
                                else mAdapter.add(new ProgramListRow(header, adapter));
                                break;
                        }
                        // Rows are numbered from 1. The first three filters, with index 0 to 2,
                        // load at once; later ones are staggered by 200 ms times their index, so
                        // the fourth starts at 600 ms and the fifth at 800 ms.
                        final int n = index + 1;
                        (new Handler()).postDelayed(() ->
                                loadRow(n, filter, adapter), (index < 3) ? 0 : 200 * index);
                        index = n;
                    }
                }
            }

            @Override
            public void onError(int code, Message error) {
                (new Handler()).postDelayed(HomeAtvFragment.this::loadData, 500);
            }
        });

        // Runs right after the request is issued, not inside onLoad, so the adapter is attached
        // before any filters arrive.
        setAdapter(mAdapter);

        // Ping statistics are collected only when the check_pings resource is true and the device
        // runs API 21 or later, starting one second after loading.
        if (getResources().getBoolean(ag.a24h.R.bool.check_pings))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                (new Handler()).postDelayed(() ->
                        PingWrapper.pingStat(), 1000);
            }
    }


    /**
     * Clears all padding on the view that the base fragment inflates.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        if (mMainView != null) {
            mMainView.setPadding(0, 0, 0, 0);
        }
        return mMainView;
    }

    /**
     * Puts focus on the first row.
     */
    private void setupUIElements() {
        setSelectedPosition(0);
    }


    /**
     * This class and the other empty ListRow subclasses exist only as keys for the
     * ClassPresenterSelector.
     */
    class ChannelListRow extends ListRow {
        ChannelListRow(HeaderItem header, ObjectAdapter adapter) {
            super(header, adapter);
        }
    }

    /**
     * Styles row headers as 28-scaled-pixel capitals with no padding. A header with empty text is
     * set to GONE so it takes no space, and any other header is made visible again because holders
     * can be rebound.
     */
    class HomeHeaderPresenter extends RowHeaderPresenter {
        @Override
        public void onBindViewHolder(Presenter.ViewHolder holder1, Object item) {
            super.onBindViewHolder(holder1, item);
            RowHeaderPresenter.ViewHolder holder = (ViewHolder) holder1;
            RowHeaderView view = (RowHeaderView) holder.view.findViewById( androidx.leanback.R.id.row_header);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(28));
            view.setAllCaps(true);
            view.setPadding(0, 0, 0, 0);

            ((LinearLayout.LayoutParams)holder.view.getLayoutParams()).setMargins(0, 0, 0, -GlobalVar.scaleVal(-2));
            if (view.getText().equals("")) {
                view.setVisibility(View.GONE);
            }else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inflates the app's own lb_row_header layout and always hides the header, whatever the item
     * holds.
     */
    class HomeHideHeaderPresenter extends RowHeaderPresenter {
        public HomeHideHeaderPresenter() {
            super(ag.a24h.R.layout.lb_row_header, false);
        }
        @Override
        public void onBindViewHolder(Presenter.ViewHolder holder1, Object item) {
            super.onBindViewHolder(holder1, item);
            RowHeaderPresenter.ViewHolder holder = (ViewHolder) holder1;
            RowHeaderView view = (RowHeaderView) holder.view.findViewById( androidx.leanback.R.id.row_header);
            view.setVisibility(View.GONE);
        }
    }

    class PromoWidesStandartListRow extends ListRow {
        public PromoWidesStandartListRow(HeaderItem header, ObjectAdapter adapter) {
            super(header, adapter);
        }
    }

    class PromoWidesListRow extends ListRow {
        public PromoWidesListRow(HeaderItem header, ObjectAdapter adapter) {
            super(header, adapter);
        }
    }

    class VideoListRow extends ListRow {
        public VideoListRow(HeaderItem header, ObjectAdapter adapter) {
            super(header, adapter);
        }
    }

    class ProgramListRow extends ListRow {
        public ProgramListRow(HeaderItem header, ObjectAdapter adapter) {
            super(header, adapter);
        }
    }

    /**
     * Row presenter with no focus zoom, no select dimming and no shadow, using HomeHeaderPresenter
     * for headers.
     */
    class CommonListRowPresenter extends ListRowPresenter {

        CommonListRowPresenter() {
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
            setSelectEffectEnabled(false);
            setShadowEnabled(false);
            setHeaderPresenter(new HomeHeaderPresenter());
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
            // A NoSuchFieldError raised while initializing is printed and swallowed, so the row
            // keeps whatever setup completed before it.
            try {
                super.initializeRowViewHolder(holder);
                ListRowPresenter.ViewHolder vh = (ViewHolder) holder;
                setShadowEnabled(false);
            } catch (NoSuchFieldError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lays channels out in a two-row grid. The constructor installs the hiding header presenter,
     * and initializeRowViewHolder later replaces it with HomeHeaderPresenter.
     */
    class ChannelListRowPresenter extends ListRowPresenter {

        ChannelListRowPresenter() {
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
            setShadowEnabled(false);
            setSelectEffectEnabled(false);
            setHeaderPresenter(new HomeHideHeaderPresenter());
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
            // Shadow is turned on here before super runs, unlike CommonListRowPresenter, which
            // keeps it off.
            setShadowEnabled(true);
            super.initializeRowViewHolder(holder);
            ListRowPresenter.ViewHolder vh = (ViewHolder) holder;
            // Two rows of 84 scaled pixels with 14 scaled pixels of spacing in both directions.
            vh.getGridView().setNumRows(2);
            vh.getGridView().setRowHeight(GlobalVar.scaleVal(84));
            vh.getGridView().setHorizontalSpacing(GlobalVar.scaleVal(14));
            vh.getGridView().setVerticalSpacing(GlobalVar.scaleVal(14));
            // Replaces the header presenter each time a row holder is initialized, so it stays
            // HomeHeaderPresenter after the first one.
            setHeaderPresenter(new HomeHeaderPresenter());
        }
    }

    /**
     * height is in unscaled units and is scaled only when a row holder is initialized. For
     * example, 233 for video rows becomes GlobalVar.scaleVal(233) pixels.
     */
    class CommonWidthListRowPresenter extends CommonListRowPresenter {

        private final int height;

        CommonWidthListRowPresenter(int height) {
            this.height = height;
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
            super.initializeRowViewHolder(holder);
            ListRowPresenter.ViewHolder vh = (ViewHolder) holder;
            vh.getGridView().setRowHeight(GlobalVar.scaleVal(height));
        }
    }

}
