// Stand-in for Firebase Cloud Storage's StorageReference: a path in the local store (a file
// under the app's files/storage folder).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /** Stores the bytes at once; the returned task is already complete. */
    public UploadTask putBytes(byte[] bytes) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
    }

    /** A file:// Uri of the stored file; fails when nothing is stored here. */
    public Task<Uri> getDownloadUrl() {
        if (!file.isFile()) {
            // Fails with FileNotFoundException here, while Firebase fails with a StorageException
            // whose code is ERROR_OBJECT_NOT_FOUND.
            return Tasks.forException(new FileNotFoundException("Object does not exist at location."));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }
}
