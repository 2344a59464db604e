/*
 * Cordova plugin that reads and writes single entries in the app's default shared preferences.
 * getValue replies with the stored value as text, or an empty string when the key is absent.
 * setValue stores "true"/"false" in any letter case as a boolean and anything else as a string.
 */
package org.apache.cordova.thirdparty;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class ApplicationPreferences extends CordovaPlugin 
{	
	private Activity mActivity;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) 
	{
		boolean retVal = true;
		
		mActivity = cordova.getActivity();
		PluginResult.Status status = PluginResult.Status.OK;		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		
		try 
		{
			if(action.equals("getValue")){
				String key = args.getString(0);
				if (sharedPrefs.contains(key))
				{
					// Reading through getAll lets any stored type be returned; toString turns a
					// boolean into "true" or "false".
					Object obj = sharedPrefs.getAll().get(key);
					callbackContext.sendPluginResult(new PluginResult(status, obj.toString()));
				}
				else
					callbackContext.sendPluginResult(new PluginResult(status, ""));
			}
			else if(action.equals("setValue")){
				String key = args.getString(0);
				String value = args.getString(1);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if("true".equals(value.toLowerCase()) || "false".equals(value.toLowerCase()))
					editor.putBoolean(key, Boolean.parseBoolean(value));
				else
					editor.putString(key, value);
				
				// commit writes synchronously, and its success flag is what JavaScript receives.
				callbackContext.sendPluginResult(new PluginResult(status, editor.commit()));
			}
			else
				retVal = false;
		} 
		catch (Exception e) 
		{
			// Missing arguments or an absent value end here: the error message goes back to
			// JavaScript and execute returns false.
			e.printStackTrace();
			callbackContext.error(e.getMessage());
			retVal = false;
		}
		
		return retVal;
	}
}
