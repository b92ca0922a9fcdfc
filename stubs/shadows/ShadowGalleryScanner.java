package shadows;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's media scanner under Robolectric, whose own shadow never answers. Each
 * scanned file that exists gets a row id in the external media store, and the listener is called
 * at once with its content URI (the same one when a path is scanned again); a missing file gets a
 * null URI, as on a device. Registered in src/test/resources/robolectric.properties.
 */
@Implements(MediaScannerConnection.class)
public class ShadowGalleryScanner {
	private static final Map<String, Long> rowIds = new HashMap<>();

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		for (String path : paths) {
			Uri uri = null;
			if (new File(path).exists()) {
				Long id = rowIds.computeIfAbsent(path, p -> rowIds.size() + 1L);
				uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
			}
			if (callback != null)
				callback.onScanCompleted(path, uri);
		}
	}

	@Resetter
	public static void reset() {
		rowIds.clear();
	}
}
