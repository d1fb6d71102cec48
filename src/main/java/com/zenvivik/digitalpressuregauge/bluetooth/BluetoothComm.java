/*
 * Keeps one RFCOMM serial link to a device address and buffers what the device sends. connect()
 * opens the socket and both streams, and write() sends bytes. The first drainBuffer() call after
 * connecting only starts a background ReadTask, which appends each chunk read from the socket to a
 * shared 50 KB buffer. Later calls copy that buffer out and empty it. A one-permit CountingLock
 * guards the buffer between the reader thread and callers, and the connected flag both stops the
 * reader and gates every I/O method.
 */
package com.zenvivik.digitalpressuregauge.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import com.zenvivik.digitalpressuregauge.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BluetoothComm
{
	private static ExecutorService executor = Executors.newCachedThreadPool();
	private static final int sdkVersion = Build.VERSION.SDK_INT;

	private String address;
	/**
	 * Holds bytes read but not yet drained, and bufferLength counts the valid bytes from index 0.
	 */
	private final byte[] readBuffer = new byte[1024 * 50];
	private int bufferLength = 0;
	private volatile boolean connected = false;
	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothSocket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private long totalBytesRead = 0L;
	private long totalBytesWritten = 0L;
	private long connectTime = 0L;
	private long lastStateChange = 0L;
	/**
	 * Set when a ReadTask starts and cleared in its onPostExecute, so drainBuffer does not start a
	 * second reader while one runs.
	 */
	private boolean reading = false;
	/**
	 * One permit makes this a mutex, but it is not reentrant, so a thread holding it must release
	 * it before acquiring again.
	 */
	private final CountingLock lock = new CountingLock(1);
	private boolean pending = false;

	public BluetoothComm(String address)
	{
		this.address = address;
	}

	// 自旋等待直到取得锁
	private void acquire(CountingLock lock)
	{
		while (!lock.tryAcquire())
		{
			SystemClock.sleep(2L);
		}
	}

	private void release(CountingLock lock)
	{
		lock.release();
	}

	/**
	 * Returns the byte count written, -2 if not connected, or -3 if the stream threw, in which
	 * case the link is closed first.
	 */
	protected int write(byte[] data)
	{
		int result = 0;
		if (connected)
		{
			try
			{
				outputStream.write(data);
				totalBytesWritten += data.length;
				result = data.length;
			} catch (IOException e)
			{
				close();
				result = -3;
			}
		} else
		{
			result = -2;
		}
		return result;
	}

	public void close()
	{
		if (connected)
		{
			try
			{
				if (inputStream != null)
					inputStream.close();
				if (outputStream != null)
					outputStream.close();
				if (socket != null)
					socket.close();
				connected = false;
			} catch (IOException e)
			{
				inputStream = null;
				outputStream = null;
				socket = null;
				connected = false;
			} finally
			{
				lastStateChange = System.currentTimeMillis();
			}
		}
	}

	private class ReadTask extends AsyncTask<String, String, Integer>
	{

		@Override
		public void onPreExecute()
		{
			// onPreExecute runs on the thread that starts the task, so reading is already true
			// when drainBuffer returns, and bytes left from an earlier connection are discarded.
			reading = true;
			bufferLength = 0;
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			byte[] buffer = new byte[1024 * 5];
			while (connected)
			{
				int iReadCnt;
				try
				{
					iReadCnt = inputStream.read(buffer);
				} catch (IOException e)
				{
					// 1 means a read failed or the device ended the stream (-1 below), and
					// onPostExecute then closes the whole link. 2 means the loop ended because
					// connected went false.
					return Integer.valueOf(1);
				}
				if (iReadCnt < 0)
					return Integer.valueOf(1);
				LogUtils.verbose("BTSerialComm", "iReadCnt = " + iReadCnt + "...读取的内容：" + new String(buffer,0,iReadCnt));
				acquire(lock);
				totalBytesRead += iReadCnt;
				// 缓冲区将溢出时从头开始写
				if (bufferLength + iReadCnt > readBuffer.length)
				{
					// Undrained bytes are dropped here: with 50000 bytes held and a 5120-byte
					// chunk, 55120 exceeds 51200, so writing restarts at index 0 and the buffer
					// then holds only the new 5120.
					bufferLength = 0;
				}
				for (int i = 0; i < iReadCnt; i++)
				{
					readBuffer[(bufferLength + i)] = buffer[i];
				}
				bufferLength += iReadCnt;
				release(lock);
			}
			return Integer.valueOf(2);
		}

		public void onPostExecute(Integer result)
		{
			reading = false;
			if (1 == result)
			{
				close();
			} else
			{
				try
				{
					// close() drops the stream unclosed when a close call fails, so it may be
					// null here.
					if (inputStream != null)
						inputStream.close();
					inputStream = null;
				} catch (IOException e)
				{
					inputStream = null;
				}
			}
		}
	}

	/**
	 * Replaces any open link, then blocks in socket.connect(), so it must run off the main thread.
	 * Returns false at once if Bluetooth is off.
	 */
	public final boolean connect()
	{
		if (!adapter.isEnabled())
		{
			return false;
		}
		if (connected)
		{
			close();
		}
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// 串口服务(SPP)的标准UUID
		UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		try
		{
			// API 10 and up get an insecure socket, which skips link authentication and
			// encryption.
			if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
			} else
			{
				socket = device.createRfcommSocketToServiceRecord(uuid);
			}
			socket.connect();
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			connected = true;
			connectTime = System.currentTimeMillis();
			return true;
		} catch (IOException e)
		{
			// close() does nothing while connected is false, so the socket made above is closed
			// here.
			try
			{
				if (socket != null)
					socket.close();
			} catch (IOException closeError)
			{
				socket = null;
			}
			close();
			return false;
		} finally
		{
			// This runs after close() in the failure path, so lastStateChange ends at 0 whether or
			// not the connection succeeded.
			lastStateChange = 0L;
		}
	}

	public boolean isConnected()
	{
		return connected;
	}

	public int getAvailable()
	{
		acquire(lock);
		int length = bufferLength;
		release(lock);
		return length;
	}

	// 首次调用时启动读取任务，之后取出并清空缓冲区
	protected final synchronized byte[] drainBuffer()
	{
		byte[] btBufs = null;
		if (connected)
		{
			if (!reading)
			{
				if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
				{
					new ReadTask().executeOnExecutor(executor, new String[0]);
				} else
				{
					new ReadTask().execute(new String[]{""});
				}
			} else
			{
				acquire(lock);
				if (bufferLength > 0)
				{
					btBufs = new byte[bufferLength];
					for (int i = 0; i < bufferLength; i++)
						btBufs[i] = readBuffer[i];
					bufferLength = 0;
					LogUtils.debug("BTSerialComm", "btBufs.length = " + btBufs.length + "....缓冲区读出的结果：" + new String(btBufs));
				}
				release(lock);
			}
		}
		return btBufs;
	}
}
