/*
 * Runs audio capture and encoding on its own HandlerThread. The constructor builds an encoder
 * through EncoderFactory and a GameVoiceCapture. start launches the thread and posts message 0,
 * which starts both and begins a tick loop on message 1. Each tick moves one captured chunk into
 * the encoder's input and drains at most one encoded output buffer to the listener. Message 2,
 * posted by stop, ends the loop, resets the capture, stops the encoder and quits the looper.
 */
package com.netease.cc.capture.audio;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseLongArray;

import com.netease.cc.CaptureListener;
import com.netease.cc.Constants.GameRecordStateCode;
import com.netease.cc.encoder.EncoderFactory;
import com.netease.cc.encoder.audio.AudioCodec;
import com.netease.cc.error.ErrorCodeException;
import com.netease.cc.utils.CaptureLog;

import java.nio.ByteBuffer;

public class AudioTicker {
    private HandlerThread thread = null;
    private AudioHandler handler = null;

    private AudioCodec encoder = null;
    private AudioCapture capture = null;

    private CaptureListener listener = null;

    /**
     * Reused for every dequeued output buffer; the handler thread fills it and the listener reads
     * it before the next tick.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private int sampleRate;
    private int channels;

    public AudioTicker(CaptureListener listener, int sampleRate, int channels, int bitsPerSample, int bitRate) throws ErrorCodeException {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.listener = listener;

        encoder = EncoderFactory.createAudioEncoder(sampleRate, channels, bitsPerSample, bitRate);
        capture = createCapture(sampleRate, channels, bitsPerSample);
    }

    public int start(){
        // Tears down any earlier thread first, so calling start twice restarts the pipeline
        // instead of running two loops.
        stop();

        CaptureLog.info("AudioTicker","[AudioTicker] Req Start");

        thread = new HandlerThread("AudioTicker");
        thread.start();
        handler = new AudioHandler(thread.getLooper());
        // Message 0 runs startCapture on the new thread; start returns at once without waiting for
        // it.
        handler.obtainMessage(0).sendToTarget();

        return 0;
    }

    public AudioCapture createCapture(int sampleRate, int channels, int bitsPerSample) throws ErrorCodeException {

        return new GameVoiceCapture(sampleRate, channels, bitsPerSample);
    }

    public int stop(){
        CaptureLog.info("AudioTicker","[AudioTicker] Req Stop");

        if(handler != null) {
            // Message 2 is queued behind any pending work; join then waits up to three seconds for
            // the looper to quit, and after a timeout the method still returns 0.
            handler.obtainMessage(2).sendToTarget();
            try {
                thread.join(3000);
                CaptureLog.info("AudioTicker","[AudioTicker] Stop Success");
            }catch (InterruptedException e){
                CaptureLog.error("AudioTicker"," Audio Ticker Stop Exception " + e.toString());
            }
            // Nulling the handler makes a repeated stop, including the one inside start, do
            // nothing.
            handler = null;
        }
        return 0;
    }

    public AudioCapture getCapture(){
        return capture;
    }

    private class AudioHandler extends Handler{
        private SparseLongArray timestamps = new SparseLongArray(2);

        AudioHandler(Looper looper){
            super(looper);
        }

        // Chunk durations in microseconds are cached per sample count; key -1 holds the next expected timestamp.
        private long computeTimestamp(int size){
            // shifting right by 4 turns the bit count into a count of 16-bit samples across
            // channels: 2048 bytes arrive as 16384 bits and become 1024 samples.
            int frameSize = size >> 4;

            long frameDuration = timestamps.get(frameSize,-1);
            if(frameDuration == -1){
                // For 1024 samples at 44100 Hz stereo: 1024000000 / 44100 = 23219, then / 2 =
                // 11609 microseconds, truncated at each division.
                frameDuration = 1000000L * frameSize / sampleRate / channels;
                timestamps.put(frameSize, frameDuration);
            }

            long now = SystemClock.elapsedRealtimeNanos()/1000;
            // Backdates the clock reading by one chunk so the stamp marks when the chunk began,
            // not when it was read.
            now = now - frameDuration;

            long last = timestamps.get(-1,-1);

            if(last == -1){
                last = now;
            }

            // A chunk arriving earlier than expected or less than two durations late snaps to the
            // expected time, so consecutive stamps stay contiguous; a lag of two durations or more
            // (23218 µs or more at 11609 per chunk) resyncs to the clock.
            if(now - last < frameDuration <<1){
                now = last;
            }
            timestamps.put(-1,now+frameDuration);

            // The listener's start time is divided by 1000 to put it on the same microsecond scale
            // as these stamps.
            return now - listener.getStartTime()/1000 ;
        }
        private void drainOutput(){
            // resp[0] holds the output index and resp[1] its ByteBuffer; a negative index means
            // nothing is ready and the tick moves on.
            Object[] resp = encoder.dequeueOutputBuffer(bufferInfo);
            int index = (Integer)resp[0];
            if( index >= 0){
                ByteBuffer buffer = (ByteBuffer)resp[1];

                // The listener has to use the data here, because the buffer goes back to the
                // encoder right after.
                listener.onAudioEncoded(index,bufferInfo,buffer);

                encoder.releaseOutputBuffer(index);
            }
        }
        private void feedInput(){

            // Every branch reschedules message 1 after 5 ms, so the loop keeps running until
            // message 2 clears the queue.
            if(!capture.hasData()){
                sendEmptyMessageDelayed(1, 5);
            }else{
                Object[] resp = encoder.dequeueInputBuffer();
                int index = (Integer)resp[0];
                ByteBuffer buffer = (ByteBuffer)resp[1];

                if (index < 0) {
                    sendEmptyMessageDelayed(1, 5);
                    return;
                }

                // The capture writes from the buffer's current position, so that position is the
                // offset handed to the encoder.
                int offset = buffer.position();
                int size = capture.readData(buffer);

                if(size == 0){
                    sendEmptyMessageDelayed(1, 5);
                    return;
                }

                // size << 3 converts the byte count to bits for computeTimestamp.
                long timestamp = computeTimestamp(size<<3);

                // Every input chunk is queued with the key-frame flag.
                encoder.queueInputBuffer(index,offset,size,timestamp,MediaCodec.BUFFER_FLAG_KEY_FRAME);

                sendEmptyMessageDelayed(1, 5);
            }
        }

        private void startCapture() {
            CaptureLog.info("AudioTicker","[AudioTicker] Thread Start， Start Audio Capture And Encode");

            try {
                // The encoder is started before the capture so that it is ready when the first
                // tick arrives. If either start fails, the encoder init error is reported and no
                // tick is scheduled.
                encoder.start(this);
                capture.start();
                obtainMessage(1).sendToTarget();
            } catch (Throwable e) {
                CaptureLog.error("AudioTicker", "Audio Capture Start Fail " + e.toString());
                listener.onError(GameRecordStateCode.GAME_RECORD_CODE_ASYNC_AUDIO_ENCODER_INIT_ERROR, null);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            switch (what) {
                case 0:
                    startCapture();
                    break;
                case 1:
                    feedInput();
                    drainOutput();
                    break;
                case 2:
                    // Dropping the pending tick keeps any further feed or drain from reaching the
                    // encoder after it stops.
                    removeCallbacksAndMessages(null);

                    capture.reset();
                    encoder.stop();

                    // quitSafely lets already-due messages finish and then ends the looper, which
                    // lets the join in stop return.
                    thread.quitSafely();

                    CaptureLog.info("AudioTicker","[AudioTicker] Thread Quit, Stop Audio Capture And Encode");
                    break;
                default:
                    break;
            }
        }
    }

}
