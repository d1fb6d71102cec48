/*
 * Hands the strings to ArrayAdapter with the platform's simple_list_item_1 row, so each item shows
 * as one line of text.
 */
package com.zenvivik.digitalpressuregauge.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows each string as one line of text.
 */
public class TextAdapter extends ArrayAdapter<String> {

    public TextAdapter(Context context, List<String> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }
}
