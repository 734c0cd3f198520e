/*
 * Static helpers run engine calls on the Android main thread and hand results back to the thread
 * that asked. Each blocking helper first checks whether it is already on the main thread and, if
 * so, calls the engine directly. Otherwise it posts a Runnable to a main-looper Handler, which
 * writes into a one-element array and counts down a latch, while the caller waits on that latch
 * and then reads the array. A static Context field is kept separately through setContext and
 * getContext.
 */
package com.netease.wrapper;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.netease.nrtc.engine.rawapi.IRtcEngine;

import java.util.concurrent.CountDownLatch;

public class NRTCSDK {
	/**
	 * Stays null until setContext is called; getContext returns whatever was stored last.
	 */
	private static Context context_ = null;
	
	public static void setContext(Context context) {
		context_ = context;
	}
	
	public static Context getContext() {
		return context_;
	}
	
	// Creates the engine on the main thread and waits for the result.
	public static boolean MyRunOnUiThread(final String appkey, final String log_path, final Context context){
		
		// A direct call is required here, because blocking the main thread on the latch would stop
		// the looper from ever running the posted task.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			return nrtc_create_rtc_engine(appkey, log_path, context);
		} else {
			android.os.Handler mainThread = new android.os.Handler(Looper.getMainLooper());
			final CountDownLatch latch = new CountDownLatch(1);
			// A one-element array lets the anonymous Runnable write a result back through a final
			// local; false is what gets returned if the wait is interrupted before the task runs.
			final boolean[] create_result = {false};
			mainThread.post(new Runnable() {
				public void run() {
					create_result[0] = NRTCSDK.nrtc_create_rtc_engine(appkey, log_path, context);
					// Counting down after the write makes the stored result visible to the waiting
					// thread once await returns.
					latch.countDown();
				}
			});
			
			try {
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return create_result[0];
		}
	}

	/**
	 * Implemented in native code; MyRunOnUiThread is the wrapper that makes sure it runs on the
	 * main thread.
	 */
	public native static boolean nrtc_create_rtc_engine(String appkey, String log_path, Context context);
	

	public static void SetSpeakerOnUiThread(final IRtcEngine engine, final boolean speak_on){
		// Posts even when already on the main thread, so the method returns before the speaker
		// setting is applied.
		android.os.Handler mainThread = new android.os.Handler(Looper.getMainLooper());
		mainThread.post(new Runnable() {
			public void run() {
				engine.setSpeakerphoneOn(speak_on);
			}
		});
	}
		
	public static boolean GetSpeakerOnUiThread(final IRtcEngine engine){
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			return engine.isSpeakerphoneOn();
		} else {
			android.os.Handler mainThread = new android.os.Handler(Looper.getMainLooper());
			final CountDownLatch latch = new CountDownLatch(1);
			final boolean[] speak_on = {false};
			mainThread.post(new Runnable() {
				public void run() {
					speak_on[0] = engine.isSpeakerphoneOn();
					latch.countDown();
				}
			});
			
			try {
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return speak_on[0];
		}
	}

	public static int LeaveChannelOnUiThread(final IRtcEngine engine){
		Log.i("Leave Channel:", "LeaveChannelOnUiThread");
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			return engine.leaveChannel();
		} else {
			android.os.Handler mainThread = new android.os.Handler(Looper.getMainLooper());
			final CountDownLatch latch = new CountDownLatch(1);
			// Starts at 1, so an interrupted wait returns 1 instead of a value from leaveChannel.
			final int[] leave_result = {1};
			mainThread.post(new Runnable() {
				public void run() {					
					leave_result[0] = engine.leaveChannel();
					latch.countDown();
				}
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return leave_result[0];
		}
	}
}
