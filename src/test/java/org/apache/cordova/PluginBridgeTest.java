/*
 * Drives the Updater and ApplicationPreferences plugins through the started activity's
 * CordovaBridge, the same jsExec entry that cordova.js uses. Each test first obtains the bridge
 * secret and then sends a service, an action and JSON arguments. It compares the encoded reply: a
 * status code (S01 for success, F07 or F09 for failures), the callback id and a typed payload.
 * Updater tests build an encrypted zip in the files directory and check what ends up in the cache
 * directory.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.sydavia.theosteopaths.R;
import com.sydavia.theosteopaths.SydaViaAppShell;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Calls the plugins as cordova.js does, through the started app's Cordova bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginBridgeTest
{
	private SydaViaAppShell activity;
	private CordovaBridge bridge;
	/**
	 * Every jsExec call must present this value, or the bridge refuses it.
	 */
	private int secret;

	@Before
	public void start()
	{
		activity = Robolectric.buildActivity(SydaViaAppShell.class).setup().get();
		bridge = activity.appView.bridge;
		// The gap_init prompt is how cordova.js first obtains the secret; the prompt's answer is
		// the secret as decimal text.
		secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
	}

	/** Answers the encoded result without its length, e.g. "S01 cb sOK". */
	private String exec(String service, String action, String args) throws Exception
	{
		String encoded = bridge.jsExec(secret, service, action, "cb", args);
		// The encoded reply begins with its length and a space, for example "10 S01 cb sOK";
		// dropping everything up to the first space leaves "S01 cb sOK".
		return encoded.substring(encoded.indexOf(' ') + 1);
	}

	private File zip(String... names) throws Exception
	{
		File file = new File(activity.getFilesDir(), "update.zip");
		ZipFile zip = new ZipFile(file);
		for (String name : names)
		{
			ZipParameters params = new ZipParameters();
			// Each entry is encrypted with standard zip encryption and holds its own name as its
			// content, so an extracted file can be checked by reading it back.
			params.setEncryptFiles(true);
			params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
			params.setPassword("ZIP_PASSWORD_PLACEHOLDER");
			params.setFileNameInZip(name);
			params.setSourceExternalStream(true);
			zip.addStream(new ByteArrayInputStream(name.getBytes()), params);
		}
		return file;
	}

	// Updater

	@Test
	public void updateCoreExtractsZipIntoCacheDir() throws Exception
	{
		File cache = activity.getCacheDir();
		String args = "[{\"file\":\"" + zip("www/index.html", "www/js/app.js").getPath() + "\"}]";
		// On success the payload is the string "s" followed by the cache directory path the update
		// was unpacked into.
		assertEquals("S01 cb s" + cache.getPath(), exec("Updater", "updateCore", args));
		assertEquals("www/index.html", new String(Files.readAllBytes(new File(cache, "www/index.html").toPath())));
		assertEquals("www/js/app.js", new String(Files.readAllBytes(new File(cache, "www/js/app.js").toPath())));
	}

	@Test
	public void updateCoreRefusesEmptyPathAndEntriesOutsideCacheDir() throws Exception
	{
		assertEquals("F09 cb sFile path cannot be null or empty.", exec("Updater", "updateCore", "[{\"file\":\"\"}]"));

		File cache = activity.getCacheDir();
		// The "../x" entry would resolve to a file beside the cache directory. The checks below
		// require the whole call to fail with nothing written, including the valid www/index.html
		// entry.
		String args = "[{\"file\":\"" + zip("www/index.html", "../x").getPath() + "\"}]";
		assertFalse(exec("Updater", "updateCore", args).startsWith("S"));
		assertFalse(new File(cache.getParentFile(), "x").exists());
		assertFalse(new File(cache, "www/index.html").exists());
	}

	@Test
	public void getAppInfoAnswersResources() throws Exception
	{
		assertEquals("S01 cb {\"appId\":\"" + activity.getString(R.string.appId) + "\",\"appVersion\":\"" + activity.getString(R.string.version)
				+ "\",\"deviceType\":\"Android\",\"test_mode\":" + activity.getResources().getBoolean(R.bool.test_mode) + "}",
				exec("Updater", "getAppInfo", "[]"));
	}

	@Test
	public void uiThreadActionsAnswerOk() throws Exception
	{
		assertEquals("S01 cb sOK", exec("Updater", "onDownloadCompleted", "[]"));
		assertEquals("S01 cb sOK", exec("Updater", "clearWebViewCache", "[]"));
		// clearWebViewCache must clear the web view cache including its disk files, not only the
		// in-memory cache.
		assertTrue(shadowOf(activity.appView).didClearCacheIncludeDiskFiles());
	}

	@Test
	public void unknownActionsAreReportedInvalid() throws Exception
	{
		// An unknown action on a known service is answered with INVALID_ACTION (F07).
		assertEquals("F07 cb sInvalid action", exec("Updater", "update", "[]"));
		assertEquals("F07 cb sInvalid action", exec("ApplicationPreferences", "get", "[]"));
	}

	// ApplicationPreferences

	@Test
	public void setValueThenGetValue() throws Exception
	{
		// The "t" payload is a boolean true. Reading a name that was never set answers an empty
		// string, not an error.
		assertEquals("S01 cb t", exec("ApplicationPreferences", "setValue", "[\"name\",\"Ann\"]"));
		assertEquals("S01 cb sAnn", exec("ApplicationPreferences", "getValue", "[\"name\"]"));
		assertEquals("S01 cb s", exec("ApplicationPreferences", "getValue", "[\"unknown\"]"));
	}

	@Test
	public void trueInAnyCaseIsStoredAsBoolean() throws Exception
	{
		exec("ApplicationPreferences", "setValue", "[\"flag\",\"TRUE\"]");
		// The text "TRUE" is stored as a boolean true rather than a string, yet getValue still
		// answers it as the string "true".
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("flag", false));
		assertEquals("S01 cb strue", exec("ApplicationPreferences", "getValue", "[\"flag\"]"));
	}
}
