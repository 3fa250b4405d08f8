/*
 * Wraps one shader program that draws a textured full-screen quad into whatever target is bound.
 * setup compiles and links the shaders and uploads the quad to a vertex buffer. draw calls setup
 * the first time, then binds the program, quad and input texture, lets onDraw set uniforms, and
 * draws. Attribute and uniform locations are looked up once and cached until release, which frees
 * the GL objects so the next draw sets up again. Every GL call must run on a thread with a current
 * context.
 */
package com.filter.more.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * One GL program drawn over the whole target. This base copies its input texture as it is;
 * subclasses pass their own fragment shader and set their uniforms in onDraw. It is set up on the
 * GL thread the first time it draws.
 */
public class GlFilter {

    /**
     * Passes positions through unchanged and forwards the texture's s and t as vTextureCoord.
     */
    public static final String DEFAULT_VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying highp vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aPosition;\n"
                    + "  vTextureCoord = aTextureCoord.xy;\n"
                    + "}\n";

    public static final String DEFAULT_FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying highp vec2 vTextureCoord;\n"
                    + "uniform lowp sampler2D sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    // x, y, s, t of the four corners, as a triangle strip
    private static final float[] QUAD = {
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f};

    /** The filter's own range on the edit's timeline and the point its effect counts from, in ms. */
    public long startTime;
    public long endTime;
    /**
     * Subclasses read these in onDraw; the base class never uses them itself.
     */
    public long startOffset;

    private final String vertexShaderSource;
    private final String fragmentShaderSource;
    /**
     * Locations belong to one program, so release clears this cache.
     */
    private final HashMap<String, Integer> handles = new HashMap<>();
    /**
     * 0 means not set up; draw uses it to trigger setup.
     */
    private int program;
    private int vertexShader;
    private int fragmentShader;
    private int vertexBuffer;

    public GlFilter() {
        this(DEFAULT_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER);
    }

    public GlFilter(String vertexShaderSource, String fragmentShaderSource) {
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;
    }

    public void setup() {
        // Releasing first means calling setup again frees the previous program instead of leaking
        // it.
        release();
        vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On a link failure the program and shaders are deleted before throwing, with the GL log
        // in the message.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            release();
            throw new IllegalStateException("could not link program: " + log);
        }
        // glBufferData needs a direct buffer in native byte order: 16 floats at 4 bytes each, so
        // 64 bytes.
        FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vertexBuffer = buffers[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, QUAD.length * 4, quad, GLES20.GL_STATIC_DRAW);
        // Unbinds the buffer so later GL calls do not read from it by accident.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /** Draws the texture through the program into the bound target; positionMs is the edit's time. */
    public void draw(int texName, long positionMs) {
        // Lazy setup, so the first draw must happen on the GL thread with a current context.
        if (program == 0) {
            setup();
        }
        GLES20.glUseProgram(program);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        int position = getHandle("aPosition");
        int coord = getHandle("aTextureCoord");
        GLES20.glEnableVertexAttribArray(position);
        // The stride is 16 bytes, 4 floats per vertex. Position is the first 2 floats at offset 0,
        // and the texture coordinate is the next 2 at offset 8.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, 0);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, 8);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureTarget(), texName);
        // Points the sampler at unit 0, the unit made active above.
        GLES20.glUniform1i(getHandle("sTexture"), 0);
        // Called after glUseProgram, because glUniform calls apply to the program in use.
        onDraw(positionMs);
        // Four strip vertices make two triangles covering the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
        GLES20.glBindTexture(getTextureTarget(), 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /** The kind of texture the program samples. */
    protected int getTextureTarget() {
        // draw binds texName to this target. A subclass sampling another kind of texture must
        // override it to match its shader's sampler.
        return GLES20.GL_TEXTURE_2D;
    }

    /** Sets the subclass's uniforms before each draw. */
    protected void onDraw(long positionMs) {
    }

    /** Location of an attribute or uniform of the program. */
    protected final int getHandle(String name) {
        // Tries the attribute name first, then the uniform name. A -1 result is cached too, and GL
        // silently ignores uniform calls on -1.
        Integer handle = handles.get(name);
        if (handle == null) {
            handle = GLES20.glGetAttribLocation(program, name);
            if (handle == -1) {
                handle = GLES20.glGetUniformLocation(program, name);
            }
            handles.put(name, handle);
        }
        return handle;
    }

    public void release() {
        // Guarded, so a second call deletes nothing. Resetting program to 0 makes the next draw
        // set up again.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            GLES20.glDeleteBuffers(1, new int[]{vertexBuffer}, 0);
        }
        program = 0;
        handles.clear();
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 is GL_FALSE. The failed shader is deleted before throwing.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("could not compile shader " + type + ": " + log);
        }
        return shader;
    }

    /** Puts the bitmap into a 2D texture (made first when 0) and returns the texture. */
    protected static int loadTexture(int texture, Bitmap bitmap) {
        // A texture of 0 gets a new texture name; any other value is reused and its contents
        // replaced.
        if (texture == 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texture = textures[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamp-to-edge wrapping with no mipmaps lets OpenGL ES 2.0 sample textures whose sides
        // are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The texture is left bound to GL_TEXTURE_2D when this returns.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return texture;
    }
}
