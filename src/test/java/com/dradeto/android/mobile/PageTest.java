/*
 * Drives the page screen, the image gallery and the page cache under Robolectric, against the site
 * and globals reached through GuideHost. Each screen is built from an Intent that carries the page
 * id. The main looper is then idled so that posted work and its results land before the asserts. A
 * click or swipe is checked through the next Intent the activity started, and no second screen is
 * opened. Some tests swap the AsyncTask executor for a queue, so background work runs only when
 * runQueued drains it; this lets them pause, resume or destroy screens while loading is still
 * pending.
 */
package com.dradeto.android.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PageTest extends GuideHost {

	/**
	 * Builds and sets up a PageActivity for the id under the "ID" extra, then idles the main
	 * looper so the work that setup posted has run before the caller asserts.
	 */
	private PageActivity open(String id) {
		PageActivity page = Robolectric.buildActivity(PageActivity.class, new Intent().putExtra("ID", id))
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	/** The list of the part, as the list screen leaves it in Globals. */
	private void listed(String... ids) {
		// Each row holds only the "ID" key, and the order of the ids is the order that the
		// previous and next buttons walk.
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (String id : ids) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("ID", id);
			rows.add(row);
		}
		globals.setGlobalList(rows);
	}

	/**
	 * Clicks, idles the looper, then returns the Intent the click started, or null if it started
	 * none; each call takes one started Intent off the queue, so the next call sees only its own.
	 */
	private static Intent click(PageActivity page, int button) {
		page.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(page).getNextStartedActivity();
	}

	@Test
	public void pageFromAListRowShowsItsContentAndContacts() throws IOException {
		// Opens the list for the xpath query over the site's tree file, clicks the first row and
		// replays the Intent that click started, so the page gets exactly the extras the list
		// passes.
		listViewActivity list = Robolectric.buildActivity(listViewActivity.class, new Intent()
				.putExtra("xpathquery", "hebergement-1/hotels-1").putExtra("xmldoc", siteFile("arborescence.xml")))
				.setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		PageActivity page = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Hôtel du Port", ((TextView) page.findViewById(R.id.textView1)).getText().toString());
		assertTrue(shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data
				.contains("Chambres avec vue"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.relativeLayout1).getVisibility());
		assertEquals("1/1", ((TextView) page.findViewById(R.id.textView2)).getText().toString());
		assertNotNull(((android.widget.ImageButton) page.findViewById(R.id.imageButton8)).getDrawable());
		// Opening the page leaves its fiche on disk under the id plus ".xml".
		assertTrue(cached("hotel-0001.xml").exists());

		// With one link of each kind, each contact button starts its Intent at once; the mail
		// Intent comes wrapped in another one, so the addresses are read from the inner Intent
		// under EXTRA_INTENT.
		assertEquals("tel:0231000001", click(page, R.id.imageButton5).getData().toString());
		Intent mail = click(page, R.id.imageButton6).getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "contact@hotel-du-port.example", "" },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("http://hotel-du-port.example/", click(page, R.id.imageButton7).getData().toString());
		// The map button passes the coordinates on as strings with five decimals, along with the
		// page title.
		Intent map = click(page, R.id.imageButton10);
		assertEquals(cartoActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("49.41950", map.getStringExtra("lat"));
		assertEquals("0.23310", map.getStringExtra("lon"));
		assertEquals("Hôtel du Port", map.getStringExtra("title"));
		Intent gallery = click(page, R.id.imageButton8);
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals("hotel-0001", gallery.getStringExtra("idPage"));
	}

	/**
	 * Clicks a button that has several links and returns the latest dialog, cast to AlertDialog,
	 * for its rows to be read or clicked.
	 */
	private static AlertDialog contextMenu(PageActivity page, int button) {
		page.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The text of the menu row at index, read from the adapter of the dialog's list.
	 */
	private static String item(AlertDialog menu, int index) {
		return menu.getListView().getAdapter().getItem(index).toString();
	}

	@Test
	public void severalLinksOfAKindOpenAContextMenu() {
		PageActivity page = open("office-0001");
		AlertDialog phones = contextMenu(page, R.id.imageButton5);
		// Three rows: the two phone numbers first, then a closing entry last.
		assertEquals(3, phones.getListView().getAdapter().getCount());
		assertEquals("0231892330", item(phones, 0));
		assertEquals("Fermer", item(phones, 2));
		// Choosing row 1 places a call with ACTION_CALL to the second number.
		shadowOf(phones).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0231892331", call.getData().toString());

		AlertDialog mails = contextMenu(page, R.id.imageButton6);
		assertEquals("info@office.example", item(mails, 0));
		assertEquals("groupes@office.example", item(mails, 1));
		AlertDialog sites = contextMenu(page, R.id.imageButton7);
		assertEquals("http://office.example/", item(sites, 0));
		shadowOf(sites).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://office.example/agenda", shadowOf(page).getNextStartedActivity().getData().toString());
	}

	@Test
	public void galleryPagesThroughThePageImages() {
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
				new Intent().putExtra("idPage", "port-0001")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewpager);
		View left = gallery.findViewById(R.id.GalleryLeft);
		View right = gallery.findViewById(R.id.GalleryRight);
		// port-0001 has three images; the left arrow is hidden on the first image, the right arrow
		// on the last, and each arrow click moves the pager by one page.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		right.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, left.getVisibility());
		right.performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.GONE, right.getVisibility());
		left.performClick();
		assertEquals(1, pager.getCurrentItem());
		left.performClick();
		// the pages out of reach are taken out of the pager
		assertEquals(2, pager.getChildCount());
		// Each downloaded image is cached under its sanitized URL with ".jpg" appended.
		assertTrue(cached(globals.sanitizeUrl(globals.getWebsite() + "images/clocher.jpg") + ".jpg").exists());
	}

	/**
	 * Background tasks handed to the overridden AsyncTask executor wait here, in the order they
	 * arrived, instead of running.
	 */
	private final List<Runnable> queued = new ArrayList<Runnable>();

	/** Runs the queued background work, then delivers its results. */
	private void runQueued() {
		// If running a task queues another, the loop runs that one too; only then is the looper
		// idled to deliver the results on the main thread.
		while (!queued.isEmpty()) {
			queued.remove(0).run();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void imagesPausedWhileLoadingLoadOnReturn() {
		// From here on, every AsyncTask goes into queued, so both screens finish setup with their
		// loading still pending.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		ActivityController<PageActivity> page = Robolectric.buildActivity(PageActivity.class,
				new Intent().putExtra("ID", "hotel-0001")).setup();
		ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class,
				new Intent().putExtra("idPage", "port-0001")).setup();
		// The first drain runs the work started at setup, and the second runs while both screens
		// are paused; after the resume, the progress bar must be gone and every image shown.
		runQueued();
		page.pause();
		gallery.pause();
		runQueued();
		page.resume();
		gallery.resume();
		runQueued();
		assertEquals(View.GONE, page.get().findViewById(R.id.progressBar1).getVisibility());
		ViewPager pager = (ViewPager) gallery.get().findViewById(R.id.viewpager);
		// Child 1 of each pager page holds the image.
		for (int i = 0; i < pager.getChildCount(); i++) {
			assertNotNull(((ImageView) ((ViewGroup) pager.getChildAt(i)).getChildAt(1)).getDrawable());
		}
	}

	@Test
	public void closedWhileLoadingLeavesNoDialogShowing() {
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		ActivityController<PageActivity> page = Robolectric.buildActivity(PageActivity.class,
				new Intent().putExtra("ID", "musee-0001")).setup();
		// Read right after setup, the latest dialog is the page's loading dialog; it must be taken
		// before the gallery opens its own.
		Dialog pageDialog = ShadowDialog.getLatestDialog();
		ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class,
				new Intent().putExtra("idPage", "eglise-0001")).setup();
		Dialog galleryDialog = ShadowDialog.getLatestDialog();
		assertTrue(pageDialog.isShowing() && galleryDialog.isShowing());
		// Destroying a screen while its loading is still queued must dismiss its dialog; the drain
		// that follows then delivers results to destroyed screens.
		page.pause().stop().destroy();
		gallery.pause().stop().destroy();
		assertFalse(pageDialog.isShowing());
		assertFalse(galleryDialog.isShowing());
		runQueued();
	}

	@Test
	public void pageWithoutLinksOrCoordsHidesTheirButtons() {
		// concert-0001 has no phone, mail, site or coordinates, so each of the four buttons is
		// gone.
		PageActivity page = open("concert-0001");
		for (int button : new int[] { R.id.imageButton5, R.id.imageButton6, R.id.imageButton7, R.id.imageButton10 }) {
			assertEquals(View.GONE, page.findViewById(button).getVisibility());
		}
	}

	@Test
	public void previousAndNextOpenSiblingsAndWrapRound() {
		// The list order is port, eglise, musee: from eglise, next (imageButton4) gives musee and
		// previous (imageButton3) gives port, and from musee, next wraps round to port.
		listed("port-0001", "eglise-0001", "musee-0001");
		PageActivity page = open("eglise-0001");
		assertEquals("musee-0001", click(page, R.id.imageButton4).getStringExtra("ID"));
		assertEquals("port-0001", click(page, R.id.imageButton3).getStringExtra("ID"));
		page = open("musee-0001");
		assertEquals("port-0001", click(page, R.id.imageButton4).getStringExtra("ID"));
		assertEquals("eglise-0001", click(page, R.id.imageButton3).getStringExtra("ID"));
		// A swipe from right to left (x 400 to 50) opens the next page, and a swipe from left to
		// right opens the previous one.
		swipe(page, 400, 50);
		assertEquals("port-0001", shadowOf(page).getNextStartedActivity().getStringExtra("ID"));
		swipe(page, 50, 400);
		assertEquals("eglise-0001", shadowOf(page).getNextStartedActivity().getStringExtra("ID"));

		// With a single row there is no sibling, so both arrows are hidden.
		listed("port-0001");
		page = open("port-0001");
		assertEquals(View.GONE, page.findViewById(R.id.imageButton3).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.imageButton4).getVisibility());
	}

	/**
	 * Sends a down, a move at the midpoint and an up, 20 ms apart and all at y 300, so the page's
	 * gesture handling sees a horizontal stroke from fromX to toX.
	 */
	private static void swipe(PageActivity page, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void endOfAPhoneCallReopensThePage() {
		PageActivity page = open("bistrot-0001");
		TelephonyManager telephony = page.getSystemService(TelephonyManager.class);
		// Going off hook and then back to idle makes the page start itself again with its own id.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Intent reopened = shadowOf(page).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), reopened.getComponent().getClassName());
		assertEquals("bistrot-0001", reopened.getStringExtra("ID"));
	}

	@Test
	public void pageNeitherServedNorCachedOpens() {
		// pratique-0001 is neither served nor cached, yet the page still opens, with an empty
		// title.
		PageActivity page = open("pratique-0001");
		assertEquals("", ((TextView) page.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void ficheCacheAndBackup() throws Exception {
		String url = "unused";
		// a fresh copy is read without a download
		cache("port-0001.xml", "{\"content\":{\"title\":\"fresh\"}}", 0);
		assertEquals("fresh", title(globals.doBackgroundFiche("port-0001", url, true)));
		// a stale copy is downloaded again
		cache("port-0001.xml", "{\"content\":{\"title\":\"stale\"}}", 2 * globals.getCacheFiche());
		assertEquals("Le Vieux Port", title(globals.doBackgroundFiche("port-0001", url, true)));
		// The download replaces the cached file; both sides are parsed first, so differences in
		// spacing don't count.
		assertEquals(new JSONObject(siteFile("json/port-0001.json")).toString(),
				new JSONObject(globals.getStringFile("port-0001.xml")).toString());
		// the site fails: the backup copy
		cache("port-0001.xml", "{\"content\":{\"title\":\"backup\"}}", 2 * globals.getCacheFiche());
		// a reply that isn't JSON, such as a Wi-Fi portal's page, doesn't replace the backup copy
		site.removeContext("/");
		// From now on the site answers every path with a 200 and a six-byte HTML body.
		site.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("<html>".getBytes());
			exchange.close();
		});
		// That reply gives null while the site is up; once the site is stopped, the backup copy is
		// returned.
		assertNull(globals.doBackgroundFiche("port-0001", url, true));
		site.stop(0);
		assertEquals("backup", title(globals.doBackgroundFiche("port-0001", url, true)));
		// With the site stopped and the last argument false, a page gives null.
		assertNull(globals.doBackgroundFiche("eglise-0001", url, false));
	}

	private static String title(JSONObject fiche) throws Exception {
		return fiche.getJSONObject("content").getString("title");
	}

	@Test
	public void gestureFilterDirections() {
		final List<Integer> swipes = new ArrayList<Integer>();
		// The listener records each swipe's direction and records 0 for a double tap.
		GestureFilter filter = new GestureFilter(open("concert-0002"), new GestureFilter.SimpleGestureListener() {
			public void onSwipe(int direction) {
				swipes.add(direction);
			}

			public void onDoubleTap() {
				swipes.add(0);
			}
		});
		// Each pair is the x and y offset of the fling's end from (400, 400), and the velocity is
		// ten times the offset: up, down, left, right, then a small 30 by 10 move that yields no
		// swipe, so the trailing 0 comes from the double tap.
		float[][] flings = { { 0, -300 }, { 0, 300 }, { -300, 0 }, { 300, 0 }, { 30, 10 } };
		for (float[] fling : flings) {
			filter.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 400, 0),
					MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 400 + fling[0], 400 + fling[1], 0), fling[0] * 10,
					fling[1] * 10);
		}
		filter.onDoubleTap(null);
		assertEquals(java.util.Arrays.asList(1, 2, 3, 4, 0), swipes);
	}
}
