/*
 * Non-blocking permit counter: tryAcquire takes a permit only when one remains, and release adds
 * one without checking the starting count.
 */
package com.zenvivik.digitalpressuregauge.bluetooth;

public final class CountingLock
{
	private int count = 0;

	public CountingLock(int cnt)
	{
		this.count = cnt;
	}

	public boolean tryAcquire()
	{
		synchronized (this)
		{
			if (this.count > 0)
			{
				this.count -= 1;
				return true;
			}
		}
		return false;
	}

	public void release()
	{
		synchronized (this)
		{
			this.count += 1;
		}
	}
}
