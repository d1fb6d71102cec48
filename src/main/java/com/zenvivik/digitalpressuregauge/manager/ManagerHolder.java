/*
 * Keeps one BlueManager in a public static field shared process-wide.
 */
package com.zenvivik.digitalpressuregauge.manager;

public class ManagerHolder
{

	public static BlueManager manager;
}
