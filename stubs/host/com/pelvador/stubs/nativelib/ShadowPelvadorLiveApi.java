// Robolectric shadow standing in for the native libraries "vhffmpeg" and "PelvadorLiveApi" behind
// com.pelvador.jni.PelvadorLiveApi. StartPublish opens a TCP connection to the push URL's host:port
// and reports event 0 (connected) or 1 (cannot connect) to the PelvadorLiveObs from AddPushObs; the
// Push* calls send their frames there (in the framing the stub server's Ingest reads), a
// failed send reports 8; StopPublish closes. The pixel conversions compute for real.
// The host has no microphone: while publishing, AudioRecord reads give silence at real-time pace.
package com.pelvador.stubs.nativelib;

import com.pelvador.jni.PelvadorLiveApi;
import com.pelvador.jni.PelvadorLiveObs;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@Implements(PelvadorLiveApi.class)
public class ShadowPelvadorLiveApi {
    private PelvadorLiveObs obs;
    private Socket socket;
    private DataOutputStream out;
    private int session;

    /**
     * Robolectric runs this empty method in place of the static initializer of PelvadorLiveApi, so
     * none of that class's own static setup runs on the host.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int AddPushObs(Object obj) {
        obs = (PelvadorLiveObs) obj;
        return 0;
    }

    @Implementation
    protected int SetParam(String param, int type) {
        try {
            JSONObject p = new JSONObject(param);
            return p.getInt("width") > 0 && p.getInt("height") > 0 && p.getInt("frame_rate") > 0 && p.getInt("bitrate") > 0 ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected synchronized int StartPublish(final String url) {
        close();
        final int id = ++session;
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / (rec.getSampleRate() * rec.getChannelCount() * 2L));
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(b, off, off + size, (byte) 0);
                return size;
            }
        });
        new Thread(() -> connect(id, url), "PelvadorLiveApi-publish").start();
        return 0;
    }

    private void connect(int id, String url) {
        Socket s = null;
        try {
            URI u = URI.create(url);
            s = new Socket(u.getHost(), u.getPort() < 0 ? 1935 : u.getPort());
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            String path = url.substring(url.indexOf(u.getRawAuthority()) + u.getRawAuthority().length());
            o.write(("PUBLISH " + path + "\n").getBytes(StandardCharsets.UTF_8));
            o.flush();
            synchronized (this) {
                if (id != session) throw new IOException("stopped");
                socket = s;
                out = o;
            }
            event(PelvadorLiveObs.OK_PublishConnect, url);
        } catch (Exception e) {
            try {
                if (s != null) s.close();
            } catch (IOException ignored) {
            }
            if (id == session) event(PelvadorLiveObs.ERROR_PublishConnect, String.valueOf(e));
        }
    }

    @Implementation
    protected synchronized int StopPublish() {
        session++;
        close();
        return 0;
    }

    private void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
    }

    private void event(int id, String desc) {
        if (obs != null) obs.onEvent(id, desc);
    }

    private synchronized int send(char type, int flag, long pts, byte[] data, int size) {
        if (out == null) return -1;
        try {
            out.writeByte(type);
            out.writeByte(flag);
            out.writeLong(pts);
            out.writeInt(size);
            out.write(data, 0, size);
            out.flush();
            return 0;
        } catch (IOException e) {
            close();
            event(PelvadorLiveObs.ERROR_Send, String.valueOf(e));
            return -1;
        }
    }

    @Implementation
    protected int PushAudioDataMs(byte[] data, int size, long ms) {
        return send('P', 0, ms, data, size);
    }

    @Implementation
    protected int PushVideoDataMs(byte[] data, int size, long ms) {
        return send('Y', 0, ms, data, size);
    }

    @Implementation
    protected int PushAACData(byte[] data, int size, long ms) {
        return send('A', 0, ms, data, size);
    }

    @Implementation
    protected int PushH264Data(byte[] data, int size, int idr, long ms) {
        return send('H', idr, ms, data, size);
    }

    @Implementation
    protected int PushAACDataTs(byte[] data, int size, int format, long pts) {
        return send('A', format, pts, data, size);
    }

    @Implementation
    protected int PushH264DataTs(byte[] data, int size, int frameType, long pts) {
        boolean key = frameType == PelvadorLiveApi.FRAME_TYPE_HEAD || frameType == PelvadorLiveApi.FRAME_TYPE_I;
        return send('H', key ? 1 : 0, pts, data, size);
    }

    /** YV12 (Y, V, U planes) to semi-planar with V before U (NV21, as the player's screenshot reads it). */
    @Implementation
    protected static void SwapYV122SemiPlanar(byte[] yv12, byte[] out, int width, int height) {
        int ySize = width * height, cSize = ySize / 4;
        System.arraycopy(yv12, 0, out, 0, ySize);
        for (int i = 0; i < cSize; i++) {
            out[ySize + 2 * i] = yv12[ySize + i];
            out[ySize + 2 * i + 1] = yv12[ySize + cSize + i];
        }
    }

    /** Drops each row's padding: rows of width*stride bytes followed by rowpadding bytes. */
    @Implementation
    protected static void ConvertABGRPlaneToData(byte[] plane, byte[] abgr, int width, int height, int stride, int rowpadding) {
        int row = width * stride;
        for (int y = 0; y < height; y++) {
            System.arraycopy(plane, y * (row + rowpadding), abgr, y * row, row);
        }
    }

    /** RGBA bytes (Android's ABGR_8888) to NV12, BT.601; each 2x2 block takes its top-left chroma. */
    @Implementation
    protected static void ConvertABGR8888ToYUV420SP(byte[] abgr, byte[] yuv, int width, int height) {
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width + x) * 4;
                int r = abgr[p] & 0xff, g = abgr[p + 1] & 0xff, b = abgr[p + 2] & 0xff;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = uv + (y / 2) * width + x;
                    yuv[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[i + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
