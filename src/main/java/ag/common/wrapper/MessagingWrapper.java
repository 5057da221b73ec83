/*
 * Manages Firebase Cloud Messaging topic subscriptions for this device. initTopics subscribes to
 * two current topics and unsubscribes from four others. Each call starts an asynchronous task
 * whose outcome is only logged, and errors thrown when starting a call are printed and dropped.
 */
package ag.common.wrapper;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public class MessagingWrapper extends Wrapper {

    private static final String TAG = "MessagingWrapper";

    private static final String system = "system";

    private static final String allUsersCondition = "all_users_condition";

    private static final String allUsers = "all_users";

    private static final String allUsersConditionV3 = "all_users_condition_v3";

    /**
     * Used verbatim as a topic name, trailing underscore included.
     */
    private static final String newUser = "unauthorized_";

    private static final String Authorized = "authorized_";

    public static void removeNewUser(){
    }

    /**
     * Subscriptions are started before removals; the tasks run independently, so their completion
     * order is not fixed.
     */
    public static void initTopics(){

        initTopic(MessagingWrapper.allUsersConditionV3);
        initTopic(MessagingWrapper.system);
        removeTopic(MessagingWrapper.Authorized);
        removeTopic(MessagingWrapper.allUsers);
        removeTopic(MessagingWrapper.allUsersCondition);
        removeTopic(MessagingWrapper.newUser);
    }

    /**
     * BigQuery delivery-metrics export is enabled before and after the subscribe call. Success,
     * cancellation and failure are logged; synchronous errors fall into the two catch blocks.
     */
    public static void initTopic(String topicName) {
        try {
            FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true);
            FirebaseMessaging.getInstance().subscribeToTopic(topicName)
                    .addOnSuccessListener(aVoid -> Log.i(TAG, "subscribeToTopic:" + topicName))
                    .addOnCanceledListener(() -> Log.i(TAG, "subscribeToTopic:"))
                    .addOnFailureListener(e -> Log.i(TAG, "Failure subscribeToTopic:" + topicName));
            FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true);
        } catch (NullPointerException | NoSuchFieldError e) {
            e.printStackTrace();
        } catch (RuntimeException | NoSuchMethodError | AbstractMethodError e) {
            e.printStackTrace();
        }
    }
    /**
     * Unsubscribes asynchronously; only success and cancellation are logged, and a
     * RuntimeException raised when starting the call is printed and dropped.
     */
    public static void removeTopic(String topicName) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName)
                    .addOnSuccessListener(aVoid -> Log.i(TAG, "unsubscribeFromTopic:" + topicName))
                    .addOnCanceledListener(() -> Log.i(TAG, "unsubscribeFromTopic:"));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

}
