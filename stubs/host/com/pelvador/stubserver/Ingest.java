// Stub server part: the stream ingest. Plain TCP on localhost, in the framing of the PelvadorLiveApi
// stand-in: "PUBLISH <path>\n", then frames (byte type, byte flag, long pts, int length, payload),
// big-endian; type 'P' PCM, 'Y' YUV420SP, 'A' AAC, 'H' H.264; the client sends nothing else.
// The room is the text after the path's last '/' cut at '?'; a stream whose token= is not
// StubServer.sign("push", room) is closed unread. Counts payload bytes per room.
package com.pelvador.stubserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Ingest {
    static int port = 18445;
    private static final Map<String, AtomicLong> bytes = new ConcurrentHashMap<>();
    private static ServerSocket server;

    static synchronized void start(int p) {
        if (server != null) return;
        try {
            server = new ServerSocket(p, 50, InetAddress.getByName("localhost"));
        } catch (IOException e) {
            return;
        }
        port = p;
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> take(s), "ingest-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "ingest");
        t.setDaemon(true);
        t.start();
    }

    /** Payload bytes received so far for a room. */
    public static long bytes(String room) {
        AtomicLong n = bytes.get(room);
        return n == null ? 0 : n.get();
    }

    /**
     * A real RTMP server first expects the binary handshake and chunked messages; this one reads a
     * text PUBLISH line and its own frame layout instead.
     */
    private static void take(Socket s) {
        try (Socket sock = s; DataInputStream in = new DataInputStream(sock.getInputStream())) {
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) return;
                line.append((char) c);
            }
            String path = line.substring(line.indexOf(" ") + 1);
            String room = path.substring(path.lastIndexOf('/') + 1).split("\\?")[0];
            int t = path.indexOf("?token=");
            if (t < 0 || !path.substring(t + 7).split("[?&/]")[0].equals(StubServer.sign("push", room))) return;
            bytes.putIfAbsent(room, new AtomicLong());
            AtomicLong n = bytes.get(room);
            while (true) {
                in.readByte();
                in.readByte();
                in.readLong();
                int len = in.readInt();
                in.readFully(new byte[len]);
                n.addAndGet(len);
            }
        } catch (IOException e) {
            // stream ended
        }
    }
}
