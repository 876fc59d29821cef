/*
 * Stand-in for the computer's screen sender, which can't be had here. It speaks the receiver's
 * protocol and no more: UDP discovery on 47777, pairing and H.264 streaming over TLS 1.2 on 47778.
 *
 *   java stubs/ScreenSender.java discover HOST
 *   java stubs/ScreenSender.java pair HOST PIN NAME
 *   java stubs/ScreenSender.java stream HOST FILE WIDTH HEIGHT FPS [FILE2 WIDTH2 HEIGHT2 FPS2]
 *
 * The pairing (clientId, token, name) is kept in ~/.screen-sender.properties for the next command.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class ScreenSender {
    static final Path STATE = Paths.get(System.getProperty("user.home"), ".screen-sender.properties");

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("discover")) {
            String reply = discover(args[1]);
            System.out.println(reply == null ? "几秒内没有收到接收器的应答" : reply);
        } else if (args.length == 4 && args[0].equals("pair")) {
            System.out.println(pair(args[1], args[2], args[3], STATE));
        } else if ((args.length == 6 || args.length == 10) && args[0].equals("stream")) {
            stream(args[1], STATE, List.of(args).subList(2, args.length), System.out);
        } else {
            System.err.println("用法：discover HOST | pair HOST PIN NAME | "
                    + "stream HOST FILE WIDTH HEIGHT FPS [FILE2 WIDTH2 HEIGHT2 FPS2]");
            System.exit(2);
        }
    }

    // Returns the receiver's reply line, or null when none came within three seconds.
    public static String discover(String host) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            byte[] request = "{\"type\":\"discover\",\"version\":2}".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), 47777));
            DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
            socket.receive(reply);
            return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).trim();
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    // Pairs with the PIN shown on the TV; a token that comes back is saved with the clientId.
    public static String pair(String host, String pin, String name, Path state) throws Exception {
        Properties pairing = load(state);
        String clientId = pairing.getProperty("clientId", UUID.randomUUID().toString());
        try (SSLSocket socket = connect(host)) {
            String reply = exchange(socket, "{\"type\":\"pair\",\"clientId\":" + quote(clientId)
                    + ",\"pin\":" + quote(pin) + ",\"clientName\":" + quote(name) + "}");
            String token = field(reply, "token");
            if (token != null) {
                pairing.setProperty("clientId", clientId);
                pairing.setProperty("token", token);
                pairing.setProperty("clientName", name);
                try (Writer out = Files.newBufferedWriter(state)) { pairing.store(out, "ScreenSender"); }
            }
            return reply;
        }
    }

    // clips holds FILE WIDTH HEIGHT FPS, once or twice; a second clip is sent as a reconfiguration.
    public static void stream(String host, Path state, List<String> clips, PrintStream out) throws Exception {
        Properties pairing = load(state);
        int units = 0;
        try (SSLSocket socket = connect(host)) {
            String reply = exchange(socket, "{\"type\":\"stream\",\"clientId\":"
                    + quote(pairing.getProperty("clientId", "")) + ",\"token\":"
                    + quote(pairing.getProperty("token", "")) + ",\"width\":" + clips.get(1)
                    + ",\"height\":" + clips.get(2) + ",\"fps\":" + clips.get(3) + ",\"clientName\":"
                    + quote(pairing.getProperty("clientName", "")) + (clips.size() > 4 ? ",\"reconfigure\":true}" : "}"));
            out.println(reply);
            if (!"ready".equals(field(reply, "type"))) return;
            DataOutputStream video = new DataOutputStream(socket.getOutputStream());
            try {
                for (int clip = 0; clip < clips.size(); clip += 4) {
                    int fps = Integer.parseInt(clips.get(clip + 3));
                    if (clip > 0) {
                        video.writeInt(0);
                        video.write(("{\"type\":\"configure\",\"width\":" + clips.get(clip + 1) + ",\"height\":"
                                + clips.get(clip + 2) + ",\"fps\":" + fps + "}\n").getBytes(StandardCharsets.UTF_8));
                    }
                    long start = System.nanoTime();
                    List<byte[]> frames = accessUnits(Files.readAllBytes(Paths.get(clips.get(clip))));
                    for (int i = 0; i < frames.size(); i++) {
                        long due = start + i * 1_000_000_000L / fps;
                        while (System.nanoTime() < due) Thread.sleep(1);
                        video.writeInt(frames.get(i).length);
                        video.writeLong(i * 1_000_000L / fps);
                        video.write(frames.get(i));
                        video.flush();
                        units++;
                    }
                }
                out.println("已发送 " + units + " 个视频帧，发送完毕，由电脑关闭连接");
            } catch (IOException e) {
                out.println("已发送 " + units + " 个视频帧，连接被接收器断开：" + e.getMessage());
            }
        }
    }

    // Splits Annex-B H.264 into access units: the NAL units up to and including one slice (type 1 or 5).
    static List<byte[]> accessUnits(byte[] data) {
        List<byte[]> units = new ArrayList<>();
        int unitStart = -1;
        for (int i = 0; i + 3 < data.length; i++) {
            if (data[i] != 0 || data[i + 1] != 0 || data[i + 2] != 1) continue;
            int nal = i > 0 && data[i - 1] == 0 ? i - 1 : i;
            if (unitStart < 0) unitStart = nal;
            int type = data[i + 3] & 31;
            if (type != 1 && type != 5) continue;
            int end = data.length;
            for (int j = i + 3; j + 2 < data.length; j++) {
                if (data[j] == 0 && data[j + 1] == 0 && data[j + 2] == 1) {
                    end = data[j - 1] == 0 ? j - 1 : j;
                    break;
                }
            }
            units.add(Arrays.copyOfRange(data, unitStart, end));
            unitStart = -1;
            i = end - 1;
        }
        return units;
    }

    // TLS 1.2 to the receiver, accepting its self-signed certificate as the TV's loopback probe does.
    private static SSLSocket connect(String host) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
        socket.setEnabledProtocols(new String[]{"TLSv1.2"});
        socket.connect(new InetSocketAddress(host, 47778), 5000);
        socket.setSoTimeout(10000);
        return socket;
    }

    // Sends one JSON line and returns the reply line.
    private static String exchange(SSLSocket socket, String request) throws IOException {
        socket.getOutputStream().write((request + "\n").getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
        InputStream input = socket.getInputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int value = input.read(); value >= 0 && value != '\n'; value = input.read()) line.write(value);
        return line.toString(StandardCharsets.UTF_8);
    }

    private static Properties load(Path state) throws IOException {
        Properties pairing = new Properties();
        if (Files.exists(state)) try (Reader in = Files.newBufferedReader(state)) { pairing.load(in); }
        return pairing;
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    // The string value of a top-level field in a reply line, or null; escapes such as \/ are undone.
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }
}
