/*
 * Pins the rules the features rely on. The kN value follows from the stored slope and offset, and
 * a slope of zero is refused. Each bad settings input gets its own toast on both save and measure,
 * and leaves the stored preferences as they were. A lone sign is saved as the default. A
 * calibration table still reaches the gauge when external storage is missing.
 */
package com.zenvivik.digitalpressuregauge.activities;

import static gauge.StartApp.text;
import static gauge.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import com.zenvivik.digitalpressuregauge.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules that the features rest on: the kN conversion, the settings' input checks and the table
 * without storage.
 */
public class RulesTest extends AppTest {

    @Test
    public void kn_dividesBySlopeBelowOne_andRefusesZero() {
        openReading();
        until(() -> text(main, R.id.text_pressure).equals("2.500"));
        // Dropped so the last reading stays at 2.5 while the coefficients change under it.
        gauge.drop();
        click(main, R.id.btn_unit);
        prefs("SHARE_PREFRENCE_K_B").edit().putString("k", "0.5").putString("b", "1.0").commit();
        // Request code 1 with RESULT_OK makes main reload k and b from preferences, just as after
        // the settings screen.
        main.onActivityResult(1, Activity.RESULT_OK, null);
        // With k 0.5 and b 1, 2.5 becomes (2.5 − 1) / 0.5 = 3.000.
        assertEquals("3.000", text(main, R.id.text_pressure));
        prefs("SHARE_PREFRENCE_K_B").edit().putString("k", "0").commit();
        main.onActivityResult(1, Activity.RESULT_OK, null);
        // A zero slope shows 0.000 and a toast instead of a converted value.
        assertEquals("0.000", text(main, R.id.text_pressure));
        assertEquals("系数不能为0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settings_refuseBadInputWithoutStoring_andSaveLoneSignsAsDefaults() {
        openReading();
        CoeSettingActivity coe = openSettings();
        shadowOf(coe).clearNextStartedActivities();
        // Each row holds a time, a serial number and the expected toast; 99999999999 is beyond int
        // range and still gets the limit message.
        String[][] cases = {
                {"", "12345678", "请输入时间..."},
                {"30001", "12345678", "时间必须小于等于30000"},
                {"99999999999", "12345678", "时间必须小于等于30000"},
                {"100", "", "请输入表号..."},
                {"100", "1234567", "表号必须是8位"},
        };
        for (String[] c : cases) {
            type(coe, R.id.edit_time, c[0]);
            type(coe, R.id.edit_table_num, c[1]);
            click(coe, R.id.btn_save);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // The measure button runs the same checks as save and shows the same toast.
            click(coe, R.id.btn_measure);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        type(coe, R.id.edit_table_num, "87654321");
        type(coe, R.id.edit_kn, "0");
        // Time and serial number now pass, so only the zero slope is refused: nothing is stored,
        // the screen stays open and no screen starts.
        click(coe, R.id.btn_save);
        assertEquals("系数不能为0", ShadowToast.getTextOfLatestToast());
        assertFalse(coe.isFinishing());
        assertNull(shadowOf(coe).getNextStartedActivity());
        assertFalse(prefs("SHARE_PREFRENCE_K_B").contains("k"));
        // The stored time and serial number keep the values they had before this form was used.
        assertEquals(30000, prefs("SHARE_PREFRENCE_TIME_TABLE_NUM").getInt("KEY_TIME", 0));
        assertEquals("12345678", prefs("SHARE_PREFRENCE_TIME_TABLE_NUM").getString("KEY_TABLE_NUM", null));
        type(coe, R.id.edit_kn, ".");
        type(coe, R.id.edit_constant, "-");
        click(coe, R.id.btn_save);
        assertTrue(coe.isFinishing());
        // A lone dot for k and a lone minus for the offset are saved as 1.0 and 0.0.
        assertEquals("1.0 0.0", prefs("SHARE_PREFRENCE_K_B").getString("k", null) + " "
                + prefs("SHARE_PREFRENCE_K_B").getString("b", null));
    }

    @Test
    public void table_withoutStorageIsSentButNotSaved() {
        // With storage removed, confirm shows the missing-card toast, still sends the table and
        // never saves a file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MeasureActivity measure = openTable("87654321");
        click(measure, R.id.btn_confirm);
        assertTrue(ShadowToast.showedToast("您的手机没有sd卡"));
        until(() -> "87654321".equals(gauge.tableNumber));
        assertTrue(ShadowToast.showedToast("发送新表成功"));
        assertFalse(ShadowToast.showedToast("文件保存成功"));
    }
}
