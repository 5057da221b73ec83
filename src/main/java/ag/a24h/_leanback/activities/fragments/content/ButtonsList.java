package ag.a24h._leanback.activities.fragments.content;

import ag.a24h.R;
import ag.a24h._leanback.dialog.presenter.ButtonPresenter;
import ag.a24h._leanback.models.IconMenu;
import ag.a24h._leanback.playback.epg.presenters.ContentEpisodePresenter;
import ag.a24h.api.models.People;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataObjectAdapter.DataView;
import ag.common.tools.GlobalVar;
import ag.system.CalligraphyManger;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * One-column list of the content card (sub-buttons and the detail list of episodes, people or
 * similar contents), used as a fragment in fragment_content. The adapter is there from the start,
 * a DataObjectAdapter whose presenter is picked by the item type, so the card only puts data into
 * getAdapter(). The card draws its own focus frames.
 */
public class ButtonsList extends VerticalGridSupportFragment {

    private VerticalGridView verticalGridView;

    public ButtonsList() {
        GridPresenter gridPresenter = new GridPresenter();
        gridPresenter.setShadowEnabled(false);
        gridPresenter.setNumberOfColumns(1);
        setGridPresenter(gridPresenter);
        setAdapter(new DataObjectAdapter(new ButtonsPresenterSelector()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No title bar: the card draws its own titles.
        showTitle(false);
        if (getTitleViewAdapter() != null)
            getTitleViewAdapter().updateComponentsVisibility(0);
    }

    /**
     * Null until the presenter has built the grid (in onCreateView).
     */
    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    /**
     * Called once the grid view exists; the list takes the full width of its container, and the
     * owner sets paddings and alignment afterwards.
     */
    protected void initGridView(VerticalGridView gridView) {
        gridView.setItemAnimator(null);
        gridView.setColumnWidth(0);
        gridView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        gridView.setPadding(0, 0, 0, 0);
    }

    class GridPresenter extends VerticalGridPresenter {

        GridPresenter() {
            // No zoom and no dimming: the card draws the focus itself.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
            verticalGridView = vh.getGridView();
            initGridView(verticalGridView);
        }
    }

    /**
     * Items of the card lists and of the dialog button lists. A DataView is dispatched on the object
     * it wraps.
     */
    public static class ButtonsPresenterSelector extends PresenterSelector {
        private final Presenter iconMenuPresenter = new IconMenuPresenter();
        private final Presenter buttonPresenter = new ButtonPresenter();
        private final Presenter contentPresenter = new ContentPresenter();
        private final Presenter peoplePresenter = new PeoplePresenter();
        private final Presenter emptyPresenter = new EmptyPresenter(false);

        @Override
        public Presenter getPresenter(Object item) {
            Object object = item instanceof DataView ? ((DataView) item).object : item;
            if (object instanceof IconMenu)
                return iconMenuPresenter;
            if (object instanceof Name)
                return buttonPresenter;
            if (object instanceof Content)
                return contentPresenter;
            if (object instanceof People)
                return peoplePresenter;
            // HeightEmpty and WidthEmpty spacers; anything else is drawn as an empty cell too.
            return emptyPresenter;
        }

        @Override
        public Presenter[] getPresenters() {
            return new Presenter[]{iconMenuPresenter, buttonPresenter, contentPresenter, peoplePresenter, emptyPresenter};
        }
    }

    /**
     * Focus look of a list row. The owner draws the focus frame, so the text only brightens and
     * turns to the focus typeface; its colour stays readable over any frame.
     */
    static void focusText(TextView textView, boolean hasFocus) {
        textView.setAlpha(hasFocus ? 1f : 0.7f);
        textView.setTypeface(hasFocus ? CalligraphyManger.getFaceFocus() : CalligraphyManger.getFace());
    }

    static TextView textView(Context context, int size) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(size));
        textView.setSingleLine(true);
        textView.setTextColor(context.getResources().getColor(R.color.dialog_title_color));
        return textView;
    }

    /**
     * A menu button: icon and title in a row 53 units high, the pitch the card and the EPG info
     * panel move their focus frames by.
     */
    public static class IconMenuPresenter extends Presenter {

        static class IconMenuViewHolder extends ViewHolder {
            final ImageView icon;
            final TextView title;

            IconMenuViewHolder(View view, ImageView icon, TextView title) {
                super(view);
                this.icon = icon;
                this.title = title;
            }

            void focus(boolean hasFocus) {
                focusText(title, hasFocus);
                icon.setAlpha(hasFocus ? 1f : 0.7f);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalVar.scaleVal(53)));
            row.setPadding(GlobalVar.scaleVal(20), 0, GlobalVar.scaleVal(20), 0);
            row.setFocusable(true);
            row.setFocusableInTouchMode(true);

            ImageView icon = new ImageView(context);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(GlobalVar.scaleVal(28), GlobalVar.scaleVal(28));
            iconParams.setMarginEnd(GlobalVar.scaleVal(16));
            row.addView(icon, iconParams);

            TextView title = textView(context, 20);
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            return new IconMenuViewHolder(row, icon, title);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            IconMenuViewHolder holder = (IconMenuViewHolder) viewHolder;
            IconMenu menu = (IconMenu) (item instanceof DataView ? ((DataView) item).object : item);

            holder.title.setText(menu.name == null ? "" : menu.name);
            // Sub-buttons (seasons, roles) have no icon; the title then starts at the left edge.
            if (menu.icon != 0) {
                holder.icon.setImageResource(menu.icon);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setImageDrawable(null);
                holder.icon.setVisibility(View.GONE);
            }

            holder.view.setOnFocusChangeListener((v, hasFocus) -> holder.focus(hasFocus));
            holder.focus(holder.view.isFocused());
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            viewHolder.view.setOnFocusChangeListener(null);
        }
    }

    /**
     * Episodes and similar contents of the card. Items come wrapped in a DataView (setDataIndex)
     * or bare (setData); bare ones are wrapped here for the episode card.
     */
    public static class ContentPresenter extends ContentEpisodePresenter {
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            super.onBindViewHolder(viewHolder, item instanceof DataView ? item : new DataView(0, 0, (DataObject) item, null));
        }
    }

    /**
     * A person of the cast list: name over role, one row of the detail list.
     */
    public static class PeoplePresenter extends Presenter {

        static class PeopleViewHolder extends ViewHolder {
            final TextView name;
            final TextView role;

            PeopleViewHolder(View view, TextView name, TextView role) {
                super(view);
                this.name = name;
                this.role = role;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalVar.scaleVal(146)));
            card.setPadding(GlobalVar.scaleVal(20), 0, GlobalVar.scaleVal(20), 0);
            card.setFocusable(true);
            card.setFocusableInTouchMode(true);

            TextView name = textView(context, 24);
            card.addView(name);
            TextView role = textView(context, 18);
            role.setAlpha(0.6f);
            card.addView(role);

            return new PeopleViewHolder(card, name, role);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            PeopleViewHolder holder = (PeopleViewHolder) viewHolder;
            People people = (People) (item instanceof DataView ? ((DataView) item).object : item);
            holder.name.setText(people.person == null || people.person.name == null ? "" : people.person.name);
            holder.role.setText(people.role == null ? "" : people.role);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }

    /**
     * Blank spacer for HeightEmpty and WidthEmpty items. With scale set the size is in design
     * units and goes through GlobalVar.scaleVal; otherwise it is taken as pixels.
     */
    public static class EmptyPresenter extends Presenter {
        private final boolean scale;

        public EmptyPresenter(boolean scale) {
            this.scale = scale;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = new View(parent.getContext());
            view.setFocusable(false);
            view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            Object object = item instanceof DataView ? ((DataView) item).object : item;
            ViewGroup.LayoutParams params = viewHolder.view.getLayoutParams();
            if (object instanceof HeightEmpty) {
                int height = ((HeightEmpty) object).height;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = scale ? GlobalVar.scaleVal(height) : height;
            } else if (object instanceof WidthEmpty) {
                int width = ((WidthEmpty) object).width;
                params.width = scale ? GlobalVar.scaleVal(width) : width;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                params.width = 0;
                params.height = 0;
            }
            viewHolder.view.setLayoutParams(params);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
