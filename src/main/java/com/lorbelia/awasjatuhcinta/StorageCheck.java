package com.lorbelia.awasjatuhcinta;

import android.os.Environment;

final class StorageCheck {

    /**
     * True while external storage, where the audio files go, is mounted for reading and writing.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
