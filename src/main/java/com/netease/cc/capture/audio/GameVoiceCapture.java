/*
 * Implements AudioCapture on top of a GameVoiceBuffer: a producer pushes game audio through
 * pushData, and AudioTicker pulls fixed 2048-byte chunks through hasData and readData. The started
 * flag gates input, so data pushed before start or after reset is dropped; reset empties the ring,
 * and start empties it when not already started.
 */
package com.netease.cc.capture.audio;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.netease.cc.Constants.GameRecordStateCode;
import com.netease.cc.error.ErrorCodeException;
import com.netease.cc.utils.CaptureLog;

public class GameVoiceCapture implements AudioCapture {
    private GameVoiceBuffer buffer = null;
    private boolean started = false;

    public GameVoiceCapture(int sampleRate,int channels,int bitsPerSample) throws ErrorCodeException {
        started = false;
        // For 48000 Hz stereo this is 48000 * 2 * 2 * 2 = 384000 bytes.
        buffer = new GameVoiceBuffer( sampleRate * channels * 2 * 2); //内部缓存大小为两秒数据量
        buffer.configure(sampleRate,channels,bitsPerSample);
    }

    @Override
    public int reset() {
        started = false;
        clearBuffer();
        return 0;
    }

    @Override
    public int readData(ByteBuffer buffer) {
        int len = 0;
        //output fixed size data to gvoice mix with player's
        ((Buffer) buffer).limit(2048);
        Object[] gvoiceOutChunk = this.buffer.readChunk();
        if (gvoiceOutChunk != null){
            try {
                len = (int)gvoiceOutChunk[0];
                if(len>0) {
                    buffer.put((byte[]) gvoiceOutChunk[1]);
                }
            }catch (Throwable e){
                CaptureLog.error("GameVoiceCapture","Read Buffer Exception size " + gvoiceOutChunk[0] + " Exception:" + e.toString());
            }
        }
        // Reports the chunk size whatever len was; AudioTicker calls readData only after hasData
        // saw a full chunk.
        return 2048;
    }

    @Override
    public int pushData(ByteBuffer buffer,int len){
        int result;
        // Returns 0 without buffering anything while not started.
        if (!started){
            return 0;
        }

        try {
            if (this.buffer != null) {
                result = this.buffer.pushData(buffer,len);
            }else{
                result = GameRecordStateCode.GAME_RECORD_CODE_ASYNC_AUDIO_GAME_PUSH_ERROR;
                CaptureLog.error("GameVoiceCapture","==========game voice buffer null=======");
            }
        }
        catch (Exception e){
            e.printStackTrace();
            result = GameRecordStateCode.GAME_RECORD_CODE_ASYNC_AUDIO_GAME_PUSH_EXCEPTION;
        }

        return result;
    }

    @Override
    public int start() {
        if(!started) {
            clearBuffer();
            started = true;
        }
        return 0;
    }

    @Override
    public boolean hasData(){
        return buffer != null && buffer.hasEnoughData();
    }

    public void clearBuffer(){
        if (buffer != null)
            buffer.clearData();

    }

}
