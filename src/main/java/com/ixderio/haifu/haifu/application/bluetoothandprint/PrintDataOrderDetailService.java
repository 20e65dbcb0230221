/*
 * Opens an RFCOMM socket to one Bluetooth printer, writes a fixed lead-in followed by GBK-encoded
 * text, and closes the socket. A caller must connect first and print only after connect returned
 * true, because printSearch writes to the stream that connect sets. disconnect may be called at
 * any time and leaves socket null.
 */
package com.ixderio.haifu.haifu.application.bluetoothandprint;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Prints on the Bluetooth receipt printer at address, over the serial port profile; the text goes
 * out in GBK.
 */
public class PrintDataOrderDetailService {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final byte[] RESET = {0x1B, 0x40};
    private Context context;
    private String address;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public PrintDataOrderDetailService(Context context, String address) {
        this.context = context;
        this.address = address;
    }

    /**
     * @return whether the printer is connected
     */
    public boolean connect() {
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            socket = bluetoothManager.getAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks until the printer answers or the attempt fails, so connect itself is a
            // blocking call.
            socket.connect();
            outputStream = socket.getOutputStream();
            return true;
        } catch (IOException | RuntimeException e) {
            // no Bluetooth, a malformed address, or the printer did not answer
            e.printStackTrace();
            // Closes any half-open socket, so a failed attempt leaves socket null.
            disconnect();
            return false;
        }
    }

    /**
     * Prints the title, then the content unless it is null.
     */
    public void printSearch(String title, String content) {
        try {
            outputStream.write(RESET);
            // Title and content are encoded separately and written back to back, with no separator
            // added.
            outputStream.write(title.getBytes("GBK"));
            if (content != null) {
                outputStream.write(content.getBytes("GBK"));
            }
            // Sends the bytes out at once. A write error is only printed to the log, and the
            // method returns normally.
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared even when close failed, so the next connect starts fresh.
        socket = null;
    }
}
