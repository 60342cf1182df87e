/*
 * Stand-in for the face SDK's event recorder, which cannot be had here: it writes each event
 * to the Android log under the tag RecordService.
 */
package com.dtf.face.log;

import android.util.Log;

import java.util.Arrays;

public class RecordService {

    private static final RecordService instance = new RecordService();

    public static RecordService getInstance() {
        return instance;
    }

    public void recordEvent(int level, String name, String... keysAndValues) {
        Log.i("RecordService", "level " + level + " " + name + " " + Arrays.toString(keysAndValues));
    }
}
