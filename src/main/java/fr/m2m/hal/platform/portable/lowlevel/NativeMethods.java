/*
 * Declares static native entry points for sleeping, timer periods, timer handles, buffer
 * allocation and release, and a native crash, all implemented in the library that the static
 * initializer loads.
 */
package fr.m2m.hal.platform.portable.lowlevel;

import java.nio.ByteBuffer;

public class NativeMethods
{
	
    static
    {
    	// This runs once, when the class is first initialized, so the library is loaded before any
    	// native method can be called; if it cannot be found, class initialization fails with an
    	// UnsatisfiedLinkError.
    	System.loadLibrary("NativeMethods");
    }
 	
	public static native void Sleep(int sleepTimeInMs);
	public static native boolean PeriodBegin(int periodInMs);
	public static native boolean PeriodEnd(int periodInMs);
	public static native long TimerCreate();
	public static native boolean TimerStart(long timer, int time);
	public static native boolean TimerWait(long timer, int timeout);
	public static native boolean TimerCancel(long timer);
	public static native boolean TimerDestroy(long timer);
	public static native ByteBuffer BufferAllocate(int length, boolean useDirectByteBuffer);
	public static native boolean BufferRelease(ByteBuffer buffer);
	
	
	public native static void generateNativeCrash();
}
