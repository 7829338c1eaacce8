/*
 * Keeps app-wide settings and the on-disk cache that the activities share through the Application
 * object. getAppCacheDir picks external or internal cache storage on its first call and records
 * the choice in storageType, which toClean and autoClean read, so it must have run before them.
 * doBackgroundFiche and downloadJSON fetch page JSON, store it as idPage.xml in that directory and
 * fall back to the stored copy when the network fails. downloadImage stores images under a name
 * built by sanitizeUrl. After downloads, autoClean deletes older jpg files while the cache holds
 * more than 20% of the free space.
 */
package com.dradeto.android.mobile;

import android.app.Application;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Globals extends Application {
	private int globalVariable = 1;
	/**
	 * Shared between activities: any activity that casts getApplication() to Globals reads and
	 * replaces the same list, and setGlobalList keeps the caller's reference rather than a copy.
	 */
	private List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
	private String storageType = null;
	/**
	 * sanitizeUrl replaces each character in this string with an underscore. The field is public
	 * and static, so changing it changes the file names that new image downloads get.
	 */
	public static String unusable = "*+~|<> !?./:";

	/**
	 * The three cache values are used as milliseconds by isUpToDate, which subtracts them from
	 * System.currentTimeMillis().
	 */
	public int getCacheArbo() {
		// cache for arborescence.xml
		return getResources().getInteger(R.integer.cache_arborescence);
	}

	public int getCacheFiche() {
		// cache for the json files
		return getResources().getInteger(R.integer.cache_fiche);
	}

	public int getCacheImages() {
		// cache for images
		return getResources().getInteger(R.integer.cache_images);
	}

	public String getSDCARDDIR() {
		return getResources().getString(R.string.SDCARDDIR);
	}

	public String getWebsite() {
		return getResources().getString(R.string.website);
	}

	public String getArboPath() {
		return getResources().getString(R.string.arborescence_path);
	}

	public String getJsonDir() {
		return getResources().getString(R.string.json_dir);
	}

	public String getAppName() {
		return getResources().getString(R.string.app_name);
	}

	/**
	 * Only type "file" is checked; any other type gives false. The name is resolved inside
	 * getAppCacheDir().
	 */
	public boolean isInCache(String name, String type) {
		boolean retour = false;

		if (type.equals("file")) {
			File file = new File(getAppCacheDir() + "/" + name);
			retour = file.exists();
		}
		return retour;
	}

	/**
	 * A missing file has lastModified 0, so it counts as obsolete, while any type other than
	 * "file" counts as up to date. Example: with TimeCache 3600000, a file written 90 minutes ago
	 * gives now - 3600000 > datetime, so it is obsolete.
	 */
	public boolean isUpToDate(String name, String type, int TimeCache) {
		boolean retour = true;
		if (type.equals("file")) {
			File file = new File(getAppCacheDir() + "/" + name);
			long actualtime = System.currentTimeMillis();
			long datetime = file.lastModified();

			if (actualtime - TimeCache > datetime) {
				Log.v("GLOBALS", "File " + name + " obsolete " + actualtime
						+ "/" + TimeCache + "/" + datetime);
				retour = false;
			} else {
				retour = true;
			}
		}
		return retour;
	}

	/**
	 * Reads the whole cached file with one read into a buffer sized to the file length and decodes
	 * it with the platform default charset. A missing file throws FileNotFoundException from the
	 * stream constructor, which callers catch as IOException.
	 */
	public String getStringFile(String name) throws IOException {
		String filePath = getAppCacheDir() + "/" + name;
		File f = new File(filePath);
		byte[] buffer = new byte[(int) f.length()];
		BufferedInputStream f2 = new BufferedInputStream(new FileInputStream(
				filePath));
		try {
			f2.read(buffer);
		} finally {
			f2.close();
		}
		return new String(buffer);
	}

	/**
	 * Deletes depth first, removing children before their parent, and the first failed delete
	 * stops the walk and returns false. The directory passed in is deleted too, so a caller
	 * clearing the cache directory must recreate it before writing, as DownloadFileAsync does with
	 * mkdirs.
	 */
	public boolean clearCacheDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = clearCacheDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

	public String getAppCacheDir() {
		// Check SD card
		String retour = null;

		// The storage kind is decided once; later calls return the same kind of directory even if
		// the external media state changes, so every cached path points at one place.
		if (storageType == null) {
			String status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_MOUNTED)) { // WE PREFER SDCARD
															// !!
				// Save it in the external cache dir
				File extFilesDir = getExternalCacheDir();
				retour = extFilesDir.toString();
				storageType = "SDCARD";
			} else { // Save it on internal storage: data/data/pkgName/cache
				File intFilesDir = getCacheDir();
				retour = intFilesDir.toString();
				storageType = "PHONE";
			}
		} else {
			if (storageType.equals("SDCARD")) {
				File extFilesDir = getExternalCacheDir();
				retour = extFilesDir.toString();
			}
			if (storageType.equals("PHONE")) {
				File intFilesDir = getCacheDir();
				retour = intFilesDir.toString();
			}
		}
		return retour;
	}

	/**
	 * Needs storageType already set by getAppCacheDir. Returns true only when the cache is on
	 * SDCARD.
	 */
	public boolean toClean() {
		// percent of the available space used by the cache
		long percent;
		long available, used;
		boolean clean = false;
		if (storageType.equals("SDCARD")) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			stat.restat(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			available = (long) stat.getAvailableBlocks()
					* (long) stat.getBlockSize();
			File pathDir = new File(getAppCacheDir());
			used = dirSize(pathDir);
			percent = (used * 100) / available;
			clean = true;
		}
		return clean;
	}

	/**
	 * Needs storageType set by getAppCacheDir. Free space and cache size are measured again after
	 * each entry, so the loop stops as soon as the ratio falls to 20 or below. Example: 300 MB
	 * used against 1000 MB free gives 30, so files are examined; once used drops to 200 MB the
	 * ratio is 20 and the loop ends. Only the first 10000 top-level entries are candidates.
	 */
	public void autoClean() {
		// while the cache uses above 20% of the available space, delete jpg
		// files older than two minutes
		long available = 0, used = 0;
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		if (storageType.equals("SDCARD")) {
			stat = new StatFs(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			stat.restat(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			available = (long) stat.getAvailableBlocks()
					* (long) stat.getBlockSize();
			Log.v("Globals", "Available on SDCARD " + available);
			File pathDir = new File(getAppCacheDir());
			used = dirSize(pathDir);
			Log.v("Globals", "Used on SDCARD " + used);
		} else if (storageType.equals("PHONE")) {
			stat = new StatFs(Environment.getDataDirectory().getPath());
			stat.restat(Environment.getDataDirectory().getPath());
			available = (long) stat.getAvailableBlocks()
					* (long) stat.getBlockSize();
			Log.v("Globals", "Available on PHONE " + available);
			File pathDir = new File(getAppCacheDir());
			used = dirSize(pathDir);
			Log.v("Globals", "Used on PHONE " + used);
		}
		File liste = new File(getAppCacheDir());
		File[] fileList = liste.listFiles();
		long actualtime = System.currentTimeMillis();
		int i = 0;
		while (((used * 100) / available > 20) && (i < 10000)
				&& (i < fileList.length)) {
			String fileName = fileList[i].toString();
			// The extension is whatever follows the last dot of the full path; a path with no dot
			// yields the whole path, which does not match jpg.
			String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
			if (ext.equals("jpg") || ext.equals("JPG")) {
				long datetime = fileList[i].lastModified();
				// Files changed in the last two minutes are kept, so an image that downloadImage
				// has just written before calling this method is not removed at once.
				if (actualtime - 2 * 60 * 1000 > datetime) {
					fileList[i].delete();
					Log.v("Globals", "Delete " + fileList[i].toString());
				}
			}
			i++;
			used = dirSize(new File(getAppCacheDir()));
			stat.restat(storageType.equals("SDCARD") ? Environment.getExternalStorageDirectory()
					.getAbsolutePath() : Environment.getDataDirectory().getPath());
			available = (long) stat.getAvailableBlocks()
					* (long) stat.getBlockSize();
			Log.v("Globals", "Available now " + available);
			Log.v("Globals", "Used  now " + used);

		}
	}

	/**
	 * Walks the tree with an explicit stack and sums the lengths of all non-directory files at any
	 * depth.
	 */
	private long dirSize(File dir) {

		long result = 0;
		Stack<File> dirlist = new Stack<File>();
		dirlist.clear();

		dirlist.push(dir);

		while (!dirlist.isEmpty()) {
			File dirCurrent = dirlist.pop();

			File[] fileList = dirCurrent.listFiles();
			for (int i = 0; i < fileList.length; i++) {

				if (fileList[i].isDirectory())
					dirlist.push(fileList[i]);
				else
					result += fileList[i].length();
			}
		}
		return result;
	}

	public String sanitizeUrl(String toSanitize) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < toSanitize.length(); i++) {
			if (unusable.indexOf(toSanitize.charAt(i)) > -1) {
				sb.append("_");
			} else {
				sb.append(toSanitize.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * inCache comes from the caller, and the stored copy is idPage.xml even though it holds JSON.
	 * A stale or missing copy is fetched again. A fresh copy is parsed from disk, and one that
	 * cannot be read or parsed yields null without a network attempt.
	 */
	public JSONObject doBackgroundFiche(String idPage, String url,
			boolean inCache) {
		JSONObject jsonObject = null;
		if (inCache) {
			Log.v("GLOBALS", "FILE " + idPage + ".json in Cache");
			if (!isUpToDate(idPage + ".xml", "file", getCacheFiche())) {
				jsonObject = downloadJSON(url, idPage);
			} else {
				// load data from cache
				try {
					Log.v("GLOBALS", "Lit le cache " + idPage + ".json in Cache");
					String JSONData = getStringFile(idPage + ".xml");
					Log.v("GLOBALS", "CONTENT JSON CACHE" + JSONData);
					try {
						Log.v("GLOBALS", "Set jsonObject " + idPage
								+ ".json in Cache");
						jsonObject = new JSONObject(JSONData);
						Log.i(PageActivity.class.getName(),
								"Number of entries " + jsonObject.length());

					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			jsonObject = downloadJSON(url, idPage);
		}
		return jsonObject;
	}

	/**
	 * The request address is built from the website and JSON directory resources plus idPage; the
	 * url argument only appears in the log. A non-200 status or a network error returns the stored
	 * copy from giveBackupJSON. A body that fails to parse returns null after running autoClean.
	 */
	private JSONObject downloadJSON(String url, String idPage) {
		Log.v("GLOBALS", "LOAD JSON" + url);
		final String file = getWebsite() + getJsonDir() + idPage + ".json";
		final HttpClient client = new DefaultHttpClient();
		final HttpGet getRequest = new HttpGet(file);
		String JSONData = null;
		JSONObject jsonObject = null;
		try {
			HttpResponse getResponse = client.execute(getRequest);
			final int statusCode = getResponse.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				Log.e("GLOBALS", "Failed to download file");
				return giveBackupJSON(idPage);
			} else {
				final HttpEntity getResponseEntity = getResponse.getEntity();
				// Read the response body
				InputStream inputStream;
				inputStream = getResponseEntity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
				JSONData = builder.toString();
				try {
					jsonObject = new JSONObject(JSONData);
					Log.i(PageActivity.class.getName(),
							"Number of entries " + jsonObject.length());
				} catch (Exception e) {
					e.printStackTrace();
					autoClean();
				}

				// Only a body that parses replaces the cached copy, which stays as the backup.
				if (jsonObject != null) {
					try {
						BufferedWriter out = new BufferedWriter(new FileWriter(
								this.getAppCacheDir() + "/" + idPage + ".xml"));
						out.write(JSONData);
						out.close();
						File verif = new File(this.getAppCacheDir() + "/" + idPage
								+ ".xml");
						// An empty written file is removed so that isInCache does not report it
						// later.
						if (verif.length() < 1) {
							verif.delete();
						}

					} catch (IOException e) {
						System.out.println("Exception ");
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return giveBackupJSON(idPage);
		} catch (IOException e) {
			e.printStackTrace();
			return giveBackupJSON(idPage);
		} finally {
			// Each call makes its own DefaultHttpClient, so its connection manager is shut down on
			// every path, including the early returns.
			client.getConnectionManager().shutdown();
		}
		return jsonObject;
	}

	/**
	 * Returns null when the stored copy is missing, unreadable or not valid JSON.
	 */
	private JSONObject giveBackupJSON(String idPage) {
		JSONObject jsonObject = null;
		Log.v("GLOBALS", "Lit le cache " + idPage + ".json in Cache");
		try {
			String JSONData = getStringFile(idPage + ".xml");
			try {
				jsonObject = new JSONObject(JSONData);
			} catch (Exception e) {
				Log.e("GLOBALS", "Failed to give a json file");
			}
		} catch (IOException e) {
			Log.e("GLOBALS", "Failed to give a json file");
		}
		return jsonObject;
	}

	/**
	 * The target is the sanitized URL plus ".jpg" in the cache directory. A stored file of two
	 * bytes or more is reused without network access.
	 */
	public String downloadImage(String aurl, DownloadImagesTask task) {

		String retour = null;
		try {
			URL url = new URL(aurl);
			String filename = sanitizeUrl(aurl);
			File verif = new File(getAppCacheDir() + "/" + filename + ".jpg");
			boolean exist = verif.exists();
			if (!exist || (verif.length() < 2)) {
				Log.v("DL IMAGE", "Open Connection");
				URLConnection conexion = url.openConnection();
				Log.v("DL IMAGE", "Connect");
				conexion.connect();
				Log.v("DL IMAGE", "Read");
				InputStream input = new BufferedInputStream(url.openStream());
				Log.v("DL IMAGE", "Buffer opened");

				OutputStream output = null;
				boolean copied = false;
				try {
					output = new FileOutputStream(verif);
					int count;
					byte data[] = new byte[1024];
					while ((count = input.read(data)) != -1) {
						// When the task stops running, the copy ends early. copied still becomes
						// true, and the check below deletes the partial file because task.running
						// is false.
						if (task.running) {
							output.write(data, 0, count);
							Log.v("DL IMAGE", "Read data " + task.running);
						} else {
							break;
						}

					}
					output.flush();
					copied = true;
				} finally {
					if (output != null) {
						output.close();
					}
					input.close();
					// A copy cut short by an error is not kept, or later runs would take it as cached.
					if (!copied) {
						verif.delete();
					}
				}
			}

			retour = getAppCacheDir() + "/" + filename + ".jpg";
			verif = new File(retour);
			// A path is returned only while the task is running and the file has content;
			// otherwise the file is deleted and null returned. Each kept image triggers autoClean.
			if (task.running && (verif.length() > 0)) {
				autoClean();
			} else {
				verif.delete();
				retour = null;
			}
		} catch (Exception e) {
			// Any failure, including a malformed URL, gives null.
			retour = null;
		}
		return retour;
	}

	public int getGlobalVariable() {
		return globalVariable;
	}

	public void setGlobalVariable(int globalVariable) {
		this.globalVariable = globalVariable;
	}

	public List<HashMap<String, String>> getGlobalList() {
		return fillMaps;
	}

	public void setGlobalList(List<HashMap<String, String>> Liste) {
		this.fillMaps = Liste;
	}

	@Override
	public void onCreate() {
	}
}
