/*
 * Runs the app under Robolectric instead of on a phone: main runs the start test through JUnit,
 * prints failure traces and exits with 1 on any failure.
 */
package gauge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvivik.digitalpressuregauge.R;
import com.zenvivik.digitalpressuregauge.activities.DeviceListActivity;
import com.zenvivik.digitalpressuregauge.activities.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start here, where Robolectric stands in for the phone: it pairs the stand-in gauge,
 * opens the launcher, taps the gauge as a user would and prints what the gauge screen shows.
 * The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Gauge gauge = Gauge.pair("00:11:22:33:44:55", "数字压力表", "20261214");
        gauge.pressure = 1.25f;
        gauge.battery = 80;
        final MainActivity main = launch(0, true).get();
        until(() -> text(main, R.id.text_pressure).length() > 0);
        System.out.println("压力表页面: " + text(main, R.id.text_table_num) + "  "
                + text(main, R.id.text_pressure) + " " + text(main, R.id.text_pressure_unit));
        gauge.drop();
    }

    /**
     * Opens the launcher, taps its row at position, and opens the gauge screen with the intent
     * that the tap starts.
     */
    public static ActivityController<MainActivity> launch(int position, boolean print) {
        DeviceListActivity launcher = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(R.id.ll_content)).getChildAt(0);
        ListAdapter items = list.getAdapter();
        for (int i = 0; print && i < items.getCount(); i++) {
            System.out.println("已配对设备 " + i + ": " + items.getItem(i).toString().replace('\n', ' '));
        }
        shadowOf(list).performItemClick(position);
        return Robolectric.buildActivity(MainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
    }

    /**
     * Runs the main looper and lets the app's threads and the gauge work until done holds, for 30
     * seconds at the most.
     */
    public static void until(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // 1500 rounds of 20 ms sleep give the 30 seconds of real time, while the main looper
            // advances 100 ms per round.
            if (i == 1500) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
