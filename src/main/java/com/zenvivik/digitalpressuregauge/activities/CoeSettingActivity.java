/*
 * Lets the user edit the calibration coefficients k and b, a time value and an 8-character table
 * number, loading them from two preference files when the screen opens and writing them back. Save
 * checks the inputs and parses k and b, with an empty or unparsable field giving 1.0 or 0.0 and a
 * k of 0 refused. It then sends the time and table number to the device over the client shared
 * through ManagerHolder, stores everything and returns RESULT_OK so MainActivity reloads the
 * coefficients. Measure checks the inputs, stores only the time and table number, and opens
 * MeasureActivity.
 */
package com.zenvivik.digitalpressuregauge.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenvivik.digitalpressuregauge.R;
import com.zenvivik.digitalpressuregauge.adapter.TextAdapter;
import com.zenvivik.digitalpressuregauge.manager.BlueManager;
import com.zenvivik.digitalpressuregauge.manager.ManagerHolder;
import com.zenvivik.digitalpressuregauge.util.HexUtils;
import com.zenvivik.digitalpressuregauge.util.StringUtils;
import com.zenvivik.digitalpressuregauge.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class CoeSettingActivity extends BaseActivity implements View.OnClickListener {

    private EditText kEdit;
    private EditText constantEdit;
    private Button measureButton;
    private Button saveButton;
    private Spinner distanceSpinner;
    /**
     * Always "100": the spinner has one item and both switch cases assign "100". Passed to
     * MeasureActivity under the key "keyline".
     */
    private String distance = "100";
    private EditText timeEdit;
    /**
     * Taken from ManagerHolder.manager, which MainActivity sets when it creates its client; this
     * screen never sets a handler on it.
     */
    private BlueManager bluetoothClient;
    private EditText tableNumEdit;

    /**
     * Values are stored as strings built by concatenation, for example 2.5 becomes "2.5", and
     * MainActivity.loadCoefficients reads them back with Double.parseDouble. commit writes
     * synchronously, so the values are on disk before finish returns control to MainActivity.
     */
    private void saveKB(double k, double b) {
        SharedPreferences sharedPreferences = getSharedPreferences("SHARE_PREFRENCE_K_B",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();// 获取编辑器
        editor.putString("k", k + "");
        editor.putString("b", b + "");
        editor.commit();// 提交修改
    }

    /**
     * Must run after bindViews, because it writes into the bound EditText and Spinner fields.
     */
    private void loadSettings() {
        bluetoothClient = ManagerHolder.manager;
        SharedPreferences kbPreferences = getSharedPreferences("SHARE_PREFRENCE_K_B",
                Context.MODE_PRIVATE);
        String k = kbPreferences.getString("k", "1.0");
        String b = kbPreferences.getString("b", "0.0");
        kEdit.setText(k);
        constantEdit.setText(b);
        // Same file and keys that saveTimeTable and MainActivity.saveTableNum write.
        SharedPreferences tableNumPreferences = getSharedPreferences(
                "SHARE_PREFRENCE_TIME_TABLE_NUM", Context.MODE_PRIVATE);
        String tableNum = tableNumPreferences.getString("KEY_TABLE_NUM", "0000000");
        int time = tableNumPreferences.getInt("KEY_TIME", 30000);
        timeEdit.setText("" + time);
        tableNumEdit.setText(tableNum);
        // With a single item, onItemSelected only ever sees position 0.
        List<String> listItem = new ArrayList<String>();
        listItem.add("100");
        TextAdapter textAdapter = new TextAdapter(this, listItem);
        distanceSpinner.setAdapter(textAdapter);
        distanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        distance = "100";
                        break;
                    case 1:
                        distance = "100";
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_coe_setting);
        setTitleRes(R.string.coefficient_set);
        bindViews();
        loadSettings();
    }

    private void bindViews() {
        kEdit = findViewById(R.id.edit_kn);
        constantEdit = findViewById(R.id.edit_constant);
        measureButton = findViewById(R.id.btn_measure);
        saveButton = findViewById(R.id.btn_save);
        distanceSpinner = findViewById(R.id.spin_distance);
        timeEdit = findViewById(R.id.edit_time);
        tableNumEdit = findViewById(R.id.edit_table_num);
        saveButton.setOnClickListener(this);
        measureButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                if (validateInputs()) {
                    double k = 1.0;
                    if (StringUtils.isEmpty(kEdit.getText().toString())) {
                        k = 1.0;
                    } else {
                        try {
                            k = Double.parseDouble(kEdit.getText().toString());
                        } catch (NumberFormatException e) {
                            // A lone "." or "-" holds no number, so it saves 1.0 as an empty
                            // field does; b does the same with 0.0.
                            k = 1.0;
                        }
                        // Only an explicitly typed zero such as "0" or "0.00" reaches this check.
                        // The break leaves the switch before anything is sent, stored or finished,
                        // so the screen stays open.
                        if (k == 0) {
                            showToast("系数不能为0");
                            break;
                        }
                    }
                    double b = 0.0;
                    if (StringUtils.isEmpty(constantEdit.getText().toString())) {
                        b = 0.0;
                    } else {
                        try {
                            b = Double.parseDouble(constantEdit.getText().toString());
                        } catch (NumberFormatException e) {
                            b = 0.0;
                        }
                    }
                    // Sent only once k is accepted. Sending runs on the executor and is not
                    // awaited, so the activity can finish before the frames go out.
                    sendSettings();
                    saveKB(k, b);
                    saveTimeTable();
                    // MainActivity's request code 1 branch reloads k and b only when this result
                    // is RESULT_OK.
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                }
                break;
            case R.id.btn_measure:
                // The measure path does not parse or store k and b.
                if (validateInputs()) {
                    Intent intent = new Intent(this, MeasureActivity.class);
                    intent.putExtra("keyline", distance);
                    intent.putExtra("KEY_TABLE_NUM", tableNumEdit.getText().toString());
                    saveTimeTable();
                    startActivity(intent);
                }
                break;
        }

    }

    /**
     * Both frames go out on the executor thread, time first and then table number, reading the
     * fields' current text at that moment.
     */
    private void sendSettings() {
        ThreadUtils.EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                // The typed time is parsed with Integer.parseInt and converted by
                // HexUtils.intToBytes and bytesToHex, then placed between a fixed prefix and
                // suffix. For example 30000 becomes its hex byte string framed the same way;
                // HexUtils sets the byte count and order.
                String timeStr = "03" + "0409" + HexUtils.bytesToHex(HexUtils.intToBytes(Integer.parseInt(timeEdit.getText().toString()))) + "0309";
                // setMode(1) is issued before each frame, as MainActivity.setHexMode does before
                // every command.
                bluetoothClient.setMode((byte) 1);
                bluetoothClient.sendHexPairs(timeStr);
                logMessage("timeStr = " + timeStr);
                // The table number's characters are converted to hex by HexUtils.stringToHex and
                // prefixed with a fixed header.
                String tableNum = "05" + "060C" + HexUtils.stringToHex(tableNumEdit.getText().toString());
                bluetoothClient.setMode((byte) 1);
                bluetoothClient.sendHexPairs(tableNum);
                logMessage("tableNum = " + tableNum);
            }
        });
    }

    /**
     * Checks run in order and only the first failure is shown. The time must be present and at
     * most 30000, with no lower bound checked; it is compared as a double, so digits too many for
     * an int are refused too. The table number must be exactly 8 characters.
     */
    private boolean validateInputs() {
        boolean validate = false;
        if (StringUtils.isEmpty(timeEdit.getText().toString())) {
            showToast("请输入时间...");
        } else if (Double.parseDouble(timeEdit.getText().toString()) > 30000) {
            showToast("时间必须小于等于30000");
        } else if (StringUtils.isEmpty(tableNumEdit.getText().toString())) {
            showToast("请输入表号...");
        } else if (tableNumEdit.getText().toString().length() != 8) {
            showToast("表号必须是8位");
        } else {
            validate = true;
        }
        return validate;
    }

    /**
     * Called by both save and measure after validateInputs. It writes the table number as typed
     * and the time as an int, so both keys always change together.
     */
    private void saveTimeTable() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "SHARE_PREFRENCE_TIME_TABLE_NUM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("KEY_TABLE_NUM", tableNumEdit.getText().toString());
        editor.putInt("KEY_TIME", Integer.parseInt(timeEdit.getText().toString()));
        editor.commit();
    }
}
