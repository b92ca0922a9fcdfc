package shadows;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the device's surface-input video encoder and the GL path that feeds it, built on
 * Robolectric's shadows. The codec is Robolectric's ShadowMediaCodec with a pass-through encoder
 * registered for video/avc, whose buffers take RGB frames up to MAX_WIDTH x MAX_HEIGHT; it hands
 * out an input Surface. The pixels last uploaded with glTexImage2D are the frame: eglSwapBuffers
 * on a window surface made for that Surface queues them to the codec as one input, stamped with
 * the time given to eglPresentationTimeANDROID. signalEndOfInputStream queues the end of the
 * stream. Robolectric's ShadowMediaMuxer then writes each encoded sample to the file. The nested
 * shadows are registered in src/test/resources/robolectric.properties.
 */
public final class SurfaceEncoder {
	private static final int MAX_WIDTH = 1280;
	private static final int MAX_HEIGHT = 720;
	private static final int FRAME_BUFFER_SIZE = MAX_WIDTH * MAX_HEIGHT * 3;

	private static final Map<Surface, MediaCodec> codecsBySurface = new WeakHashMap<>();
	private static final Map<EGLSurface, Surface> windows = new IdentityHashMap<>();
	private static byte[] uploadedFrame;
	private static long presentationTimeNs;

	private SurfaceEncoder() {}

	/** Queues data as one input of the codec; false when the codec has no free input buffer. */
	private static boolean queueInput(MediaCodec codec, byte[] data, int flags) {
		int index = codec.dequeueInputBuffer(0);
		if (index < 0)
			return false;
		codec.getInputBuffer(index).put(data);
		codec.queueInputBuffer(index, 0, data.length, presentationTimeNs / 1000, flags);
		return true;
	}

	@Implements(MediaCodec.class)
	public static class Codec extends ShadowMediaCodec {
		@RealObject private MediaCodec realCodec;

		@Override
		@Implementation
		protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
			addEncoder("video/avc", new CodecConfig(FRAME_BUFFER_SIZE, FRAME_BUFFER_SIZE, (in, out) -> out.put(in)));
			super.__constructor__(name, nameIsType, encoder);
		}

		@Implementation
		protected Surface createInputSurface() {
			Surface surface = new Surface(new SurfaceTexture(0));
			codecsBySurface.put(surface, realCodec);
			return surface;
		}

		@Implementation
		protected void signalEndOfInputStream() {
			queueInput(realCodec, new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		}
	}

	@Implements(EGL14.class)
	public static class Egl extends ShadowEGL14 {
		@Implementation
		protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
				int[] attribs, int offset) {
			EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
			windows.put(surface, (Surface) window);
			return surface;
		}

		@Implementation
		protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
			return windows.remove(surface) != null;
		}

		@Implementation
		protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
			MediaCodec codec = codecsBySurface.get(windows.get(surface));
			return codec != null && uploadedFrame != null && queueInput(codec, uploadedFrame, 0);
		}
	}

	@Implements(EGLExt.class)
	public static class EglExt {
		@Implementation
		protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long time) {
			presentationTimeNs = time;
			return true;
		}
	}

	@Implements(GLES20.class)
	public static class Gles extends ShadowGLES20 {
		@Implementation
		protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
				int border, int format, int type, Buffer pixels) {
			// GL_RGB with GL_UNSIGNED_BYTE, as FrameRenderer uploads: three bytes a pixel.
			uploadedFrame = new byte[width * height * 3];
			((ByteBuffer) pixels).duplicate().get(uploadedFrame);
		}
	}
}
