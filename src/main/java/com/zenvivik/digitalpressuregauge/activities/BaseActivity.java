/*
 * Gives every screen a shared frame. onCreate sets the activity_base layout, which holds a title
 * bar, a back button and a content container. Subclasses then inflate or add their own views into
 * that container and set the title through the helpers here. Because the helpers use the views
 * found in onCreate, a subclass must call super.onCreate before using any of them. The class also
 * records the screen size, the density and a log tag, and wraps runtime permission requests with a
 * rationale dialog and with a dialog that opens the app's system settings page.
 */
package com.zenvivik.digitalpressuregauge.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.digitalpressuregauge.R;
import com.zenvivik.digitalpressuregauge.listener.Callback;
import com.zenvivik.digitalpressuregauge.util.LogUtils;

/**
 * 所有activity的基类
 */

public class BaseActivity extends AppCompatActivity {
    /**
     * Set in onCreate to the runtime subclass's simple name, so MeasureActivity logs under
     * "MeasureActivity".
     */
    protected String tag; //TAG
    private LinearLayout contentLayout;//内容容器
    private RelativeLayout titleLayout;
    private ImageView backButton;
    private TextView titleView;
    /**
     * Optional handler for the back button; while it is null, the button finishes the activity
     * instead.
     */
    private Callback backListener;
    protected int screenWidth; //屏幕宽
    protected int screenHeight;//屏幕高
    protected float density;//屏幕像素密度
    /**
     * Only read here, by showPermissionSettingDialog, which puts it into its message text.
     */
    protected String permissionName;

    /**
     * Walks the permissions and skips each one not denied. For a denied one it either shows a
     * non-cancelable rationale dialog that requests on confirm, or requests directly. Either way
     * the whole array is passed with requestCode, so the answer arrives in
     * onRequestPermissionsResult under that code. Null or empty input returns at once.
     */
    private void checkAndRequestPermissions(final String[] permissions,
                                            final int requestCode, String pName) {
        if (permissions == null || permissions.length == 0) {
            return;
        }
        for (final String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_DENIED) {// 判断权限是否被拒绝
                continue;
            }
            // 判断是否需要向用户解释为什么需要这个权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                new AlertDialog.Builder(this).setTitle("权限请求")
                        .setMessage("您好，app需要如下权限：" + pName + " 请允许，否则app可能无法正常运行而退出。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(BaseActivity.this, permissions,
                                        requestCode);
                            }
                        }).setCancelable(false).show();
            } else {
                // 申请权限
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
    }

    /**
     * 向容器中添加一个view
     *
     * @param view 要添加的view
     */
    protected void addToContent(View view) {
        // Throws if called before onCreate has found contentLayout.
        contentLayout.addView(view);
    }

    /**
     * Starts the given activity with a plain explicit intent that carries no extras.
     */
    protected void startActivityOf(Class activityOf) {
        Intent intent = new Intent(this, activityOf);
        startActivity(intent);
    }

    /**
     * 设置标题
     *
     * @param title
     */
    protected void setTitleText(String title) {
        titleView.setText(title);
    }

    /**
     * 将布局填充到内容容器中
     *
     * @param layoutId
     */
    protected void inflateContent(int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Passing the parent with attachToRoot false lets the layout's root params be built for
        // the LinearLayout without adding it, so addToContent performs the single add.
        View child = inflater.inflate(layoutId, contentLayout, false);
        addToContent(child);
    }

    /**
     * 记录log
     *
     * @param message
     */
    protected void logMessage(String message) {
        LogUtils.print(tag, message);
    }

    /**
     * 设置标题 input resource id
     *
     * @param titleId
     */
    protected void setTitleRes(int titleId) {
        setTitleText(getResources().getString(titleId));
    }

    /**
     * show toast
     *
     * @param message
     */
    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 隐藏标题栏
     */
    protected void hideTitleBar() {
        titleLayout.setVisibility(View.GONE);
    }

    protected void hideBackButton() {
        backButton.setVisibility(View.GONE);
    }

    /**
     * 完全退出App
     */
    protected void exitApp() {
        android.os.Process.killProcess(android.os.Process.myPid());    //获取PID
        System.exit(0);   //返回值为0代表正常退出

    }

    protected void requestStoragePermission() {
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        // Results for this pair arrive under request code 1001; the last argument only fills the
        // rationale text.
        checkAndRequestPermissions(permissions, 1001, "读写sd卡的权限，");
    }

    protected void requestCallPermission() {
        String[] permissions = {
                Manifest.permission.CALL_PHONE,
        };
        // Results arrive under request code 1003.
        checkAndRequestPermissions(permissions, 1003, "拨打电话的权限，");
    }

    protected void showPermissionSettingDialog() {
        // Has only a confirm button and can't be canceled. Confirming opens this app's details
        // page in system settings, where the user can grant the permission by hand. The return
        // comes to onActivityResult under request code 2001.
        new AlertDialog.Builder(this).setTitle("权限请求")
                .setMessage("您之前拒绝了" + permissionName + "权限，并且选择了不再提示，但是app的运行依赖于该权限，如果没有该权限，否则app可能无法正常运行而退出")
                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                BaseActivity.this.getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        BaseActivity.this.startActivityForResult(intent, 2001);
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can't be requested once content
        // is set. The support action bar is hidden too, so the layout's own title bar is the only
        // one shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
        getSupportActionBar().hide();
        setContentView(R.layout.activity_base);
        titleLayout = findViewById(R.id.re_layout_title);
        contentLayout = findViewById(R.id.ll_content);
        backButton = findViewById(R.id.img_back);
        titleView = findViewById(R.id.text_title);
        // Back goes to backListener when one is set, so a subclass can replace the default finish.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backListener != null) {
                    backListener.onEvent();
                } else {
                    finish();
                }

            }
        });
        tag = this.getClass().getSimpleName();
        // Sizes are in pixels; for example, a widthPixels of 1080 at density 3.0 is 360 dp.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.density;

    }
}
