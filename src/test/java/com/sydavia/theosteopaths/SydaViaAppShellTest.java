/*
 * Checks which page the app shell loads on start, depending on the version stored under "version"
 * in the "settings" preferences and on an update page in the cache directory. On a first start the
 * bundled asset page loads and the current version is recorded. When the stored version matches
 * the current one, the cached update page is loaded instead. When it differs, the cached www
 * directory is deleted and the bundled page loads again.
 */
package com.sydavia.theosteopaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SydaViaAppShellTest
{
	private final Context ctx = RuntimeEnvironment.getApplication();

	private String start()
	{
		// setup() runs the activity through create, start and resume, so the web view has already
		// been asked to load its page when its URL is read.
		SydaViaAppShell activity = Robolectric.buildActivity(SydaViaAppShell.class).setup().get();
		// CordovaActivity gives its web view the id 100
		return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
	}

	private SharedPreferences settings()
	{
		return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private File writeUpdate() throws Exception
	{
		File index = new File(ctx.getCacheDir(), "www/index.html");
		// A fresh cache directory has no www folder, so the parent must be created before the
		// writer can open the file.
		index.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(index)) { writer.write("<html></html>"); }
		return index;
	}

	@Test
	public void firstStartLoadsBundledPageAndStoresVersion()
	{
		assertEquals("file:///android_asset/www/index.html", start());
		assertEquals(ctx.getString(R.string.version), settings().getString("version", null));
	}

	@Test
	public void startWithSameVersionLoadsUpdate() throws Exception
	{
		settings().edit().putString("version", ctx.getString(R.string.version)).commit();
		File index = writeUpdate();
		assertEquals("file:///" + index.getAbsolutePath(), start());
	}

	@Test
	public void startWithOlderVersionDeletesUpdate() throws Exception
	{
		settings().edit().putString("version", "0.0.1").commit();
		File index = writeUpdate();
		assertEquals("file:///android_asset/www/index.html", start());
		assertFalse(index.getParentFile().exists());
	}
}
