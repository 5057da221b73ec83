/*
 * Runs a set of asynchronous startup tasks and reports to a Loader once every selected task has
 * finished, whether it loaded or failed. start picks tasks by TaskType, counts them into taskSize,
 * and then runs each one through runTask. runTask wires a callback that bumps counterTasks and
 * calls onLoadCheck when the count reaches taskSize. Errors with code 0 or 504 are retried by the
 * task itself up to two times, when failover allows. After that they are queued as restart actions
 * behind a confirm dialog, and its accept button reruns them.
 */
package ag.common.tools;

import ag.a24h.Managers.FavoritesManager;
import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.counters.Metrics;

import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class DataLoader {

    /**
     * Registered tasks; start runs only those whose isTask matches the requested type.
     */
    protected ArrayList<DataTask> tasks = new ArrayList<>();
    protected boolean isCancel = false;
    /**
     * Number of tasks expected to report; start recounts it from tasks, so increments made by Add
     * before start are overwritten.
     */
    int taskSize = 0;
    /**
     * Tasks that have reported, by loading or by an error that is not retried; reaching taskSize
     * triggers onLoadCheck.
     */
    int counterTasks = 0;
    protected boolean isFailOver = false; // признак флаг переключение faylover
    /**
     * Guards onLoadCheck so the loader's onLoad fires once per start.
     */
    private boolean notStarted = true;
    long startTime = 0;
    long errorCount = 0;

    private static final String TAG = DataLoader.class.getSimpleName();

    /**
     * Restart actions queued by onError(Runnable); when the user accepts the error dialog, all of
     * them run and the list is cleared.
     */
    protected ArrayList<Runnable> restartErrors = new ArrayList<>();
    /**
     * Dialog currently shown for queued errors; it is set to null on accept, so the next error
     * opens a new one.
     */
    protected ConfirmDialog baseDialog;
    protected String errorPage = "global_error_confirm";
    /**
     * Zero means the error page is logged with pageIndex, otherwise with page and this value.
     */
    protected long errorPageValue = 0;
    /**
     * Default reaction to the dialog's exit button: quits the app 100 ms later.
     */
    protected Runnable errorCancel = () -> {
        new android.os.Handler().postDelayed(WinTools::exitApp, 100);
    };
    protected ErrorAction errorAction = new ErrorAction() {
        @Override
        public ConfirmDialog run() {
            // Remembered so that accepting the dialog returns the metrics to the page shown before
            // the error.
            final String currentPage = Metrics.getCurrentPage();
            if (errorPageValue == 0)
                Metrics.pageIndex(errorPage);
            else
                Metrics.page(errorPage, errorPageValue);

            baseDialog = BaseDialog.confirmError(
                    WinTools.getString(R.string.error_connection_title),
                    WinTools.getString(R.string.error_connection_message),
                    WinTools.getString(R.string.error_connection_repeat),
                    WinTools.getString(R.string.error_connection_exit),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            if (Metrics.getCurrentPage().equals("global_error_confirm"))
                                Metrics.event("global_error_cancel");
                            baseDialog = null;
                            Metrics.back(currentPage);
                            // Each queued runnable restarts one task that gave up, so accepting
                            // restarts every such task queued since the dialog appeared.
                            for (Runnable r : restartErrors)
                                r.run();
                            restartErrors.clear();
                        }

                        @Override
                        public void onCancel() {
                            if (Metrics.getCurrentPage().equals("global_error_confirm"))
                                Metrics.pageIndex("global_error_confirm");
                            errorCancel.run();
                        }
                    }
            );
            baseDialog.show();
            return baseDialog;
        }
    };
    /**
     * Set once all counted tasks have reported loaded; start does not reset it.
     */
    private boolean loadMetaData = false;
    private Loader currentLoader;
    protected TaskType currentTaskType;

    public DataLoader() {
        initTasks();
    }

    /**
     * Drops the tasks and clears the cancel flag; counters and the started state are left as they
     * are.
     */
    public void Clear() {
        tasks.clear();
        isCancel = false;
    }

    public boolean isCancel() {
        return isCancel;
    }

    /**
     * Cancels at most once per start, since start resets isCancel; each task stops its data
     * client.
     */
    public void cancel() {
        if (!isCancel) {
            isCancel = true;
            Log.i(TAG, "cancel: " + tasks.size());
            for (DataTask task : tasks) {
                task.cancel();
            }
        }
    }

    public void Add(DataTask task) {
        taskSize++;
        tasks.add(task);
    }

    /**
     * Runs the task at once with the loader and start time of the last start, widening taskSize so
     * completion waits for it; before any start the loader is null.
     */
    public void addRuntime(DataTask task) {
        taskSize++;
        tasks.add(task);
        runTask(task, currentLoader, startTime);
    }

    public void Remove(DataTask task) {
        tasks.remove(task);
    }


    public void start(Loader then) {
        start(TaskType.none, then);
    }

    public boolean getLoadMetaData() {
        return loadMetaData;
    }

    /**
     * Attaches this loader as owner and a callback, then runs the task; the callback is the only
     * place counterTasks grows.
     */
    protected synchronized void runTask(DataTask dataLoader, Loader then, long finalStartTime) {
        dataLoader.owner = this;
        dataLoader.setDataLoader(new DataLoaderEvents() {
            @Override
            public synchronized void onLoad() {
                counterTasks++;
                Log.i(TAG, "onLoad:" + counterTasks + " from: " + taskSize + " time: " + (System.currentTimeMillis() - finalStartTime) + " message:" + dataLoader.getMessage());
                // With ">=" a task added by addRuntime late or a repeated report still counts,
                // while notStarted keeps onLoad from firing twice.
                if (counterTasks >= taskSize) {
                    loadMetaData = true;
                    if (notStarted) {
                        long totalTime = System.currentTimeMillis() - finalStartTime;
                        Log.i(TAG, "totalTime: " + totalTime);
                        onLoadCheck(then);
                    }
                }
                // getMessage maps null to an empty string, so every successful load passes the
                // task's message, or an empty string, to onInfo.
                if (dataLoader.getMessage() != null)
                    then.onInfo(dataLoader.getMessage());

            }

            @Override
            public void onError(int code, Message message) {
                DataLoader.this.onError(code, message);
                Log.i(TAG, "onError: " + code + " message:" + (message == null ? "null" : message.toString()));
                // Retried only when not cancelled, the code is 0 or 504, and either no global
                // failover is active or this loader marks failover itself; the retry goes through
                // DataTask.error after 100 ms.
                if (!isCancel && (code == 0 || code == 504) && (!FailOver.isFailOver || isFailOver)) {
                    GlobalVar.GlobalVars().error(message, 2L);
                    new Handler().postDelayed(dataLoader::error, 100);
                } else {
                    counterTasks++; // произошла ошибка увеличиваем счетчик
                    // Without a loader the error is counted, but completion is not checked here.
                    if (then != null) {
                        then.onError(code, message);
                        if (counterTasks >= taskSize)
                            onLoadCheck(then);
                    }
                }
            }
        }).run();
    }


    /**
     * Fires the loader's onLoad once and then starts favorites; a NoClassDefFoundError or
     * SQLiteException from it is printed and ignored, so startup still completes.
     */
    protected void onLoadCheck(Loader then) {
        if (notStarted) {
            Log.i(TAG, "Start app");
            notStarted = false;
            then.onLoad();
            try {
                FavoritesManager.run();
            } catch (NoClassDefFoundError | SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retry counter shared by all tasks of all loaders and used by DataTask.error; each start
     * resets it.
     */
    private static int error = 0;

    /**
     * All per-run state is reset and taskSize is counted before any task runs, so a task that
     * finishes inside runTask cannot end the run early. Example: with three tasks, two of them
     * tagged payment, start(payment) sets taskSize to 2 and runs those two, and the loader's
     * onLoad fires when the second one reports.
     */
    public void start(TaskType type, Loader then) {
        Log.i(TAG, "Start Load");
        currentTaskType = type;
        currentLoader = then;
        startTime = System.currentTimeMillis();
        error = 0;
        taskSize = 0;
        counterTasks = 0;
        notStarted = true;
        errorCount = 0;
        isCancel = false;
        for (DataTask task : tasks) {
            if (task.isTask(type))
                taskSize++;
        }

        for (DataTask task : tasks)
            if (task.isTask(type)) {
                runTask(task, then, startTime);
            }
    }

    protected void restartTask() {
    }

    public ArrayList<Runnable> getRestartErrors() {
        return restartErrors;
    }

    public void setBaseDialog(ConfirmDialog baseDialog) {
        this.baseDialog = baseDialog;
    }

    public Runnable getErrorCancel() {
        return errorCancel;
    }

    public void setErrorCancel(Runnable errorCancel) {
        this.errorCancel = errorCancel;
    }

    public void setErrorPage(String errorPage, long errorPageValue) {
        this.errorPage = errorPage;
        this.errorPageValue = errorPageValue;
    }

    public void setErrorAction(ErrorAction errorAction) {
        this.errorAction = errorAction;
    }

    /**
     * Queues the restart and opens a dialog only if none is showing or the current one belongs to
     * another activity, and only when an activity exists; otherwise the restart waits for the next
     * accept.
     */
    public void onError(Runnable run) {
        restartErrors.add(run);
        if (baseDialog == null || baseDialog.getActivity() != WinTools.CurrentActivity()) {
            if (WinTools.CurrentActivity() != null) {
                baseDialog = errorAction.run();
            }
        }
    }

    protected void initTasks() {
    }

    public void onError(int code, Message message) {
    }

    public enum TaskType {
        none,
        language,
        payment,
        profile,
        v2,
        v3,
    }

    public interface ErrorAction {
        ConfirmDialog run();
    }

    public interface DataLoaderEvents extends ResponseObject.LoaderResult {
        void onLoad();
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onInfo(String message);

        void onLoad();
    }

    public static abstract class DataTask {
        protected ArrayList<TaskType> taskTypes = new ArrayList<>();
        protected DataSource.dataClient dataClient;
        protected boolean isCancel = false;

        protected DataLoaderEvents dataLoader;
        protected DataLoader owner;
        protected String message;

        public DataTask() {
        }

        public DataTask(String message) {
            this.message = message;
        }

        /**
         * Appends to the existing types, so repeated calls accumulate.
         */
        public DataTask setTaskTypes(TaskType[] taskTypes) {
            this.taskTypes.addAll(Arrays.asList(taskTypes));
            return this;
        }


        /**
         * The flag is set even without a data client; only an assigned client is cancelled.
         */
        public void cancel() {
            isCancel = true;
            if (dataClient != null) {
                Log.i(TAG, "cancel task:" + message + " client: " + dataClient.getClient());
                dataClient.cancel();
            }
        }

        protected abstract void run();


        /**
         * none matches every task; any other type matches only tasks that listed it through
         * setTaskTypes.
         */
        public boolean isTask(TaskType taskType) {
            if (taskType == TaskType.none)
                return true;
            for (TaskType task : taskTypes) {
                if (task == taskType)
                    return true;
            }
            return false;
        }

        public String getMessage() {
            return message == null ? "" : message;
        }

        public DataTask setMessage(String message) {
            this.message = message;
            return this;
        }


        public DataTask setDataLoader(DataLoaderEvents dataLoader) {
            this.dataLoader = dataLoader;
            return this;
        }

        /**
         * Trace of the shared counter: at 0 it becomes 1 and the task reruns after one second, at
         * 1 it becomes 2 and reruns again, at 2 the owner gets a restart that resets the counter
         * to 0 and reruns after 100 ms once the user accepts.
         */
        protected void error() {
            Log.i(TAG, "error: " + error);
            if (error < 2) {
                error++;
                new Handler().postDelayed(this::run, 1000);
            } else {
                Log.i(TAG, "owner.onError: " + error);
                owner.onError(() -> {
                    error = 0;
                    new Handler().postDelayed(this::run, 100);
                });
            }
        }

    }
}
