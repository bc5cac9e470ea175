/*
 * Compiles a shader program once per renderer and draws a texture as a quad filling a fixed
 * viewport rectangle. The texture coordinates are built in the constructor from RenderContext's
 * flips and rotation, so changes to RenderContext reach only renderers built afterwards. Each
 * draw() then multiplies those coordinates by the caller's 4x4 matrix in the vertex shader. The
 * constructor and draw() both make GLES20 calls, so they must run on a thread with a current GL
 * context.
 */
package com.netease.cc.utils.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the rectangle (x, y, width, height) of the current surface, its texture
 * coordinates turned by RenderContext and then by the draw's matrix.
 */
public abstract class FrameRenderer {
    /**
     * Positions go through unchanged; each texture coordinate is multiplied by uTexMatrix and only
     * its xy is kept.
     */
    private static final String VERTEX = "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    /**
     * Used when the texture is a plain GL_TEXTURE_2D.
     */
    private static final String FRAGMENT_2D = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /**
     * Used for external textures, which need the OES extension line and samplerExternalOES; the
     * constructor's external flag picks between the two fragment shaders.
     */
    private static final String FRAGMENT_EXTERNAL = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /** A triangle strip over the whole viewport. */
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /**
     * Viewport in pixels of the current surface, set again at the start of every draw.
     */
    private final int x, y, width, height;
    /**
     * Binding target; it must match the sampler type of the fragment shader chosen alongside it.
     */
    private final int target;
    /**
     * Pairs with texCoords vertex by vertex: position (-1,-1) takes the first texture corner, and
     * so on.
     */
    private final FloatBuffer positions = floats(POSITIONS);
    private final FloatBuffer texCoords;
    /**
     * Linked once in the constructor and reused by every draw.
     */
    private int program;

    protected FrameRenderer(int x, int y, int width, int height, boolean external) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        target = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        // RenderContext is read here only once, so the orientation is fixed for this renderer's
        // life.
        texCoords = floats(texCoords(RenderContext.flipH, RenderContext.flipV, RenderContext.rotate));
        program = link(VERTEX, external ? FRAGMENT_EXTERNAL : FRAGMENT_2D);
    }

    /** The corners' texture coordinates, flipped and then turned by whole quarter turns. */
    static float[] texCoords(int flipH, int flipV, int rotate) {
        // Corners in the same strip order as POSITIONS: bottom-left, bottom-right, top-left,
        // top-right.
        float[] corners = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
        for (int i = 0; i < corners.length; i += 2) {
            // Flips come before rotation; any nonzero value counts as a flip.
            float u = flipH != 0 ? 1f - corners[i] : corners[i];
            float v = flipV != 0 ? 1f - corners[i + 1] : corners[i + 1];
            // Reduces degrees to 0-3 quarter turns, negatives included: -90 gives -1, then
            // (-1+4)%4 = 3 turns; 450 gives 5%4 = 1. Values that are not multiples of 90 are
            // truncated, so 100 counts as one turn.
            for (int turn = 0; turn < ((rotate / 90) % 4 + 4) % 4; turn++) {
                // Each turn maps (u,v) to (v,1-u); for example (0,0) becomes (0,1) and (1,0)
                // becomes (0,0).
                float t = u;
                u = v;
                v = 1f - t;
            }
            corners[i] = u;
            corners[i + 1] = v;
        }
        return corners;
    }

    /**
     * Binds the texture to unit 0, which the sTexture sampler reads because its uniform is never
     * set and so keeps its default of unit 0. The matrix must hold at least 16 floats, read
     * column-major.
     */
    public void draw(int textureId, float[] matrix) {
        GLES20.glViewport(x, y, width, height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        // Locations are looked up on every draw rather than cached.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, matrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        // Stride 8 is two 4-byte floats per vertex, so the vertices are tightly packed.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, positions);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        // Four vertices as a triangle strip form two triangles covering the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Each draw leaves the attribute arrays disabled and the target unbound.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindTexture(target, 0);
    }

    private static FloatBuffer floats(float[] values) {
        // Four bytes per float; a direct buffer in native byte order is what the vertex pointer
        // calls read.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds after put so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    private static int link(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A failed link throws, carrying the driver's info log, so a bad shader fails in the
        // constructor rather than at draw time.
        if (linked[0] == 0) {
            throw new IllegalStateException("link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A compile failure throws before the shader is attached, with the compiler log in the
        // message.
        if (compiled[0] == 0) {
            throw new IllegalStateException("compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
