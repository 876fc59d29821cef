package com.belvetro.tv;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts MainActivity under Robolectric and plays the part of the TV that Robolectric doesn't: a
 * "video/avc" decoder, a real surface for the SurfaceView and a running main looper. It prints the
 * screen whenever it changes. Not a test (the name doesn't end in Test); run it with
 * mvn -q test -Dtest=TvLauncher -Dtv.seconds=600
 */
@RunWith(RobolectricTestRunner.class)
public class TvLauncher {
    final AtomicInteger decodedFrames = new AtomicInteger();
    ActivityController<MainActivity> controller;
    private String printed = "";
    private int printedFrames;
    private long printedAt;

    void start() {
        // Input buffers as large as the largest KEY_MAX_INPUT_SIZE that H264Decoder asks for;
        // each input is passed on as output and counted.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                Frames.MAX_ACCESS_UNIT, Frames.MAX_ACCESS_UNIT, new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer input, ByteBuffer output) {
                        output.put(input);
                        decodedFrames.incrementAndGet();
                    }
                }));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        surface(true);
    }

    // Robolectric never fires the SurfaceHolder callbacks and its holder has no Surface.
    void surface(boolean created) {
        final Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };
        SurfaceView view = (SurfaceView) root().getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (created) callback.surfaceCreated(holder); else callback.surfaceDestroyed(holder);
        }
    }

    // Runs the main looper until the screen shows text or 30 seconds pass, and returns the screen.
    String waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 3000 && !screen().contains(text); i++) step();
        return screen();
    }

    // Moves the main looper and SystemClock along with real time. Prints the screen when it changes,
    // and the count of decoded frames at most once a second.
    void step() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        String now = screen();
        int frames = decodedFrames.get();
        if (!now.equals(printed) || (frames != printedFrames && System.currentTimeMillis() - printedAt >= 1000)) {
            System.out.println((printed = now) + " | 已解码 " + (printedFrames = frames) + " 帧");
            printedAt = System.currentTimeMillis();
        }
    }

    // The panel's texts and whether it is shown.
    String screen() {
        ViewGroup panel = (ViewGroup) root().getChildAt(1);
        StringBuilder out = new StringBuilder("[电视]");
        for (int i = 0; i < panel.getChildCount(); i++) {
            out.append(" | ").append(((TextView) panel.getChildAt(i)).getText());
        }
        return out.append(panel.getVisibility() == View.VISIBLE ? " | 面板显示" : " | 面板隐藏").toString();
    }

    ViewGroup root() {
        return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void run() throws InterruptedException {
        start();
        long end = System.currentTimeMillis() + Long.getLong("tv.seconds", 600) * 1000;
        while (System.currentTimeMillis() < end) step();
        controller.pause().stop().destroy();
    }
}
