/*
 * Background service that reads one cache map file by name, registers the result with
 * AudioCacheService, and reports the outcome as a local broadcast of LOADED, FILE_NOT_FOUND or
 * ERROR. The FILENAME and MERGE_AND_DELETE extras are copied from the request into the broadcast,
 * so a receiver can match the reply to its request; the loader itself only passes MERGE_AND_DELETE
 * on.
 */
package com.nordeto.tygamusicofalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.tygamusicofalbum.extra.MERGE_AND_DELETE", false);
        String action;
        // A missing or empty name is reported as ERROR without touching any file.
        if (filename == null || filename.length() <= 0) {
            action = "com.nordeto.tygamusicofalbum.AudioCacheLoader.broadcast.ERROR";
        } else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
                action = "com.nordeto.tygamusicofalbum.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; a damaged or short file ends in the ERROR branch.
                action = "com.nordeto.tygamusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                action = "com.nordeto.tygamusicofalbum.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.nordeto.tygamusicofalbum.extra.FILENAME", filename);
        result.putExtra("com.nordeto.tygamusicofalbum.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
