package ag.common.data;

import ag.a24h.R;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.WinTools;

import java.util.Iterator;

/**
 * The data the reserve (failover) mode needs before FailOverActivity starts: the channel list and
 * the user's channels, loaded through the failover transport that FailOverChecker has switched
 * DataSource to. Connection failures are retried while the failover mode is on.
 */
public class FailOverDataLoader extends GlobalDataLoader {
    private static FailOverDataLoader instance;

    public static FailOverDataLoader getInstance() {
        if (instance == null)
            instance = new FailOverDataLoader();
        return instance;
    }

    private FailOverDataLoader() {
        super();
        isFailOver = true;
    }

    /**
     * Keeps only GlobalDataLoader's channel tasks (the user's channels and the channel list), the
     * ones with the load_channels message.
     */
    @Override
    protected void initTasks() {
        super.initTasks();
        String message = WinTools.getString(R.string.load_channels);
        for (Iterator<DataTask> it = tasks.iterator(); it.hasNext(); )
            if (!message.equals(it.next().getMessage()))
                it.remove();
    }
}
