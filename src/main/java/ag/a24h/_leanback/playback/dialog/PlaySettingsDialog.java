/*
 * Builds a two-column player settings dialog: list 1 holds display formats (scale) and list 2
 * holds stream quality types. init() fills both adapters, selects and scrolls each list to the
 * current value, focuses list 1, and hides the quality column for trailer, pack_shot and vod
 * playback. select1 and select2 apply the chosen item and refresh their adapter so the row display
 * changes.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.view.View;

public class PlaySettingsDialog extends SettingsDialog {

    public PlaySettingsDialog(EventsHandler eventsHandler) {
        super(eventsHandler);
    }

    @Override
    protected void init() {
        super.init();
        title1.setText(R.string.player_scale_title);
        title2.setText(R.string.player_quality_title);
        ((DataObjectAdapter) valueList1.getAdapter()).setData(DisplayFormat.getList());

        ((DataObjectAdapter) valueList2.getAdapter()).setData(Stream.StreamType.getStreamList());

        updateHeight();

        {
            // The current format is looked up by id; the list is selected, scrolled and focused so
            // the active scale is the first thing the user sees.
            int pos = ((DataObjectAdapter)valueList1.getAdapter())
                    .getPosition(DisplayFormat.displayType().getId());
            valueList1.setSelectedPosition(pos);
            valueList1.getVerticalGridView().scrollToPosition(pos);
            valueList1.getVerticalGridView().requestFocus();

        }

        // The switch has no default, so live and any other type keep the quality column visible.
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case trailer:
            case pack_shot:
            case vod:
                settings2.setTranslationX(GlobalVar.scaleVal(232));
                settings2.setVisibility(View.GONE);
                break;
        }

        //видео качество
        {
            // The quality list is still positioned on the current stream type even when its column
            // is hidden.
            int pos = ((DataObjectAdapter)valueList2.getAdapter())
                    .getPosition(Stream.StreamType.currentType());
            valueList2.setSelectedPosition(pos);
            valueList2.getVerticalGridView().scrollToPosition(pos);
        }


    }

    @Override
    protected void select1(Name o) {
        super.select1(o);
        // Items that are not a DisplayFormat are ignored and leave the setting unchanged.
        if (o instanceof DisplayFormat){
            DisplayFormat.setDisplayFormat(o.getId());
            ((DataObjectAdapter) valueList1.getAdapter()).notifyChangedData();
        }

    }

    @Override
    protected void select2(Name o) {
        super.select2(o);
        // The chosen stream type is applied by id, and the adapter is then refreshed so the list
        // shows the new choice.
        if (o instanceof Stream.StreamType){
            Stream.setStreamType(o.getId());
            ((DataObjectAdapter) valueList2.getAdapter()).notifyChangedData();
        }

    }
}
