/*
 * Lets the user enter a table of values, one per 10-unit step, saves it to external storage and
 * sends it through the BlueManager held in ManagerHolder.manager. onCreate builds the rows from
 * the keyline extra and fills them from the saved file. On confirm, the cells are collected, a
 * start command is sent and the table is saved. ActivityHandler then chains the device steps:
 * message 21 leads to sendNewTable, 23 leads to sendTableNumber, and 25 or 26 report the save.
 * Each send switches the link to hex mode first, and the table sends run on ThreadUtils.EXECUTOR.
 */
package com.zenvivik.digitalpressuregauge.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zenvivik.digitalpressuregauge.R;
import com.zenvivik.digitalpressuregauge.domain.MeasureBean;
import com.zenvivik.digitalpressuregauge.manager.BlueManager;
import com.zenvivik.digitalpressuregauge.manager.ManagerHolder;
import com.zenvivik.digitalpressuregauge.util.FileUtil;
import com.zenvivik.digitalpressuregauge.util.HexUtils;
import com.zenvivik.digitalpressuregauge.util.StringUtils;
import com.zenvivik.digitalpressuregauge.util.ThreadUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义计量
 */

public class MeasureActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Number of table rows, keyline/10 + 1; a value of 7 picks the 60 file, and any other value
     * picks the 100 file.
     */
    private int rowCount;
    private TableLayout tableLayout;
    private Button confirmButton;
    private Button cancelButton;
    /**
     * Right-column inputs in row order; index i holds the value for the label i*10.
     */
    private List<EditText> editTexts;

    /**
     * Created with the activity on the main thread, so its messages are handled there. When the
     * soft reference has been cleared, a late message is simply dropped.
     */
    private ActivityHandler handler = new ActivityHandler(new SoftReference<>(this));
    private BlueManager deviceLink;
    /**
     * Hex header plus the table number, built in initData and sent by sendTableNumber.
     */
    private String tableNum;
    /**
     * Replaced on confirm, then read by sendNewTable on a worker thread, which keeps the list it
     * took when a later confirm replaces it.
     */
    private List<MeasureBean> measureBeans;


    /**
     * 将hex字符串格式化打印
     *
     * @param hexString
     * @return
     */
    private String formatHex(String hexString) {
        // Splits the string into two-character pairs, each followed by a space; for example,
        // "0708AB" becomes "07 08 AB ". An odd last character is dropped.
        StringBuilder sb = new StringBuilder();
        int start = 0;
        for (int i = 0; i < hexString.length() / 2; i++) {
            sb.append("" + hexString.charAt(start) + hexString.charAt(start + 1));
            sb.append(" ");
            start += 2;
        }
        return sb.toString();
    }

    private void initData() {
        // The keyline extra must be a decimal string or parseInt throws. For example, "60" gives
        // 60/10+1 = 7 rows labelled 0 to 60, and "100" gives 11 rows.
        rowCount = Integer.parseInt(getIntent().getStringExtra("keyline")) / 10 + 1;
        tableNum = getIntent().getStringExtra("KEY_TABLE_NUM");
        // Prefixes a fixed header to what HexUtils.stringToHex returns for the table number extra.
        tableNum = "05060C" + HexUtils.stringToHex(tableNum);
        measureBeans = new ArrayList<>();
        editTexts = new ArrayList<>();
        // buildTable must run before loadSavedTable, which fills the EditTexts that buildTable
        // creates.
        buildTable();
        loadSavedTable();
        deviceLink = ManagerHolder.manager;
        // From here on, the link reports to this activity's handler.
        deviceLink.setHandler(handler);

    }

    /**
     * 切换到16进制发送模式并发送密令
     */
    private void startMeasure() {
        setHexMode();
        // Sends what HexUtils.stringToHex returns for a fixed command, after the mode switch.
        deviceLink.send(HexUtils.stringToHex("DA"));
    }

    /**
     * 控制载入保存过的表格
     */
    private void loadSavedTable() {
        List<MeasureBean> beans;
        if (isSevenRowTable()) {
            beans = FileUtil.readTable("计量表60.tmp");
        } else {
            beans = FileUtil.readTable("计量表100.tmp");
        }
        // A saved list needs at least one entry per row, or get throws. 200.0f is the marker that
        // confirm stores for an empty cell, so such a cell is shown blank again. Without a saved
        // file, only row 0 gets text.
        if (beans != null) {
            for (int i = 0; i < editTexts.size(); i++) {
                if (beans.get(i).getDisplayData() == 200.0f) {
                    editTexts.get(i).setText("");
                } else {
                    editTexts.get(i).setText(beans.get(i).getDisplayData() + "");
                }
            }
        } else {
            editTexts.get(0).setText("0.0");
        }

    }

    private void buildTable() {
        // 创建表格所需的行
        for (int i = 0; i < rowCount; i++) {
            // 为循环中的每一次都创建一个TableRow
            TableRow row = new TableRow(this);
            // 创建两个EditText：左列显示刻度，右列用于输入
            final EditText tv1 = new EditText(this);
            final EditText edittext = new EditText(this);
            TableRow.LayoutParams params = new TableRow.LayoutParams();
            // Width 0 with weight 1 in both cells splits each row into two equal columns; the one
            // params object is shared by both cells.
            params.width = 0;
            params.weight = 1;
            params.height = TableRow.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;

            tv1.setLayoutParams(params);
            edittext.setLayoutParams(params);// 设置每一单元格的占比权重
            tv1.setEnabled(false);
            tv1.setFocusable(false);
            tv1.setBackgroundResource(R.drawable.edit_text_bg);
            // 用当前次数设置刻度的值
            tv1.setText(String.valueOf(i * 10));
            tv1.setTextColor(getResources().getColor(R.color.primary_text));
            tv1.setGravity(Gravity.CENTER);

            edittext.setBackgroundResource(R.drawable.edit_text_bg);
            edittext.setTextColor(getResources().getColor(R.color.primary_text));
            edittext.setGravity(Gravity.CENTER);
            // The tag holds the row index.
            edittext.setTag(i);
            edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType
                    .TYPE_NUMBER_FLAG_DECIMAL);
            editTexts.add(edittext);

            // 将两个EditText添加到TableRow里
            row.addView(tv1);
            row.addView(edittext);

            // 将TableRow添加到TableLayout中
            tableLayout.addView(row);

        }
    }

    /**
     * 发送表号
     */
    private void sendTableNumber() {
        // Started by message 23, after the new table is reported sent.
        ThreadUtils.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 50 ms before the mode switch and send. An interrupt is only logged and
                    // the send still goes ahead.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                logMessage("sendTableNum()");
                setHexMode();
                deviceLink.send(tableNum);
            }
        });
    }

    /**
     * 切换到16进制发送模式
     */
    private void setHexMode() {
        deviceLink.setMode((byte) 0x01);
    }

    /**
     * 发送新表
     */
    private void sendNewTable() {
        final List<MeasureBean> beans = measureBeans;
        ThreadUtils.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {

                StringBuilder stringBuilder = new StringBuilder();
                // The frame is a fixed hex header, one length byte of size*4+5, each value through
                // HexUtils.floatToBytes, and then a fixed trailer. With 7 rows the byte is 33
                // (0x21), and with 11 rows it is 49 (0x31). From 63 rows up, the cast keeps only
                // the low eight bits.
                stringBuilder.append("0708" + HexUtils.bytesToHex(new byte[]{(byte) (beans.size() * 4 + 5)}));
                for (int i = 0; i < beans.size(); i++) {
                    stringBuilder.append(HexUtils.bytesToHex(HexUtils.floatToBytes(beans.get(i).getDisplayData())));
                }
                stringBuilder.append("0731");
                setHexMode();
                deviceLink.send(stringBuilder.toString());
                logMessage("当前线程是：" + Thread.currentThread());
                logMessage("新表的内容是：" + formatHex(stringBuilder.toString()));
            }
        });
    }

    /**
     * 显示的表格是否为7行
     *
     * @return
     */
    private boolean isSevenRowTable() {
        // True for a keyline of 60 to 69, which all give 7 rows.
        return rowCount == 7 ? true : false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // Rebuilt as a new list on every confirm, so a send or save still running keeps the
                // list it took. Row 0 is always stored as 0f, whatever its cell holds.
                measureBeans = new ArrayList<>();
                MeasureBean bean = new MeasureBean(0, 0f);
                bean.setIndex(0);
                measureBeans.add(bean);
                // Starts at 1 because row 0 is fixed. Every other row yields a bean with i*10 and
                // its cell's number, or 200.0f for a blank cell.
                for (int i = 1; i < editTexts.size(); i++) {
                    EditText et = editTexts.get(i);
                    float displayData;
                    if (!StringUtils.isEmpty(et.getText().toString())) {
                        try {
                            displayData = Float.parseFloat(et.getText().toString());
                        } catch (NumberFormatException e) {
                            // A lone "." holds no number, so it counts as an empty cell.
                            displayData = 200.0f;
                        }
                    } else {
                        displayData = 200.0f;
                    }

                    MeasureBean measureBean = new MeasureBean(i * 10, displayData);
                    measureBean.setIndex(i);
                    measureBeans.add(measureBean);
                }

                // Sent before the SD card check, so the command goes out even when the table can't
                // be saved.
                startMeasure();//发送密令
                if (!FileUtil.isSdCardAvailable()) {
                    showToast("您的手机没有sd卡");
                    return;
                }
                // 25：保存成功，26：保存失败
                if (isSevenRowTable()) {
                    // The codes 25 and 26 come back to the handler as the save result.
                    FileUtil.saveTable((ArrayList) measureBeans, handler, 25, 26, "计量表60.tmp");
                } else {
                    FileUtil.saveTable((ArrayList) measureBeans, handler, 25, 26, "计量表100.tmp");
                }
                break;
            case R.id.btn_cancel:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Needs super.onCreate first, since that creates the content container. initData comes
        // last because it uses tableLayout.
        inflateContent(R.layout.activity_measure);
        setTitleRes(R.string.measure_function);
        tableLayout = findViewById(R.id.tab_layout);
        confirmButton = findViewById(R.id.btn_confirm);
        cancelButton = findViewById(R.id.btn_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaves the client in hex send mode when the screen goes away.
        setHexMode();
    }

    /**
     * Handles the messages: 21 and 23 advance the send chain, 22 and 24 report failures, and 25
     * and 26 report the save. Any other code is ignored.
     */
    static class ActivityHandler extends Handler {
        private SoftReference<MeasureActivity> activityRef;

        public ActivityHandler(SoftReference<MeasureActivity> activity) {
            this.activityRef = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Null once the activity has been collected, in which case the message is ignored.
            MeasureActivity measureActivity = activityRef.get();

            if (measureActivity != null) {
                switch (msg.what) {


                    case 22:
                        measureActivity.showToast("删除旧表失败");
                        break;
                    case 21:
                        measureActivity.showToast("删除旧表成功");
                        measureActivity.logMessage("删除旧表成功");
                        measureActivity.sendNewTable();
                        break;
                    case 23:
                        measureActivity.showToast("发送新表成功");
                        measureActivity.sendTableNumber();
                        break;
                    case 24:
                        measureActivity.showToast("TAG_SEND_NEW_TABLE_FAILURE");
                        break;
                    case 25:
                        measureActivity.showToast("文件保存成功");
                        break;
                    case 26:
                        measureActivity.showToast("文件保存失败");
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
