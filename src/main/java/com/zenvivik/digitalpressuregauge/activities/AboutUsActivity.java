/*
 * Fills the content area with the about-us layout, sets its title, and sends taps on its two
 * buttons to startActivityOf, one opening HelpActivity and the other WebViewActivity.
 */
package com.zenvivik.digitalpressuregauge.activities;

import android.os.Bundle;
import android.view.View;

import com.zenvivik.digitalpressuregauge.R;

/**
 * 关于我们：打开帮助和网站
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_about_us);
        setTitleRes(R.string.about_us);
        // Both buttons share this activity as their listener, so onClick has to tell them apart by
        // view id.
        findViewById(R.id.btn_help).setOnClickListener(this);
        findViewById(R.id.btn_website).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any id other than these two buttons falls through and does nothing.
        switch (v.getId()) {
            case R.id.btn_help:
                startActivityOf(HelpActivity.class);
                break;
            case R.id.btn_website:
                startActivityOf(WebViewActivity.class);
                break;
        }
    }
}
