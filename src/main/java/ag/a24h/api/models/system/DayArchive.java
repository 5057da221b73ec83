package ag.a24h.api.models.system;

import ag.a24h.api.models.Channel;
import ag.common.data.DataObject;
import ag.common.tools.TimeFunc;

/**
 * A day header of a channel's programme guide. day is the date in the form the schedule requests
 * use (TimeFunc.sysDayFormat), timestamp a moment of that day in seconds.
 */
public class DayArchive extends DataObject {
    protected final int id;
    public final long timestamp;
    public final Channel channel;
    public final String day;

    public DayArchive(int id, long timestamp, Channel channel) {
        this.id = id;
        this.timestamp = timestamp;
        this.channel = channel;
        this.day = TimeFunc.sysDayFormat().format(timestamp * 1000);
    }

    @Override
    public long getId() {
        return id;
    }
}
