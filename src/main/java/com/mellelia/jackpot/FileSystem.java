package com.mellelia.jackpot;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Records which tag and version each downloaded file has. There is one instance per id, and
 * flush() writes its records as JSON to a file named after the id in the app's files folder.
 */
public class FileSystem {
    private static final Map<String, FileSystem> sInstances = new HashMap<>();
    private static final String JSON_KEY_TAG = "tag";
    private static final String JSON_KEY_VERSION = "version";

    private final String mId;
    private JSONObject mRecords;

    private FileSystem(String id) {
        mId = id;
    }

    public static synchronized FileSystem getInstance(String id) {
        FileSystem fileSystem = sInstances.get(id);
        if (fileSystem == null) {
            fileSystem = new FileSystem(id);
            sInstances.put(id, fileSystem);
        }
        return fileSystem;
    }

    /** The file has now the given tag and version. */
    public synchronized void modify(String fileId, String tag, int version) {
        try {
            JSONObject record = new JSONObject();
            record.put(JSON_KEY_TAG, tag);
            record.put(JSON_KEY_VERSION, version);
            getRecords().put(fileId, record);
        } catch (JSONException e) {
            Log.e(e.getMessage(), e);
        }
    }

    /** Writes the records to the file. */
    public synchronized void flush() {
        byte[] records = getRecords().toString().getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream output = new FileOutputStream(getFile())) {
            output.write(records);
        } catch (IOException e) {
            Log.e(e.getMessage(), e);
        }
    }

    /** The records written before are read back the first time they are needed. */
    private JSONObject getRecords() {
        if (mRecords == null) {
            mRecords = new JSONObject();
            File file = getFile();
            if (file.exists()) {
                try {
                    mRecords = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } catch (IOException | JSONException e) {
                    Log.e(e.getMessage(), e);
                }
            }
        }
        return mRecords;
    }

    private File getFile() {
        return new File(UnityPlayer.currentActivity.getApplicationContext().getFilesDir(), mId);
    }
}
