/*
 * Decodes H.264 access units onto a Surface with the platform AVC MediaCodec. The constructor
 * takes SPS and PPS from the first unit as codec-specific data, starts the codec and launches a
 * drainer thread that renders output buffers. The caller's thread then calls feed to queue input,
 * and a failure on the drainer thread is stored and rethrown by the next feed. close clears the
 * shared running flag, waits briefly for the drainer and then stops and releases the codec.
 */
package com.belvetro.tv;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

final class H264Decoder implements AutoCloseable, VideoSession.Decoder {
    private MediaCodec codec;
    private Thread drainer;
    /**
     * This flag is shared by feed, drain and close; clearing it ends both loops.
     */
    private volatile boolean running;
    /**
     * The drainer thread writes this field and feed reads it.
     */
    private volatile Exception drainFailure;

    H264Decoder(Surface surface, int width, int height, int maximumFrameRate,
                Frames.AccessUnit firstUnit) throws IOException {
        byte[] sps = Frames.findNal(firstUnit.bytes, 7);
        byte[] pps = Frames.findNal(firstUnit.bytes, 8);
        if (sps == null || pps == null || Frames.findNal(firstUnit.bytes, 5) == null) {
            throw new IOException("首帧缺少 H.264 SPS/PPS 或关键帧");
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, maximumFrameRate);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
                    Math.min(Frames.MAX_ACCESS_UNIT, Math.max(1024 * 1024, width * height * 3 / 2)));
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            // KEY_LOW_LATENCY is only set on API 30 (R) and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            }
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, surface, null, 0);
            codec.start();
            // running is set before the thread starts; otherwise drain would see false and exit at
            // once.
            running = true;
            drainer = new Thread(new Runnable() {
                @Override
                public void run() {
                    drain();
                }
            }, "screenshare-video-output");
            drainer.start();
        } catch (Exception exception) {
            // close copes with a codec that is half-built, or with no drainer having started.
            close();
            throw new IOException(
                    "电视无法解码 " + width + " × " + height + " / " + maximumFrameRate
                            + " FPS；请在电脑降低分辨率或帧率，旧电视建议 720p / 30 FPS",
                    exception);
        }
    }

    @Override
    public void feed(Frames.AccessUnit unit) throws IOException {
        // The 5-second budget covers every retry of the 10 ms (10_000 µs) input dequeue below.
        long deadline = SystemClock.elapsedRealtime() + 5_000L;
        while (running) {
            if (drainFailure != null) {
                throw new IOException("视频解码失败；请在电脑降低分辨率或帧率，建议 720p / 30 FPS",
                        drainFailure);
            }
            if (SystemClock.elapsedRealtime() > deadline) {
                throw new IOException("电视解码器处理超时；请在电脑降低分辨率或帧率");
            }
            try {
                int index = codec.dequeueInputBuffer(10_000L);
                // With no input buffer free yet, the loop retries until the deadline or a drain
                // failure.
                if (index < 0) continue;
                ByteBuffer input = codec.getInputBuffer(index);
                // A frame larger than the buffer is rejected rather than truncated.
                if (input == null || input.capacity() < unit.bytes.length) {
                    throw new IOException("视频帧超过电视解码器缓冲区；请在电脑降低分辨率");
                }
                input.clear();
                input.put(unit.bytes);
                codec.queueInputBuffer(index, 0, unit.bytes.length, unit.pts, 0);
                return;
            } catch (IllegalStateException exception) {
                throw new IOException("视频解码器已停止", exception);
            }
        }
        // Only reached after close has cleared running.
        throw new IOException("视频解码已停止");
    }

    // Renders every decoded frame to the surface; codec config buffers are dropped.
    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (running) {
                int index = codec.dequeueOutputBuffer(info, 10_000L);
                // Negative results, such as try-again-later and format-change notices, are
                // ignored.
                if (index < 0) continue;
                codec.releaseOutputBuffer(
                        index, (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0);
            }
        } catch (Exception exception) {
            // An exception raised after close has cleared running comes from the codec stopping
            // under the loop, so it is not recorded.
            if (running) drainFailure = exception;
        }
    }

    @Override
    public void close() {
        // Clearing running first lets the drain loop leave within one 10 ms dequeue. The join is
        // capped at 1.5 s.
        running = false;
        Thread thread = drainer;
        // The join is skipped when close runs on the drainer thread itself, which would otherwise
        // wait on itself.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1_500L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        // Stop and release errors are ignored, and nulling the field makes a second close leave
        // the codec alone.
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            try {
                codec.release();
            } catch (Exception ignored) {
            }
            codec = null;
        }
    }
}
