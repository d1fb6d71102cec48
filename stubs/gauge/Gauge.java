/*
 * Answers the app's Bluetooth frames on a daemon thread. It reads what the app writes to the
 * Robolectric socket, takes one frame at a time by its first byte or two-letter command, records
 * the values sent, and writes back the replies the app reads. Tests set and check its public
 * fields, and drop ends the serving loop and closes the gauge's side of the socket.
 */
package gauge;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the digital pressure gauge, a device that can't be had here. It serves the wire
 * protocol of ../shared/jobs.md over the Robolectric Bluetooth socket that the app opens to it
 * (GaugeDevice hands each one over), and holds what it was sent and the reading a run gives it.
 */
public class Gauge {
    private static final Map<String, Gauge> PAIRED = new ConcurrentHashMap<>();

    public volatile String tableNumber;
    public volatile float pressure;
    /** Battery level in percent, 0 to 127. */
    public volatile int battery = 100;
    public volatile float k;
    public volatile float b;
    public volatile int time;
    /** The last calibration table sent, null after "DA". */
    public volatile float[] table;
    private volatile boolean linked;

    private Gauge(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    /**
     * Switches Bluetooth on and pairs a gauge at this address, so the launcher lists it and the
     * app's socket to it reaches this gauge.
     */
    public static Gauge pair(String address, String name, String tableNumber) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        Gauge gauge = new Gauge(tableNumber);
        PAIRED.put(address, gauge);
        return gauge;
    }

    static Gauge at(String address) {
        return PAIRED.get(address);
    }

    /**
     * Ends the link as a switched-off gauge ends it: the gauge stops and closes its side, and the
     * app's read of the socket then reaches the end of the stream.
     */
    public void drop() {
        linked = false;
    }

    void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        final InputStream in = shadow.getOutputStreamSink();
        final OutputStream out = shadow.getInputStreamFeeder();
        linked = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                int count = 0;
                try {
                    while (linked) {
                        int available = in.available();
                        if (available == 0) {
                            Thread.sleep(10);
                            continue;
                        }
                        count += in.read(buffer, count, Math.min(available, buffer.length - count));
                        int used;
                        while (count > 0 && (used = answer(buffer, count, out)) > 0) {
                            System.arraycopy(buffer, used, buffer, 0, count - used);
                            count -= used;
                        }
                    }
                    out.close();
                } catch (IOException | InterruptedException e) {
                    linked = false;
                }
            }
        }, "gauge");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Takes the frame at the start of f and answers it; returns how many bytes it took, or 0 while
     * the frame is still incomplete.
     */
    private int answer(byte[] f, int count, OutputStream out) throws IOException {
        ByteBuffer frame = ByteBuffer.wrap(f, 0, count);
        switch (f[0]) {
            case 0x01:
                if (count < 13) {
                    return 0;
                }
                k = frame.getFloat(3);
                b = frame.getFloat(7);
                reply(out, "KBOK".getBytes(StandardCharsets.US_ASCII));
                return 13;
            case 0x03:
                if (count < 9) {
                    return 0;
                }
                time = frame.getInt(3);
                return 9;
            case 0x05:
                // The app declares 0C but sends 3 + 8 bytes.
                if (count < 11) {
                    return 0;
                }
                tableNumber = new String(f, 3, 8, StandardCharsets.US_ASCII);
                return 11;
            case 0x07:
                if (count < 3 || count < (f[2] & 0xFF)) {
                    return 0;
                }
                float[] rows = new float[((f[2] & 0xFF) - 5) / 4];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = frame.getFloat(3 + i * 4);
                }
                table = rows;
                reply(out, "SNOK".getBytes(StandardCharsets.US_ASCII));
                return f[2] & 0xFF;
            default:
                if (count < 2) {
                    return 0;
                }
                String command = new String(f, 0, 2, StandardCharsets.US_ASCII);
                if ("EL".equals(command)) {
                    reply(out, ("BBOK" + tableNumber).getBytes(StandardCharsets.US_ASCII));
                } else if ("CP".equals(command)) {
                    reply(out, ByteBuffer.allocate(5).putFloat(pressure).put((byte) battery).array());
                } else if ("RS".equals(command)) {
                    pressure = 0;
                    reply(out, "RSOK".getBytes(StandardCharsets.US_ASCII));
                } else if ("DA".equals(command)) {
                    table = null;
                    reply(out, "DAOK".getBytes(StandardCharsets.US_ASCII));
                }
                return 2;
        }
    }

    private void reply(OutputStream out, byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }
}
