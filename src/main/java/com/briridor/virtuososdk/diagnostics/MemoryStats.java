package com.briridor.virtuososdk.diagnostics;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import app.clock.Logger;

/**
 * Provides an interface to information as to system and memory usage for the host
 */
public final class MemoryStats {
	private int  processMemoryClass = 0;		// The large memory class of this process in Mb, useful for diagnostic purposes
	private long totalMemory = 0L;				// The total memory Kb on the device, -1 where it cannot be obtained
	private long availableMemory = 0L;			// The memory in Kb currently available on this device
	
	/**
	 * Create new memory stats, populated from the given context.
	 * 
	 * @see #refresh(Context)
	 */
	public MemoryStats(Context context) 
	{
		//The runtime values are not stored; the memory free and used WILL always vary,
		//so they are read each time they are requested
		Runtime.getRuntime();
		
		// Fields start at zero, so if this first refresh fails they read 0 until a later refresh
		// succeeds.
		refresh(context);
	}
	
	public long getAvailableMemory() {
		return availableMemory;
	}
	public long getTotalMemory() {
		return totalMemory;
	}

	public long getUsedMemory() {
		// With total at -1 the used memory is unknown, so -1 is returned as well.
		if (getTotalMemory() < 0)
			return -1L;
		return (getTotalMemory() - getAvailableMemory());
	}
	public long getRuntimeFreeKb() {
		// Bytes become Kb by integer division, so 1536 bytes reads as 1.
		return (Runtime.getRuntime().freeMemory()/1024);
	}
	public long getRuntimeMaxKb() {
		return (Runtime.getRuntime().maxMemory()/1024);
	}
	public long getRuntimeTotalKb() {
		return (Runtime.getRuntime().totalMemory()/1024);
	}
	public int getProcessMemoryClass() {
		return processMemoryClass;
	}
	/**
	 * Refresh the memory values in this object. Call this method after a significant
	 * amount of memory activity if more up to date values are required.
	 * 
	 * @see #getAvailableMemory()
	 * @see #getRuntimeFreeKb()
	 * @see #getUsedMemory()
	 */
    public void refresh(Context context) {
		// Any failure is only logged; fields assigned before it keep their new values and the rest
		// keep their old ones.
		try
		{
	        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        activityManager.getMemoryInfo(mi);

			//Get the large memory class of this process
			processMemoryClass = activityManager.getLargeMemoryClass();

			// MemoryInfo.totalMem exists only from API 16.
			if (Build.VERSION.SDK_INT < 16)
				//prior to version 16 we cannot obtain total mem.
				totalMemory = -1L;
			else
				totalMemory = mi.totalMem/1024;
	        availableMemory = mi.availMem/1024;
		}
		catch (Exception e) {
            if (Logger.isLoggable(3))
    			Logger.debug("This exception [%s] was gracefully handled and is being logged for tracking purposes.", e.getClass().getCanonicalName()); 
		}
		
    }
	@Override
	public String toString() {
		// Runtime figures are read at this call, the others come from the last refresh.
		StringBuilder sb = new StringBuilder();
		sb.append("{ ");
		sb.append("\"runtimeFreeKb\": ").append(getRuntimeFreeKb()).append(", ");
		sb.append("\"runtimeAvailableKb\": ").append(getRuntimeTotalKb()).append(", ");
		sb.append("\"runtimeMaxKb\": ").append(getRuntimeMaxKb()).append(", ");
		sb.append("\"totalMem\": ").append(getTotalMemory()).append(", ");
		sb.append("\"freeMem\": ").append(getAvailableMemory()).append(", ");
		sb.append("\"used\": ").append(getUsedMemory()).append(", ");
		sb.append("\"process maxMb\": ").append(getProcessMemoryClass()).append(", ");
		sb.append("}");
		return sb.toString();
	}

}
