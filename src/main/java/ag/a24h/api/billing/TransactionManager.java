/*
 * Keeps one process-wide list of pending transactions and polls their status through
 * Transaction.info. Adding transactions starts a round unless one is flagged running. Each round
 * queues one DataLoader task per transaction and publishes every result as a transaction_info
 * action. On complete it records a metric and starts the global data loader, and on any status
 * other than in_progress, pre_complete or new it clears the whole list. When a round's loader
 * finishes, isWork is reset and the next round is scheduled after
 * Configuration.getTransactionTimeout() seconds; a round that finds the list empty stops polling.
 */
package ag.a24h.api.billing;

import ag.a24h.api.Message;
import ag.a24h.api.platform.Configuration;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class TransactionManager {
    private final static String TAG = TransactionManager.class.getSimpleName();
    private static final TransactionManager transactionManager;

    static {
        transactionManager = new TransactionManager();
    }

    /**
     * Shared by all callers through getInstance. Each round iterates this list, and reset empties
     * it.
     */
    private final ArrayList<PurchaseOffer.Transaction> transactions = new ArrayList<>();

    public static TransactionManager getInstance(){
        return transactionManager;
    }

    /** добавить в обработку транзакции */
    public void addTransactions(PurchaseOffer.Transaction[] list){
        transactions.addAll(Arrays.asList(list));
        if(!isWork)
            startTransaction();
    }
    /** добавить в обработку транзакцию */
    public void addTransaction(PurchaseOffer.Transaction transaction){
        transactions.add(transaction);
        // Starts a round only when the list was empty before this add. A second transaction added
        // while the first waits is picked up by the next scheduled round.
        if(!isWork && transactions.size() == 1)
            startTransaction();
    }

    public void reset(){
        Log.i(TAG, "RESET");
        transactions.clear();
    }

    /**
     * Set by startTransaction and cleared when a round's loader calls onLoad.
     */
    protected boolean isWork = false;

    /** запустить процесс проверки транзакции */
    public void startTransaction(){
        isWork = true;
        checkTransaction();
    }

    /** проверить состояние транзакций, при завершённом статусе прекратить запросы */
    protected void checkTransaction() {
        Log.i(TAG, "checkTransaction: "+transactions.size());
        // An empty list ends polling without scheduling another round.
        if(transactions.size() == 0)
            return;
        ag.common.tools.DataLoader dataLoaderManager = new ag.common.tools.DataLoader();
        for (PurchaseOffer.Transaction transaction : transactions) {
            // A one-element array lets the task's own callback reach the task in order to remove
            // it.
            DataLoader.DataTask[] task = new DataLoader.DataTask[1];
            task[0] = new DataLoader.DataTask() {
                @Override
                protected void run() {
                    transaction.info(new PurchaseOffer.TransactionInfo.loadOne() {
                        @Override
                        public void onLoad(PurchaseOffer.TransactionInfo result) {
                            GlobalVar.GlobalVars().action("transaction_info", result.getId(), result);
                            Log.i(TAG, "id: "+transaction.getStringId() + " status:"+result.status);
                            if(result.status.equals("complete")){
                                Metrics.event("transaction_complete", transaction.getTransactionId());

                                GlobalDataLoader.getInstance().start(new DataLoader.Loader() {
                                    @Override
                                    public void onLoad() { }
                                    @Override
                                    public void onError(int code, Message message) { }
                                    @Override
                                    public void onInfo(String message) {
                                        GlobalVar.GlobalVars().info(new Message(new Message.Error(message)),4);
                                    }
                                });
                            }
                            dataLoader.onLoad();
                            // Any terminal status, such as complete, clears every pending
                            // transaction through reset, not only this one, and removes this task.
                            if(!(result.status.equals("in_progress")
                                    || result.status.equals("pre_complete")
                                    || result.status.equals("new")) ){
                                Log.i(TAG, "state:" + result.status + "id:" + result.getStringId() + " remove");
                                TransactionManager.this.reset();
                                if(task[0] != null)
                                    dataLoaderManager.Remove(task[0]);
                            }
                        }

                        @Override
                        public void onError(int code, Message message) {
                            dataLoader.onError(code, message);
                        }
                    });
                }
            };
            dataLoaderManager.Add(task[0]);
        }
        dataLoaderManager.start( new ag.common.tools.DataLoader.Loader() {
            @Override
            public void onLoad() {
                isWork = false;
                // The timeout is in seconds, so a value of 5 gives a 5000 ms delay. new Handler()
                // binds to the calling thread's Looper.
                new Handler().postDelayed(() -> checkTransaction(), Configuration.getTransactionTimeout() * 1000L);
            }

            @Override
            public void onError(int code, Message message) { }

            @Override
            public void onInfo(String message) { }
        });

    }

}
