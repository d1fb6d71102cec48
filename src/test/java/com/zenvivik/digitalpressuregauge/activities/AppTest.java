/*
 * Holds the setup and helpers shared by the Robolectric tests. Every test starts with the gauge
 * paired at 00:11:22:33:44:55, reading 2.5 with 80 percent battery. The helpers drive screens in
 * the order a user would: launch the gauge screen, wait for a reading, open the coefficient
 * settings, then the calibration table. Clicks go straight to views, and idle runs the paused main
 * looper, so work the app posted is done before the next assertion.
 */
package com.zenvivik.digitalpressuregauge.activities;

import static gauge.StartApp.launch;
import static gauge.StartApp.text;
import static gauge.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zenvivik.digitalpressuregauge.R;
import com.zenvivik.digitalpressuregauge.manager.ManagerHolder;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import gauge.Gauge;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Pairs the stand-in gauge before each test and ends the link after it, as MainActivity.onDestroy
 * does, but without ending the process. A test fails if any thread left an exception uncaught.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Gauge gauge;
    /**
     * Drives main's lifecycle so tests can pause, stop and restart the gauge screen.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;
    /**
     * Saved by openSettings so a test can later hand the settings result back to main through
     * receiveResult.
     */
    Intent settingsIntent;
    /** Exceptions that no thread caught: on a phone each would end the app. */
    final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

    @Before
    public void pairGauge() {
        // Installed before anything starts, so an exception on a worker or gauge thread is
        // recorded rather than lost; endLink then fails the test if any arrived.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        gauge = Gauge.pair("00:11:22:33:44:55", "压力表", "12345678");
        // The first polled reading is therefore 2.5, which the screen shows as "2.500", with 80
        // percent battery.
        gauge.pressure = 2.5f;
        gauge.battery = 80;
    }

    @After
    public void endLink() {
        gauge.drop();
        // ManagerHolder.manager is static and outlives the test's activities, so it is cancelled,
        // disconnected and cleared here to keep one test's link out of the next.
        if (ManagerHolder.manager != null) {
            ManagerHolder.manager.cancel();
            ManagerHolder.manager.disconnect();
            ManagerHolder.manager = null;
        }
        // This check comes last, so exceptions thrown while tearing down the link are counted too.
        assertEquals(Collections.emptyList(), uncaught);
    }

    /** Opens the gauge screen from the launcher and waits for the first reading. */
    void openReading() {
        controller = launch(0, false);
        main = controller.get();
        // Non-empty pressure text means a reply to the first poll has reached the screen.
        until(() -> text(main, R.id.text_pressure).length() > 0);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        // Runs every task due on the main looper, which Robolectric keeps paused until told.
        shadowOf(Looper.getMainLooper()).idle();
    }

    SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Opens the coefficient settings from the gauge screen's btn_coe, which then stops. */
    CoeSettingActivity openSettings() {
        // Cleared first, so the started activity read below is the one btn_coe started.
        shadowOf(main).clearNextStartedActivities();
        click(main, R.id.btn_coe);
        // Main is paused and stopped, as Android would do when the settings screen covers it.
        controller.pause().stop();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The settings screen is started for result with request code 1; RulesTest replays a
        // result under that same code.
        assertEquals(1, started.requestCode);
        settingsIntent = started.intent;
        // Built from the intent main sent, so the screen sees exactly the extras main passed.
        return Robolectric.buildActivity(CoeSettingActivity.class, settingsIntent).setup().get();
    }

    /** Opens the calibration table from the settings, with this table number. */
    MeasureActivity openTable(String tableNumber) {
        openReading();
        CoeSettingActivity coe = openSettings();
        type(coe, R.id.edit_table_num, tableNumber);
        click(coe, R.id.btn_measure);
        Intent intent = shadowOf(coe).getNextStartedActivity();
        // The table screen gets keyline "100" from the settings screen.
        assertEquals("100", intent.getStringExtra("keyline"));
        return Robolectric.buildActivity(MeasureActivity.class, intent).setup().get();
    }

    /** The input cell of the calibration table's row. */
    static EditText cell(MeasureActivity measure, int row) {
        TableLayout table = measure.findViewById(R.id.tab_layout);
        // Column 1 of each row holds the input; the tests use rows 1 to 10.
        return (EditText) ((TableRow) table.getChildAt(row)).getChildAt(1);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
