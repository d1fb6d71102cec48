/*
 * Builds the launch screen from the bonded devices of the default Bluetooth adapter, with one list
 * row per device. A tap on a row starts MainActivity and passes that device as the "blueDevice"
 * extra. The devices list and the row texts are filled in the same loop, so a row's position
 * indexes straight into devices.
 */
package com.zenvivik.digitalpressuregauge.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvivik.digitalpressuregauge.R;
import com.zenvivik.digitalpressuregauge.adapter.TextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动页：列出已配对的蓝牙设备，点击后打开压力表页面
 */
public class DeviceListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * This list runs parallel to the adapter's rows, and onItemClick reads it by row position.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideBackButton();
        setTitleRes(R.string.app_name);
        List<String> names = new ArrayList<>();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            devices.add(device);
            // Name and address go on two lines; with the tests' paired gauge this gives
            // "压力表\n00:11:22:33:44:55".
            names.add(device.getName() + "\n" + device.getAddress());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new TextAdapter(this, names));
        listView.setOnItemClickListener(this);
        addToContent(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, MainActivity.class);
        // BluetoothDevice is Parcelable, so it rides in the intent; the tests read it back under
        // this same key.
        intent.putExtra("blueDevice", devices.get(position));
        startActivity(intent);
    }
}
