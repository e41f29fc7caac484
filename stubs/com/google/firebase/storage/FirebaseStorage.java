// Stand-in for Firebase Cloud Storage's entry point: files are kept in the app's own files
// folder, under files/storage/<path>. Every bucket ("gs://bucket/...") maps to that one store.
package com.google.firebase.storage;

import android.app.ActivityThread;

import java.io.File;

public class FirebaseStorage {

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    /** The bucket is ignored; a path after it is kept. */
    public StorageReference getReferenceFromUrl(String url) {
        // The scheme is not checked here, while Firebase throws IllegalArgumentException for URLs
        // it cannot parse.
        String rest = url.substring("gs://".length());
        int slash = rest.indexOf('/');
        File root = new File(ActivityThread.currentApplication().getFilesDir(), "storage");
        return new StorageReference(slash < 0 ? root : new File(root, rest.substring(slash + 1)));
    }
}
