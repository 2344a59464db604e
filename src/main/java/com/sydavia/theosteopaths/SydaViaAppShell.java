/*
 * Starts the Cordova web app, preferring an HTML bundle unpacked under the cache directory's www
 * folder over the packaged start page. Each launch first compares the version stored in the
 * private "settings" preferences with the version string resource and wipes the cached www tree
 * when they differ. The activity also keeps a Cordova callback context that other code can store
 * and read back.
 */
package com.sydavia.theosteopaths;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class SydaViaAppShell extends CordovaActivity 
{
	private CallbackContext mCordovaCallbackContext;

	/**
	 * Initialize cordova activity and load html page.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// This must run before the existence check below, or a cached index.html from an older
		// install could still be loaded.
		checkVersion();

		Context ctx = getApplicationContext();
		// First check if newer version resource exists in Cache directory
		File newIndex = new File(ctx.getCacheDir().getPath() + "/www/index.html");
		if (newIndex.exists())
		{
			// Exists, so load this Html page instead
			super.loadUrl("file:///" + newIndex.getAbsolutePath(), 60 * 1000); // set timeout event to 60 seconds.
		}
		else
		{
			super.loadUrl(Config.getStartUrl(), 60 * 1000);
		}
	}

	public void checkVersion()
	{
		SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		String version = getString(R.string.version);

		// On a first run the stored default is empty, so any non-empty version string triggers the
		// wipe and is then saved.
		if (!prefs.getString("version", "").equals(version)) 
		{
			File newDir = new File(getCacheDir().getPath() + "/www");
			deleteDirectory(newDir);

			prefs.edit().putString("version", version).commit();
		}
	}

	public static void deleteDirectory(File directory) {
		File[] allContents = directory.listFiles();
		if (allContents != null) {
			for (File file : allContents) {
				if(file.isDirectory()) {
					deleteDirectory(file);
				}
				file.delete();
			}
			directory.delete();
		}
	}

	public CallbackContext getCordovaCallbackContext() 
	{
		return mCordovaCallbackContext;
	}

	public void setCordovaCallbackContext(CallbackContext mCordovaCallbackContext) 
	{
		this.mCordovaCallbackContext = mCordovaCallbackContext;
	}
}
