/*
 * Collects the encoded video and audio formats, registers them as tracks of a MediaMuxer, and
 * routes samples to the right track. The required order is setFormat for each sample type, then
 * addTracks, then start. writeSampleData may be called before start: such samples are copied into
 * one direct buffer, recorded with their size, time and flags, and replayed in arrival order once
 * start runs.
 */
package com.filter.mp4compose.composer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class MuxRender {
    private final MediaMuxer muxer;
    private final List<SampleInfo> pendingSamples;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private ByteBuffer pendingBuffer;
    /**
     * Track indices returned by MediaMuxer.addTrack and looked up by getTrackIndex.
     */
    private int videoTrack;
    private int audioTrack;

    MuxRender(MediaMuxer muxer) {
        this.muxer = muxer;
        pendingSamples =new ArrayList<>();
    }

    private boolean started = false;

    void setFormat(SampleType sampleType, MediaFormat mediaFormat) {
        switch (sampleType) {
            case VIDEO:
                this.videoFormat = mediaFormat;
                break;
            case AUDIO:
                this.audioFormat = mediaFormat;
                break;
            default:
                throw new AssertionError();
        }
    }

    /**
     * Video is added before audio when both formats exist. An audio format alone adds no track.
     */
    void addTracks() {
        Log.d("MuxRender", "onSetOutputFormat: videoFormat = " + videoFormat);
        Log.d("MuxRender", "onSetOutputFormat: audioFormat = " + audioFormat);
        if (videoFormat != null && audioFormat != null) {
            Log.d("MuxRender", "onSetOutputFormat: ");
            videoTrack = muxer.addTrack(videoFormat);
            audioTrack = muxer.addTrack(audioFormat);
        } else if (videoFormat != null) {
            videoTrack = muxer.addTrack(videoFormat);
        }
    }

    /**
     * Calling this repeatedly is harmless, because MediaMuxer.start may only happen once. The
     * samples queued before it are written first, in their order.
     */
    void start() {
        if (!started) {
            muxer.start();
            started = true;
            if (pendingBuffer != null) {
                ((Buffer) pendingBuffer).flip();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int offset = 0;
                for (SampleInfo sampleInfo : pendingSamples) {
                    bufferInfo.set(offset, sampleInfo.size, sampleInfo.presentationTimeUs, sampleInfo.flags);
                    muxer.writeSampleData(getTrackIndex(sampleInfo.sampleType), pendingBuffer, bufferInfo);
                    offset += sampleInfo.size;
                }
                pendingSamples.clear();
                pendingBuffer = null;
            }
        }
    }

    void writeSampleData(SampleType sampleType, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (started) {
            muxer.writeSampleData(getTrackIndex(sampleType), byteBuf, bufferInfo);
            return;
        }
        ((Buffer) byteBuf).limit(bufferInfo.offset + bufferInfo.size);
        ((Buffer) byteBuf).position(bufferInfo.offset);
        if (pendingBuffer == null) {
            // A single 64 KiB direct buffer in native byte order is allocated at the first queued
            // sample and holds all pending samples.
            pendingBuffer = ByteBuffer.allocateDirect(64 * 1024).order(ByteOrder.nativeOrder());
        }
        pendingBuffer.put(byteBuf);
        pendingSamples.add(new SampleInfo(sampleType, bufferInfo.size, bufferInfo));
    }

    private int getTrackIndex(SampleType sampleType) {
        switch (sampleType) {
            case VIDEO:
                return videoTrack;
            case AUDIO:
                return audioTrack;
            default:
                throw new AssertionError();
        }
    }

    public enum SampleType {VIDEO, AUDIO}

    /**
     * Copies the time and flags out of the BufferInfo, so later changes to that object do not
     * alter the queued record.
     */
    private static class SampleInfo {
        private final SampleType sampleType;
        private final int size;
        private final long presentationTimeUs;
        private final int flags;

        private SampleInfo(SampleType sampleType, int size, MediaCodec.BufferInfo bufferInfo) {
            this.sampleType = sampleType;
            this.size = size;
            this.presentationTimeUs = bufferInfo.presentationTimeUs;
            this.flags = bufferInfo.flags;
        }
    }
}
