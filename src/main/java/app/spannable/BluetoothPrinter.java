package app.spannable;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.telvebex.fwyzl.enums.BluetoothState;
import com.telvebex.fwyzl.event.BluetoothEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * An ESC/POS receipt printer over Bluetooth serial (SPP). The result of connect is posted on the
 * EventBus as a BluetoothEvent; the send methods report whether the bytes were written.
 */
public class BluetoothPrinter {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // command 0: ESC @, reset the printer
    private static final byte[][] COMMANDS = {{0x1B, 0x40}};
    // Chinese receipt printers take GBK text
    private static final Charset TEXT_CHARSET = Charset.forName("GBK");

    private final BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private OutputStream output;

    public BluetoothPrinter(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Blocks until connected or failed; call it off the UI thread.
     */
    @SuppressLint("MissingPermission")
    public void connect(String address) {
        disconnect();
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            adapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            output = socket.getOutputStream();
            EventBus.getDefault().post(new BluetoothEvent(BluetoothState.ConnectSuccess));
        } catch (IOException | RuntimeException e) {
            disconnect();
            EventBus.getDefault().post(new BluetoothEvent(BluetoothState.ConnectFailed));
        }
    }

    public boolean sendPrinterCommand(int command) {
        if (command < 0 || command >= COMMANDS.length) {
            return false;
        }
        return write(COMMANDS[command]);
    }

    /**
     * The text, then a few blank lines to feed the paper out.
     */
    public boolean sendPrinterData(String text) {
        return write((text + "\n\n\n\n").getBytes(TEXT_CHARSET));
    }

    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        socket = null;
        output = null;
    }

    private boolean write(byte[] data) {
        if (output == null) {
            return false;
        }
        try {
            output.write(data);
            output.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
