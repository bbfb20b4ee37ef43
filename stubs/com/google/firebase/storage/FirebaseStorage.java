// Small working replacement for Firebase Storage (not served): an upload is written under the local
// folder that the system property firebase.storage.dir names (target/firebase-storage without it),
// at the reference's path.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    public static final String FOLDER_PROPERTY = "firebase.storage.dir";

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public StorageReference getReference(String path) {
        return new StorageReference(new File(System.getProperty(FOLDER_PROPERTY, "target/firebase-storage"), path));
    }
}
