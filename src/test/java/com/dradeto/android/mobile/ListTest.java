/*
 * Robolectric tests of the list screen. Each test opens listViewActivity with an xpathquery and a
 * tree, taken from the site files or written inline, and idles the main looper so row thumbnails
 * load. It then checks the rows, the intents a row click starts, the cached thumbnails, and how
 * DownloadImagesTask sizes, caches and drops images.
 */
package com.dradeto.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListTest extends GuideHost {

	private listViewActivity open(Intent intent) {
		listViewActivity list = Robolectric.buildActivity(listViewActivity.class, intent).setup().get();
		// Idling delivers the thumbnail tasks' results, so the images are in place when this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	private listViewActivity open(String query) throws IOException {
		return open(new Intent().putExtra("xpathquery", query).putExtra("xmldoc", siteFile("arborescence.xml")));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Intent clickRow(listViewActivity list, int position) {
		ListView listView = (ListView) list.findViewById(R.id.listView1);
		// The row's position also serves as its id.
		listView.performItemClick(listView.getChildAt(position), position, position);
		return shadowOf(list).getNextStartedActivity();
	}

	private File thumbnail(String image) throws Exception {
		// The file name is the sanitized full image URL plus ".jpg", with the image name
		// URL-encoded inside that URL.
		String url = globals.getWebsite() + "images/" + URLEncoder.encode(image, "UTF-8");
		return cached(globals.sanitizeUrl(url) + ".jpg");
	}

	@Test
	public void homeButtonOpensTheListWithRowsAndThumbnails() throws Exception {
		// There is no intent and no cached tree, so the home screen downloads the tree before the
		// button is pressed.
		Krea3MobileActivity home = Robolectric.buildActivity(Krea3MobileActivity.class).setup().get();
		home.findViewById(R.id.imageButton1).performClick();
		listViewActivity list = open(shadowOf(home).getNextStartedActivity());

		assertEquals("Agenda", ((TextView) list.findViewById(R.id.textView1)).getText().toString());
		ListView listView = (ListView) list.findViewById(R.id.listView1);
		assertEquals(3, listView.getCount());
		View fete = listView.getChildAt(0);
		assertEquals("Fête de la crevette", text(fete, R.id.textView1));
		assertEquals("Samedi 26 septembre", text(fete, R.id.textView2));
		assertTrue(thumbnail("fete.jpg").exists());
		BitmapDrawable image = (BitmapDrawable) ((ImageView) fete.findViewById(R.id.imageView2)).getDrawable();
		// The thumbnail is decoded at 80 by 60 pixels.
		assertEquals(80, image.getBitmap().getWidth());
		assertEquals(60, image.getBitmap().getHeight());
		// The third row shows no thumbnail: its image view is GONE.
		assertEquals(View.GONE, listView.getChildAt(2).findViewById(R.id.imageView2).getVisibility());
		assertEquals("Marché du samedi", text(listView.getChildAt(2), R.id.textView1));

		// Globals holds one map per shown row, with keys such as ID, xpathquery and HaveChild; "1"
		// marks a row with children.
		List<HashMap<String, String>> rows = globals.getGlobalList();
		assertEquals(3, rows.size());
		assertEquals("fete-0001", rows.get(0).get("ID"));
		assertEquals("agenda-1/concerts-1", rows.get(1).get("xpathquery"));
		assertEquals("1", rows.get(1).get("HaveChild"));
	}

	@Test
	public void rowsLeadToDeeperListsPagesAndHikes() throws IOException {
		// Row 1 of agenda-1 has children, so clicking it opens another list for its path.
		Intent deeper = clickRow(open("agenda-1"), 1);
		assertEquals(listViewActivity.class.getName(), deeper.getComponent().getClassName());
		assertEquals("agenda-1/concerts-1", deeper.getStringExtra("xpathquery"));
		listViewActivity concerts = open(deeper);
		assertEquals("Concerts", ((TextView) concerts.findViewById(R.id.textView1)).getText().toString());
		assertEquals(2, ((ListView) concerts.findViewById(R.id.listView1)).getCount());

		// A concert row opens the page screen with the row's ID.
		Intent page = clickRow(concerts, 1);
		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("concert-0002", page.getStringExtra("ID"));

		// A hike row passes its ID, path, title and coordinates, all as strings.
		Intent hike = clickRow(open("rando-1"), 0);
		assertEquals(RandoActivity.class.getName(), hike.getComponent().getClassName());
		assertEquals("circuit-0001", hike.getStringExtra("ID"));
		assertEquals("rando-1/circuit-0001", hike.getStringExtra("xpathquery"));
		assertEquals("Circuit des peintres", hike.getStringExtra("title"));
		assertEquals("49", hike.getStringExtra("lat"));
		assertEquals("0", hike.getStringExtra("lon"));
	}

	@Test
	public void homeButtonGoesBackToTheHomeScreen() throws IOException {
		listViewActivity list = open("page-27");
		list.findViewById(R.id.imageButton1).performClick();
		Intent home = shadowOf(list).getNextStartedActivity();
		assertEquals(Krea3MobileActivity.class.getName(), home.getComponent().getClassName());
		// firstScreen "1" is the extra that makes the home screen use its cached tree without
		// asking.
		assertEquals("1", home.getStringExtra("firstScreen"));
	}

	@Test
	public void noTreeShowsNoRows() {
		// as the home screen hands it on when it has no tree
		listViewActivity list = open(new Intent().putExtra("xpathquery", "agenda-1"));
		assertEquals(0, ((ListView) list.findViewById(R.id.listView1)).getCount());
		// Besides showing no rows, the screen tells the user the data is unavailable.
		assertEquals("Données indisponibles", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDirectDateAddsNoRowAndShortIdsOpenTheirPage() {
		// The inline tree has a name, one child element plan and a date; only plan becomes a row.
		listViewActivity list = open(new Intent().putExtra("xpathquery", "page-9").putExtra("xmldoc",
				"<arborescence><page-9><name>Pages</name><plan><name>Plan</name></plan><date>2027</date></page-9></arborescence>"));
		assertEquals(1, ((ListView) list.findViewById(R.id.listView1)).getCount());
		Intent page = clickRow(list, 0);
		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		// The ID of this row is the element name itself.
		assertEquals("plan", page.getStringExtra("ID"));
	}

	@Test
	public void aReusedRowShowsItsOwnTextAndThumbnail() throws IOException {
		ListView listView = (ListView) open("agenda-1").findViewById(R.id.listView1);
		Adapter adapter = listView.getAdapter();
		TextView fresh = (TextView) adapter.getView(0, null, listView).findViewById(R.id.textView1);
		// Row 1's view is passed back as convertView for row 0, so getView must restore everything
		// a fresh view has, including visibility, text size and padding.
		View reused = adapter.getView(0, adapter.getView(1, null, listView), listView);
		assertEquals("Samedi 26 septembre", text(reused, R.id.textView2));
		assertEquals(View.VISIBLE, reused.findViewById(R.id.textView2).getVisibility());
		assertEquals(View.VISIBLE, reused.findViewById(R.id.imageView2).getVisibility());
		TextView name = (TextView) reused.findViewById(R.id.textView1);
		assertEquals(fresh.getTextSize(), name.getTextSize(), 0);
		assertEquals(fresh.getPaddingTop(), name.getPaddingTop());
	}

	@Test
	public void thumbnailNotServedLeavesNoFileAndNoImage() throws Exception {
		ListView listView = (ListView) open("restaurants-5").findViewById(R.id.listView1);
		// The third restaurant's image is not served, so it gets no drawable and no cache file;
		// the first row's image is served and cached.
		assertEquals("Le Petit Mousse", text(listView.getChildAt(2), R.id.textView1));
		assertNull(((ImageView) listView.getChildAt(2).findViewById(R.id.imageView2)).getDrawable());
		assertFalse(thumbnail("absente.jpg").exists());
		assertTrue(thumbnail("bistrot.jpg").exists());
		// the first row's view, with its thumbnail, reused for the row whose image fails
		View reused = listView.getAdapter().getView(2, listView.getChildAt(0), listView);
		// Idling lets the failed task's result reach the reused view, which must then hold no
		// image instead of the first row's.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(((ImageView) reused.findViewById(R.id.imageView2)).getDrawable());
	}

	@Test
	public void sampleSizeAndCachedThumbnails() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		ImageView view = new ImageView(activity);
		view.setTag(globals.getWebsite() + "images/cached.jpg");
		DownloadImagesTask task = new DownloadImagesTask(activity, view, 80, 60, false);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 1600;
		options.outHeight = 1200;
		// Each result equals the larger of the two side ratios. Here 1200/200 = 6 beats 1600/400 =
		// 4. A target equal to the source gives 1. Below, 600/200 = 3 beats 900/400 = 2.25.
		assertEquals(6, task.calculateInSampleSize(options, 400, 200));
		assertEquals(1, task.calculateInSampleSize(options, 1600, 1200));
		options.outWidth = 600;
		options.outHeight = 900;
		assertEquals(3, task.calculateInSampleSize(options, 200, 400));

		// a cached file is used without asking the site, which does not serve it
		File cachedFile = thumbnail("cached.jpg");
		// A site image is copied into the cache under the name built for cached.jpg.
		java.nio.file.Files.copy(new File("stubs/site/images/port.jpg").toPath(), cachedFile.toPath());
		// doInBackground returns the path of the file it found in the cache.
		assertEquals(cachedFile.getPath(), task.doInBackground(view));
		// a download cut off leaves no partial file to be taken for the image later
		cutDownloads();
		view.setTag(globals.getWebsite() + "images/camping.jpg");
		task = new DownloadImagesTask(activity, view, 80, 60, false);
		// With the answer cut off, the task returns null and no file remains under that name.
		assertNull(task.doInBackground(view));
		assertFalse(thumbnail("camping.jpg").exists());
		// Each non-letter character in this URL becomes one underscore: "://" gives "___", the
		// space "_", the slash "_", "?!" gives "__" and "." gives "_".
		assertEquals("http___a_b_c__d_e", globals.sanitizeUrl("http://a b/c?!d.e"));
	}
}
