/*
 * Appends each activity passed to addActivity to one static list for the whole process; duplicates
 * are kept.
 */
package com.zenvivik.digitalpressuregauge.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's open screens.
 */
public class ActivityUtils {
    private static List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }
}
