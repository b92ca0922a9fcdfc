/*
 * Tests VideoRecorderHelper's start, add-frame and stop calls against shadows whose encoder passes
 * RGB bytes straight through to the output file. As a result, the file holds each frame's bytes,
 * in the order the frames were added. Frames are 4x2 pixels: frame() builds 24 raw RGB bytes, and
 * png() builds a one-colour PNG that the helper must decode to the same layout. The @After stop
 * ends any recording a test leaves open, because a second start is refused while one is running.
 */
package org.galvivo.foundation.video;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.UnityTestCase;
import org.junit.After;
import org.junit.Test;

public class VideoRecorderHelperTest extends UnityTestCase {

	@After
	public void stop() {
		VideoRecorderHelper.stopRecording();
	}

	/**
	 * Fills the 24 bytes with first, first + 1, ..., first + 23; for example, frame(100) runs from
	 * 100 to 123, each cast to a byte.
	 */
	private static byte[] frame(int first) {
		byte[] rgb = new byte[24];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = (byte) (first + i);
		return rgb;
	}

	/**
	 * PNG is lossless, so every decoded pixel equals color.
	 */
	private static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void framesAreRecordedToAFinishedFileInOrder() throws Exception {
		File old = new File(Foundation.getSharedStorage(), "video.mp4");
		Files.write(old.toPath(), new byte[] { 9, 9, 9 });
		// With a null path the helper records to video.mp4 in shared storage; the final check
		// reads exactly 72 bytes, so the three old bytes are replaced.
		assertTrue(VideoRecorderHelper.startRecording(null, 4, 2, 0, 0, 0));
		assertEquals(old.getAbsolutePath(), VideoRecorderHelper.getLastOutputPath());
		assertTrue(VideoRecorderHelper.addFrameWithRawImageData(frame(0), 4, 2, 0, 0));
		assertTrue(VideoRecorderHelper.addFrameWithRngImageData(png(Color.rgb(10, 20, 30)), 4, 2, 0, 0));
		assertTrue(VideoRecorderHelper.addFrameWithRawImageData(frame(100), 4, 2, 0, 0));
		assertTrue(VideoRecorderHelper.stopRecording());

		// Three frames of 24 bytes give 72 bytes; the PNG frame fills offsets 24 to 47 with 10, 20
		// and 30 repeated for its 8 pixels.
		byte[] expected = new byte[72];
		System.arraycopy(frame(0), 0, expected, 0, 24);
		for (int i = 0; i < 8; i++) {
			expected[24 + 3 * i] = 10;
			expected[25 + 3 * i] = 20;
			expected[26 + 3 * i] = 30;
		}
		System.arraycopy(frame(100), 0, expected, 48, 24);
		assertArrayEquals(expected, Files.readAllBytes(old.toPath()));
	}

	@Test
	public void aGivenPathIsUsedAsGiven() throws Exception {
		File path = new File(Foundation.getSharedStorage(), "clips/take1.mp4");
		path.getParentFile().mkdirs();
		// Nonzero trailing arguments still leave the file holding exactly the raw frame's bytes.
		assertTrue(VideoRecorderHelper.startRecording(path.getPath(), 4, 2, 1000000, 24, 1));
		assertEquals(path.getPath(), VideoRecorderHelper.getLastOutputPath());
		assertTrue(VideoRecorderHelper.addFrameWithRawImageData(frame(1), 4, 2, 0, 0));
		assertTrue(VideoRecorderHelper.stopRecording());
		assertArrayEquals(frame(1), Files.readAllBytes(path.toPath()));
	}

	@Test
	public void callsOutOfTurnOrWithoutDataAreRefused() {
		// Before start, both stop and the add calls return false.
		assertFalse(VideoRecorderHelper.stopRecording());
		assertFalse(VideoRecorderHelper.addFrameWithRawImageData(frame(0), 4, 2, 0, 0));
		assertFalse(VideoRecorderHelper.addFrameWithRngImageData(png(Color.RED), 4, 2, 0, 0));
		assertTrue(VideoRecorderHelper.startRecording(null, 4, 2, 0, 0, 0));
		// A second start while one recording is running is refused.
		assertFalse(VideoRecorderHelper.startRecording(null, 4, 2, 0, 0, 0));
		assertFalse(VideoRecorderHelper.addFrameWithRawImageData(null, 4, 2, 0, 0));
		assertFalse(VideoRecorderHelper.addFrameWithRngImageData(null, 4, 2, 0, 0));
		assertTrue(VideoRecorderHelper.stopRecording());
		// After a stop, a further stop also returns false.
		assertFalse(VideoRecorderHelper.stopRecording());
	}
}
