/*
 * Reschedules the periodic background update check: it cancels the existing alarm for
 * ServerDownloadService and, if "pref_check_for_updates" is on, sets a new inexact repeating alarm
 * whose first run is 30 seconds later. The interval comes from "pref_check_every" while no update
 * is known, and is one day once the "fileInfo" preferences hold an updateZipName.
 */
package com.lanrolin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class SetAlarmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// cancel the previous alarm
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, ServerDownloadService.class);
		i.putExtra("showUpdateNotification", true);
		// Extras are not part of intent equality, so this PendingIntent matches the one from an
		// earlier call and cancel removes that alarm.
		PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
		mgr.cancel(pi);
		
		// if the setting "check for updates" is false 
		// we don't want to schedule new checks
		SharedPreferences settingPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences fileInfoPrefs = context.getSharedPreferences("fileInfo", Context.MODE_PRIVATE);
		if(settingPrefs.getBoolean("pref_check_for_updates", false)){
			long interval;
			if(fileInfoPrefs.getString("updateZipName", "").equals("")){
				// there is no update yet, so we reschedule another check
				String intervalstr = settingPrefs.getString("pref_check_every", "5h");
				if(intervalstr.equals("1h")) interval = AlarmManager.INTERVAL_HOUR;
				else if(intervalstr.equals("3h")) interval = AlarmManager.INTERVAL_HOUR*3;
				else if(intervalstr.equals("6h")) interval = AlarmManager.INTERVAL_HOUR*6;
				else if(intervalstr.equals("12h")) interval = AlarmManager.INTERVAL_HALF_DAY;
				else if(intervalstr.equals("1d")) interval = AlarmManager.INTERVAL_DAY;
				else interval = AlarmManager.INTERVAL_DAY*3;
			} else{
				interval = AlarmManager.INTERVAL_DAY;
			}
			// ELAPSED_REALTIME does not wake the device; a check due while it sleeps runs when it
			// next wakes.
			mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 
					SystemClock.elapsedRealtime() + 30000L, 
					interval,
					pi);
		}
	}

}
