/*
 * Drives one SPP client in hex receive mode and turns device replies into Handler messages.
 * connect() runs on a background executor and reports resSuc or resFail. startTask() launches
 * PollTask, which drains incoming bytes and maps replies to codes 6, 8, 21, 23, 10 and 3, or 5
 * when the link is lost. setHandler must be called first, because the handler is used unchecked.
 * send, setMode and sendHexPairs share this object's monitor, so a mode change never lands
 * mid-send.
 */
package com.zenvivik.digitalpressuregauge.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.zenvivik.digitalpressuregauge.bluetooth.BluetoothSppClient;
import com.zenvivik.digitalpressuregauge.util.ConvertUtils;
import com.zenvivik.digitalpressuregauge.util.HexUtils;
import com.zenvivik.digitalpressuregauge.util.LogUtils;
import com.zenvivik.digitalpressuregauge.util.MyApplication;
import com.zenvivik.digitalpressuregauge.util.ThreadUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlueManager
{
	protected static ExecutorService executor = Executors.newCachedThreadPool();

	private Handler handler;
	private Context context = MyApplication.getContext();
	private volatile boolean cancelled;

	protected BluetoothSppClient client = null;
	/**
	 * Created once in the constructor, and an AsyncTask executes only once, so a second startTask
	 * throws IllegalStateException.
	 */
	private PollTask task;

	public BlueManager(String address)
	{
		this.client = new BluetoothSppClient(address);
		this.client.setReceiveMode((byte) 1);
		this.task = new PollTask();
	}

	public void disconnect()
	{
		this.client.close();
	}

	public synchronized void setMode(byte mode)
	{
		this.client.setSendMode(mode);
	}

	public void connect(final int resSuc, final int resFail)
	{
		ThreadUtils.EXECUTOR.execute(new Runnable()
		{

			@Override
			public void run()
			{
				boolean result = client.connect();
				LogUtils.debug("MyBlueManager","result = " + result);
				if (result)
				{
					handler.sendEmptyMessage(resSuc);
				}
				else
				{
					handler.sendEmptyMessage(resFail);
				}
			}
		});

	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	public synchronized void send(String sendCmds)
	{
		client.send(sendCmds);
		LogUtils.debug("MyBlueManager", "发送的内容是：" + sendCmds);
	}

	public void startTask()
	{
		task.executeOnExecutor(executor, new String[0]);
	}

	private class PollTask extends AsyncTask<String, String, Integer>
	{
		@Override
		public void onPreExecute()
		{
			cancelled = false;
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			// This first call only starts the client's reader task, so its result is ignored.
			client.receive();
			while (!cancelled)
			{
				if (!client.isConnected())
					return 1;
				// With nothing buffered the loop spins straight back. When data is waiting it
				// pauses 50 ms so more of the reply can arrive before draining.
				if (client.getAvailable() > 0)
				{
					SystemClock.sleep(50L);
					String value = client.receive();
					publishProgress(value);
				}
			}
			return Integer.valueOf(2);
		}

		public void onPostExecute(Integer status)
		{
			if (1 == status)
			{
				LogUtils.debug("MyBlueManager", "连接丢失了");
				handler.sendEmptyMessage(5);
			} else
			{
				LogUtils.debug("MyBlueManager", "停止了");
			}
		}

		@Override
		public void onProgressUpdate(String... progress)
		{
			if (progress[0] != null)
			{
				LogUtils.debug("MyBlueManager", "收到的数据是;" + progress[0].getBytes().length + "...progress[0] = " + progress[0]);
				String str = progress[0];
				String withoutBlank = str.replaceAll(" ", "");
				String normalString = ConvertUtils.hexToAscii(str);
				if ("KBOK".equals(normalString))
				{
					LogUtils.debug("MyBlueManager", "str = " + normalString);
					handler.sendEmptyMessage(6);
				} else if ("RSOK".equals(normalString))
				{
					handler.sendEmptyMessage(8);
				} else if ("DAOK".equals(normalString)){
					handler.sendEmptyMessage(21);
				} else if ("SNOK".equals(normalString)){
					handler.sendEmptyMessage(23);
				} else if (normalString.startsWith("BBOK")){
					Message message = handler.obtainMessage(10);
					// Passes the text after the four-character BBOK prefix.
					message.obj = normalString.substring(4);
					LogUtils.debug("MyBlueManager" , "normalString = " + normalString);
					handler.sendMessage(message);
				}else
				{
					try
					{
						// Ten hex digits make five bytes. Message 3 carries the spaceless hex, and
						// res is computed only for the log, so a parse failure falls into the
						// catch and sends nothing.
						if (withoutBlank.length() == 10)
						{
							String res = "" + HexUtils.bytesToNumber(HexUtils.hexToBytes(withoutBlank), 0);
							LogUtils.debug("MyBlueManager", "res = " + res);
							Message message = handler.obtainMessage(3);
							message.obj = withoutBlank;
							handler.sendMessage(message);
						} 
					} catch (Exception e)
					{
						LogUtils.debug("MyBlueManager", e.toString());
					}

				}
			}
		}
	}

	// 每两个字符作为一组依次发送
	public synchronized void sendHexPairs(String data)
	{
		int pos = 0;
		// Integer division drops an odd final character, so "ABC" sends only "AB".
		for (int i = 0; i < data.length() / 2; i++)
		{
			char ch0 = data.charAt(pos);
			char ch1 = data.charAt(pos + 1);
			String s = "" + ch0 + ch1;

			send(s);
			pos += 2;
			try
			{
				Thread.sleep(50);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void cancel()
	{
		cancelled = true;
		// cancel(true) also interrupts the worker. AsyncTask then calls onCancelled instead of
		// onPostExecute, so neither the stop log nor message 5 follows.
		task.cancel(true);
	}
}
