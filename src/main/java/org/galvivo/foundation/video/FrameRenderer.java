package org.galvivo.foundation.video;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

// A simple texture rectangle rendering object with basic capabilities for use when drawing
// a bitmap with OpenGL (the resulting draw call has to be presented with eglSurface)
public class FrameRenderer {

    // Vertex positions of the full-screen rectangle
    private static final float[] POSITION_COORDS = {
        -1.0f,  1.0f, //   0, 0: top left
        -1.0f, -1.0f, //   0, 1: bottom left
        1.0f, -1.0f, // 1, 1: bottom right
        1.0f,  1.0f  // 1, 0: top right
    };

    // Texture coordinates of each vertex
    private static final float[] TEXTURE_COORDS = {
        0.0f,  0.0f, //   0, 0: top left
        0.0f, 1.0f, //   0, 1: bottom left
        1.0f, 1.0f, // 1, 1: bottom right
        1.0f,  0.0f, // 1, 0: top right
    };

    // Vertex indices for the rectangle
    private static final short[] DRAW_ORDER = { 0, 1, 2, 0, 2, 3 }; // order to draw vertices

    // The vertex positions
    private final FloatBuffer vertexBuffer;

    // The texture coordinates
    private final FloatBuffer textureBuffer;

    // The vertex draw order
    private final ShortBuffer drawListBuffer;

    // The texture identifier that holds the current bitmap image for frame
    private static int textureId = -1;

    // OpenGL program identifier
    private static int programId = -1;

    // Default constructor allocating required buffers
    public FrameRenderer() {
        // Four bytes per float: 8 position floats take 32 bytes. Direct, native-order buffers are
        // needed because GL reads them outside the Java heap.
        ByteBuffer bb = allocateBuffer(POSITION_COORDS.length * 4);
        vertexBuffer = bb.asFloatBuffer();
        // put leaves the position at the end, so it is rewound to 0 to make GL read from the first
        // vertex.
        vertexBuffer.put(POSITION_COORDS);
        ((Buffer) vertexBuffer).position(0);
        bb = allocateBuffer(TEXTURE_COORDS.length * 4);
        textureBuffer = bb.asFloatBuffer();
        textureBuffer.put(TEXTURE_COORDS);
        ((Buffer) textureBuffer).position(0);
        // Two bytes per short: 6 indices take 12 bytes.
        bb = allocateBuffer(DRAW_ORDER.length * 2);
        drawListBuffer = bb.asShortBuffer();
        // Indices 0,1,2 and 0,2,3 split the rectangle into two triangles that share the diagonal
        // from vertex 0 to vertex 2.
        drawListBuffer.put(DRAW_ORDER);
        ((Buffer) drawListBuffer).position(0);
    }

    // Should be called on a thread with a current OpenGL context
    public void prepare() {
        // Not required before draw, because draw creates the program and texture on demand; either
        // way a GL context must be current.
        createProgram();
        createTexture();
    }

    // Frees the OpenGL program and texture
    public void release() {
        // The program and texture IDs are static, so this deletes them for every FrameRenderer
        // instance, not just this one.
        deleteProgram();
        releaseTexture();
    }

    // Allocates a compatible native order buffer for allocating coordinates in
    private ByteBuffer allocateBuffer(int size) {
        ByteBuffer result = ByteBuffer.allocateDirect(size);
        result.order(ByteOrder.nativeOrder());
        return result;
    }

    // Checks for GL errors, logging and throwing them
    public static void checkGlError(String op) {
        int error;
        // Throws on the first pending error, naming the operation that preceded it.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("FrameRenderer", op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    // Create new OpenGL program, or get the one already created
    private int createProgram() {
        // programId is static and -1 until created, so one program is shared by all instances
        // until release.
        if (programId < 0) {
            int vertexShader = compileShader(
                GLES20.GL_VERTEX_SHADER,
                "attribute vec4 a_position;" +
                    "attribute vec2 a_uv;" +
                    "varying vec2 v_uv;" +
                    "void main() {" +
                    "  gl_Position = a_position;" +
                    "  v_uv = a_uv;" +
                    "}"
            );
            int fragmentShader = compileShader(
                GLES20.GL_FRAGMENT_SHADER,
                "precision mediump float;" +
                    "uniform sampler2D u_texture;" +
                    "varying vec2 v_uv;" +
                    "void main() {" +
                    "  gl_FragColor = texture2D(u_texture, v_uv);" +
                    "}"
            );
            programId = GLES20.glCreateProgram();
            GLES20.glAttachShader(programId, vertexShader);
            GLES20.glAttachShader(programId, fragmentShader);
            GLES20.glLinkProgram(programId);
            // Flagged for deletion, the shaders are freed with the program.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            checkGlError("creating GL program for FrameRenderer");
        }
        return programId;
    }

    // Compile a shader using the given source code (and return an ID for it)
    private static int compileShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        return shader;
    }

    // Delete a previously compiled and linked program while freeing its handle
    private void deleteProgram() {
        if (programId < 0) {
            return;
        }
        GLES20.glDeleteProgram(programId);
        // Reset to -1 so the next createProgram builds a new program.
        programId = -1;
    }

    // Create a new shared OpenGL texture identifier, or return the one already created
    private int createTexture() {
        if (textureId < 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // GL ES 2.0 treats non-power-of-two textures as incomplete unless they use no mipmaps
            // and clamp to the edge; these settings let any frame size be sampled.
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR
            );
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR
            );
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE
            );
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE
            );
        }
        return textureId;
    }

    // Releases the texture used for drawing
    private void releaseTexture() {
        if (textureId < 0) {
            return;
        }
        GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
        textureId = -1;
    }

    // Draw the RGB buffer as a textured rectangle into the current surface
    public void draw(
            Buffer rgbPixels,
            int width,
            int height
    ) {
        int program = createProgram();
        GLES20.glUseProgram(program);
        checkGlError("failed to use GL Program");

        // Set up position rectangle to be drawn
        int positionLocation = GLES20.glGetAttribLocation(program, "a_position");
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Two floats per vertex with a stride of 4 * 2 = 8 bytes. Top-left vertex (-1, 1) gets UV
        // (0, 0), so the first row of the pixel buffer is drawn at the top.
        GLES20.glVertexAttribPointer(
            positionLocation,
            2,
            GLES20.GL_FLOAT,
            false,
            4 * 2,
            vertexBuffer
        );

        // Add the texture map to the rectangle
        int textureLocation = GLES20.glGetAttribLocation(program, "a_uv");
        GLES20.glEnableVertexAttribArray(textureLocation);
        GLES20.glVertexAttribPointer(
            textureLocation,
            2,
            GLES20.GL_FLOAT,
            false,
            4 * 2,
            textureBuffer
        );

        // Update texture fragment shader location for the image getting rendered
        int texture = createTexture();
        int textureFragmentShaderLocation = GLES20.glGetUniformLocation(program, "u_texture");

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

        // Copy the bitmap to the input side of the graphics pipeline
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            GLES20.GL_RGB,
            width,
            height,
            0,
            GLES20.GL_RGB,
            GLES20.GL_UNSIGNED_BYTE,
            rgbPixels
        );
        // The upload reads 3 bytes per pixel, e.g. 640x480 needs 921600 bytes. With GL's default
        // unpack alignment of 4, each row must be padded to a multiple of 4 bytes, e.g. width 641
        // (1923 bytes) reads padded rows.
        checkGlError("failed to fill frame");
        // The sampler is set to unit 0, the unit made active above.
        GLES20.glUniform1i(textureFragmentShaderLocation, 0);

        // Draw the rectangle
        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES,
            DRAW_ORDER.length,
            GLES20.GL_UNSIGNED_SHORT,
            drawListBuffer
        );

        // Disable the vertex attribute arrays
        GLES20.glDisableVertexAttribArray(positionLocation);
        // Both arrays are disabled so later GL calls on this context do not read these client-side
        // pointers.
        GLES20.glDisableVertexAttribArray(textureLocation);
    }
}
