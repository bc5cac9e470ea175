/*
 * Draws a player's video into a GLSurfaceView as one quad and can pass each finished frame back as
 * RGBA bytes, pacing draws to about one per 33 ms. Setup in onSurfaceCreated creates the program,
 * vertex array, buffers and texture, gives the texture name to the player and then calls Load.
 * Each onDrawFrame first sleeps off the remainder of the period, then refreshes the texture,
 * resends the coordinate transform on a video size change, draws and reads back. GetHardwareDecode
 * selects the texture target and the fragment shader, and must give the same answer at setup and
 * at draw time.
 */
package com.netease.Player;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.netease.l10.cc.CCWrapperBackGroundV3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRenderV3 implements GLSurfaceView.Renderer {
    private static String TAG = "opengl-demos";
    /**
     * Each corner is x, y, z, u, v, giving 20 floats or 80 bytes. Texture v runs from 0 at the top
     * to 1 at the bottom.
     */
    private float m_Vertices[] =
            {
                    1.f, 1.f, 0.f, 1.f, 0.f, // top right
                    1.f, -1.f, 0.f, 1.f, 1.f,  // bottom right
                    -1.f, -1.f, 0.f, 0.f, 1.f, // bottom left
                    -1.f, 1.f, 0.f, 0.f, 0.f  // top left
            };
    /**
     * Indices 0-1-3 and 1-2-3 split the quad along the bottom-right to top-left diagonal; these
     * six 4-byte ints match the draw count of 6.
     */
    private int m_Indices[] =
            {  // note that we start from 0!
                    0, 1, 3,  // first Triangle
                    1, 2, 3   // second Triangle
            };
    /**
     * Zero until a successful link in onSurfaceCreated.
     */
    private int m_Program;
    private int m_Vaos[] = new int[1];
    private int m_Vbos[] = new int[1];
    private int m_Ebos[] = new int[1];
    private int m_TextureObjIds[] = new int[1];
    private VideoFrameUtilsV3 m_VideoFrameUtils;
    /**
     * Last video size sent as mainTex; the -1 start value forces a send on the first playing
     * frame.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    private FloatBuffer m_VerticesBuffer;
    private IntBuffer m_IndicesBuffer;
    private CCWrapperBackGroundV3 m_Player;
    private static int BYTES_PER_FLOAT = 4;
    private static int BYTES_PER_INT = 4;
    /**
     * Controls whether onSurfaceCreated writes the GL version string into the player.
     */
    private boolean m_GetVersion = true;

    /**
     * Vertex and index data are copied into direct, native-order buffers for the GL upload and
     * rewound after put, because the upload reads from the current position. No GL work happens
     * here.
     */
    public VideoRenderV3(boolean getVersion, CCWrapperBackGroundV3 player, VideoFrameUtilsV3 frameUtils, OnVideoUpdate videoUpdate) {
        m_GetVersion = getVersion;
        m_VerticesBuffer = ByteBuffer.allocateDirect(m_Vertices.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder()).
                        asFloatBuffer();
        m_VerticesBuffer.put(m_Vertices).position(0);
        m_IndicesBuffer = ByteBuffer.allocateDirect(m_Indices.length * BYTES_PER_INT)
                .order(ByteOrder.nativeOrder())
                .asIntBuffer();
        m_IndicesBuffer.put(m_Indices).position(0);
        m_Player = player;
        m_VideoFrameUtils = frameUtils;
        m_VideoUpdate = videoUpdate;
    }

    /**
     * Receives the viewport pixels as RGBA bytes, four per pixel, with the bottom row first.
     */
    public interface OnVideoUpdate {
        void OnVideoUpdate(ByteBuffer byteBuffer, int width, int height);
    }

    public OnVideoUpdate m_VideoUpdate;

    /**
     * Returns 0 if the shader cannot be created or fails to compile; a failed shader has its log
     * written and is deleted.
     */
    private int LoadShader(int type, String source) {
        int shader = GLES30.glCreateShader(type);
        if (shader != 0) {
            GLES30.glShaderSource(shader, source);
            GLES30.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e(TAG, GLES30.glGetShaderInfoLog(shader));
                GLES30.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * The log records the calling thread, because these deletes act only on the context current on
     * that thread, which should be the GL thread. A null m_Player makes later draws skip
     * everything except the clear.
     */
    public void Destory() {
        Log.i("videorender","Destory"+":"+Thread.currentThread().getName());
        if (m_Player != null) {
            m_Player.Stop();
            m_Player = null;
        }
        GLES30.glDeleteVertexArrays(1, m_Vaos, 0);
        GLES30.glDeleteBuffers(1, m_Vbos, 0);
        GLES30.glDeleteBuffers(1, m_Ebos, 0);
        GLES30.glDeleteTextures(1, m_TextureObjIds, 0);
        GLES30.glDeleteProgram(m_Program);
        m_VideoFrameUtils.DestroyAllResFinish();
    }

    /**
     * t1 is when the previous frame's work began; it is 0 before the first frame.
     */
    long t1,t2,dt,sleepTime;
    long peroid=33;//ms


    @Override
    public void onDrawFrame(GL10 gl) {
        // Sleeps off whatever remains of the 33 ms period. If 10 ms have passed since t1, it
        // sleeps 23 ms; on the first call dt is the whole epoch time, so no sleep happens. An
        // interrupt just cuts the sleep short.
        t2=System.currentTimeMillis();
         dt=t2-t1;
        sleepTime=peroid-dt;
        if(sleepTime>0)
        {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {

            }
        }
        // t1 is taken after the sleep, so the next wait counts from the start of this frame's
        // work.
        t1=System.currentTimeMillis();
        // Texture refresh and the size check run only while playing; a paused player's texture is
        // still drawn.
        if (m_Player != null && m_Player.IsPlaying()) {
            m_Player.UpdateVideoTexture();
            if (lastWidth != m_Player.GetVideoWidth() || lastHeight != m_Player.GetVideoHeight()) {
                Log.i("videorender","onDrawFrame"+":"+Thread.currentThread().getName());
                lastWidth = m_Player.GetVideoWidth();
                lastHeight = m_Player.GetVideoHeight();
                // GetScaleAndOffset must return at least four floats, the xy scale and zw offset
                // used by the vertex shader.
                float p[] = m_Player.GetScaleAndOffset();
                GLES30.glUniform4f(GLES30.glGetUniformLocation(m_Program, "mainTex"), p[0], p[1], p[2], p[3]);
            }
        }

        // The clear colour stays visible only when no player is set, since the quad covers the
        // whole viewport.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        if (m_Player != null) {
            // The bind uses texture unit 0, which the sampler reads because its uniform is never
            // set and defaults to 0; the target must match the texture's creation target.
            if (m_Player.GetHardwareDecode()) {
                GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, m_TextureObjIds[0]);
            } else {
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, m_TextureObjIds[0]);
            }

            GLES30.glUseProgram(m_Program);
            GLES30.glBindVertexArray(m_Vaos[0]);
            // The VAO carries the element buffer binding, so the six indices are read from offset
            // 0 of that buffer.
            GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6, GLES30.GL_UNSIGNED_INT, 0);

            if (m_VideoUpdate != null) {
                // The read happens before the swap and captures the frame just drawn; 1920×1080
                // needs 4 × 1920 × 1080 = 8,294,400 bytes.
                int picWidth = screenWidth;
                int picHeight = screenHeight;

                // Sized from the viewport at the first capture, reused afterwards and made again
                // when the viewport grows. Each callback overwrites the buffer the previous one
                // received.
                if (m_CurImage == null || m_CurImage.capacity() < 4 * picWidth * picHeight) {
                    m_CurImage = ByteBuffer.allocateDirect(4 * picWidth * picHeight)
                            .order(ByteOrder.LITTLE_ENDIAN);
                }
                // Rewound because glReadPixels fills from the current position and the previous
                // callback may have moved it.
                m_CurImage.position(0);
                GLES30.glReadPixels(0, 0, screenWidth, screenHeight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, m_CurImage);
                m_VideoUpdate.OnVideoUpdate(m_CurImage, screenWidth, screenHeight);

            }
        }

    }

    //顶点着色器
    private String m_VertextShaderSource =
            "#version 300 es\n" +
                    "layout (location = 0) in vec3 aPos;\n" +
                    "layout (location = 1) in vec2 aTexCoord;\n" +

                    "uniform vec4 mainTex;\n" +

                    "out vec2 TexCoord;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position =vec4(aPos,1.0);\n" +
                    "    TexCoord=mainTex.xy*aTexCoord.xy+mainTex.zw;\n" +
                    "}\n";
    //片元着色器
    private String m_FragmentShaderSource =
            "#version 300 es\n" +
                    "#extension GL_OES_EGL_image_external_essl3 : require \n" +
                    "precision mediump float;\t\t\t\t\t  \t\n" +
                    "out vec4 fragColor;\t \t\t\t \t\t  \t\n" +
                    "in  vec2 TexCoord;\t \t\t\t \t\t  \t\n" +
                    "uniform  samplerExternalOES texture2;\t    \n" +
                    "void main()                                  \n" +
                    "{                                            \n" +
                    "  fragColor=vec4(0,0,0,1);               \n" +
                    "  if(TexCoord.x>0.0&&TexCoord.x<1.0&&TexCoord.y>0.0&&TexCoord.y<1.0)              \n" +
                    "  fragColor =texture(texture2,TexCoord);\t    \n" +
                    "}                                            \n";
    /**
     * Same clipping rule, using an ordinary 2D sampler for the software path.
     */
    private String m_SoftFragmentShaderSource =
            "#version 300 es\n" +
                    "precision mediump float;\t\t\t\t\t  \t\n" +
                    "out vec4 fragColor;\t \t\t\t \t\t  \t\n" +
                    "in  vec2 TexCoord;\t \t\t\t \t\t  \t\n" +
                    "uniform  sampler2D texture2;\t    \n" +
                    "void main()                                  \n" +
                    "{                                            \n" +
                    "  fragColor=vec4(0,0,0,1);               \n" +
                    "  if(TexCoord.x>0.0&&TexCoord.x<1.0&&TexCoord.y>0.0&&TexCoord.y<1.0)              \n" +
                    "  fragColor =texture(texture2,TexCoord);\t    \n" +
                    "}                                            \n";

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (m_Player != null) {

            int vertexShader = LoadShader(GLES30.GL_VERTEX_SHADER,
                    m_VertextShaderSource);
            // The shader chosen here fixes the sampler type, which onDrawFrame's bind target has
            // to match.
            int fragmentShader = LoadShader(GLES30.GL_FRAGMENT_SHADER,
                    (m_Player.GetHardwareDecode() ? m_FragmentShaderSource:m_SoftFragmentShaderSource));

            // An early return here leaves the texture uncreated, skips Load and skips the version
            // report.
            int tmpProgram = GLES30.glCreateProgram();
            if (tmpProgram == 0) {
                return;
            }
            GLES30.glAttachShader(tmpProgram, vertexShader);
            GLES30.glAttachShader(tmpProgram, fragmentShader);
            GLES30.glLinkProgram(tmpProgram);

            // Deleting the shaders after linking only flags them; they are freed when the program
            // is deleted.
            GLES30.glDeleteShader(vertexShader);
            GLES30.glDeleteShader(fragmentShader);

            final int[] linkStatus = new int[1];
            GLES30.glGetProgramiv(tmpProgram, GLES30.GL_LINK_STATUS, linkStatus, 0);

            if (linkStatus[0] == 0) {
                Log.e(TAG, "tmpProgram linked error");
                Log.e(TAG, GLES30.glGetProgramInfoLog(tmpProgram));
                GLES30.glDeleteProgram(tmpProgram);
                return;
            }
            // Replaced only after a successful link, so a failed link leaves m_Program as it was.
            m_Program = tmpProgram;
            // The new program has no mainTex yet, so the next playing frame sends it.
            lastWidth = -1;
            lastHeight = -1;

            GLES30.glGenVertexArrays(1, m_Vaos, 0);//生成VAO（顶点数组）、VBO（顶点缓存）、EBO（索引缓存）
            GLES30.glGenBuffers(1, m_Vbos, 0);
            GLES30.glGenBuffers(1, m_Ebos, 0);
            GLES30.glBindVertexArray(m_Vaos[0]);

            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, m_Vbos[0]);
            GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, m_Vertices.length * BYTES_PER_FLOAT, m_VerticesBuffer, GLES30.GL_STATIC_DRAW);
            GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, m_Ebos[0]);
            GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, m_Indices.length * BYTES_PER_INT, m_IndicesBuffer, GLES30.GL_STATIC_DRAW);

            // Attribute 0 reads 3 floats at offset 0 and attribute 1 reads 2 floats at offset 12,
            // with a 20-byte stride.
            GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 5 * BYTES_PER_FLOAT, 0);
            GLES30.glEnableVertexAttribArray(0);

            GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, 5 * BYTES_PER_FLOAT, 3 * BYTES_PER_FLOAT);
            GLES30.glEnableVertexAttribArray(1);
            // Attributes keep their buffer, so GL_ARRAY_BUFFER can be unbound. The element buffer
            // is left bound, since unbinding it with the VAO bound would detach it from the VAO.
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
            GLES30.glBindVertexArray(0);

            // Each surface creation is a new GL context, so the texture name is made and set up
            // again in it.
            if (m_Player.GetHardwareDecode()) {
                GLES30.glGenTextures(1, m_TextureObjIds, 0);
                GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, m_TextureObjIds[0]);
                // These filter and wrap settings are within what external textures allow:
                // CLAMP_TO_EDGE only, and NEAREST or LINEAR minification.
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
            } else {
                GLES30.glGenTextures(1, m_TextureObjIds, 0);
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, m_TextureObjIds[0]);
                GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
                GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
            }

            // Load comes after the player has the texture name it will use.
            m_Player.SetSurfaceTextureID(m_TextureObjIds[0]);
            m_Player.Load();
        }
        // Clear colour is part of the context, so every new context sets it again.
        GLES30.glClearColor(1f, 1f, 1f, 0);
        if (m_Player != null) {
            try {
                // After glVersion is written, one semaphore permit is released so a thread waiting
                // to acquire it can read the value.
                if (m_GetVersion) {
                    m_Player.glVersion = GLES30.glGetString(GLES30.GL_VERSION);
                    Log.i("glversion", "glVersion by GLES30:" + m_Player.glVersion);
                    if (m_Player.m_glVersionSemaphore != null)
                        m_Player.m_glVersionSemaphore.release();
                }
            } catch (Exception e) {
                Log.e("glversion", e.getMessage());
            }

        }
    }

    private ByteBuffer m_CurImage;
    /**
     * Zero until onSurfaceChanged runs; used by onDrawFrame for the readback size.
     */
    int screenWidth = 0;
    int screenHeight = 0;

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The stored size is used by the next frame's readback; the viewport spans the whole
        // surface.
        screenWidth = width;
        screenHeight = height;
        GLES30.glViewport(0, 0, width, height);
    }
}
