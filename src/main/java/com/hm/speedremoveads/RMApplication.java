package com.hm.speedremoveads;

import OooO00o.StringDecoder;

import OooO0OO.BlockedActivities;
import OooO0OO.BlockedActivityFinisher;

import android.text.TextUtils;

import com.safedk.android.SafeDKApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;

public class RMApplication extends SafeDKApplication
{
	@Override
	public final void onCreate()
	{
		super.onCreate();
		final BlockedActivities store = BlockedActivities.getInstance();
		try {
			// Read the encrypted asset and load its decoded JSON entries into the shared list
			InputStream input = getAssets().open(StringDecoder.decode("", ""));
			StringBuffer sb = new StringBuffer();
			if (input != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));
				while (true) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					sb.append(line);
				}
				input.close();
			}
			if (!TextUtils.isEmpty(sb.toString())) {
				JSONArray entries = new JSONArray(StringDecoder.decode(sb.toString(), StringDecoder.decode("", "")));
				for (int i = 0; i < entries.length(); i++) {
					store.classNames.add(entries.getString(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		registerActivityLifecycleCallbacks(new BlockedActivityFinisher());
	}
}
