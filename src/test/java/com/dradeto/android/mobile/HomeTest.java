/*
 * Robolectric tests of the home screen and the tree cache. Each test launches Krea3MobileActivity
 * against the site GuideHost serves, sometimes after seeding arborescence.xml at a chosen age. It
 * then checks which copy of the tree the six buttons hand to the list screen, the stale-copy
 * question and its answers, download failure, the menu and the Globals cache helpers.
 */
package com.dradeto.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends GuideHost {
	/**
	 * As the tests below assert, an hour-old copy counts as fresh and a two-day-old one as stale.
	 */
	private static final long HOUR = 3600000L;
	private static final long TWO_DAYS = 48 * HOUR;

	private Krea3MobileActivity launch(Intent intent) {
		// setup runs the activity through resume, and with the direct executor the tree download
		// happens inside this call.
		return Robolectric.buildActivity(Krea3MobileActivity.class, intent).setup().get();
	}

	private Intent click(Krea3MobileActivity home, int button) {
		home.findViewById(button).performClick();
		// getNextStartedActivity takes the intent off the queue, so each click is checked against
		// its own intent.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(listViewActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void firstStartDownloadsTheTreeAndButtonsOpenTheirLists() throws IOException {
		Krea3MobileActivity home = launch(null);
		// The first dialog shown is the download progress, already dismissed once setup returns.
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());
		String tree = siteFile("arborescence.xml");
		assertEquals(tree, globals.getStringFile("arborescence.xml"));
		// Queries are paired by index with the buttons below.
		String[] queries = { "agenda-1", "hebergement-1", "restaurants-5", "page-41", "page-27", "rando-1" };
		int[] buttons = { R.id.imageButton1, R.id.imageButton2, R.id.imageButton3, R.id.imageButton4,
				R.id.imageButton5, R.id.imageButton6 };
		for (int i = 0; i < buttons.length; i++) {
			Intent intent = click(home, buttons[i]);
			assertEquals(queries[i], intent.getStringExtra("xpathquery"));
			assertEquals(tree, intent.getStringExtra("xmldoc"));
		}
	}

	@Test
	public void freshCacheOrFirstScreenReadsTheCachedCopy() throws IOException {
		cache("arborescence.xml", "<arborescence>fresh</arborescence>", HOUR);
		assertEquals("<arborescence>fresh</arborescence>",
				click(launch(null), R.id.imageButton1).getStringExtra("xmldoc"));
		cache("arborescence.xml", "<arborescence>old</arborescence>", TWO_DAYS);
		// The firstScreen extra makes the home screen use the two-day-old copy with no question
		// and no download, so no dialog is shown at all.
		Krea3MobileActivity home = launch(new Intent().putExtra("firstScreen", "1"));
		assertEquals("<arborescence>old</arborescence>", click(home, R.id.imageButton1).getStringExtra("xmldoc"));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	private Krea3MobileActivity home;

	/**
	 * Seeds a stale copy, launches the home screen into the field home and returns the update
	 * question; the old copy is still on disk when the question appears.
	 */
	private AlertDialog staleDialog() throws IOException {
		cache("arborescence.xml", "<arborescence>old</arborescence>", TWO_DAYS);
		home = launch(null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Données obsolètes. Mettre à jour maintenant?", shadowOf(dialog).getTitle());
		assertEquals("<arborescence>old</arborescence>", globals.getStringFile("arborescence.xml"));
		return dialog;
	}

	@Test
	public void staleCacheAsksAndNonKeepsTheOldCopy() throws IOException {
		AlertDialog dialog = staleDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper delivers the results posted after the answer.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("<arborescence>old</arborescence>", click(home, R.id.imageButton2).getStringExtra("xmldoc"));
	}

	@Test
	public void staleCacheAsksAndOuiDownloadsAgain() throws IOException {
		AlertDialog dialog = staleDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(siteFile("arborescence.xml"), globals.getStringFile("arborescence.xml"));
		assertEquals(siteFile("arborescence.xml"), click(home, R.id.imageButton2).getStringExtra("xmldoc"));
	}

	@Test
	public void downloadCutOffKeepsTheCachedCopyAndSaysSo() throws IOException {
		AlertDialog dialog = staleDialog();
		// Downloads are cut before the answer, so the download that Oui starts breaks after 500
		// bytes.
		cutDownloads();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Téléchargement impossible, vérifiez votre connexion", ShadowToast.getTextOfLatestToast());
		assertEquals("<arborescence>old</arborescence>", click(home, R.id.imageButton2).getStringExtra("xmldoc"));
		// The partial answer never replaces the cached file.
		assertEquals("<arborescence>old</arborescence>", globals.getStringFile("arborescence.xml"));
	}

	@Test
	public void backKeyClosesTheHomeScreen() {
		Krea3MobileActivity home = launch(null);
		// Both down and up are sent, because the back key acts on a complete press.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}

	@Test
	public void menuRefreshEmptiesTheCacheAndDownloadsAgain() throws IOException {
		cache("arborescence.xml", "<arborescence>fresh</arborescence>", HOUR);
		// A file other than the tree shows that the refresh empties the whole cache, not just the
		// tree.
		File other = cache("other.jpg", "x", HOUR);
		Krea3MobileActivity home = launch(null);
		shadowOf(home).clickMenuItem(R.id.icon);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(other.exists());
		assertEquals(siteFile("arborescence.xml"), globals.getStringFile("arborescence.xml"));
	}

	@Test
	public void menuCreditsOpensTheCreditsScreen() {
		Krea3MobileActivity home = launch(null);
		shadowOf(home).clickMenuItem(R.id.icontext);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(creditsActivity.class.getName(), intent.getComponent().getClassName());
		creditsActivity credits = Robolectric.buildActivity(creditsActivity.class, intent).setup().get();
		// The content frame's first child is the credits layout, and that layout's first child is
		// its title.
		ViewGroup layout = (ViewGroup) ((ViewGroup) credits.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Crédits", ((TextView) layout.getChildAt(0)).getText().toString());
	}

	@Test
	public void siteDownStillOpensHomeAndLists() {
		// With the site down before launch nothing gets cached, yet the home screen opens and its
		// buttons still start the list screen.
		site.stop(0);
		Krea3MobileActivity home = launch(null);
		assertFalse(cached("arborescence.xml").exists());
		assertEquals("rando-1", click(home, R.id.imageButton6).getStringExtra("xpathquery"));
	}

	@Test
	public void cacheRules() throws IOException {
		cache("fresh.xml", "f", HOUR);
		cache("stale.xml", "s", TWO_DAYS);
		// The limit from getCacheArbo is passed as it is; an hour-old file passes it and a
		// two-day-old one does not.
		int day = globals.getCacheArbo();
		assertTrue(globals.isUpToDate("fresh.xml", "file", day));
		assertFalse(globals.isUpToDate("stale.xml", "file", day));
		assertFalse(globals.isUpToDate("missing.xml", "file", day));
		// For the "url" kind the file on disk does not matter: isUpToDate is true and isInCache
		// false, even for the stale file.
		assertTrue(globals.isUpToDate("stale.xml", "url", day));
		assertTrue(globals.isInCache("stale.xml", "file"));
		assertFalse(globals.isInCache("missing.xml", "file"));
		assertFalse(globals.isInCache("stale.xml", "url"));

		File dir = cached("dir");
		new File(dir, "sub").mkdirs();
		cache("dir/sub/a.jpg", "a", 0);
		cache("dir/b.jpg", "b", 0);
		// clearCacheDir removes the nested files, the subfolder and the folder itself, and leaves
		// files outside it.
		assertTrue(globals.clearCacheDir(dir));
		assertFalse(dir.exists());
		assertTrue(cached("fresh.xml").exists());
	}
}
