package org.galvivo.foundation.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

// Encodes a sequence of input frames to a video
// such as a H264 in an MP4 container
public class Encoder {

    // The common abstraction for getting at the outputBuffers after an output buffer change
    private interface OutputBufferSource {
        void refreshOutputBuffers(MediaCodec mediaCodec);
        ByteBuffer getOutputBuffer(MediaCodec mediaCodec, int outputBufferIndex);
    }

    // Supports getting at output buffers the newer way
    private class ModernOutputBuffers implements OutputBufferSource {

        // Nothing to refresh with the modern API
        @Override public void refreshOutputBuffers(MediaCodec mediaCodec) {

        }

        // Returns the output buffer at the given index
        @Override public ByteBuffer getOutputBuffer(MediaCodec mediaCodec, int outputBufferIndex) {
            return mediaCodec.getOutputBuffer(outputBufferIndex);
        }
    }

    // Supports getting at output buffers the legacy way
    private class LegacyOutputBuffers implements OutputBufferSource {

        // Actual output buffer set
        private ByteBuffer[] outputBuffers = null;

        // Called before getOutputBuffer() and after INFO_OUTPUT_BUFFERS_CHANGED, to update the buffers
        @SuppressWarnings("deprecation")
        @Override public void refreshOutputBuffers(MediaCodec mediaCodec) {
            outputBuffers = mediaCodec.getOutputBuffers();
        }

        // Returns the output buffer at the given index
        @Override public ByteBuffer getOutputBuffer(MediaCodec mediaCodec, int outputBufferIndex) {
            // Valid only after refreshOutputBuffers; drainEncoder calls it before the dequeue loop
            // and again whenever the codec reports changed buffers.
            return outputBuffers[outputBufferIndex];
        }
    }

    // Output buffer system to use, will auto-determine based on API level
    private OutputBufferSource bufferSource;

    // Width
    private final int width;

    // Height
    private final int height;

    // MIME type of the encoded video
    private final String mimeType;

    // Bit rate to encode video at
    private final int bitRate;

    // Frame rate per second
    private final int frameRate;

    // Interval in seconds between i-frames
    private final int iFrameInterval;

    // EGL setup rendering into the encoder input surface
    private static class EglHelper {

        // Display linked to render things to an output buffer
        private EGLDisplay display = EGL14.EGL_NO_DISPLAY;

        // OpenGL context
        private EGLContext context = EGL14.EGL_NO_CONTEXT;

        // Drawing surface
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

        // Input surface to encoding process
        private Surface inputSurface = null;

        // Constructor
        EglHelper(Surface inputSurface) {
            // EGL is initialized immediately and throws a RuntimeException on failure; the context
            // is only made current later through makeCurrent.
            this.inputSurface = inputSurface;
            initEgl();
        }

        // Initializes EGL, throwing a RuntimeException on failure
        private void initEgl() {

            // Get default display
            EGLDisplay displayLocal = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

            // Check if failed
            if (displayLocal == EGL14.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL14 display");
            }

            // Initialize display
            int[] version = new int[2];
            // The version array receives the major version at index 0 and the minor version at
            // index 1.
            if (!EGL14.eglInitialize(displayLocal, version, 0, version, 1)) {
                throw new RuntimeException("unable to initialize EGL14");
            }
            display = displayLocal;

            // Ask for an RGBA8888, ES2, recordable config
            int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // EGL_RECORDABLE_ANDROID is needed for a surface that feeds a MediaCodec encoder. Only
            // one config is requested, and configs[0] is the one used below.
            EGL14.eglChooseConfig(
                display, configAttribs, 0, configs, 0, configs.length, numConfigs, 0
            );
            checkEglError("eglCreateContext RGB888+recordable ES2");

            // Create OpenGL context
            int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
            };
            context = EGL14.eglCreateContext(
                display,
                configs[0],
                EGL14.EGL_NO_CONTEXT,
                contextAttribs,
                0
            );
            checkEglError("eglCreateContext");

            // Create drawing surface
            int[] surfaceAttribs = {
                EGL14.EGL_NONE
            };
            eglSurface = EGL14.eglCreateWindowSurface(
                display,
                configs[0],
                inputSurface,
                surfaceAttribs,
                0
            );
            checkEglError("eglCreateWindowSurface");
        }

        // Releases all resources
        void release() {
            if (display != EGL14.EGL_NO_DISPLAY) {
                // The context and surface are unbound first, because EGL does not free objects
                // that are still current.
                EGL14.eglMakeCurrent(
                    display,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT
                );
                EGL14.eglDestroySurface(display, eglSurface);
                EGL14.eglDestroyContext(display, context);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(display);
            }
            inputSurface.release();
            display = EGL14.EGL_NO_DISPLAY;
            context = EGL14.EGL_NO_CONTEXT;
            eglSurface = EGL14.EGL_NO_SURFACE;
            inputSurface = null;
        }

        // Make context current, i.e. start drawing/rendering using the OpenGL context
        void makeCurrent() {
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
            checkEglError("eglMakeCurrent");
        }

        // Submits the drawn frame to the encoder input surface
        boolean swapBuffers() {
            boolean result = EGL14.eglSwapBuffers(display, eglSurface);
            checkEglError("eglSwapBuffers");
            return result;
        }

        // Sets the presentation time of the next frame in nanoseconds
        void setPresentationTime(long nsecs) {
            EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
            checkEglError("eglPresentationTimeANDROID");
        }

        // Throws any EGL error as an exception
        private void checkEglError(String msg) {
            int error;
            // eglGetError returns and clears the last error, so each check reports only errors
            // raised since the previous check.
            if ((error =  EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
                throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }
    }

    // The elementary stream coder, null while not in use
    private MediaCodec mediaCodec = null;

    // Metadata needed while coding
    private MediaCodec.BufferInfo bufferInfo = null;

    // Egl helper to perform drawing
    private EglHelper eglHelper = null;

    // Output file muxer, null when not recording
    private MediaMuxer muxer = null;

    // If true, the muxer has been started
    private boolean muxerStarted = false;

    // Draws the input frames
    private FrameRenderer frameRenderer = null;

    // The video track index in the muxer
    private int videoTrackIndex = -1;

    // Presentation time, needed by the encoder to know when the frame should be viewed
    private long presentationTimeNs = 0;

    // Create constructor with video details
    public Encoder(
            String mimeType,
            int frameWidth,
            int frameHeight,
            int bitRate,
            int frameRate,
            int iFrameInterval
    ) {
        // Fill in constants
        this.width = frameWidth;
        this.height = frameHeight;
        // Non-positive or empty inputs fall back to defaults: "video/avc" (H.264), 2000000 bit/s,
        // 30 fps and a key frame every 10 seconds. Width and height are used as given.
        this.mimeType = mimeType == null || mimeType.isEmpty() ? "video/avc" : mimeType;
        this.bitRate = bitRate <= 0 ? 2000000 : bitRate;
        this.frameRate = frameRate <= 0 ? 30 : frameRate;
        this.iFrameInterval = iFrameInterval <= 0 ? 10 : iFrameInterval;
        this.bufferSource = createBufferSource();
    }

    // Create the buffer source for output buffers (new or legacy way)
    private OutputBufferSource createBufferSource() {
        // MediaCodec.getOutputBuffer(int) exists from API 21; older levels use the array from
        // getOutputBuffers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new ModernOutputBuffers();
        }
        return new LegacyOutputBuffers();
    }

    // Starts the encoder writing to the given file
    public void startEncoder(String filePath) throws IOException {
        bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        // COLOR_FormatSurface means frames arrive through an input Surface instead of queued byte
        // buffers, which is why createInputSurface is used below.
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        );
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        mediaCodec = MediaCodec.createEncoderByType(mimeType);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface must be called after configure and before start.
        eglHelper = new EglHelper(mediaCodec.createInputSurface());
        mediaCodec.start();
        try {
            // The video track is not added here; drainEncoder adds it and starts the muxer once
            // the encoder reports its output format.
            muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }
        videoTrackIndex = -1;
        muxerStarted = false;
        // GL objects are not created here; draw creates them on the context current at the time.
        frameRenderer = new FrameRenderer();
        presentationTimeNs = 0;
    }

    // Releases any used resources, such as OpenGL objects
    @SuppressWarnings("ConstantConditions")
    public void releaseEncoder() {
        // The renderer's GL objects are deleted before eglHelper.release below destroys the
        // context they belong to.
        if (frameRenderer != null) {
            frameRenderer.release();
            frameRenderer = null;
        }
        if (mediaCodec != null) {
            try {
                // Each resource is released in its own try, so one failure does not prevent the
                // rest from being freed.
                mediaCodec.stop();
                mediaCodec.release();
            } catch (Exception ignored) { // Ignore secondary failures while releasing
            }
            mediaCodec = null;
        }
        if (eglHelper != null) {
            try {
                eglHelper.release();
            } catch (Exception ignored) {
            }
            eglHelper = null;
        }
        if (muxer != null) {
            try {
                // MediaMuxer.stop throws when the muxer was never started (no output format
                // arrived), so it is only stopped once started and is released either way.
                if (muxerStarted)
                    muxer.stop();
                muxer.release();
            } catch (Exception ignored) {
            }
            muxer = null;
        }
        videoTrackIndex = -1;
        muxerStarted = false;
    }

    // Extract all pending data from the encoder, call with false to get data
    // currently on the way out of the encoder (i.e. the muxer), and call with true
    // to signal end of stream to finish encoding and get all the leftovers
    public void drainEncoder(boolean endOfStream) {

        // Signal end of stream as required
        if (endOfStream) {
            // With surface input, end of stream is signalled on the codec rather than by queuing
            // an empty buffer; the loop below then runs until the end-of-stream buffer comes out.
            mediaCodec.signalEndOfInputStream();
        }

        // Get all available output buffers
        bufferSource.refreshOutputBuffers(mediaCodec);
        // The dequeue timeout is in microseconds: 10000 means 10 ms. With endOfStream false, the
        // first empty wait exits; with true, polling continues until the end-of-stream flag is
        // seen.
        while (true) {
            int encoderStatus = mediaCodec.dequeueOutputBuffer(
                    bufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // No output available yet, when ending keep waiting for the final output
                if (!endOfStream) {
                    break; // Out of while loop, keep MediaCodec as-is
                }
            }
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Not used in API level 21 and up

                // Get new output buffers again
                bufferSource.refreshOutputBuffers(mediaCodec);
            }
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                // Sanity
                if (muxerStarted) {
                    // A second format change would need a second track, and MediaMuxer accepts no
                    // new tracks after start.
                    throw new RuntimeException("format changed twice");
                }

                // Should happen before receiving buffers, and should only happen once
                MediaFormat newFormat = mediaCodec.getOutputFormat();
                Log.d("Encoder", "encoder output format changed: " + newFormat);

                // Now that the format is known, start the muxer
                videoTrackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            }
            else if (encoderStatus < 0) {
                Log.w("Encoder", "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                // Let's ignore it
            }
            else {

                // Get the encoded data
                ByteBuffer encodedData = bufferSource.getOutputBuffer(
                    mediaCodec, encoderStatus
                );
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                // Skip codec config data
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
                    bufferInfo.size = 0;
                }

                // Write buffer to file
                if (bufferInfo.size != 0) {
                    // Codec config buffers reach this point with size 0 and are skipped, so only
                    // real frames require the muxer to be running.
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    ((Buffer) encodedData).position(bufferInfo.offset);
                    ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);
                    // The position and limit set above restrict the buffer to the frame bytes,
                    // e.g. offset 0 and size 4096 expose bytes 0 to 4095.
                    muxer.writeSampleData(
                        videoTrackIndex,
                        encodedData,
                        bufferInfo
                    );
                }

                // Release the buffer back to the codec
                mediaCodec.releaseOutputBuffer(encoderStatus, false);
                // bufferInfo belongs to this object, so its flags can still be read after the
                // buffer has gone back to the codec.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w("Encoder", "reached end of stream unexpectedly");
                    }
                    break; // Out of while loop
                }
            }
        }
    }

    // Duration in nanoseconds of the given number of frames at the given frame rate
    private static long frameTimeNs(int numberFramesSkipped, int fps) {
        // Integer division truncates the frame duration; e.g. 30 fps gives 33333333 ns, and 2
        // frames give 66666666 ns. fps must be positive, which encodeFrame guarantees.
        return numberFramesSkipped * (1000000000L / fps);
    }

    // Draws a frame into the encoder input surface and submits it
    @SuppressWarnings("RedundantThrows")
    public void encodeFrame(
            Buffer rgbFrame,
            int inputFrameWidth,
            int inputFrameHeight,
            int inputFrameSkipFactor,
            int inputFramesPerSecond
    ) throws Exception {

        // Send the frame to the encoder input
        eglHelper.makeCurrent();
        // The context is made current before drawing; draining first keeps finished output from
        // backing up in the encoder while more frames are fed in.
        drainEncoder(false);
        frameRenderer.draw(rgbFrame, inputFrameWidth, inputFrameHeight);
        // The timestamp must be set before swapBuffers, which submits the frame with it; the first
        // frame is stamped 0.
        eglHelper.setPresentationTime(presentationTimeNs);
        // A skip factor of n means one input frame stands for n frames, e.g. n = 2 at 30 fps
        // advances the clock by 66666666 ns.
        presentationTimeNs += frameTimeNs(
                inputFrameSkipFactor > 0 ? inputFrameSkipFactor : 1,
                inputFramesPerSecond > 0 ? inputFramesPerSecond : frameRate
        );
        eglHelper.swapBuffers();
    }
}
