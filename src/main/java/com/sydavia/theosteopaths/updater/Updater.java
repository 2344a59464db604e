/*
 * Cordova plugin that answers JavaScript calls for updating the web bundle and reporting app
 * details. updateCore turns the given file URI into a path. It checks every zip entry against the
 * cache directory and only then extracts everything there, which is where the app shell looks for
 * www/index.html on its next start. Other actions acknowledge a finished download, clear the
 * WebView cache on the UI thread, or return app id, version, platform and test-mode flag as JSON.
 */
package com.sydavia.theosteopaths.updater;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.sydavia.theosteopaths.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Updater extends CordovaPlugin 
{
	private static final String TAG = "Updater";

	/**
	* Executes the request.
	*
	* This method is called from the WebView thread. To do a non-trivial amount of work, use:
	*     cordova.getThreadPool().execute(runnable);
	*
	* To run on the UI thread, use:
	*     cordova.getActivity().runOnUiThread(runnable);
	*
	* @param action   The action to execute.
	* @param args     The exec() arguments.
	* @param callbackContext   The callback context used when calling back into JavaScript.
	* @return         Whether the action was valid.
	*/
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean retVal = false;
		try 
		{
			// args[0] must be an object with a "file" field; if it is missing, a JSONException
			// lands in the catch below, so execute returns false without calling back.
			if (action.equalsIgnoreCase("updateCore")) 
			{
				String filePath = args.getJSONObject(0).getString("file");
				if(filePath != null && filePath.length() > 0)
				{
					callbackContext.success(updateCore(filePath));
				}
				else
					callbackContext.error("File path cannot be null or empty.");
			} 
			else if (action.equalsIgnoreCase("onDownloadCompleted")) 
			{
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						callbackContext.success();
					}
				});
			}
			else if (action.equalsIgnoreCase("clearWebViewCache")) 
			{
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						webView.clearCache(true);
						callbackContext.success();
					}
				});
			}
			else if (action.equalsIgnoreCase("getAppInfo")) 
			{
				Context ctx = cordova.getActivity();
				String appVersion = ctx.getString(R.string.version);
				String appId = ctx.getString(R.string.appId);
				boolean testMode = ctx.getResources().getBoolean(R.bool.test_mode);
				JSONObject result = new JSONObject();
				result.put("appId", appId);
				result.put("appVersion", appVersion);
				result.put("deviceType", "Android");
				result.put("test_mode", testMode);				
				callbackContext.success(result);
			}
			else
				return false;
			// Reached only for recognised actions; unknown ones leave through the return above.
			retVal = true;
		} 
		catch (Exception e) 
		{
			// Any failure, including a rejected zip entry, is only logged here, and the callback
			// is never answered.
			Log.e(TAG, e.toString());
		}
		return retVal;
	}

	/**
	 * Extract file into cache directory.
	 * @param filePath Path to download zip file.
	 * @return Path of cache directory
	 * @throws ZipException
	 */
	private String updateCore(String filePath) throws ZipException
	{
		Uri uri = Uri.parse(filePath);
		File file = new File(uri.getPath());
		ZipFile zipFile = new ZipFile(file);
		zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
		Context ctx = cordova.getActivity().getApplicationContext();
		String cacheDir = ctx.getCacheDir().getPath();
		// Validation runs before extractAll, so nothing is written when any entry would land
		// outside the cache directory.
		checkEntries(zipFile, cacheDir);
		zipFile.extractAll(cacheDir);
		
		return cacheDir;
	}

	/**
	 * Make sure every entry of the zip file resolves inside the destination directory.
	 */
	private static void checkEntries(ZipFile zipFile, String destDir) throws ZipException
	{
		try
		{
			// The trailing separator keeps the prefix test to real children: with base
			// "/data/cache/", an entry "../x" resolves to "/data/x" and a sibling "/data/cache2/x"
			// also fails.
			String base = new File(destDir).getCanonicalPath() + File.separator;
			List headers = zipFile.getFileHeaders();
			if (headers == null)
				return;
			for (Object header : headers)
			{
				String name = ((FileHeader) header).getFileName();
				String target = new File(destDir, name).getCanonicalPath();
				// The second test lets through an entry that resolves to the directory itself,
				// such as ".".
				if (!target.startsWith(base) && !(target + File.separator).equals(base))
					throw new ZipException("Invalid zip entry: " + name);
			}
		}
		catch (IOException e)
		{
			// Canonicalisation failures are rethrown as ZipException so updateCore's caller
			// handles a single exception type.
			throw new ZipException(e.getMessage());
		}
	}
}
