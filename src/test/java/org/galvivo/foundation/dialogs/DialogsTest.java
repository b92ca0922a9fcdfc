/*
 * Checks the dialogs package on top of a Foundation started as Unity does: toasts, alert dialogs,
 * the share chooser, the storage permission, saving to the gallery, and sending media to one app
 * resolved through the package manager. Answers go to the Unity thread. The record helpers add
 * them to results, and answered() runs the Unity thread first, so checks before it see an empty
 * list. Setup sets the FileProvider authority, so shared files get content URIs under the "shared"
 * segment.
 */
package org.galvivo.foundation.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.UnityTestCase;
import org.galvivo.foundation.toasts.ToastsManager;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DialogsTest extends UnityTestCase {
	private static final String AUTHORITY = "org.galvivo.foundation.fileprovider";
	/**
	 * Bytes used as image or file content; saved copies are compared with them byte for byte.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };
	/**
	 * Both permissions are requested together, and checkPermissions needs both of them granted.
	 */
	private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Every answer, as text, in the order the Unity thread delivered it.
	 */
	private final List<String> results = new ArrayList<>();

	@Before
	public void setAuthorities() {
		Foundation.setSharedFileProviderAuthorities(AUTHORITY);
	}

	private void record(Object result) {
		results.add("" + result);
	}

	/**
	 * A failed save gives an empty path, so it is recorded as the result followed by a space, for
	 * example "3 ".
	 */
	private void recordGallery(int result, String path) {
		results.add(result + " " + path);
	}

	/** A file in the shared folder holding the given bytes. */
	private static File writeShared(String name, byte[] bytes) throws Exception {
		// The file is written in the shared folder, so a content URI can be made for it.
		return Files.write(new File(Foundation.getSharedStorage(), name).toPath(), bytes).toFile();
	}

	/** The results the Unity thread got once it has run. */
	private List<String> answered() {
		runUnityThread();
		return results;
	}

	@Test
	public void showTextShowsAShortToast() {
		ToastsManager.showText("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}

	private android.app.AlertDialog showAlert(int buttons) {
		// Each alert reports through record; the dialog shown last is returned so the test can
		// click it.
		AlertDialog.show("Title", "Body", buttons, this::record);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The positive, negative and neutral buttons' labels, "-" for one not shown. */
	private static List<String> labels(android.app.AlertDialog dialog) {
		// A button that is not shown reads as "-", which makes each button set easy to compare.
		List<String> labels = new ArrayList<>();
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
				DialogInterface.BUTTON_NEUTRAL })
			labels.add(dialog.getButton(which).getVisibility() == android.view.View.VISIBLE
					? dialog.getButton(which).getText().toString() : "-");
		return labels;
	}

	@Test
	public void alertShowsItsButtonSetAndAnswersTheClickedButton() {
		android.app.AlertDialog okCancel = showAlert(AlertDialog.BUTTONS_OK_CANCEL);
		assertEquals("Title", shadowOf(okCancel).getTitle().toString());
		assertEquals("Body", shadowOf(okCancel).getMessage().toString());
		// With OK_CANCEL, Cancel sits on the neutral button, not the negative one.
		assertEquals(Arrays.asList("OK", "-", "Cancel"), labels(okCancel));
		// Clicking the neutral button answers 3.
		okCancel.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The click is answered only on the Unity thread, so nothing is recorded yet.
		assertTrue(results.isEmpty());
		assertEquals(Arrays.asList("3"), answered());

		android.app.AlertDialog yesNo = showAlert(AlertDialog.BUTTONS_YES_NO);
		assertEquals(Arrays.asList("Yes", "No", "-"), labels(yesNo));
		yesNo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		android.app.AlertDialog ok = showAlert(AlertDialog.BUTTONS_OK);
		assertEquals(Arrays.asList("OK", "-", "-"), labels(ok));
		ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		android.app.AlertDialog all = showAlert(AlertDialog.BUTTONS_YES_NO_CANCEL);
		assertEquals(Arrays.asList("Yes", "No", "Cancel"), labels(all));
		all.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Answers by button: neutral Cancel gives 3, negative No gives 2, and positive OK or Yes
		// gives 1.
		assertEquals(Arrays.asList("3", "2", "1", "1"), answered());
	}

	@Test
	public void backKeyAnswersPerButtonSet() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		int[] sets = { AlertDialog.BUTTONS_OK, AlertDialog.BUTTONS_OK_CANCEL, AlertDialog.BUTTONS_YES_NO,
				AlertDialog.BUTTONS_YES_NO_CANCEL };
		List<Boolean> showing = new ArrayList<>();
		for (int buttons : sets) {
			android.app.AlertDialog dialog = showAlert(buttons);
			// Back acts as the set's way out. OK alone closes with 1, sets with Cancel close with
			// 3, and YES_NO ignores it and stays showing.
			dialog.dispatchKeyEvent(back);
			showing.add(dialog.isShowing());
		}
		assertEquals(Arrays.asList(false, false, true, false), showing);
		// YES_NO gives no answer for back, so four dialogs give only three answers.
		assertEquals(Arrays.asList("1", "3", "3"), answered());
	}

	/** The chooser started last, answered with resultCode as the system would. */
	private Intent answerChooser(int resultCode) {
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The chooser is answered without data, as only the result code matters to the listener.
		shadowOf(activity).receiveResult(chooser.intent, resultCode, null);
		// The SEND intent that the chooser wraps.
		return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void shareSheetCarriesTextAndAttachmentAndAnswersItsResult() {
		ShareDialog.shareTextAndImageData("Share", "Look", PNG, this::record);
		File shared = new File(Foundation.getSharedStorage(), "shared.png");
		// The image data is written to shared.png in the shared folder before the chooser starts.
		assertTrue(shared.exists());
		Intent send = answerChooser(Activity.RESULT_OK);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("content://" + AUTHORITY + "/shared/shared.png", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		// The file was written by the share, so it is deleted once the result comes back.
		assertFalse(shared.exists());

		ShareDialog.shareTextAndBitmap("Share", "Look", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), this::record);
		assertEquals("content://" + AUTHORITY + "/shared/shared.png",
				answerChooser(Activity.RESULT_CANCELED).getParcelableExtra(Intent.EXTRA_STREAM).toString());

		ShareDialog.shareText("Share", "Just text", this::record);
		Intent text = answerChooser(Activity.RESULT_FIRST_USER);
		assertEquals("text/plain", text.getType());
		assertEquals("Just text", text.getStringExtra(Intent.EXTRA_TEXT));
		// Results by code: RESULT_OK gives 1, RESULT_CANCELED gives 2, and RESULT_FIRST_USER gives
		// 0.
		assertEquals(Arrays.asList("1", "2", "0"), answered());
	}

	@Test
	public void shareOfACallersFileKeepsItAndMissingMediaFallsBackOrFails() throws Exception {
		File clip = writeShared("clip.mp4", PNG);
		ShareDialog.shareTextAndFileAtPath("Share", null, clip.getPath(), "video/mp4", this::record);
		Intent send = answerChooser(Activity.RESULT_OK);
		assertEquals("video/mp4", send.getType());
		// The caller's own file is kept after sharing.
		assertTrue(clip.exists());

		ShareDialog.shareTextAndImageData("Share", "Only text", null, this::record);
		// With null image data the share falls back to plain text, with no stream attached.
		Intent fallback = answerChooser(Activity.RESULT_OK);
		assertEquals("text/plain", fallback.getType());
		assertFalse(fallback.hasExtra(Intent.EXTRA_STREAM));

		ShareDialog.shareTextAndBitmap("Share", null, null, this::record);
		ShareDialog.shareTextAndFileAtPath("Share", "Text", clip.getPath() + ".missing", null, this::record);
		// A null bitmap with null text, and a missing file, start no chooser at all; each answers
		// 3 directly.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList("1", "1", "3", "3"), answered());
	}

	private void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
	}

	@Test
	public void storagePermissionIsCheckedAndRequested() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// READ alone is not enough; WRITE must be granted as well.
		assertFalse(ShareDialog.checkPermissions());
		grantStorage();
		assertTrue(ShareDialog.checkPermissions());
		ShareDialog.requestPermissions(this::record);
		// Once both are granted, no system request is started, and the answer is 1.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList("1"), answered());
	}

	@Test
	public void storagePermissionAnswersAreFoldedIntoOneState() {
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
		ShareDialog.requestPermissions(this::record);
		answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
		ShareDialog.requestPermissions(this::record);
		answerPermissionRequest(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
		ShareDialog.requestPermissions(this::record);
		answerPermissionRequest(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
		// WRITE has no rationale, so it is DENIED (2); READ has one, so it is UNAUTHORIZED (0).
		assertEquals(Arrays.asList("2", "0", "2"), answered());
	}

	private static File pictures(String name) {
		// The public Pictures folder; an empty name gives the folder itself.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
	}

	@Test
	public void imageDataIsSavedToTheGalleryUnderTheGivenName() throws Exception {
		grantStorage();
		ShareDialog.saveImageDataToGallery(PNG, "Game", "shot.png", this::recordGallery);
		File saved = pictures("Game/shot.png");
		// The data goes to Pictures/<album>/<name> unchanged.
		assertArrayEquals(PNG, Files.readAllBytes(saved.toPath()));
		assertEquals(1, answered().size());
		// A successful save answers 1 and a path of the form /external/file/<digits>.
		assertTrue(results.get(0).matches("1 /external/file/\\d+"));
	}

	@Test
	public void bitmapsAndFilesAreSavedUnderGeneratedNames() throws Exception {
		grantStorage();
		File image = writeShared("photo.jpg", PNG);
		File video = writeShared("clip.mp4", new byte[] { 7, 8, 9 });

		// With no album and no name, the bitmap goes straight into Pictures as img_<digits>.png.
		ShareDialog.saveBitmapToGallery(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), null, null, this::recordGallery);
		ShareDialog.saveImageFileToGallery(image.getPath(), "Shots", this::recordGallery);
		ShareDialog.saveVideoFileToGallery(video.getPath(), "Clips", this::recordGallery);
		// The file does not exist, so this save fails and answers "3 ".
		ShareDialog.saveImageFileToGallery(image.getPath() + ".missing.jpg", null, this::recordGallery);

		File[] bitmaps = pictures("").listFiles((dir, name) -> name.matches("img_\\d+\\.png"));
		File[] images = pictures("Shots").listFiles();
		// Videos are saved under Pictures as well, in the given album.
		File[] videos = pictures("Clips").listFiles();
		assertEquals(1, bitmaps.length);
		// Image files keep their source extension with a generated img_ name, and videos get a
		// mov_ name.
		assertTrue(images[0].getName().matches("img_\\d+\\.jpg"));
		assertArrayEquals(PNG, Files.readAllBytes(images[0].toPath()));
		assertTrue(videos[0].getName().matches("mov_\\d+\\.mp4"));
		assertArrayEquals(new byte[] { 7, 8, 9 }, Files.readAllBytes(videos[0].toPath()));
		List<String> got = answered();
		assertEquals(4, got.size());
		for (int i = 0; i < 3; i++)
			assertTrue(got.get(i).matches("1 /external/file/\\d+"));
		assertEquals("3 ", got.get(3));
	}

	@Test
	public void filesNamedWithoutADotAreSavedWithoutAnExtension() throws Exception {
		grantStorage();
		File image = writeShared("photo", PNG);
		File video = writeShared("clip", new byte[] { 7, 8, 9 });

		ShareDialog.saveImageFileToGallery(image.getPath(), "Shots", this::recordGallery);
		ShareDialog.saveVideoFileToGallery(video.getPath(), "Clips", this::recordGallery);

		// A source name without a dot gives a generated name with no extension.
		assertTrue(pictures("Shots").listFiles()[0].getName().matches("img_\\d+"));
		assertTrue(pictures("Clips").listFiles()[0].getName().matches("mov_\\d+"));
		List<String> got = answered();
		assertEquals(2, got.size());
		for (String result : got)
			assertTrue(result.matches("1 /external/file/\\d+"));
	}

	@Test
	public void galleryWithoutStoragePermissionSavesNothing() {
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
		ShareDialog.saveImageDataToGallery(PNG, null, "a.png", this::recordGallery);
		// Read is refused with a rationale and write is granted: nothing is saved, and the answer
		// is 102.
		answerPermissionRequest(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
		ShareDialog.saveImageDataToGallery(PNG, null, "b.png", this::recordGallery);
		// Read is granted and write is refused without a rationale, answering 103; these are the
		// answers that fold to 0 and 2 in the permission test.
		answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
		assertFalse(pictures("a.png").exists());
		assertFalse(pictures("b.png").exists());
		assertEquals(Arrays.asList("102 ", "103 "), answered());
	}

	private void installInstagram() {
		ComponentName share = new ComponentName("com.instagram.android", "com.instagram.share.ShareHandlerActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType("image/*");
			filter.addDataType("video/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);
	}

	@Test
	public void mediaIsSentToInstagramWhenItIsInstalled() throws Exception {
		installInstagram();
		// The shares are sent straight to the registered activity, without a chooser, and report
		// success as a boolean.
		assertTrue(ShareDialog.canShareToInstagram());
		assertTrue(ShareDialog.shareImageDataToInstagram(PNG));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.instagram.share.ShareHandlerActivity", sent.getComponent().getClassName());
		assertEquals("image/*", sent.getType());
		assertEquals("content://" + AUTHORITY + "/shared/shared.png", sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		File clip = writeShared("clip.mp4", PNG);
		assertTrue(ShareDialog.shareBitmapToInstagram(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
		assertTrue(ShareDialog.shareImageFileToInstagram(new File(Foundation.getSharedStorage(), "shared.png").getPath()));
		assertTrue(ShareDialog.shareVideoFileToInstagram(clip.getPath()));
		assertTrue(ShareDialog.shareFileToInstagram(clip, "video/mp4"));
		List<String> types = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
			types.add(intent.getType() + " " + intent.getParcelableExtra(Intent.EXTRA_STREAM));
		// Newest first.
		assertEquals(Arrays.asList("video/mp4 content://" + AUTHORITY + "/shared/clip.mp4",
				"video/* content://" + AUTHORITY + "/shared/clip.mp4",
				"image/* content://" + AUTHORITY + "/shared/shared.png",
				"image/* content://" + AUTHORITY + "/shared/shared.png"), types);

		// Null input or a missing file returns false and starts nothing.
		assertFalse(ShareDialog.shareImageDataToInstagram(null));
		assertFalse(ShareDialog.shareBitmapToInstagram(null));
		assertFalse(ShareDialog.shareVideoFileToInstagram(null));
		assertFalse(ShareDialog.shareImageFileToInstagram(clip.getPath() + ".missing"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void nothingIsSentWhenInstagramIsMissing() {
		// Without a resolvable target every call returns false and nothing is started.
		assertFalse(ShareDialog.canShareToInstagram());
		assertFalse(ShareDialog.shareImageDataToInstagram(PNG));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
