// Stand-in for Firebase Cloud Firestore's ListenerRegistration (firebase-firestore is not served by
// any registry): the handle of a listener added to the in-memory FirebaseFirestore stand-in.
package com.google.firebase.firestore;

public interface ListenerRegistration {
}
