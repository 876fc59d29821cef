/*
 * Parses and checks the framed byte stream that carries H.264 video. Each record is a 4-byte
 * unsigned length and then an 8-byte timestamp with an Annex-B payload; when the caller allows it,
 * a zero length instead introduces one newline-terminated UTF-8 configuration line. The same class
 * holds the pairing-token and video-format checks and the NAL scanning that segment-start
 * validation and the decoder rely on to find SPS, PPS and keyframe units.
 */
package com.belvetro.tv;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

final class Frames {
    /**
     * 8 MiB (8388608 bytes) caps a payload here and also caps the decoder's maximum input size.
     */
    static final int MAX_ACCESS_UNIT = 8 * 1024 * 1024;

    /**
     * The newline is consumed but not returned. At most 8191 content bytes fit before the limit
     * trips. The decoder from newDecoder reports malformed UTF-8 as an exception instead of
     * substituting characters, and end of stream raises EOFException.
     */
    static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (output.size() < 8 * 1024) {
            int value = input.read();
            if (value < 0) throw new EOFException("连接已关闭");
            if (value == '\n') {
                return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(output.toByteArray())).toString();
            }
            output.write(value);
        }
        throw new IOException("控制消息过长");
    }

    /**
     * A null on either side is never equal. The UTF-8 bytes are compared with
     * MessageDigest.isEqual, so the time taken does not depend on where the first mismatch lies.
     */
    static boolean constantTime(String expected, String actual) {
        if (expected == null || actual == null) return false;
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A missing token or one over 128 characters is a plain format error. A well-formed but wrong
     * token raises the distinct PairingRequiredException subtype.
     */
    static void validatePairingToken(String expectedToken, String token) throws IOException {
        if (token == null || token.length() > 128) throw new IOException("配对凭据格式无效");
        if (!constantTime(expectedToken, token)) throw new PairingRequiredException();
    }

    /**
     * Both dimensions must be even and within 16–3840 by 16–2160, and the frame rate must be 1–60.
     * For example, 1280×720 at 30 passes, while 1281×720 fails on the odd width.
     */
    static void validateFormat(int width, int height, int frameRate) throws IOException {
        if (width < 16 || width > 3840 || height < 16 || height > 2160 ||
                (width & 1) != 0 || (height & 1) != 0 || frameRate < 1 || frameRate > 60) {
            throw new IOException("不支持的视频尺寸或帧率");
        }
    }

    static AccessUnit readUnit(DataInputStream input, long previousPresentationTimeUs) throws IOException {
        // Passing acceptConfig as false makes a zero length an error, so the returned unit is
        // never null.
        return readRecord(input, previousPresentationTimeUs, false).unit;
    }

    // A zero length prefix introduces a configuration line when acceptConfig is set.
    static Record readRecord(DataInputStream input, long previousPresentationTimeUs,
                             boolean acceptConfig) throws IOException {
        // Masking widens the signed int to an unsigned value. A prefix of 0xFFFFFFFF becomes
        // 4294967295 and fails the size check instead of turning negative.
        long length = input.readInt() & 0xffffffffL;
        // A configuration line follows the zero prefix directly, with no timestamp.
        if (length == 0L && acceptConfig) return new Record(null, readLine(input));
        if (length < 1L || length > MAX_ACCESS_UNIT) throw new IOException("视频帧长度无效");
        long presentationTimeUs = input.readLong();
        // A negative previous value means no unit has been read yet, so the first timestamp must
        // be exactly 0. After that, timestamps must rise strictly: after 33333, another 33333 is
        // rejected.
        if (presentationTimeUs < 0L
                || (previousPresentationTimeUs < 0L && presentationTimeUs != 0L)
                || (previousPresentationTimeUs >= 0L
                && presentationTimeUs <= previousPresentationTimeUs)) {
            throw new IOException("视频时间戳无效");
        }
        // The cast cannot overflow because the length is already at most MAX_ACCESS_UNIT.
        byte[] payload = new byte[(int) length];
        input.readFully(payload);
        // This only checks that the payload opens with 00 00 01 or 00 00 00 01; the NAL contents
        // are not inspected.
        if (startCode(payload, 0) == 0) throw new IOException("视频必须为 Annex-B H.264");
        return new Record(new AccessUnit(payload, presentationTimeUs), null);
    }

    /**
     * A segment must restart with SPS (type 7), PPS (type 8) and an IDR slice (type 5) in one
     * unit, the same set H264Decoder needs to start.
     */
    static void validateSegmentStart(AccessUnit unit) throws IOException {
        if (findNal(unit.bytes, 7) == null || findNal(unit.bytes, 8) == null
                || findNal(unit.bytes, 5) == null) {
            throw new IOException("新视频段首帧缺少 H.264 SPS/PPS 或关键帧");
        }
    }

    // Returns the first NAL unit of the given type, including its start code.
    static byte[] findNal(byte[] data, int type) {
        // The NAL type is the low five bits of the byte after a start code. The unit runs up to
        // the next start code or the end of the data. For 00 00 00 01 67 …, i=0 gives start=4 and
        // 0x67 & 31 = 7 (SPS).
        for (int i = 0; i < data.length - 3; i++) {
            int start = startCode(data, i);
            // Offsets without a start code, or a start code with no header byte after it, are
            // skipped one byte at a time.
            if (start == 0 || start + i >= data.length) continue;
            int next = start + i + 1;
            while (next < data.length && startCode(data, next) == 0) next++;
            int nalType = data[start + i] & 31;
            if (nalType == type) return Arrays.copyOfRange(data, i, next);
            // Jumping to next - 1 lets the loop's increment land exactly on the following start
            // code.
            i = next - 1;
        }
        return null;
    }

    // Length of the Annex-B start code at offset (3 or 4), or 0 if there is none.
    private static int startCode(byte[] data, int offset) {
        if (offset + 2 >= data.length || data[offset] != 0 || data[offset + 1] != 0) return 0;
        if (data[offset + 2] == 1) return 3;
        return offset + 3 < data.length && data[offset + 2] == 0 && data[offset + 3] == 1 ? 4 : 0;
    }

    static final class AccessUnit {
        final byte[] bytes;
        final long pts;

        AccessUnit(byte[] bytes, long pts) {
            this.bytes = bytes;
            this.pts = pts;
        }
    }

    /**
     * Exactly one field is non-null: unit for a video record, or configuration for a zero-length
     * record.
     */
    static final class Record {
        final AccessUnit unit;
        final String configuration;

        Record(AccessUnit unit, String configuration) {
            this.unit = unit;
            this.configuration = configuration;
        }
    }

    static final class PairingRequiredException extends IOException {
        PairingRequiredException() {
            super("配对已失效，请使用电视当前 PIN 重新配对");
        }
    }
}
