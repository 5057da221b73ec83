// Stand-in for Firebase Cloud Firestore's CollectionReference (firebase-firestore is not served by any
// registry): a collection of the in-memory FirebaseFirestore stand-in.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Map;

public class CollectionReference {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path, documentPath);
    }

    /** Stores the data as a new document under a generated 20-character id. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++)
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        DocumentReference document = document(id.toString());
        document.set(data);
        return Tasks.forResult(document);
    }
}
