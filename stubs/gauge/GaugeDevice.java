/*
 * Unlike Android's BluetoothDevice, whose insecure RFCOMM socket reaches the real remote device,
 * this shadow also hands each such socket to the Gauge paired at that address, if any.
 */
package gauge;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the stand-in gauge: a Robolectric shadow of BluetoothDevice that hands each RFCOMM socket
 * the app opens to a paired gauge's address to that Gauge. Registered in robolectric.properties.
 */
@Implements(BluetoothDevice.class)
public class GaugeDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid)
            throws IOException {
        BluetoothSocket socket = reflector(DeviceReflector.class, device)
                .createInsecureRfcommSocketToServiceRecord(uuid);
        Gauge gauge = Gauge.at(device.getAddress());
        if (gauge != null) {
            gauge.serve(socket);
        }
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}
