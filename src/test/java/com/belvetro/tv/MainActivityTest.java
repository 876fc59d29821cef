/*
 * Drives MainActivity through TvLauncher and talks to it the way a computer would: UDP discovery
 * requests to port 47777, and pairing and streaming through ScreenSender over the loopback
 * address. Each test starts with a fresh activity whose server is already listening, plus a new
 * empty file that holds the computer's pairing state. stop() destroys the activity afterwards so
 * the next test can bind the same ports. Assertions read tv.screen(), which joins the panel's
 * texts, including the button label, and its visibility with " | ".
 */
package com.belvetro.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ScreenSender;

// One test a job of JOBS.md, through MainActivity, with the stand-in sender as the computer.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Sent at 15 FPS, so that the stream lasts two seconds while a second computer is refused.
    static final List<String> CLIP = List.of("stubs/clip-320x240.h264", "320", "240", "15");
    /**
     * Two sizes in one stream, so the receiver has to show the second format after the first.
     */
    static final List<String> TWO_CLIPS = List.of("stubs/clip-320x240.h264", "320", "240", "30",
            "stubs/clip-640x360.h264", "640", "360", "30");

    /**
     * Only this exact request gets a reply; version 1 or plain text get none.
     */
    static final String DISCOVER = "{\"type\":\"discover\",\"version\":2}";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    TvLauncher tv = new TvLauncher();
    /**
     * ScreenSender keeps this computer's pairing state here between pair and stream; the file
     * holds a token= line.
     */
    Path computer;

    @Before
    public void start() throws Exception {
        tv.start();
        // Waiting for the listening text keeps tests from racing the server's port binding.
        tv.waitFor("等待电脑连接");
        computer = folder.newFile().toPath();
    }

    @After
    public void stop() {
        // Tests that already destroyed the activity themselves would otherwise destroy it twice.
        if (!tv.controller.get().isDestroyed()) tv.controller.pause().stop().destroy();
    }

    String shownPin() {
        // A screen without a six-digit PIN fails, with the screen text as the message.
        Matcher m = Pattern.compile("PIN (\\d{6})").matcher(tv.screen());
        assertTrue(tv.screen(), m.find());
        return m.group(1);
    }

    static String udp(String request) throws Exception {
        // A new socket per request, so a late reply to an earlier request cannot be read.
        try (DatagramSocket socket = new DatagramSocket()) {
            // One second with no reply counts as no reply and returns null.
            socket.setSoTimeout(1000);
            byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 47777));
            DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
            socket.receive(reply);
            return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    String pair(String pin, Path state) throws Exception {
        // Every pairing uses the same computer name, which the stream status later shows.
        return ScreenSender.pair("127.0.0.1", pin, "书房电脑", state);
    }

    static String stream(Path state, List<String> clips) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Everything ScreenSender prints is captured and returned for the assertions.
        ScreenSender.stream("127.0.0.1", state, clips, new PrintStream(output, true, StandardCharsets.UTF_8));
        return output.toString(StandardCharsets.UTF_8);
    }

    FutureTask<String> streamInBackground(List<String> clips) {
        // The stream needs its own thread because the test thread must keep stepping the main
        // looper through waitFor for the screen to change.
        FutureTask<String> sender = new FutureTask<>(() -> stream(computer, clips));
        new Thread(sender).start();
        return sender;
    }

    @Test
    public void startShowsNameAndStoredPinAndKeepsThemOnRestart() throws Exception {
        // The PIN is read from the same preferences ReceiverIdentity writes, so the screen must
        // show the stored one after the device name.
        String pin = tv.controller.get().getSharedPreferences("receiver", Context.MODE_PRIVATE).getString("pin", null);
        assertTrue(tv.screen(), tv.screen().contains("robolectric | PIN " + pin + " | 等待电脑连接"));
        String id = new JSONObject(udp(DISCOVER)).getString("id");
        // A new launcher after destroying the activity acts as a restart; PIN and id must both
        // survive it.
        stop();
        tv = new TvLauncher();
        tv.start();
        tv.waitFor("等待电脑连接");
        assertEquals(pin, shownPin());
        assertEquals(id, new JSONObject(udp(DISCOVER)).getString("id"));
    }

    @Test
    public void discoveryAnswersOnlyDiscoverRequests() throws Exception {
        JSONObject reply = new JSONObject(udp(DISCOVER));
        assertEquals("receiver", reply.getString("type"));
        assertEquals(2, reply.getInt("version"));
        assertEquals("robolectric", reply.getString("name"));
        assertEquals(47778, reply.getInt("port"));
        assertEquals(false, reply.getBoolean("busy"));
        assertTrue(reply.getString("id").matches("[0-9a-f]{64}"));
        // Both the old version and non-JSON input time out, so udp returns null.
        assertNull(udp("{\"type\":\"discover\",\"version\":1}"));
        assertNull(udp("discover"));
    }

    @Test
    public void pairingNeedsTheShownPinAndBlocksAfterFiveFailures() throws Exception {
        String pin = shownPin();
        // Choosing between two fixed values guarantees a six-digit PIN that differs from the shown
        // one.
        String wrong = pin.equals("000000") ? "111111" : "000000";
        // A five-digit PIN fails the format check with its own message rather than the mismatch
        // message.
        assertEquals("{\"type\":\"error\",\"message\":\"配对参数无效\"}", pair("12345", computer));
        JSONObject paired = new JSONObject(pair(pin, computer));
        assertEquals("paired", paired.getString("type"));
        assertEquals(44, paired.getString("token").length());
        assertEquals(new JSONObject(udp(DISCOVER)).getString("id"),
                paired.getString("receiverId"));
        assertTrue(tv.waitFor("电脑已配对"), tv.screen().contains("电脑已配对"));
        // Five wrong PINs each get the mismatch reply; the next attempt is refused even with the
        // right PIN.
        for (int i = 0; i < 5; i++) {
            assertEquals("{\"type\":\"error\",\"message\":\"PIN 不正确\"}", pair(wrong, computer));
        }
        assertTrue(pair(pin, computer).contains("PIN 尝试过多"));
    }

    @Test
    public void pairedStreamIsDecodedAndShownAndRefusesOthers() throws Exception {
        Path other = folder.newFile().toPath();
        // Both files get paired, so the refusal of other below comes from the busy receiver, not
        // from missing pairing.
        pair(shownPin(), computer);
        pair(shownPin(), other);
        FutureTask<String> sender = streamInBackground(CLIP);
        assertTrue(tv.waitFor("320 × 240 / 15 FPS"), tv.screen().contains("正在接收 书房电脑 的画面：320 × 240 / 15 FPS | 更换 PIN | 面板隐藏"));
        assertTrue(new JSONObject(udp(DISCOVER)).getBoolean("busy"));
        // Runs on the test thread while the first stream is still playing, so it must be refused.
        assertTrue(stream(other, CLIP).contains("设备正在接收另一台电脑的画面"));
        assertTrue(sender.get(10, TimeUnit.SECONDS).startsWith("{\"type\":\"ready\"}\n已发送 30 个视频帧"));
        assertTrue(tv.waitFor("投屏已结束"), tv.screen().contains("投屏已结束 | 更换 PIN | 面板显示"));
        // Each frame fed to TvLauncher's decoder is counted, so every sent frame must have reached
        // it.
        assertEquals(30, tv.decodedFrames.get());

        // A wrong stored token must lead to a pairing_required answer, not a generic error.
        Files.writeString(other, Files.readString(other).replaceFirst("token=.*", "token=stale"));
        assertTrue(stream(other, CLIP).contains("\"code\":\"pairing_required\""));
    }

    @Test
    public void reconfigurationShowsTheNewFormat() throws Exception {
        pair(shownPin(), computer);
        FutureTask<String> sender = streamInBackground(TWO_CLIPS);
        assertTrue(tv.waitFor("640 × 360 / 30 FPS"), tv.screen().contains("书房电脑 的画面：640 × 360 / 30 FPS"));
        assertTrue(sender.get(10, TimeUnit.SECONDS).startsWith("{\"type\":\"ready\",\"reconfigure\":true}\n已发送 60 个视频帧"));
        tv.waitFor("投屏已结束");
        assertEquals(60, tv.decodedFrames.get());
    }

    @Test
    public void newPinForgetsTheOldPinAndPairings() throws Exception {
        String old = shownPin();
        pair(old, computer);
        ViewGroup panel = (ViewGroup) tv.root().getChildAt(1);
        assertTrue(panel.getChildAt(3).performClick());
        String pin = shownPin();
        assertNotEquals(old, pin);
        assertEquals(pin, tv.controller.get().getSharedPreferences("receiver", Context.MODE_PRIVATE).getString("pin", null));
        // A fresh state file shows that the old PIN is rejected as wrong, not merely unpaired.
        assertTrue(pair(old, folder.newFile().toPath()).contains("PIN 不正确"));
        // Rotation cleared the stored token, so the computer paired earlier is told to pair again.
        assertTrue(stream(computer, CLIP).contains("配对已失效，请使用电视当前 PIN 重新配对\",\"code\":\"pairing_required\""));
        assertTrue(pair(pin, computer).contains("\"paired\""));
    }

    @Test
    public void losingTheSurfaceOrDestroyingFreesThePorts() throws Exception {
        // Calling surfaceDestroyed closes the server, which must release both ports.
        tv.surface(false);
        assertPortsFreed();
        tv.surface(true);
        String reply = null;
        // The new server binds on its own thread, so discovery is retried up to ten times, each
        // waiting up to a second.
        for (int i = 0; i < 10 && reply == null; i++) reply = udp(DISCOVER);
        assertTrue(reply, reply.contains("receiver"));
        stop();
        assertPortsFreed();
    }

    // A closed socket frees its port once the thread blocked on it has woken, a moment later.
    static void assertPortsFreed() throws Exception {
        // Sleeps 10 ms between tries and rethrows the BindException after 100 retries, about one
        // second.
        for (int i = 0; ; i++) {
            // Both ports must bind at once; try-with-resources frees them again before returning.
            try (DatagramSocket udp = new DatagramSocket(47777); ServerSocket tcp = new ServerSocket(47778)) {
                return;
            } catch (java.net.BindException e) {
                if (i == 100) throw e;
                Thread.sleep(10);
            }
        }
    }
}
