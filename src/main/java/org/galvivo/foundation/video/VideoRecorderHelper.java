package org.galvivo.foundation.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.galvivo.foundation.Foundation;

/**
 * Holds one recording at a time in static state. startRecording refuses while an encoder exists,
 * and stopRecording clears it.
 */
public final class VideoRecorderHelper {

  // Class attributes
  private static Encoder encoder = null;
  private static String outputPath = null;
  private static int width = 0;
  private static int height = 0;
  
  // Frame buffers
  private static ByteBuffer frameBuffer = null;
  private static int[] pixelBuffer = null;

  // Methods

  // Returns path of recording
  public static String getLastOutputPath() {
    // Set once startRecording gets past the encoder check, even if starting then fails. It is kept
    // after stopRecording.
    return outputPath;
  }

  // This method starts recording
  public static boolean startRecording(String outputPath, int width, int height, int bitRate, int frameRate, int iFrameInterval) {
    // Check if encoder is already present
    if (encoder != null) return false;
    // Determinate output file
    File outputFile = null;
    if (outputPath == null || outputPath.isEmpty()) {
      outputFile = new File(Foundation.getSharedStorage(), "video.mp4");
      outputPath = outputFile.getAbsolutePath();
    }
    else outputFile = new File(outputPath);
    // Delete old file if necessary
    if (outputFile.exists()) outputFile.delete();
    // Update attributes
    VideoRecorderHelper.outputPath = outputPath;
    VideoRecorderHelper.width = width;
    VideoRecorderHelper.height = height;
    // Allocate encoder object
    encoder = new Encoder(null, width, height, bitRate, frameRate, iFrameInterval);
    // Start encoder
    try {
      encoder.startEncoder(outputPath);
    } catch (IOException e) {
      // Clearing the encoder lets a later startRecording pass the already-present check.
      encoder.releaseEncoder();
      encoder = null;
      e.printStackTrace();
      return false;
    }
    // Allocate frame buffer
    frameBuffer = ByteBuffer.allocateDirect(width * height * 3);
    frameBuffer.order(ByteOrder.nativeOrder());
    // Allocate pixel buffer
    pixelBuffer = new int[width * height];
    // Success
    return true;
  }

  // This method stops recording
  public static boolean stopRecording() {
    // Check if encoder is present
    if (encoder == null) return false;
    // Stop encoder
    boolean drained = true;
    try {
      // A failure still lets the encoder be released and cleared, and is reported as false.
      encoder.drainEncoder(true);
    } catch (Exception ex) { drained = false; }
    // Release encoder
    encoder.releaseEncoder();
    encoder = null;
    // Release buffers
    frameBuffer = null;
    pixelBuffer = null;
    // Success unless the final drain failed
    return drained;
  }

  // This method adds a frame to recording (raw data)
  public static boolean addFrameWithRawImageData(byte[] data, int width, int height, int frameSkipFactor, int framesPerSecond) {
    // Check parameter
    if (encoder == null || data == null) return false;
    // Copy image data to frame buffer
    ((Buffer) frameBuffer).position(0);
    // data must fit the width * height * 3 bytes sized in startRecording, e.g. 921600 for 640x480.
    // A longer array makes put throw outside the try.
    frameBuffer.put(data);
    ((Buffer) frameBuffer).position(0);
    // Encode video frame
    try {
      encoder.encodeFrame(frameBuffer, width, height, frameSkipFactor, framesPerSecond);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  // This method adds a frame to recording (encoded image data)
  public static boolean addFrameWithRngImageData(byte[] data, int width, int height, int frameSkipFactor, int framesPerSecond) {
    // Check parameter
    if (encoder == null || data == null) return false;
    // Decode image
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    // BitmapFactory returns null for data it cannot decode, so data must be a decodable image.
    bitmap.getPixels(pixelBuffer, 0, width, 0, 0, width, height);
    // Copy image data to frame buffer
    ((Buffer) frameBuffer).position(0);
    // width and height here must not exceed those given to startRecording, since both buffers were
    // sized from them.
    for (int i = 0; i < (width * height); i++) {
      // Copy pixel data to frame buffer
      int pixel = pixelBuffer[i];
      // Each pixel is stored as three bytes, red then green then blue, and alpha is dropped.
      frameBuffer.put((byte)Color.red(pixel));
      frameBuffer.put((byte)Color.green(pixel));
      frameBuffer.put((byte)Color.blue(pixel));
    }
    ((Buffer) frameBuffer).position(0);
    // Encode video frame
    try {
      encoder.encodeFrame(frameBuffer, width, height, frameSkipFactor, framesPerSecond);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }    
  }

}
