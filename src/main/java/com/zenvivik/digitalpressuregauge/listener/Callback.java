/*
 * Declares one no-argument method to be invoked when an event occurs.
 */
package com.zenvivik.digitalpressuregauge.listener;

public interface Callback {
    void onEvent();
}
