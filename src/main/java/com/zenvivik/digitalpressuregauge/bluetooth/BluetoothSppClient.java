/*
 * Turns strings into bytes for the serial link and drained bytes back into strings. Each direction
 * picks hex or text by a mode byte, where 1 means hex and any other value means text.
 */
package com.zenvivik.digitalpressuregauge.bluetooth;

import com.zenvivik.digitalpressuregauge.util.ConvertUtils;
import com.zenvivik.digitalpressuregauge.util.LogUtils;

import java.io.UnsupportedEncodingException;

public final class BluetoothSppClient extends BluetoothComm
{
	// 1 表示16进制模式
	private byte sendMode = 2;
	private byte receiveMode = 2;
	private byte[] lastData = null;
	/**
	 * When this is null or names an unsupported charset, send falls back to the platform default
	 * encoding.
	 */
	protected String charset = null;

	public int send(String sData)
	{
		int rc = 0;
		// In hex mode a string that fails the hex check sends nothing and returns 0.
		if (1 == sendMode)
		{
			LogUtils.debug("BluetoothSppClient" ,"sData = " + sData + "......验证：" + ConvertUtils.isHexString(sData));
			if (ConvertUtils.isHexString(sData)){
				LogUtils.debug("BluetoothSppClient" ,"sData = " + sData);
				byte[] data = ConvertUtils.hexStringToBytes(sData);
				rc = write(data);
			}
		} else if (this.charset != null)
		{
			try
			{
				rc = write(sData.getBytes(this.charset));
			} catch (UnsupportedEncodingException e)
			{
				rc = write(sData.getBytes());
			}
		} else
		{
			rc = write(sData.getBytes());
		}
		return rc;
	}

	public BluetoothSppClient(String address)
	{
		super(address);
	}

	public void setSendMode(byte mode)
	{
		this.sendMode = mode;
	}

	public void setReceiveMode(byte mode)
	{
		this.receiveMode = mode;
	}

	public String receive()
	{
		String result = null;
		// The first call only starts the reader and yields null.
		byte[] btTmp = drainBuffer();
		if (btTmp != null)
		{
			LogUtils.verbose("BluetoothSppClient","btTmp.length = " + btTmp.length + "收到的结果是:" + new String(btTmp));
			if (1 == receiveMode)
			{
				LogUtils.debug("BluetoothSppClient" , "当前模式是16进制模式");
				// Every hex result gets a trailing space.
				result = ConvertUtils.bytesToHexString(btTmp, btTmp.length) + " ";
			} else
			{
				LogUtils.debug("BluetoothSppClient" , "当前模式是字符串模式");
				result = new String(btTmp);
			}
		}
		return result;
	}

}
