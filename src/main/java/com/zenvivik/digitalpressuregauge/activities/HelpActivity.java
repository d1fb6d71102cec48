/*
 * Shows the static help layout under the help title, using BaseActivity's content and title
 * helpers.
 */
package com.zenvivik.digitalpressuregauge.activities;

import android.os.Bundle;

import com.zenvivik.digitalpressuregauge.R;

public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_help);
        setTitleRes(R.string.help);
    }
}
