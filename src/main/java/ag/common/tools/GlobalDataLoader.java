/*
 * Builds the list of startup data-loading tasks for the app. Each DataTask calls one API loader
 * (resources, libraries, row sets, packets, tariffs, channels, categories or configuration) and
 * reports back through its dataLoader callback, usually onLoad on success and onError on failure.
 * Tasks are tagged with task types and, for most, a message from string resources. Running the
 * tasks is left to the DataLoader base class through start. Results that other code reads are
 * placed in shared singletons, such as Billing for purchases or subscriptions, and GlobalVar for
 * the category reload action.
 */
package ag.common.tools;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.platform.Resources;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.api.v3.UsersChannel;

import android.util.Log;

/**
 * One shared loader for the whole app, created on demand by getInstance.
 */
public class GlobalDataLoader extends DataLoader {
    private final static String TAG = "GlobalDataLoader";
    /**
     * Stays null until the first getInstance call creates it. After that the same object is kept
     * for the life of the process.
     */
    private static GlobalDataLoader globalDataLoader;

    /**
     * Creates the loader on the first call and returns that same object on every later call, so
     * callers never get null.
     */
    public static GlobalDataLoader getInstance() {
        if (globalDataLoader == null)
            globalDataLoader = new GlobalDataLoader();
        return globalDataLoader;
    }

    /**
     * Calls Clear before initTasks, so the task list is rebuilt from a cleared state rather than
     * added onto the tasks from an earlier run.
     */
    public void reInitTasks() {
        Clear();
        initTasks();
    }

    /**
     * Hands the Loader to the base DataLoader unchanged. This override adds no behaviour of its
     * own.
     */
    public void start(Loader dataLoader) {
        super.start(dataLoader);
    }

    /**
     * Adds the tasks in a fixed order. setTaskTypes returns the task, so the message and type
     * setters can be chained inside each Add call.
     */
    protected void initTasks() {
        Add(new DataTask() {
            @Override
            protected void run() {
                // Both callbacks below call dataLoader.onLoad. A failed resource load is therefore
                // reported as a finished load and never through onError.
                Resources.load(new Resources.load() {
                    @Override
                    public void onLoad(Resources res) {
                        // Checks the callback for null before using it, as most of the other tasks
                        // do.
                        if (dataLoader != null)
                            dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (dataLoader != null)
                            dataLoader.onLoad();
                    }
                });
            }
        }.setTaskTypes(new TaskType[]{TaskType.language}));

        Add(new DataTask() {
            @Override
            protected void run() {
                Library.load(new Library.Loader() {
                    @Override
                    public void onLoad(Library[] items) {
                        // Logs the number of libraries received, counting a null array as 0.
                        Log.i(TAG, "Library's: " + (items == null ? 0 : items.length));
                        dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        dataLoader.onError(code, message);
                    }
                });
            }
        }.setMessage(WinTools.getString(R.string.load_video_source)).setTaskTypes(new TaskType[]{TaskType.language}));

        //Запрос видео сервисов доступных пользователям
        Add(new DataTask() {
            @Override
            protected void run() {
                // Unlike the Library.load task above, this one is tagged only with the payment
                // type, not with language.
                Library.loadSelf(new Library.Loader() {
                    @Override
                    public void onLoad(Library[] items) {
                        Log.i(TAG, "Library's:" + (items == null ? 0 : items.length));
                        dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        dataLoader.onError(code, message);
                    }
                });
            }
        }.setMessage(WinTools.getString(R.string.load_video_users_source)).setTaskTypes(new TaskType[]{TaskType.payment}));

        Add(new DataTask() {
            @Override
            protected void run() {
                // The loaded row sets are not read here. Only success or failure is passed on.
                RowSets.load(new RowSets.Loader() {
                    @Override
                    public void onLoad(RowSets[] items) {
                        dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        dataLoader.onError(code, message);
                    }
                });
            }
        }.setTaskTypes(new TaskType[]{TaskType.profile, TaskType.language}));

        Add(new DataTask() {
            @Override
            protected void run() {
                // Tagged with three types: v2, language and payment.
                Packet.packets(new Packet.Loader() {
                    @Override
                    public void onLoad(Packet[] items) {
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
        }.setMessage(WinTools.getString(R.string.load_subscribe)).setTaskTypes(new TaskType[]{TaskType.v2, TaskType.language, TaskType.payment}));

        //Загрузка тарифов, в зависимости от настроек, загружаются покупки
        //или текущие тарифы этого пользователя
        Add(new DataTask() {
            @Override
            protected void run() {
                // Chooses one of two requests depending on the provider setting. Only the matching
                // Billing setter runs, so the other Billing list is not touched by this task.
                if (Users.Provider.isHavePurchases())
                    Purchase.load(new Purchase.Loader() {
                        @Override
                        public void onLoad(Purchase[] items) {
                            // Stores the purchases in Billing before signalling completion, so
                            // code that runs after onLoad can already read them.
                            Billing.getInstance().setPurchases(items);
                            if (dataLoader != null)
                                dataLoader.onLoad();
                        }

                        @Override
                        public void onError(int code, Message message) {
                            if (dataLoader != null)
                                dataLoader.onError(code, message);
                        }
                    });
                else
                    Users.subscriptions(true, new Subscription.Loader() {
                        @Override
                        public void onLoad(Subscription[] items) {
                            // Stores the subscriptions in Billing before onLoad is called. The
                            // rule is the same as on the purchase branch.
                            Billing.getInstance().setSubscriptions(items);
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
        }.setMessage(WinTools.getString(R.string.load_tariffs)).setTaskTypes(new TaskType[]{TaskType.payment, TaskType.language, TaskType.v3}));

        //Запрос доступных пользователю каналов
        Add(new DataTask() {
            @Override
            protected void run() {
                // Shares the load_channels message with the ChannelList task below. Its task types
                // are profile and payment, while ChannelList uses language and profile.
                UsersChannel.load(true, new UsersChannel.Loader() {
                    @Override
                    public void onLoad(UsersChannel[] items) {
                        if (dataLoader != null)
                            dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (GlobalDataLoader.getInstance() != null)
                            dataLoader.onError(code, message);
                    }
                });
            }
        }.setMessage(WinTools.getString(R.string.load_channels)).setTaskTypes(new TaskType[]{TaskType.profile, TaskType.payment}));

        //основные каналы
        Add(new DataTask() {
            @Override
            protected void run() {
                // Loads the main channel list. The items are ignored here, and only completion or
                // the error code and message are passed to dataLoader.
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
        }.setMessage(WinTools.getString(R.string.load_channels)).setTaskTypes(new TaskType[]{TaskType.language, TaskType.profile}));

        Add(new DataTask() {
            @Override
            protected void run() {
                CategoryList.load(new CategoryList.Loader() {
                    @Override
                    public void onLoad(CategoryList[] items) {
                        // Raises the reload_category action through GlobalVar with the value 0L.
                        // This happens after the categories arrive and before completion is
                        // signalled.
                        GlobalVar.GlobalVars().action("reload_category", 0L);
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
        }.setMessage(WinTools.getString(R.string.load_categories)).setTaskTypes(new TaskType[]{TaskType.profile, TaskType.language}));

        Add(new DataTask() {
            @Override
            protected void run() {
                // Last task added. It has no message and is tagged only with the language type.
                Configuration.load(new Configuration.load() {
                    @Override
                    public void onLoad(Configuration res) {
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
        }.setTaskTypes(new TaskType[]{TaskType.language}));
    }
}
