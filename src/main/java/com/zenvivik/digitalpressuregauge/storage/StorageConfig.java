/*
 * Fixes a storage folder path under the external storage root.
 */
package com.zenvivik.digitalpressuregauge.storage;

import android.os.Environment;

public interface StorageConfig {
    String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/examplecorp/数字压力表";
}
