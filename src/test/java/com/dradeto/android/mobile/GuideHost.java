package com.dradeto.android.mobile;

import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import site.SiteServer;

/**
 * The host's part for every test: the stand-in site served, free disk space registered, and the
 * app's AsyncTasks run in the calling thread, their results delivered when the main looper idles.
 */
public abstract class GuideHost {
	protected Globals globals;
	protected HttpServer site;

	@Before
	public void host() throws IOException {
		globals = (Globals) RuntimeEnvironment.getApplication();
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		site = SiteServer.serve(Uri.parse(globals.getWebsite()).getPort());
	}

	@After
	public void stopSite() {
		site.stop(0);
	}

	/** From now on the site breaks off each answer after its first bytes, as a dropped connection does. */
	protected void cutDownloads() {
		site.removeContext("/");
		site.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(siteFile("arborescence.xml").substring(0, 500).getBytes(StandardCharsets.UTF_8));
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
	}

	protected File cached(String name) {
		return new File(globals.getAppCacheDir(), name);
	}

	protected static String siteFile(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get("stubs/site", path)), StandardCharsets.UTF_8);
	}

	protected File cache(String name, String content, long age) throws IOException {
		File file = cached(name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		file.setLastModified(System.currentTimeMillis() - age);
		return file;
	}
}
