/*
 * Holds at most one ProgressDialog in a static field. showProgress closes any open dialog before
 * showing a new one, and dismissProgress does nothing when none is open.
 */
package com.zenvivik.digitalpressuregauge.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog at a time.
 */
public class DialogUtil {
    private static ProgressDialog progressDialog;

    public static void showProgress(Context context) {
        dismissProgress();
        progressDialog = ProgressDialog.show(context, null, "加载中...");
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
