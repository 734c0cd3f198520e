/*
 * Converts between JSON strings and engine configuration objects. CheckPermission copies the
 * permission list reported by the engine into a JSON array string. SetRtcConfigByJson fills an
 * RtcConfig from an object with a numeric "cid" and a "dispatch" field, which holds a JSON string
 * containing "turnaddrs" (an array of arrays) and "proxyaddrs" (a flat array). Parse errors are
 * caught and printed, so the config keeps every field set before the failure.
 */
package com.netease.wrapper;

import android.content.Context;
import android.util.Log;

import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.RtcConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// RtcConfig helper function.
public class RtcConfigHelper {
	public static String CheckPermission(Context context) {
		// Entries keep their list order in the JSON array; two entries produce a two-element array
		// string.
		List<String> per_info = IRtcEngine.checkPermission(context);
		int size = per_info.size();

		JSONArray permission_json = new JSONArray();
		
		for (int index = 0; index < size; index++) {
			permission_json.put(per_info.get(index));
		}

		String permission_info = permission_json.toString();
		Log.d("permission_info:", permission_info);
		return permission_info;
	}
	
	public static void SetRtcConfigByJson(RtcConfig config, String json) {
		Log.d("RtcConfig Help Json:", json);

		// Both lists are replaced before parsing, so earlier contents are dropped, and a failed
		// parse leaves them empty rather than null.
		config.turn = new ArrayList<>();
		config.proxy = new ArrayList<>();
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			// optLong gives 0 when "cid" is missing or not numeric; the encryption token is then
			// the bytes of its decimal text, e.g. cid 1234 gives the bytes of "1234".
			config.channel = jsonObject.optLong("cid");
			Log.d("RtcConfig turn cid:", Long.toString(config.channel));
			config.encryptToken = Long.toString(config.channel).getBytes();
			config.encrypt_type = 0;
			config.userType = 2;
			config.peerUserType = 2;
			
			String dispatch = jsonObject.optString("dispatch");
			
			// "dispatch" holds a JSON string that is parsed a second time; if it is absent or not
			// valid JSON, this throws JSONException, leaving the channel fields set and both
			// address lists empty.
			JSONObject dispatchObject = new JSONObject(dispatch);
			JSONArray turn_addrs = dispatchObject.optJSONArray("turnaddrs");
			JSONArray proxy_addrs = dispatchObject.optJSONArray("proxyaddrs");
			// Each inner array becomes one list of addresses; inner arrays with no entries add
			// nothing because array_sub_turn stays null, so [["a","b"],[]] yields the single list
			// [a, b].
			for (int array_index = 0; turn_addrs != null && array_index < turn_addrs.length(); array_index++) {
				JSONArray turn_sub_addrs = turn_addrs.optJSONArray(array_index);
				
				List<String> array_sub_turn = null;
				
				for (int array_sub_index = 0; array_sub_index < turn_sub_addrs.length(); array_sub_index++) {
					String array_sub_turn_addr = turn_sub_addrs.optString(array_sub_index);
					Log.d("RtcConfig turn addr:", array_sub_turn_addr);
					if (array_sub_turn == null) {
						array_sub_turn = new ArrayList<>();
					}
					array_sub_turn.add(array_sub_turn_addr);
				}
				if (array_sub_turn != null) {
					config.turn.add(array_sub_turn);
				}
			}

			for (int array_index = 0; proxy_addrs != null && array_index < proxy_addrs.length(); array_index++) {
				// optString converts non-string elements to their string form instead of failing.
				String array_proxy_addr = proxy_addrs.optString(array_index);
				Log.d("RtcConfig proxy addr:", array_proxy_addr);
				config.proxy.add(array_proxy_addr);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
}
