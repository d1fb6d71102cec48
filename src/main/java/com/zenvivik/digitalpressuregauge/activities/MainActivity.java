/*
 * Connects to the Bluetooth gauge passed in the launching intent, polls it for pressure and shows
 * each reading on a rotating dial, either in MPa or converted to kN through the k and b
 * coefficients. All device traffic goes through a BlueManager that is also stored in ManagerHolder
 * for other screens. Commands run on ThreadUtils.EXECUTOR, and results come back as numbered
 * messages to MainHandler on the main thread. After the connect success message the screen asks
 * for the serial number, the serial reply sends the coefficients, and message 6 starts a poll that
 * re-arms itself through message 4 while active is true. Zeroing, onStart, onStop and returns from
 * the settings and about screens pause or restart that loop.
 */
package com.zenvivik.digitalpressuregauge.activities;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.digitalpressuregauge.R;
import com.zenvivik.digitalpressuregauge.manager.BlueManager;
import com.zenvivik.digitalpressuregauge.manager.ManagerHolder;
import com.zenvivik.digitalpressuregauge.util.ActivityUtils;
import com.zenvivik.digitalpressuregauge.util.DensityUtils;
import com.zenvivik.digitalpressuregauge.util.HexUtils;
import com.zenvivik.digitalpressuregauge.util.StringUtils;
import com.zenvivik.digitalpressuregauge.util.ThreadUtils;
import com.zenvivik.digitalpressuregauge.widget.BatteryView;

import java.lang.ref.SoftReference;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout dialLayout;
    private ImageView dialImage;
    private ObjectAnimator dialAnimator;
    /**
     * Counts readings so the battery view is refreshed only periodically; starts at 0, so the
     * first reading refreshes it.
     */
    private int frameCounter;
    private TextView pressureText;
    private TextView unitText;
    private TextView tableNumText;
    private Button unitButton;
    private Button coeButton;
    private Button zeroButton;
    private Button aboutButton;
    /**
     * Created with the activity, so bluetoothClient can be given it in initBluetooth.
     */
    private MainHandler handler = new MainHandler(new SoftReference<MainActivity>(this));
    enum UnitMode {Mpa, KN}
    /**
     * Kept in step with the unit label; updatePressure reads it to decide whether to convert.
     */
    private UnitMode unitMode = UnitMode.Mpa;
    /**
     * Last raw reading as decoded from the device, before any coefficient is applied. Unit
     * switches and coefficient reloads recompute the display from it, so conversions never
     * compound.
     */
    private double pressure;
    /**
     * k and b from the "SHARE_PREFRENCE_K_B" preferences written by CoeSettingActivity; defaults
     * are 1.0 and 0.0.
     */
    private double slope;
    private double offset;
    private BluetoothDevice device;
    /**
     * Time of the first back press in a pair, in milliseconds; 0 until the first press.
     */
    private long lastBackPressTime;
    private BatteryView batteryView;
    /**
     * Gate for the poll loop: message 4 only sends a new request while this is true.
     */
    private boolean active = true;
    private BlueManager bluetoothClient;
    private BroadcastReceiver bluetoothReceiver;

    /**
     * 请求压力
     */
    private void requestPressure() {
        // Sends one request and then posts message 4 after 500 ms, and message 4 calls this method
        // again, so readings repeat at least 500 ms apart until active is false or the pending
        // message is removed.
        ThreadUtils.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                setHexMode();
                bluetoothClient.send(HexUtils.stringToHex("CP"));
                handler.sendEmptyMessageDelayed(4, 500);
            }
        });
    }

    /**
     * Two formulas are chosen by slope. For a slope below 1, for example 0.5 with offset 1 and a
     * reading of 3, the result is (3 - 1) / 0.5 = 4. For a slope of 1 or more, for example 2 with
     * offset 1, it is 2 * 3 + 1 = 7. A slope of 0 shows a toast and returns 0.0.
     */
    private double applyCoefficient(double pdValue) {
        double result = 0.0;
        if (slope == 0) {
            showToast("系数不能为0");
        } else {
            result = slope < 1.0 ? (pdValue - offset) / slope : slope * pdValue + offset;
        }
        return result;
    }

    /**
     * An interruption only prints its stack trace, and the sleep simply ends early.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The data must have at least 10 hex characters: the first 8 are decoded as a 4-byte float,
     * and characters 8 to 10 carry the battery byte.
     */
    private void updatePressure(String data) {
        String pressureS = data.substring(0, 8);
        String eletricityS = data.substring(8, 10);
        pressure = HexUtils.bytesToFloat(HexUtils.hexToBytes(pressureS), 0);
        if (unitMode == UnitMode.Mpa) {
            pressureText.setText(formatPressure(pressure));
            unitText.setText(getResources().getString(R.string.m_pa));
        } else {
            double kb = applyCoefficient(pressure);
            pressureText.setText(formatPressure(kb));
            unitText.setText(getResources().getString(R.string.kn));
        }
        // battery level is refreshed only once every 1200 readings
        frameCounter = frameCounter % 1200;
        // The modulo keeps the counter between 0 and 1199: after the 1200th increment it reads
        // 1200 and wraps to 0, which triggers the refresh.
        if (frameCounter == 0) {
            logMessage("eletricityS = " + eletricityS + "...转换：" + Byte.parseByte(eletricityS, 16));
            batteryView.setmElectricity(Byte.parseByte(eletricityS, 16));
            batteryView.invalidate();
        }
        frameCounter++;
    }

    /**
     * Negative values are shown as 0. A formatted string ending in a bare point gets a trailing
     * zero, so "12." displays as "12.0".
     */
    private String formatPressure(double kb) {
        if (kb < 0) {
            kb = 0;
        }
        String kbStr = StringUtils.formatDecimal(kb);
        if (kbStr.endsWith(".")) {
            kbStr += "0";
        }
        return kbStr;
    }

    /**
     * Rewrites the stored time with its current value, or 30000 if none is stored, so the file
     * always holds both keys that CoeSettingActivity reads.
     */
    private void saveTableNum(String tableNum) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "SHARE_PREFRENCE_TIME_TABLE_NUM", Context.MODE_PRIVATE);
        int time = sharedPreferences.getInt("KEY_TIME", 30000);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("KEY_TABLE_NUM", tableNum);
        editor.putInt("KEY_TIME", time);
        editor.commit();
    }

    /**
     * Used before zeroing and in onStop. Resuming needs both setActive(true) and a fresh
     * requestPressure or tick, because the pending poll message is removed.
     */
    private void pauseReading() {
        setActive(false);
        handler.removeMessages(4);
    }

    /**
     * Must run after bindViews, because it resizes the dial views and builds the animator on
     * dialImage. The dial layout is a square 100 dp narrower than the screen, and the image is 40
     * dp larger than that square. The launching intent must carry a "blueDevice" extra, or
     * device.getAddress() fails.
     */
    private void initBluetooth() {
        int dialWidth = (int) (screenWidth - DensityUtils.dp2px(100));
        ViewGroup.LayoutParams dialLayoutParams = dialLayout.getLayoutParams();
        dialLayoutParams.width = dialWidth;
        dialLayoutParams.height = dialWidth;
        dialLayout.setLayoutParams(dialLayoutParams);
        ViewGroup.LayoutParams dialImageParams = dialImage.getLayoutParams();
        dialImageParams.width = (int) (dialWidth + DensityUtils.dp2px(40));
        dialImageParams.height = (int) (dialWidth + DensityUtils.dp2px(40));
        dialImage.setLayoutParams(dialImageParams);
        ActivityUtils.addActivity(this);
        loadCoefficients();
        Intent intent = getIntent();
        device = intent.getParcelableExtra("blueDevice");
        logMessage("接收到的mBluetoothDevice = " + device);
        // The device is fetched again from the default adapter by address, and that instance is
        // later compared against the device in disconnect broadcasts.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress());
        // 创建蓝牙通信客户端对象
        bluetoothClient = new BlueManager(device.getAddress());
        // 设置处理线程的handler
        bluetoothClient.setHandler(handler);
        ManagerHolder.manager = bluetoothClient;
        bluetoothClient.connect(1, 2);
        // One full turn every 5 seconds, at a constant speed and repeating without end. It is only
        // started by connect success message 1.
        dialAnimator = ObjectAnimator.ofFloat(dialImage, "rotation", 0f, 360f);
        dialAnimator.setDuration(5000);
        dialAnimator.setRepeatCount(ValueAnimator.INFINITE);
        dialAnimator.setInterpolator(new LinearInterpolator());
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Adapter state changes are only logged; the link state is handled solely by the
                // disconnect case.
                switch (intent.getAction()) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        if (blueState == BluetoothAdapter.STATE_OFF) {
                            logMessage("STATE_OFF");
                        } else if (blueState == BluetoothAdapter.STATE_ON) {
                            logMessage("STATE_ON");
                        } else if (blueState == BluetoothAdapter.STATE_TURNING_ON) {
                            logMessage("STATE_TURNING_ON");
                        } else if (blueState == BluetoothAdapter.STATE_TURNING_OFF) {
                            logMessage("STATE_TURNING_OFF");
                        }
                        break;
                    // The gauge's dropped link shows the dialog whose button closes this screen;
                    // another paired device that disconnects, such as a headset, is ignored.
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        if (!device.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                            break;
                        }
                        showDisconnectedDialog();
                        stopRotation();
                        logMessage("ACTION_ACL_DISCONNECTED");
                        break;
                    default:
                        break;
                }
            }

        };
        // Registered here and unregistered in onDestroy, so it listens for the whole life of the
        // activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, intentFilter);
    }

    /**
     * Called at startup and after the settings screen returns OK. A stored value that does not
     * parse as a double throws here.
     */
    private void loadCoefficients() {
        SharedPreferences kbPreferences = getSharedPreferences("SHARE_PREFRENCE_K_B",
                Context.MODE_PRIVATE);
        slope = Double.parseDouble(kbPreferences.getString("k", "1.0"));
        offset = Double.parseDouble(kbPreferences.getString("b", "0.0"));
    }

    private void bindViews() {
        dialLayout = findViewById(R.id.ll_dial);
        dialImage = findViewById(R.id.img_dial);
        pressureText = findViewById(R.id.text_pressure);
        unitText = findViewById(R.id.text_pressure_unit);
        tableNumText = findViewById(R.id.text_table_num);
        unitButton = findViewById(R.id.btn_unit);
        coeButton = findViewById(R.id.btn_coe);
        zeroButton = findViewById(R.id.btn_return_to_zero);
        aboutButton = findViewById(R.id.btn_about);
        batteryView = findViewById(R.id.battery_view);
        unitButton.setOnClickListener(this);
        coeButton.setOnClickListener(this);
        zeroButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
    }

    private void showZeroDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("确定要归零吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                pauseReading();
                sendZeroCommand();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showDisconnectedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,
                AlertDialog.THEME_TRADITIONAL);
        builder.setTitle("提示");
        builder.setMessage("蓝牙连接可能已经断开");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * Rather than cancelling, this drops the remaining repeats, so the dial stops at the end of
     * the current turn.
     */
    private void stopRotation() {
        dialAnimator.setRepeatCount(0);
    }

    /**
     * The reply is expected as message 10, which stores and shows the serial number and then sends
     * the coefficients.
     */
    private void requestTableNum() {
        ThreadUtils.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                setHexMode();
                bluetoothClient.send(HexUtils.stringToHex("EL"));
            }
        });
    }

    /**
     * Called before every command, on the executor thread.
     */
    private void setHexMode() {
        this.bluetoothClient.setMode((byte) 1);
    }

    private void sendZeroCommand() {
        ThreadUtils.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // 发送归零指令
                setHexMode();
                bluetoothClient.send(HexUtils.stringToHex("RS"));
            }
        });
    }

    /**
     * Sends the current slope and offset, narrowed to float and hex-encoded, between a fixed
     * prefix and suffix. Runs only after a non-empty serial number reply.
     */
    private void sendCoefficients() {
        ThreadUtils.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                setHexMode();
                String kbHexStr = HexUtils.bytesToHex(HexUtils.floatToBytes((float) slope));
                String constantHexStr = HexUtils.bytesToHex(HexUtils.floatToBytes((float) offset));
                String kbStr = "01020d" + kbHexStr + constantHexStr + "010d";
                bluetoothClient.sendHexPairs(kbStr);
                logMessage("发送的kb的内容：" + kbStr);
            }
        });
    }

    /**
     * Holds the activity through a SoftReference; once it has been cleared, every message is
     * dropped.
     */
    static class MainHandler extends Handler {
        private SoftReference<MainActivity> activityRef;

        public MainHandler(SoftReference<MainActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mainActivity = this.activityRef.get();
            if (mainActivity != null) {
                switch (msg.what) {
                    // Connect success starts the client's task and the dial, then requests the
                    // serial number, the first step toward polling.
                    case 1:
                        mainActivity.showToast("连接蓝牙成功");
                        mainActivity.bluetoothClient.startTask();
                        mainActivity.dialAnimator.start();
                        mainActivity.requestTableNum();
                        break;
                    case 2:
                        mainActivity.showToast("连接蓝牙失败");
                        break;
                    // Empty readings are ignored so that updatePressure's substrings are not taken
                    // from a short string.
                    case 3:
                        String data = (String) msg.obj;
                        if (!StringUtils.isEmpty(data)) {
                            mainActivity.updatePressure(data);
                        }
                        break;
                    // The active check is what lets pauseReading stop the loop even if a request
                    // is already in flight.
                    case 4:
                        if (mainActivity.isActive()) {
                            mainActivity.requestPressure();
                        }
                        break;
                    // Same handling as the ACL disconnect broadcast: a dialog that closes the
                    // screen, and the dial stops.
                    case 5:
                        mainActivity.showDisconnectedDialog();
                        mainActivity.stopRotation();
                        break;
                    // Success of the coefficient frame starts polling, both at startup and after a
                    // return from settings.
                    case 6:
                        mainActivity.showToast("系数发送成功...");
                        mainActivity.requestPressure();
                        break;
                    case 7:
                        mainActivity.showToast("系数发送失败...");
                        break;
                    // Zeroing was paused by pauseReading in the confirm dialog; success resumes
                    // the loop. On failure, message 9, polling stays paused.
                    case 8:
                        mainActivity.showToast("归零成功...");
                        mainActivity.setActive(true);
                        mainActivity.requestPressure();
                        break;
                    case 9:
                        mainActivity.showToast("归零失败");
                        break;
                    // The trimmed serial number is stored for CoeSettingActivity, shown as "SN "
                    // plus the number, and followed by the coefficient frame.
                    case 10:
                        String tableNumStr = (String) msg.obj;
                        if (!StringUtils.isEmpty(tableNumStr)) {
                            int length = tableNumStr.length();
                            String lastStr = tableNumStr.charAt(length - 1)
                                    + "";
                            if ("\\0".equals(lastStr)) {
                                tableNumStr = tableNumStr.substring(0, length - 1);
                            }
                            tableNumStr = tableNumStr.trim();
                            mainActivity.saveTableNum(tableNumStr);
                            mainActivity.tableNumText.setText("SN "
                                    + tableNumStr);
                            mainActivity.sendCoefficients();
                        }
                        break;

                    default:
                        break;
                }
            }
        }

    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // 设置系数请求代码
                if (resultCode == Activity.RESULT_OK) {
                    // The coefficients are reloaded in either unit, but the text is recomputed
                    // only in kN, because MPa shows the raw pressure.
                    if (unitMode == UnitMode.KN) {
                        loadCoefficients();
                        double kb = applyCoefficient(pressure);
                        pressureText.setText(formatPressure(kb));
                    } else {
                        loadCoefficients();
                    }
                }
                // Blocks the main thread for 500 ms before the new serial number request.
                sleepQuietly(500);
                // The serial number reply leads, through the coefficients, to message 6, which
                // restarts polling, so the tick that onStart armed is dropped.
                handler.removeMessages(4);
                // The handler is set again so the shared client reports to this screen before the
                // request is sent.
                bluetoothClient.setHandler(handler);
                requestTableNum();
                break;
            case 2:
                // 关于我们请求代码
                handler.removeMessages(4);
                bluetoothClient.setHandler(handler);
                requestPressure();
                break;
            // Returning from the system settings after a permission was permanently denied: if it
            // is still denied, the app exits.
            case 2001:// 设置后返回
                if (!StringUtils.isEmpty(permissionName)) {
                    int hasStoragePermission = ContextCompat.checkSelfPermission(this, permissionName);
                    if (hasStoragePermission == PackageManager.PERMISSION_DENIED) {
                        logMessage("在设置里面还是没有授权");
                        finish();
                        exitApp();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses less than 2000 ms apart finish the screen. For example, presses at 0 ms and
        // 1500 ms exit, while a second press at 2500 ms only restarts the window and shows the
        // toast again.
        if (System.currentTimeMillis() - lastBackPressTime < 2000) {
            finish();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            showToast("再次点击返回键退出");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_unit:
                // The current unit is read from the label text, compared with the string
                // resources, and unitMode is updated to match.
                if (getResources().getString(R.string.m_pa).equals(unitText.getText().toString())) {
                    unitText.setText(getResources().getString(R.string.kn));
                    unitMode = UnitMode.KN;
                    double kb = applyCoefficient(pressure);
                    pressureText.setText(formatPressure(kb));
                } else if (getResources().getString(R.string.kn).equals(unitText.getText().toString())) {
                    unitText.setText(getResources().getString(R.string.m_pa));
                    unitMode = UnitMode.Mpa;
                    pressureText.setText(formatPressure(pressure));
                }
                break;
            case R.id.btn_coe:
                // Request code 1 leads to the coefficient reload branch in onActivityResult.
                startActivityForResult(new Intent(MainActivity.this, CoeSettingActivity.class), 1);
                break;
            case R.id.btn_return_to_zero:
                showZeroDialog();
                break;
            case R.id.btn_about:
                // Request code 2 resumes polling on return, whatever the result.
                startActivityForResult(new Intent(this, AboutUsActivity.class), 2);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the gauge is displayed.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        inflateContent(R.layout.content_main);
        hideBackButton();
        setTitleRes(R.string.app_name);
        bindViews();
        initBluetooth();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothClient != null) {
            // The client is disconnected and then cancelled before the receiver is removed and the
            // app exits.
            bluetoothClient.disconnect();
            bluetoothClient.cancel();
        }
        if (bluetoothReceiver != null) {
            this.unregisterReceiver(bluetoothReceiver);
        }
        super.exitApp();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        logMessage("onRequestPermissionsResult......");
        switch (requestCode) {
            // For each denied permission, if the system will not show a rationale, the name is
            // kept and the settings dialog is offered (answered through request code 2001);
            // otherwise the screen finishes.
            case 1001:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                            if (!showRationale) {
                                permissionName = permissions[i];
                                showPermissionSettingDialog();
                            } else {
                                logMessage("没有权限" + "read" + "....");
                                finish();
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After onStop paused polling, the tick is armed again, so a return without a result (home,
        // screen off) resumes it. Results from settings and about-us restart polling themselves.
        if (!isActive()) {
            handler.sendEmptyMessageDelayed(4, 500);
        }
        setActive(true);
        requestStoragePermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pauseReading();
    }

}
