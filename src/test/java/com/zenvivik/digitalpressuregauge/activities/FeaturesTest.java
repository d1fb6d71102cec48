/*
 * Runs each user-facing feature from end to end against the paired gauge. It covers the device
 * list, connecting, sending the serial number and coefficients, live readings, the MPa and kN
 * switch, zeroing, link loss, the double-back exit and the storage permission. It also covers the
 * settings, the calibration table and the about, help and web screens. Replies come from the
 * gauge's own thread, so waits go through until, and every click is followed by idle.
 */
package com.zenvivik.digitalpressuregauge.activities;

import static gauge.StartApp.launch;
import static gauge.StartApp.text;
import static gauge.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zenvivik.digitalpressuregauge.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * One test for each feature of the app, run as a user runs it against the stand-in gauge.
 */
public class FeaturesTest extends AppTest {

    @Test
    public void start_launcherListsPairedDevicesAndOpensTheTappedOne() {
        // Built with no extras, as when started from the launcher icon.
        DeviceListActivity launcher = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // DeviceListActivity adds its ListView as the first child of ll_content.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(R.id.ll_content)).getChildAt(0);
        assertEquals("压力表\n00:11:22:33:44:55", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The tapped device travels as the parcelable "blueDevice" extra and keeps its address.
        BluetoothDevice device = intent.getParcelableExtra("blueDevice");
        assertEquals("00:11:22:33:44:55", device.getAddress());
    }

    @Test
    public void connect_startsTheDialAndAsksForTheSerialNumber() {
        // The controller is not kept, because this test never changes the lifecycle.
        main = launch(0, false).get();
        until(() -> ShadowToast.showedToast("连接蓝牙成功"));
        // A rotation above zero shows that the dial animation has started.
        assertTrue(main.findViewById(R.id.img_dial).getRotation() > 0);
        // The gauge writes k only when a 0x01 frame arrives, so this waits for the coefficients;
        // with nothing stored the app sends slope 1.0.
        until(() -> gauge.k == 1.0f);
    }

    @Test
    public void connect_failsWithBluetoothOff() {
        // With the adapter disabled the connect attempt fails, and the failure toast is what the
        // test waits for.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main = launch(0, false).get();
        until(() -> ShadowToast.showedToast("连接蓝牙失败"));
    }

    @Test
    public void serialNumber_isShownStoredAndFollowedByTheCoefficients() {
        openReading();
        // The serial number comes from the gauge's "BBOK" reply to "EL" and is shown with the
        // prefix "SN ".
        assertEquals("SN 12345678", text(main, R.id.text_table_num));
        // The same serial number is also saved to shared preferences under KEY_TABLE_NUM.
        assertEquals("12345678", prefs("SHARE_PREFRENCE_TIME_TABLE_NUM").getString("KEY_TABLE_NUM", null));
        // The coefficient toast and k of 1.0 show the coefficients were sent after the serial
        // number arrived.
        assertTrue(ShadowToast.showedToast("系数发送成功..."));
        assertEquals(1.0f, gauge.k, 0);
    }

    @Test
    public void liveReading_showsPressureAndBattery_andResumesAfterLeavingTheApp() {
        openReading();
        // This is the 2.5 set in pairGauge, printed with three decimals.
        until(() -> text(main, R.id.text_pressure).equals("2.500"));
        assertEquals("MPa", text(main, R.id.text_pressure_unit));
        // mElectricity is private, so ReflectionHelpers reads it; the gauge's 80 arrives
        // unchanged.
        assertEquals(80, (int) getField(main.findViewById(R.id.battery_view), "mElectricity"));
        gauge.battery = 10;
        gauge.pressure = -1.0f;
        // A negative reading is shown as 0.000.
        until(() -> text(main, R.id.text_pressure).equals("0.000"));
        // The battery view still shows 80 once the 0.000 reading has appeared, even though the
        // gauge now reports 10.
        assertEquals(80, (int) getField(main.findViewById(R.id.battery_view), "mElectricity"));
        // Leaving the screen and coming back must restart polling, so the 3.0 set afterwards has
        // to appear.
        controller.pause().stop().restart();
        gauge.pressure = 3.0f;
        until(() -> text(main, R.id.text_pressure).equals("3.000"));
    }

    @Test
    public void unitSwitch_togglesMpaAndKn() {
        // Slope 2 and offset 1 are stored before launch, so the kN view of 2.5 is 2.5 × 2 + 1 =
        // 6.000.
        prefs("SHARE_PREFRENCE_K_B").edit().putString("k", "2.0").putString("b", "1.0").commit();
        openReading();
        // Dropped so no newer reading replaces 2.5 while the units are switched.
        gauge.drop();
        click(main, R.id.btn_unit);
        assertEquals("6.000 kN", text(main, R.id.text_pressure) + " " + text(main, R.id.text_pressure_unit));
        // A second tap goes back to MPa and to the raw 2.500.
        click(main, R.id.btn_unit);
        assertEquals("2.500 MPa", text(main, R.id.text_pressure) + " " + text(main, R.id.text_pressure_unit));
    }

    @Test
    public void zero_asksThenZeroesAndResumesPolling() {
        openReading();
        click(main, R.id.btn_return_to_zero);
        // Declining the confirm dialog sends nothing, so the gauge's pressure stays at 2.5.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2.5f, gauge.pressure, 0);
        click(main, R.id.btn_return_to_zero);
        // Confirming sends "RS"; the gauge answers "RSOK" and its pressure becomes 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> ShadowToast.showedToast("归零成功..."));
        until(() -> text(main, R.id.text_pressure).equals("0.000"));
        // Polling continues after zeroing, so a fresh 1.0 reaches the screen.
        gauge.pressure = 1.0f;
        until(() -> text(main, R.id.text_pressure).equals("1.000"));
    }

    @Test
    public void linkLost_showsTheDialogWhoseButtonClosesTheScreen() {
        openReading();
        // A disconnect broadcast for some other device must be ignored, so no dialog appears.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Only the gauge's own link ending brings up the lost-link dialog.
        gauge.drop();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("蓝牙连接可能已经断开", shadowOf(dialog).getMessage().toString());
        // dialAnimator is private; a repeat count of 0 shows the dial animation was set to stop
        // repeating.
        assertEquals(0, shadowOf((ObjectAnimator) getField(main, "dialAnimator")).getActualRepeatCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void exit_needsTwoBackPressesWithinTwoSeconds() throws InterruptedException {
        main = launch(0, false).get();
        // The first press only shows a toast.
        main.onBackPressed();
        assertEquals("再次点击返回键退出", ShadowToast.getTextOfLatestToast());
        // Sleeps in real time, past the two-second window, so the next press counts as a first
        // press again and does not finish.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // A third press inside the window finishes the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void storagePermission_deniedForGoodLeadsToSettings() {
        main = launch(0, false).get();
        // The gauge screen asks for storage permission with request code 1001 when it starts.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(1001, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("您之前拒绝了"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void coefficientSettings_saveSendsStoresAndReloads() {
        openReading();
        // Switched to kN first, so the reading reloaded after saving is shown in kN.
        click(main, R.id.btn_unit);
        CoeSettingActivity coe = openSettings();
        // The form opens filled with the slope and the serial number currently in use.
        assertEquals("1.0 12345678", text(coe, R.id.edit_kn) + " " + text(coe, R.id.edit_table_num));
        type(coe, R.id.edit_kn, "2");
        type(coe, R.id.edit_constant, "1");
        type(coe, R.id.edit_time, "1000");
        type(coe, R.id.edit_table_num, "87654321");
        // Save must finish the screen, keep k as a string and the time as an int, and send the
        // time and serial number on a worker, which is why the gauge side is awaited.
        click(coe, R.id.btn_save);
        assertTrue(coe.isFinishing());
        assertEquals("2.0", prefs("SHARE_PREFRENCE_K_B").getString("k", null));
        assertEquals(1000, prefs("SHARE_PREFRENCE_TIME_TABLE_NUM").getInt("KEY_TIME", 0));
        until(() -> gauge.time == 1000 && "87654321".equals(gauge.tableNumber));
        controller.restart();
        // Delivering the settings result after the restart makes main reload k 2 and b 1, so 2.5
        // shows as 6.000 kN at once.
        shadowOf(main).receiveResult(settingsIntent, shadowOf(coe).getResultCode(), shadowOf(coe).getResultIntent());
        assertEquals("6.000", text(main, R.id.text_pressure));
        // The new coefficients and the serial number then also reach the gauge and the header.
        until(() -> gauge.k == 2.0f && gauge.b == 1.0f && text(main, R.id.text_table_num).equals("SN 87654321"));
    }

    @Test
    public void calibrationTable_goesToTheGaugeAndTheFile() {
        // Storage is mounted, so the table can be saved to a file as well as sent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MeasureActivity measure = openTable("87654321");
        TableLayout table = measure.findViewById(R.id.tab_layout);
        // The table has eleven rows; the inputs used below are rows 1 to 10.
        assertEquals(11, table.getChildCount());
        for (int i = 1; i < 11; i++) {
            // Row 5 is left empty and row 6 holds a lone dot; every other row gets 1.5 times its
            // number, so row 10 holds 15.0.
            cell(measure, i).setText(i == 5 ? "" : i == 6 ? "." : String.valueOf(i * 1.5f));
        }
        // Confirm deletes the old table with "DA", sends the new one as a 0x07 frame and saves the
        // file, and each step shows its own toast.
        click(measure, R.id.btn_confirm);
        until(() -> "87654321".equals(gauge.tableNumber));
        assertTrue(ShadowToast.showedToast("删除旧表成功"));
        assertTrue(ShadowToast.showedToast("发送新表成功"));
        assertTrue(ShadowToast.showedToast("文件保存成功"));
        // Eleven floats reach the gauge, and row 10's 15.0 sits at index 10.
        assertEquals(11, gauge.table.length);
        assertEquals(15.0f, gauge.table[10], 0);
        // Pins 200.0 as the value that arrives for row 6's lone dot.
        assertEquals(200.0f, gauge.table[6], 0);
        // Reopened with the same intent, the screen reads the saved file back: row 1 holds 1.5,
        // and rows 5 and 6 come back empty.
        MeasureActivity reopened = Robolectric.buildActivity(MeasureActivity.class, measure.getIntent()).setup().get();
        assertEquals("1.5", cell(reopened, 1).getText().toString());
        assertEquals("", cell(reopened, 5).getText().toString());
        assertEquals("", cell(reopened, 6).getText().toString());
        // Cancel finishes the screen and sends nothing.
        click(reopened, R.id.btn_cancel);
        assertTrue(reopened.isFinishing());
    }

    @Test
    public void aboutUs_opensHelpAndWebsite_andPollingResumesOnReturn() throws InterruptedException {
        openReading();
        until(() -> text(main, R.id.text_pressure).equals("2.500"));
        shadowOf(main).clearNextStartedActivities();
        click(main, R.id.btn_about);
        // About is started for result with request code 2.
        ShadowActivity.IntentForResult about = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, about.requestCode);
        // Main is stopped while About covers it, which must also stop polling.
        controller.pause().stop();
        AboutUsActivity aboutUs = Robolectric.buildActivity(AboutUsActivity.class, about.intent).setup().get();
        click(aboutUs, R.id.btn_help);
        assertEquals(HelpActivity.class.getName(), shadowOf(aboutUs).getNextStartedActivity().getComponent().getClassName());
        click(aboutUs, R.id.btn_website);
        assertEquals(WebViewActivity.class.getName(), shadowOf(aboutUs).getNextStartedActivity().getComponent().getClassName());
        // Roughly a second of both looper time and real time passes with the gauge reading 3.0,
        // yet the screen must keep showing 2.500.
        Thread.sleep(300);
        idle();
        gauge.pressure = 3.0f;
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals("2.500", text(main, R.id.text_pressure));
        controller.restart();
        // A restart followed by the cancelled result resumes polling, so 3.0 finally shows.
        shadowOf(main).receiveResult(about.intent, Activity.RESULT_CANCELED, null);
        until(() -> text(main, R.id.text_pressure).equals("3.000"));
    }

    @Test
    public void help_showsTheHelpText() {
        // Help needs no intent; its title and first content child come from its own layout.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("帮助", text(help, R.id.text_title));
        ViewGroup content = help.findViewById(R.id.ll_content);
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("归零"));
    }

    @Test
    public void website_loadsItsPageWithTheProgressDialog() {
        WebViewActivity website = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = website.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("http://www.vendor.example", url);
        // The web client's callbacks are called directly, because Robolectric's WebView loads
        // nothing. Page start must show the progress dialog and page finish must dismiss it.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
