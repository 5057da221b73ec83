// Stand-in for Firebase Cloud Firestore's DocumentReference (firebase-firestore is not served by any
// registry): a document of the in-memory FirebaseFirestore stand-in.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Replaces the document's fields with a copy of the data. */
    public Task<Void> set(Map<String, Object> data) {
        firestore.documents(collectionPath).put(id, new HashMap<>(data));
        return Tasks.forResult(null);
    }
}
