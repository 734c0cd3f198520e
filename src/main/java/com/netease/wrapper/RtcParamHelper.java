/*
 * Thin wrappers over RtcParameters: each setter logs the key at debug level and then passes key
 * and value straight through. Two further methods ask RtcParameters whether a key is supported at
 * runtime or is writable.
 */
package com.netease.wrapper;

import android.util.Log;

import com.netease.nrtc.engine.rawapi.RtcParameters;

// RtcParamHelper helper function.
public class RtcParamHelper {
	/**
	 * Each setter logs only the key, not the value.
	 */
	public void setInt(RtcParameters param, String key, int value) {
		Log.d("setInt key :", key);
		param.setInteger(key, value);
	}

	public void setFloat(RtcParameters params, String key, float value) {
		Log.d("setFloat key :", key);
		params.setFloat(key, value);
	}

	public void setString(RtcParameters params, String key, String value) {
		Log.d("setString key :", key);
		params.setString(key, value);
	}

	public void setBoolean(RtcParameters params, String key, boolean value) {
		Log.d("setBoolean key :", key);
		params.setBoolean(key, value);
	}

	public void setObject(RtcParameters params, String key, Object value) {
		Log.d("setObject key :", key);
		params.setObject(key, value);
	}

	/**
	 * Calls a static RtcParameters method, so no params instance is needed to ask about a key
	 * before setting it.
	 */
	public boolean runTimeSupported(String key) {
		return RtcParameters.runtimeSupported(key);
	}
	
	/**
	 * Same static pattern as runTimeSupported, asking about writability instead.
	 */
	public boolean writeSupported(String key) {
		return RtcParameters.writeSupported(key);
	}
}
