package ag.common.data;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.UsersChannel;
import ag.common.tools.DataLoader;
import ag.common.tools.WinTools;

/**
 * The data the reserve (failover) mode needs before FailOverActivity starts: the channel list and
 * the user's channels, loaded through the failover transport that FailOverChecker has switched
 * DataSource to. Connection failures are retried while the failover mode is on.
 */
public class FailOverDataLoader extends DataLoader {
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

    @Override
    protected void initTasks() {
        Add(new DataTask() {
            @Override
            protected void run() {
                ChannelList.load(true, new ChannelList.Loader() {
                    @Override
                    public void onLoad(ChannelList[] items) {
                        if (dataLoader != null)
                            dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (dataLoader != null)
                            dataLoader.onError(code, message);
                    }
                });
            }
        }.setMessage(WinTools.getString(R.string.load_channels)));

        Add(new DataTask() {
            @Override
            protected void run() {
                UsersChannel.load(true, new UsersChannel.Loader() {
                    @Override
                    public void onLoad(UsersChannel[] items) {
                        if (dataLoader != null)
                            dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (dataLoader != null)
                            dataLoader.onError(code, message);
                    }
                });
            }
        }.setMessage(WinTools.getString(R.string.load_channels)));
    }
}
