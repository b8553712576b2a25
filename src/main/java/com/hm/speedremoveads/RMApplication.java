package com.hm.speedremoveads;

import OooO00o.OooO00o_2;

import OooO0OO.OooO0O0_2;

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
		final OooO0O0_2 store = OooO0O0_2.OooO00o();
		try {
			// Read the encrypted asset and load its decoded JSON entries into the shared list
			InputStream open = getAssets().open(OooO00o_2.OooO0O0("", ""));
			StringBuffer sb = new StringBuffer();
			if (open != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(open);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				while (true) {
					String readLine = bufferedReader.readLine();
					if (readLine == null) {
						break;
					}
					sb.append(readLine);
				}
				open.close();
			}
			if (!TextUtils.isEmpty(sb.toString())) {
				JSONArray jSONArray = new JSONArray(OooO00o_2.OooO0O0(sb.toString(), OooO00o_2.OooO0O0("", "")));
				for (int i = 0; i < jSONArray.length(); i++) {
					store.OooO00o.add(jSONArray.getString(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		registerActivityLifecycleCallbacks(new OooO0OO.OooO00o_2());
	}
}
