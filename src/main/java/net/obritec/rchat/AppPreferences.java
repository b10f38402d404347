/*
 * Holds two user settings, language and notification sound, kept in a private SharedPreferences
 * file. Instances come only from load, which fills defaults for missing keys. Setters change only
 * the in-memory object until save writes both values back.
 */
package net.obritec.rchat;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

	public static final String APP_PREFS = "APP_PREFS";
	
	private String language;
	private boolean notificationSound;
	
	private AppPreferences(){
		
	}
	
	
	public static AppPreferences load(Context context) {
		AppPreferences prefs = new AppPreferences();
		
		SharedPreferences sprefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		
		// A missing language falls back to "AR", and a missing sound setting falls back to on.
		prefs.language = sprefs.getString("LANGUAGE", "AR");
		prefs.notificationSound = sprefs.getBoolean("NOTIFICATION_SOUND", true);
		
		return prefs;
	}
	
	public void save(Context context){
		SharedPreferences sprefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sprefs.edit();
		
		editor.putString("LANGUAGE", this.language);
		editor.putBoolean("NOTIFICATION_SOUND", this.notificationSound);
		
		// commit writes synchronously, so the values are stored before save returns.
		editor.commit();
	}
	
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean isNotificationSound() {
		return notificationSound;
	}

	public void setNotificationSound(boolean notificationSound) {
		this.notificationSound = notificationSound;
	}
}
