// Stand-in for Firebase Cloud Firestore (com.google.firebase:firebase-firestore is not served by any
// registry): a database kept in this process's memory. Writes are stored at once and answered with
// completed play-services Tasks.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    // collection path -> document id -> fields
    private final ConcurrentHashMap<String, Map<String, Map<String, Object>>> collections = new ConcurrentHashMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null)
            instance = new FirebaseFirestore();
        return instance;
    }

    /** The store is in memory, so it is always "online". */
    public Task<Void> enableNetwork() {
        return Tasks.forResult(null);
    }

    /** Every write is applied at once, so the store is always in sync: the listener runs now. */
    public ListenerRegistration addSnapshotsInSyncListener(Runnable listener) {
        listener.run();
        return new ListenerRegistration() {};
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** No query bundles are ever loaded here, so the lookup completes with no query found. */
    public Task<Void> getNamedQuery(String name) {
        return Tasks.forResult(null);
    }

    Map<String, Map<String, Object>> documents(String collectionPath) {
        Map<String, Map<String, Object>> docs = collections.get(collectionPath);
        if (docs == null) {
            docs = new ConcurrentHashMap<>();
            Map<String, Map<String, Object>> previous = collections.putIfAbsent(collectionPath, docs);
            if (previous != null)
                docs = previous;
        }
        return docs;
    }
}
