/*
 * Buffers 16-bit PCM pushed by a producer in a fixed-size byte ring and hands it out in 2048-byte
 * chunks. Used bytes are capacity minus unusedSize; data is written at writePos and read from
 * readPos, each wrapping to 0 at capacity. Writers go through pushData and readers through
 * hasEnoughData and readChunk, which share the object's monitor with clearData. readBuffer,
 * writeBuffer and getUsedSize take no lock and rely on those callers holding it. configure
 * validates the format and must run before readChunk, since it allocates the output chunk.
 */
package com.netease.cc.capture.audio;

import com.netease.cc.error.ErrorCodeException;
import com.netease.cc.utils.CaptureLog;

import java.nio.ByteBuffer;

public class GameVoiceBuffer {
    private byte[] ringBuffer = null; //循环缓冲区
    private Integer capacity; //循环缓冲区的长度
    /**
     * Free bytes; because used size is derived from this count, equal read and write positions are
     * told apart as empty or full by it.
     */
    private Integer unusedSize;
    private Integer writePos = 0;
    private Integer readPos = 0;

    /**
     * Chunk size for readChunk and the hasEnoughData threshold; at 44100 Hz stereo 16-bit it is
     * 512 frames, about 11.6 ms.
     */
    private int chunkSize = 2048;

    /**
     * Reused for every readChunk, so each successful read overwrites the previous chunk's bytes.
     */
    private byte[] outChunk;

    public GameVoiceBuffer(int size){
        capacity = size;
        unusedSize = capacity;
        ringBuffer = new byte[capacity];

        writePos = 0;
        readPos = 0;
    }

    public int configure(int sampleRate,int channels,int bitsPerSample) throws ErrorCodeException {
        // Rejected formats throw ErrorCodeException with a separate code for sample rate, channel
        // count and sample width.
        if( sampleRate != 8000 &&
            sampleRate != 16000 &&
                sampleRate != 24000 &&
                sampleRate != 32000 &&
                sampleRate != 44100 &&
                sampleRate != 48000 ){
            CaptureLog.error("GameVoiceBuffer","==============invalid sampleRate======" + sampleRate);
            throw new ErrorCodeException(-206);
        }

        if( channels != 1 && channels != 2 ){
            CaptureLog.error("GameVoiceBuffer","==============invalid channels========");
            throw new ErrorCodeException(-207);
        }

        if( bitsPerSample != 16 ){
            CaptureLog.error("GameVoiceBuffer","==============only 16 bits per sample support=========");
            throw new ErrorCodeException(-208);
        }

        outChunk = new byte[chunkSize];

        return 0;
    }

    /**
     * @param buffer :
     *               调用者输入用来接收预期读取的数据
     * @param isSetRead:
     *               设置是否同时设置读位置指针
     * @return returnRead:
     *           函数返回实际读取的数据长度
     */
    public int readBuffer(byte[] buffer, Boolean isSetRead)
    {
        int len = 0;
        int rp = 0;
        rp = this.readPos;

        // A null flag is read as true, so a plain read also consumes the data.
        if (isSetRead == null)
            isSetRead = true;

        len = buffer.length;
        int dataSize= this.capacity - this.unusedSize;

        if (len <= 0 || dataSize <= 0)
        {
            CaptureLog.debug("GameVoiceBuffer","ReadBuffer len <= 0 || enableread <= 0");
            return 0;
        }

        //only read when the whole request is buffered
        if (dataSize < len)
        {
            return 0;
        }

        // tailSize counts bytes from readPos to the array end; with capacity 8, readPos 6 and len
        // 4 it is 2, so 2 bytes come from index 6, 2 from index 0, and readPos becomes 2.
        int tailSize = this.capacity - rp;

        if (len > tailSize)
        {
            System.arraycopy(this.ringBuffer, rp, buffer, 0, tailSize);
            System.arraycopy(this.ringBuffer, 0, buffer, tailSize, len - tailSize);
            if (isSetRead)
                this.readPos = len - tailSize;
        }
        else if(len == tailSize)
        {
            // Reading exactly to the end wraps readPos to 0 instead of leaving it at capacity.
            System.arraycopy(this.ringBuffer, rp, buffer, 0, len);
            if (isSetRead)
                this.readPos = 0;
        }
        else
        {
            System.arraycopy(this.ringBuffer, rp, buffer, 0, len);
            if (isSetRead)
                this.readPos = rp + len;

        }

        // A peek (isSetRead false) leaves the data in the ring.
        if (isSetRead)
            this.unusedSize += len;

        return len;

    }

    //返回缓存是否可取出数据 目前为2048byte;
    public boolean hasEnoughData(){
        synchronized(this) {
            int dataSize = 0;
            if (this.ringBuffer != null) {
                dataSize = this.capacity - this.unusedSize;
            }

            return dataSize >= chunkSize;
        }
    }


    //copy data from buffer to ringbuffer
    public boolean writeBuffer(ByteBuffer buffer, int bSize)
    {

        // A write that does not fit is refused whole below, leaving the source's position
        // untouched; no partial write happens.
        if (bSize > buffer.remaining()) {
            bSize  = buffer.remaining();
        }

        if (this.unusedSize < bSize) {
            CaptureLog.error("GameVoiceBuffer", "Not Enough Buffer! WriteBuffer unusedSize "
                    + this.unusedSize + " < bsize " + bSize);
            return false;
        }
        // Wrapping example: capacity 10, writePos 8, bSize 5 copies 2 bytes to index 8 and 3 to
        // index 0, and writePos becomes 3; the right side uses the old writePos because it is
        // evaluated before the assignment.
        if (bSize > this.capacity - this.writePos)
        {
            buffer.get(ringBuffer, this.writePos,  this.capacity - this.writePos);
            buffer.get(ringBuffer, 0,  bSize - (this.capacity - this.writePos));
            this.writePos = bSize - (this.capacity - this.writePos);
        }
        else if (bSize == this.capacity - this.writePos)
        {
            buffer.get(ringBuffer, this.writePos, bSize);
            this.writePos = 0;
        }
        else
        {
            buffer.get(ringBuffer, this.writePos, bSize);
            this.writePos = this.writePos + bSize;
        }

        // Free space shrinks only after the copy has gone through.
        this.unusedSize -= bSize;

        return true;
    }


    public int getUsedSize(){
        return capacity - unusedSize;
    }

    public int pushData(ByteBuffer buffer , int buffer_len)
    {
        int result = 0;
        synchronized(this)
        {
            // Returns 0 on success and -1 when the ring lacks room for the whole write, in which
            // case the caller may push again later.
            if (ringBuffer != null)
            {
                CaptureLog.debug("GameVoiceBuffer","[gvoice] ringBuffer_ pushGameVoiceBufferData " + buffer_len
                        + " begin. current size " + getUsedSize());
                boolean success = writeBuffer(buffer,buffer_len);

                if (!success)
                {
                    result = -1;
                    CaptureLog.warn("GameVoiceBuffer","[gvoice] game voice buffer is NOT enough." +
                            " Please wait and try pushing data again.");
                }

                CaptureLog.debug("GameVoiceBuffer","[gvoice] ringBuffer_ pushGameVoiceBufferData " + buffer_len
                        + " end. current size " + getUsedSize());

            }
        }
        return result;
    }

    public void clearData(){
        synchronized(this)
        {
            CaptureLog.info("GameVoiceBuffer","[gvoice] clearData");
            if (ringBuffer != null)
            {
                // Only the counters reset; old bytes stay in the array but become unreachable
                // because used size drops to 0.
                this.readPos = 0;
                this.writePos = 0;
                this.unusedSize = capacity;
                CaptureLog.info("GameVoiceBuffer","[gvoice] ringBuffer_ clear");
            }
        }
    }

    public Object[] readChunk() {
        int len = 0;

        synchronized(this)
        {
            if (ringBuffer != null)
            {
                // A chunk is taken only when all 2048 bytes are buffered; otherwise len is 0 and
                // outChunk still holds the previous chunk.
                len = readBuffer(outChunk,true);

            }
        }
        // The caller gets the shared outChunk array itself, so it must use the bytes before the
        // next readChunk.
        return new Object[] {len,outChunk};

    }

}
