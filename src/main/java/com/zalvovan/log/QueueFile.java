package com.zalvovan.log;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First-in first-out queue of game logs waiting to be sent, kept in the file FILE_NAME under the
 * application's files directory (one JSON object a line), so saved logs outlive the process.
 * The file is read on the first call that finds an application context in ActivityManager;
 * entries added before that are kept in memory and written out behind the file's ones.
 */
public class QueueFile {
    private static final String TAG = "QueueFile";

    public static final String FILE_NAME = "ZalvovanS.LogQueue";

    private final LinkedList<String> entries = new LinkedList<>();
    private File file;

    private QueueFile() {
    }

    public static QueueFile getInstance() {
        return QueueFileHolder.instance;
    }

    private static class QueueFileHolder {
        static final QueueFile instance = new QueueFile();
    }

    public synchronized int size() {
        load();
        return entries.size();
    }

    /**
     * Adds the entry at the tail and writes the file.
     */
    public synchronized void add(JSONObject jsonObject) {
        load();
        entries.addLast(jsonObject.toString());
        save();
    }

    /**
     * Takes the head entry off (and writes the file) and returns it; null when the queue is empty
     * or the head is not a JSON object, which is dropped all the same.
     */
    public synchronized JSONObject poll() {
        load();
        String head = entries.pollFirst();
        if (head == null) {
            return null;
        }
        save();

        try {
            return new JSONObject(head);
        } catch (JSONException e) {
            Log.e(TAG, "poll. wrong entry : " + head);
            return null;
        }
    }

    /**
     * Reads the file once a context is known; the entries already in memory follow its ones.
     */
    private void load() {
        if (file != null) {
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }

        file = new File(context.getFilesDir(), FILE_NAME);
        boolean isAddedBeforeLoad = !entries.isEmpty();

        if (file.exists()) {
            LinkedList<String> saved = new LinkedList<>();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (!line.isEmpty()) {
                        saved.add(line);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
            entries.addAll(0, saved);
        }

        if (isAddedBeforeLoad) {
            save();
        }
    }

    /**
     * Writes every entry to a temporary file and renames it over the queue file, so a write cut
     * off half way leaves the previous file whole. Without a context only memory holds them.
     */
    private void save() {
        if (file == null) {
            return;
        }

        File tempFile = new File(file.getPath() + ".temp");
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8);
            for (String entry : entries) {
                writer.write(entry);
                writer.write('\n');
            }
            writer.close();
            writer = null;

            if (!tempFile.renameTo(file)) {
                Log.e(TAG, "save. rename fail : " + file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
