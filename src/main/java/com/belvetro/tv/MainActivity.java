/*
 * Builds a full-screen video surface under a status panel, loads the receiver identity on a
 * background thread and starts a ReceiverServer once both the identity and the surface exist.
 * startServer is called both from the identity callback and from surfaceCreated, so whichever of
 * the two arrives second starts the server. surfaceDestroyed and onDestroy close the server. The
 * server reports through the Listener methods on its own threads, and each of them goes through
 * show, which posts the text and the panel visibility to the UI thread.
 */
package com.belvetro.tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

/**
 * Full-screen video surface with a panel over it that shows the device name, the PIN and the
 * receiver's status. The server runs while both the identity and the surface are there.
 */
public final class MainActivity extends Activity implements SurfaceHolder.Callback, ReceiverServer.Listener {
    /**
     * Children are added in the order name, PIN, status, button; tests find the button by that
     * position.
     */
    private LinearLayout panel;
    private TextView name;
    private TextView pin;
    private TextView status;
    private ReceiverIdentity identity;
    /**
     * Null until surfaceCreated and again after surfaceDestroyed; a server is only built while it
     * is set.
     */
    private Surface surface;
    /**
     * Set as soon as startServer creates the server, before its start thread runs, so a second
     * startServer call does nothing.
     */
    private ReceiverServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        SurfaceView video = new SurfaceView(this);
        video.getHolder().addCallback(this);
        root.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(0xE0000000);
        // The panel must exist before these calls because text() adds each view to it.
        name = text(32);
        pin = text(56);
        status = text(24);
        status.setText("正在准备接收器…");
        Button rotate = new Button(this);
        rotate.setText("更换 PIN");
        rotate.setTextColor(Color.WHITE);
        rotate.setBackgroundResource(R.drawable.button_background);
        rotate.setFocusable(true);
        rotate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { rotatePin(); }
        });
        panel.addView(rotate);
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        rotate.requestFocus();
        final Context app = getApplicationContext();
        // RSA generation and the TLS self-test are slow, so the identity loads off the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Both the constructor and pin() can throw here, and either case lands in the
                    // catch below.
                    final ReceiverIdentity loaded = new ReceiverIdentity(app);
                    final String code = loaded.pin();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Set on the UI thread, the same thread surfaceCreated runs on, so
                            // startServer reads both fields without locking.
                            identity = loaded;
                            name.setText(loaded.name);
                            pin.setText("PIN " + code);
                            startServer();
                        }
                    });
                } catch (Exception e) {
                    // On failure identity stays null, so startServer never builds a server and the
                    // panel keeps this message.
                    show("无法加载接收器身份：" + e.getMessage(), -1);
                }
            }
        }, "screenshare-identity").start();
    }

    private TextView text(float size) {
        TextView view = new TextView(this);
        view.setTextColor(Color.WHITE);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        panel.addView(view);
        return view;
    }

    private void startServer() {
        // Returns early until the second of identity and surface arrives. isDestroyed covers an
        // identity that finishes loading after the activity is gone.
        if (identity == null || surface == null || server != null || isDestroyed()) return;
        final ReceiverServer created = new ReceiverServer(identity, surface, this);
        // Stored before the thread starts so that stopServer sees this server even if start() has
        // not run yet.
        server = created;
        // start() binds the ports, so it runs off the UI thread as well.
        new Thread(new Runnable() {
            public void run() { created.start(); }
        }, "screenshare-start").start();
    }

    private void stopServer() {
        // Nulling the field lets a later surfaceCreated build a new server for the new surface.
        if (server != null) server.close();
        server = null;
    }

    // A new PIN forgets every pairing, so computers paired before must pair with it again.
    private void rotatePin() {
        // Before the identity has loaded there is no PIN to replace, so the button does nothing.
        if (identity == null) return;
        try {
            pin.setText("PIN " + identity.rotatePin());
            status.setText("PIN 已更换，之前配对的电脑需要使用新 PIN 重新配对");
        } catch (IOException e) {
            // The failure message from rotating or clearing pairings replaces the status line.
            status.setText(e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder.getSurface();
        startServer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so that startServer refuses to build a server while there is no surface.
        surface = null;
        stopServer();
    }

    @Override
    protected void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    // Listener calls come from server threads; the views change on the UI thread. A visibility
    // below zero leaves the panel as it is.
    private void show(final String text, final int panelVisibility) {
        runOnUiThread(new Runnable() {
            public void run() {
                status.setText(text);
                if (panelVisibility >= 0) panel.setVisibility(panelVisibility);
            }
        });
    }

    public void onListening() {
        show("等待电脑连接…", -1);
    }

    public void onPairingChanged() {
        show("电脑已配对，等待投屏…", -1);
    }

    public void onStream(String client, int width, int height, int fps) {
        // The panel is hidden so that the video shows.
        show("正在接收 " + client + " 的画面：" + width + " × " + height + " / " + fps + " FPS", View.GONE);
    }

    public void onStreamEnded(String reason) {
        // Unlike the other callbacks, this one shows the panel again, covering the finished video.
        show(reason, View.VISIBLE);
    }

    public void onConnectionError(String reason) {
        // Visibility stays as it is, so an error during a stream leaves the video shown.
        show(reason, -1);
    }

    public void onError(String reason) {
        show(reason, -1);
    }
}
