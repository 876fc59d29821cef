/*
 * Tests the stream rules without a network by building byte streams by hand. record() writes a
 * 4-byte length, an 8-byte timestamp and the payload. configuration() writes a zero length
 * followed by a newline-ended line. Frames.readRecord returns that as a configuration when its
 * last argument is true and rejects the zero length otherwise. Recording implements
 * VideoSession.Playback and logs each decoder creation, feed and close, so tests compare whole
 * sequences.
 */
package com.belvetro.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

// Frames, VideoSession and StreamEnd: the rules that a stream rests on.
public class StreamRulesTest {
    /**
     * SPS uses a four-byte start code and the others three, so findNal must handle both.
     */
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 1};
    static final byte[] PPS = {0, 0, 1, 0x68, 2};
    static final byte[] IDR = {0, 0, 1, 0x65, 3};
    /**
     * One access unit carrying SPS, PPS and keyframe, the form that validateSegmentStart accepts.
     */
    static final byte[] SEGMENT = concat(SPS, PPS, IDR);
    static final byte[] SLICE = {0, 0, 0, 1, 0x41, 4};

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /**
     * length is narrowed to int as given and need not match the payload, so bad length fields can
     * be written.
     */
    static byte[] record(long length, long pts, byte[] payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt((int) length);
        out.writeLong(pts);
        out.write(payload);
        return bytes.toByteArray();
    }

    /**
     * Four zero bytes write a length field of zero ahead of the line.
     */
    static byte[] configuration(String line) {
        return concat(new byte[4], (line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static DataInputStream in(byte[]... parts) {
        return new DataInputStream(new ByteArrayInputStream(concat(parts)));
    }

    /**
     * Checks both the exception type and its exact message.
     */
    static void fails(String message, ThrowingRunnable action) {
        assertEquals(message, assertThrows(IOException.class, action).getMessage());
    }

    @Test
    public void recordsNeedValidLengthsRisingTimestampsAndAnnexB() throws Exception {
        assertEquals("{\"type\":\"configure\"}",
                Frames.readRecord(in(configuration("{\"type\":\"configure\"}")), 5, true).configuration);
        fails("视频帧长度无效", () -> Frames.readRecord(in(configuration("{}")), -1, false));
        // 0x80000006L narrows to a negative int in record(), which must be refused.
        fails("视频帧长度无效", () -> Frames.readUnit(in(record(0x80000006L, 0, SLICE)), -1));
        fails("视频帧长度无效", () -> Frames.readUnit(in(record(Frames.MAX_ACCESS_UNIT + 1, 0, SLICE)), -1));
        // With no previous unit (-1), a timestamp of 5 is refused while 0 passes elsewhere in this
        // class, so the first unit starts at 0.
        fails("视频时间戳无效", () -> Frames.readUnit(in(record(6, 5, SLICE)), -1));
        // An equal timestamp fails, as does a negative one; only a strictly larger one, 11 after
        // 10, passes.
        fails("视频时间戳无效", () -> Frames.readUnit(in(record(6, 10, SLICE)), 10));
        fails("视频时间戳无效", () -> Frames.readUnit(in(record(6, -1, SLICE)), 10));
        assertEquals(11, Frames.readUnit(in(record(6, 11, SLICE)), 10).pts);
        // The payload begins 0, 1 with no start code, so the length and timestamp pass but the
        // format check fails.
        fails("视频必须为 Annex-B H.264", () -> Frames.readUnit(in(record(3, 0, new byte[]{0, 1, 0x41})), -1));
    }

    @Test
    public void nalUnitsAreFoundAfterThreeAndFourByteStartCodes() throws Exception {
        // The result includes the unit's own start code and stops where the next start code
        // begins; a type not in the segment gives null.
        assertArrayEquals(SPS, Frames.findNal(SEGMENT, 7));
        assertArrayEquals(PPS, Frames.findNal(SEGMENT, 8));
        assertArrayEquals(IDR, Frames.findNal(SEGMENT, 5));
        assertNull(Frames.findNal(SEGMENT, 1));
        // SPS, PPS and keyframe together pass; the same unit without PPS fails.
        Frames.validateSegmentStart(new Frames.AccessUnit(SEGMENT, 0));
        fails("新视频段首帧缺少 H.264 SPS/PPS 或关键帧",
                () -> Frames.validateSegmentStart(new Frames.AccessUnit(concat(SPS, IDR), 0)));
    }

    @Test
    public void tokensAndControlLinesAreChecked() throws Exception {
        char[] longToken = new char[129];
        Arrays.fill(longToken, 'a');
        // Equal 129-character tokens still fail, so the format check comes before any comparison.
        fails("配对凭据格式无效", () -> Frames.validatePairingToken(new String(longToken), new String(longToken)));
        // A differing token or a null first token asks for pairing again, a separate exception
        // from the format error.
        assertThrows(Frames.PairingRequiredException.class, () -> Frames.validatePairingToken("abc", "abd"));
        assertThrows(Frames.PairingRequiredException.class, () -> Frames.validatePairingToken(null, "abc"));
        Frames.validatePairingToken("abc", "abc");
        assertEquals("{}", Frames.readLine(in("{}\nmore".getBytes(StandardCharsets.UTF_8))));
        // 8 KiB plus one byte without a newline is refused as too long.
        fails("控制消息过长", () -> Frames.readLine(in(new byte[8 * 1024 + 1])));
        // Decoding is strict UTF-8, so 0xff throws instead of becoming a replacement character.
        assertThrows(MalformedInputException.class, () -> Frames.readLine(in(new byte[]{(byte) 0xff, '\n'})));
        // Input ending before a newline is an EOF, not a partial line.
        assertThrows(EOFException.class, () -> Frames.readLine(in(new byte[]{'{'})));
    }

    // Records the decoders a session builds, what it feeds them and when it closes them.
    static final class Recording implements VideoSession.Playback {
        final List<String> log = new ArrayList<>();
        /**
         * Remaining isActive calls that answer true; each call decrements it.
         */
        int activeChecks;

        public boolean isActive() { return --activeChecks >= 0; }
        public void onConfiguration(VideoSession.Format format) { log.add("configure " + format.width); }
        public VideoSession.Decoder createDecoder(VideoSession.Format format, Frames.AccessUnit keyframe) {
            log.add("decoder " + format.width);
            return new VideoSession.Decoder() {
                public void feed(Frames.AccessUnit unit) { log.add("feed " + unit.pts); }
                public void close() { log.add("close"); }
            };
        }

        List<String> receive(byte[]... records) throws Exception {
            // Starts at 320 wide, and every configuration line becomes 640×360 whatever its JSON
            // says.
            VideoSession.receive(in(records), new VideoSession.Format(320, 240, 30), true,
                    json -> new VideoSession.Format(640, 360, 30), this);
            return log;
        }
    }

    @Test
    public void configurationSwitchesDecoderAndRestartsTheSegment() throws Exception {
        Recording playback = new Recording();
        playback.activeChecks = 100;
        // The input ends without any closing record, so receive ends with EOFException after all
        // four records.
        assertThrows(EOFException.class, () -> playback.receive(record(SEGMENT.length, 0, SEGMENT),
                record(6, 33, SLICE), configuration("{}"), record(SEGMENT.length, 0, SEGMENT)));
        // The configuration closes the 320 decoder before reporting the new format. The next
        // segment start builds the 640 decoder, and its timestamp restarts at 0 without a
        // timestamp error.
        assertEquals(List.of("decoder 320", "feed 0", "feed 33", "close", "configure 640", "decoder 640",
                "feed 0", "close"), playback.log);

        Recording unsegmented = new Recording();
        unsegmented.activeChecks = 100;
        // After a configuration the next unit must start a segment, so a plain slice fails.
        fails("新视频段首帧缺少 H.264 SPS/PPS 或关键帧", () -> unsegmented.receive(
                record(SEGMENT.length, 0, SEGMENT), configuration("{}"), record(6, 0, SLICE)));
        // The old decoder is still closed and the format reported, but no new decoder is built.
        assertEquals(List.of("decoder 320", "feed 0", "close", "configure 640"), unsegmented.log);

        // Playback that stops after one unit returns without handling the next and closes the decoder.
        Recording stopped = new Recording();
        // Three true answers cover the first unit but not the second.
        stopped.activeChecks = 3;
        assertEquals(List.of("decoder 320", "feed 0", "close"), stopped.receive(
                record(SEGMENT.length, 0, SEGMENT), record(6, 33, SLICE)));
    }

    @Test
    public void streamEndsAreDescribed() {
        // EOF and socket errors both count as a normal end with no detail.
        assertEquals("投屏已结束", StreamEnd.describe(new EOFException("x")));
        assertEquals("投屏已结束", StreamEnd.describe(new SocketException("reset")));
        // A blank message gives the text asking to reconnect.
        assertEquals("投屏已结束，请重新连接", StreamEnd.describe(new IOException(" ")));
        char[] detail = new char[200];
        Arrays.fill(detail, '错');
        // The detail is cut to 180 characters after the prefix.
        assertEquals("投屏已结束：" + new String(detail, 0, 180), StreamEnd.describe(new IOException(new String(detail))));
    }
}
