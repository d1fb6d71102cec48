/*
 * Saves calibration tables by Java serialization. saveTable writes an ArrayList of MeasureBean on
 * a ThreadUtils worker and reports back through the caller's Handler using the caller's own
 * message codes. readTable reads a table back on the calling thread. Both resolve fileName against
 * StorageConfig.storageDir, so a name saved is the name read. isSdCardAvailable lets callers check
 * external storage before saving.
 */
package com.zenvivik.digitalpressuregauge.util;

import android.os.Environment;
import android.os.Handler;

import com.zenvivik.digitalpressuregauge.domain.MeasureBean;
import com.zenvivik.digitalpressuregauge.storage.StorageConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saved calibration tables, one serialized MeasureBean list per file under StorageConfig.storageDir.
 */
public class FileUtil {

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Writes on a worker thread, then sends success or failure to the handler.
     */
    public static void saveTable(final ArrayList<MeasureBean> beans, final Handler handler,
                                 final int success, final int failure, final String fileName) {
        ThreadUtils.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File dir = new File(StorageConfig.storageDir);
                // The result of mkdirs is ignored; if the folder can't be made, opening the stream
                // below throws and the failure code is sent.
                dir.mkdirs();
                try (ObjectOutputStream out = new ObjectOutputStream(
                        new FileOutputStream(new File(dir, fileName)))) {
                    out.writeObject(beans);
                    // This sits inside the try, so success is sent only after writeObject has
                    // returned; the message is handled on the handler's own looper thread.
                    handler.sendEmptyMessage(success);
                } catch (IOException e) {
                    handler.sendEmptyMessage(failure);
                }
            }
        });
    }

    /**
     * Returns null when the file is missing or unreadable.
     */
    @SuppressWarnings("unchecked")
    public static List<MeasureBean> readTable(String fileName) {
        File file = new File(StorageConfig.storageDir, fileName);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (List<MeasureBean>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
