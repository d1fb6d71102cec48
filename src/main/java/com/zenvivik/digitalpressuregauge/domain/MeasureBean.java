/*
 * Serializable record that pairs an integer standard value with a float displayed value. The index
 * is set separately and stays 0 until setIndex is called.
 */
package com.zenvivik.digitalpressuregauge.domain;

import java.io.Serializable;

public class MeasureBean implements Serializable
{
	private int index;
	private int standardData;
	private float displayData;

	public MeasureBean(int standardData, float displayData){
		this.standardData = standardData;
		this.displayData = displayData;
	}

	public float getDisplayData()
	{
		return displayData;
	}

	public int getIndex()
	{
		return index;
	}

	public int getStandardData()
	{
		return standardData;
	}

	public void setDisplayData(float displayData)
	{
		this.displayData = displayData;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public void setStandardData(int standardData)
	{
		this.standardData = standardData;
	}
}
