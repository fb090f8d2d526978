package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in: the lamp speaker's end of an SPP socket. It reads what the app writes into
 * Robolectric's socket: the chip's RcspWire SPP frames, or, when the stream starts with 0x55,
 * the lamp's 55 AA frames; and writes the speaker's answers back into the socket.
 */
final class SppLink implements LampSpeaker.Link {
    private final LampSpeaker speaker;
    private final OutputStream toApp;

    private SppLink(LampSpeaker speaker, OutputStream toApp) {
        this.speaker = speaker;
        this.toApp = toApp;
    }

    static void open(final LampSpeaker speaker, BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        final InputStream fromApp = shadow.getOutputStreamSink();
        final SppLink link = new SppLink(speaker, shadow.getInputStreamFeeder());
        Thread reader = new Thread(() -> {
            RcspWire.SppReader frames = new RcspWire.SppReader();
            boolean lampStream = false;
            byte[] buffer = new byte[4096];
            while (!speaker.isShutdown()) {
                int n;
                try {
                    n = fromApp.read(buffer);
                } catch (IOException e) {
                    // the app's last writing thread ended; the pipe stays open for the next one
                    sleep();
                    continue;
                }
                if (n < 0) {
                    break;
                }
                final byte[] bytes = java.util.Arrays.copyOf(buffer, n);
                lampStream = lampStream || bytes[0] == 0x55;
                if (lampStream) {
                    speaker.post(() -> speaker.onLamp(link, bytes));
                    continue;
                }
                speaker.post(() -> {
                    for (Object[] frame : frames.feed(bytes)) {
                        speaker.onSppFrame(link, (Integer) frame[0], (byte[]) frame[1]);
                    }
                });
            }
            speaker.linkDown(link);
            try {
                link.toApp.close();
            } catch (IOException ignored) {
                // already closed
            }
        }, "speaker-spp");
        reader.setDaemon(true);
        reader.start();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private void write(byte[] bytes) {
        try {
            toApp.write(bytes);
            toApp.flush();
        } catch (IOException ignored) {
            // the app is gone
        }
    }

    @Override
    public void sendRcsp(byte[] packet) {
        write(RcspWire.sppFrame(0, packet));
    }

    @Override
    public void sendAuth(byte[] data) {
        write(RcspWire.sppFrame(1, data));
    }

    @Override
    public void sendLamp(byte[] frame) {
        write(frame);
    }
}
