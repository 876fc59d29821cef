/*
 * Runs a LAN screen-share receiver. A UDP loop on port 47777 answers version-2 discovery probes
 * with this receiver's id, name, TLS port and whether a stream is active. A TLS 1.2 server on port
 * 47778 accepts up to eight tracked peers and hands each one to a worker pool under an
 * eight-second deadline. Each peer's first JSON line either pairs it by PIN, which stores a random
 * token in preferences, or starts a video stream authorized by that token. The state monitor
 * guards the sockets, the peer set, the single stream slot and the PIN throttle; start must run
 * first, and close stops both loops and every peer.
 */
package com.belvetro.tv;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONException;
import org.json.JSONObject;

final class ReceiverServer implements AutoCloseable {
    /**
     * onListening and start's onError are called on the thread that called start; every other
     * callback arrives on a worker thread.
     */
    interface Listener {
        void onListening();

        void onPairingChanged();

        void onStream(String client, int width, int height, int fps);

        void onStreamEnded(String reason);

        void onConnectionError(String reason);

        void onError(String reason);
    }

    private final ReceiverIdentity identity;
    private final Surface surface;
    private final Listener listener;
    /**
     * Monitor for the sockets, peers, streamSocket, closed and the PIN throttle fields; running is
     * volatile so the loops and isActive can read it without taking the lock.
     */
    private final Object state = new Object();
    private final Set<Socket> peers = new HashSet<>();
    /**
     * Four fixed threads with a queue of four. Once both are full, execute throws
     * RejectedExecutionException, and accept's catch then cancels the deadline and closes the
     * socket.
     */
    private final ThreadPoolExecutor workers =
            new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(4));
    /**
     * Single thread that fires the per-connection deadlines scheduled in accept.
     */
    private final ScheduledThreadPoolExecutor deadlines = new ScheduledThreadPoolExecutor(1);

    private DatagramSocket udp;
    private SSLServerSocket tcp;
    /**
     * The one socket currently streaming video; while it is non-null, discovery reports busy and
     * other stream requests are refused.
     */
    private SSLSocket streamSocket;
    private boolean closed;
    /**
     * Failed PINs are counted inside a 60-second window starting at pinWindow; blockedUntil is an
     * elapsedRealtime instant in milliseconds.
     */
    private int pinFailures;
    private long pinWindow;
    private long blockedUntil;

    private volatile boolean running;

    ReceiverServer(ReceiverIdentity identity, Surface surface, Listener listener) {
        this.identity = identity; this.surface = surface; this.listener = listener;
    }

    void start() {
        try {
            synchronized (state) {
                // After close, start does nothing, so a closed server is never reopened.
                if (closed) return;
                // Created unbound so that address reuse is set before bind takes effect; the
                // backlog is 8.
                tcp = (SSLServerSocket) identity.tls.getServerSocketFactory().createServerSocket();
                tcp.setReuseAddress(true);
                tcp.bind(new InetSocketAddress(47778), 8);
                // Restrict the server side to TLS 1.2 and its RSA cipher suites.
                tcp.setEnabledProtocols(new String[]{"TLSv1.2"});
                tcp.setEnabledCipherSuites(TlsSelfTest.rsaSuites(tcp.getSupportedCipherSuites()));
                // Clients are authorized by their pairing token, not by a client certificate.
                tcp.setNeedClientAuth(false);
                // Unbound as well, for the same reason.
                udp = new DatagramSocket(null); udp.setReuseAddress(true);
                udp.bind(new InetSocketAddress(47777));
                // running turns true only after both sockets are bound, so the loops started below
                // see it set.
                udp.setBroadcast(true); running = true;
            }
            new Thread(new Runnable() { public void run() { discover(); } }, "screenshare-discovery").start();
            new Thread(new Runnable() { public void run() { accept(); } }, "screenshare-accept").start();
            listener.onListening();
        } catch (Exception e) {
            // Releases whatever was opened before the failure and marks the server closed.
            close();
            listener.onError("无法监听局域网端口 47777/47778：" + safeMessage(e));
        }
    }

    private void discover() {
        // One byte larger than the accepted maximum: a datagram longer than 1024 bytes fills all
        // 1025 bytes and is skipped below.
        byte[] buffer = new byte[1025];
        // Every failure, including malformed JSON, is swallowed so one bad probe doesn't stop
        // discovery; once close closes udp, receive throws with running false and the loop exits.
        while (running) {
            try {
                // A fresh packet each pass resets the receivable length to the full buffer.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                if (packet.getLength() > 1024) continue;
                JSONObject request = new JSONObject(new String(packet.getData(), packet.getOffset(),
                        packet.getLength(), StandardCharsets.UTF_8));
                if (!"discover".equals(request.optString("type")) ||
                        request.optInt("version") != 2) continue;
                boolean busy;
                synchronized (state) { busy = streamSocket != null; }
                JSONObject response = new JSONObject().put("type", "receiver")
                        .put("version", 2).put("id", identity.id)
                        .put("name", identity.name).put("port", 47778)
                        .put("busy", busy);
                // Replies are newline-terminated JSON sent back to the prober's own address and
                // port.
                byte[] payload = (response.toString() + "\n").getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(payload, payload.length, packet.getAddress(), packet.getPort()));
            } catch (Exception e) { if (!running) return; }
        }
    }

    private void accept() {
        while (running) {
            SSLSocket socket = null; ScheduledFuture<?> deadline = null;
            try {
                socket = (SSLSocket) tcp.accept();
                // The 5-second read timeout covers the handshake and the first request line.
                socket.setSoTimeout(5000);
                socket.setTcpNoDelay(true);
                synchronized (state) {
                    if (!running) { socket.close(); return; }
                    // Caps tracked peers at eight; excess connections are closed at once without a
                    // TLS handshake.
                    if (peers.size() >= 8) {
                        socket.close(); continue;
                    }
                    peers.add(socket);
                }
                final SSLSocket accepted = socket;
                // The deadline is armed before the handshake begins so a peer cannot occupy a
                // worker indefinitely after the TCP accept completes but before TLS finishes.
                deadline = deadlines.schedule(new Runnable() {
                    public void run() { closeSocket(accepted); }
                }, 8, TimeUnit.SECONDS);
                final ScheduledFuture<?> armed = deadline;
                workers.execute(new Runnable() {
                    public void run() { handle(accepted, armed); }
                });
            } catch (Exception e) {
                // Also reached when the pool rejects the task, so the armed deadline and the
                // socket are released here instead of in handle.
                if (deadline != null) { deadline.cancel(false); deadlines.purge(); }
                if (socket != null) {
                    synchronized (state) { peers.remove(socket); }
                    closeSocket(socket);
                }
                if (!running) return;
            }
        }
    }

    /**
     * Handles one connection in order: TLS handshake, one request line, then either pairing or a
     * token-checked stream that runs until VideoSession.receive returns or throws. The finally
     * block always releases the deadline, the socket, the peer entry and the stream slot.
     */
    private void handle(SSLSocket socket, ScheduledFuture<?> deadline) {
        // endReason keeps this default unless the stream ends with an exception.
        boolean handshakeFinished = false, streamingVideo = false; String endReason = "连接已结束，等待电脑重新连接";
        try {
            socket.startHandshake();
            handshakeFinished = true;
            DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 1 << 16));
            JSONObject request = new JSONObject(Frames.readLine(input));
            String type = request.optString("type"), clientId = request.getString("clientId");
            // The id must be a 36-character UUID that matches its own parsed form ignoring case;
            // text that doesn't parse throws IllegalArgumentException, which the catch below
            // reports.
            if (clientId.length() != 36 || !UUID.fromString(clientId).toString().equalsIgnoreCase(clientId))
                throw new IOException("客户端标识无效");
            if ("pair".equals(type)) { pair(socket, request, clientId); return; }
            if (!"stream".equals(type)) throw new IOException("未知请求");
            final int width = request.getInt("width"), height = request.getInt("height"), fps = request.getInt("fps");
            Frames.validateFormat(width, height, fps);
            String token = request.getString("token");
            // The token check and the claim on the stream slot share one lock, so two clients
            // can't both take the slot.
            synchronized (state) {
                if (!running) throw new IOException("接收已暂停");
                Frames.validatePairingToken(identity.preferences.getString("token." + clientId, null), token);
                if (streamSocket != null) throw new IOException("设备正在接收另一台电脑的画面");
                streamSocket = socket; streamingVideo = true;
            }
            // Control characters are stripped and the name is capped at 64 characters; an empty
            // name falls back to the name saved at pairing, then to "Windows PC".
            String rawName = request.optString("clientName", "").replaceAll("[\\p{Cntrl}]", "").trim();
            final String client = rawName.isEmpty() ? identity.preferences.getString("name." + clientId, "Windows PC")
                    : rawName.substring(0, Math.min(64, rawName.length()));
            boolean reconfigure = request.optBoolean("reconfigure", false);
            JSONObject ready = new JSONObject().put("type", "ready");
            if (reconfigure) ready.put("reconfigure", true);
            send(socket, ready);
            // The deadline is cancelled only after ready is sent; from here the connection lasts
            // as long as the stream.
            deadline.cancel(false);
            deadlines.purge();
            listener.onStream(client, width, height, fps);
            // During video, 10 seconds without data ends the stream through a read timeout.
            socket.setSoTimeout(10000);
            VideoSession.receive(input, new VideoSession.Format(width, height, fps), reconfigure,
                    new VideoSession.ConfigurationParser() {
                        public VideoSession.Format parse(String json) throws IOException {
                            try {
                                JSONObject object = new JSONObject(json);
                                if (!"configure".equals(object.getString("type"))) {
                                    throw new IOException("未知视频配置消息");
                                }
                                return new VideoSession.Format(object.getInt("width"),
                                        object.getInt("height"), object.getInt("fps"));
                            } catch (JSONException e) {
                                throw new IOException("视频配置消息格式无效", e);
                            }
                        }
                    }, new VideoSession.Playback() {
                        // Turns false as soon as close clears running or the socket is closed,
                        // which lets playback stop.
                        public boolean isActive() {
                            return running && !socket.isClosed();
                        }

                        public VideoSession.Decoder createDecoder(VideoSession.Format format,
                                Frames.AccessUnit keyframe) throws IOException {
                            return new H264Decoder(surface, format.width, format.height,
                                    format.fps, keyframe);
                        }

                        public void onConfiguration(VideoSession.Format format) {
                            listener.onStream(client, format.width, format.height, format.fps);
                        }
                    });
        } catch (Exception e) {
            // Failures are handled by phase: a failed handshake is only logged and reported, a
            // failed stream only records its reason, and any other failure is answered to the
            // client.
            String message = e instanceof JSONException ? "控制消息格式无效" : safeMessage(e);
            if (!handshakeFinished) {
                Log.e("ScreenShare", "TLS 1.2 handshake failed", e);
                if (running) listener.onConnectionError("加密连接未建立：" + message);
                return;
            }
            // Nothing is written to a streaming socket; the recorded reason is reported by the
            // finally block.
            if (streamingVideo) {
                endReason = StreamEnd.describe(e);
                Log.i("ScreenShare", "Video stream ended", e);
                return;
            }
            try {
                JSONObject error = new JSONObject().put("type", "error").put("message", message);
                // Adds a machine-readable code next to the message so the client can tell this
                // failure from the others.
                if (e instanceof Frames.PairingRequiredException) {
                    error.put("code", "pairing_required");
                }
                send(socket, error);
            } catch (Exception ignored) {}
            Log.w("ScreenShare", "Control request rejected: " + e.getClass().getSimpleName());
            if (running) listener.onConnectionError("连接未完成：" + message);
        } finally {
            // Runs on every path, including after pairing returns, so no connection keeps its
            // deadline, peer entry or stream slot.
            deadline.cancel(false); deadlines.purge(); closeSocket(socket);
            synchronized (state) { peers.remove(socket); if (streamSocket == socket) streamSocket = null; }
            // onStreamEnded fires only after the slot is freed, and not during shutdown.
            if (streamingVideo) { if (running) listener.onStreamEnded(endReason); }
        }
    }

    private void pair(SSLSocket socket, JSONObject request, String clientId) throws Exception {
        String pin = request.getString("pin"), name = request.getString("clientName");
        // Requires exactly six ASCII digits and a name of 1 to 64 characters.
        if (pin.length() != 6 || !pin.matches("[0-9]{6}") || name.length() < 1 || name.length() > 64)
            throw new IOException("配对参数无效");
        String token;
        synchronized (state) {
            if (!running) throw new IOException("接收已暂停");
            long now = SystemClock.elapsedRealtime();
            if (now < blockedUntil) throw new IOException("PIN 尝试过多，请 30 秒后重试");
            // The window restarts once more than 60 seconds have passed since it began. Example:
            // five wrong PINs within 60 seconds make the fifth set blockedUntil to now + 30000,
            // and attempts before then are refused before any PIN is compared.
            if (now - pinWindow > 60_000) { pinFailures = 0; pinWindow = now; }
            if (!Frames.constantTime(identity.pin(), pin)) {
                if (++pinFailures >= 5) {
                    blockedUntil = now + 30_000; pinFailures = 0;
                }
                throw new IOException("PIN 不正确");
            }
            // 32 random bytes encode to a 44-character Base64 token with no line breaks.
            byte[] raw = new byte[32]; identity.random.nextBytes(raw);
            token = Base64.encodeToString(raw, Base64.NO_WRAP);
            // commit writes synchronously, so a failed save aborts before the client ever receives
            // a token.
            if (!identity.preferences.edit().putString("token." + clientId, token)
                    .putString("name." + clientId, name.replaceAll("[\\p{Cntrl}]", "")).commit())
                throw new IOException("无法保存配对");
            pinFailures = 0;
        }
        // The reply is sent outside the lock, so a slow client doesn't hold up other connections.
        send(socket, new JSONObject().put("type", "paired").put("token", token)
                .put("receiverId", identity.id));
        listener.onPairingChanged();
    }

    public void close() {
        synchronized (state) {
            // running is cleared before the sockets close, so the loops treat the resulting
            // exceptions as shutdown.
            closed = true; running = false;
            if (udp != null) udp.close();
            if (tcp != null) { try { tcp.close(); } catch (IOException ignored) {} }
            for (Socket socket : peers) closeSocket(socket);
            // shutdownNow interrupts running workers and drops queued tasks and pending deadlines.
            peers.clear(); workers.shutdownNow(); deadlines.shutdownNow();
        }
    }

    private static void closeSocket(Socket socket) { try { socket.close(); } catch (IOException ignored) {} }
    private static void send(Socket socket, JSONObject value) throws IOException {
        OutputStream output = socket.getOutputStream();
        output.write((value.toString() + "\n").getBytes(StandardCharsets.UTF_8)); output.flush();
    }
    private static String safeMessage(Exception e) {
        // A null or blank message falls back to the exception's class name, and the text is cut to
        // 180 characters.
        String value = e.getMessage(); if (value == null || value.trim().isEmpty()) value = e.getClass().getSimpleName();
        return value.length() > 180 ? value.substring(0, 180) : value;
    }
}
