/*
 * Keeps one RFCOMM serial connection to a Bluetooth device and turns one specific incoming message
 * into an app-wide broadcast. startSppSocket connects either to a given device or to the first
 * bonded device whose name starts with an SppList prefix and accepts a connection. It then reads
 * the socket in a loop on a single-thread executor and sends GlobalVars.IntentKeySeecodeButton
 * when a read exactly equals an entry of SeecodeReleaseList. stopSppSocket clears isRunning, shuts
 * the executor down and closes the socket, and the caller's thread and the reader thread share
 * both isRunning and btSocket. BtSocketRead repeats the connect-and-read sequence for one fixed
 * device.
 */
package com.welvizo.smartwalkietalkie.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.General.WsLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SppClient {

    /**
     * The standard Serial Port Profile service UUID, used for every RFCOMM socket created here.
     */
    final static  UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * A read triggers the broadcast only when it equals one of these arrays as a whole. A message
     * split across two reads or joined with other bytes does not match.
     */
    static final byte[][] SeecodeReleaseList = new byte[][] {
            new byte[]{ (byte)0x3C, (byte)0x02, (byte)0x00, (byte)0x07, (byte)0x00, (byte)0x00, (byte)0x3E },
            "+PTT=R".getBytes()
    };


    /**
     * Prefixes are tried in this order against each bonded device's name.
     */
    final String[] SppList = new String[]{
            "SHP-612",
            "SCP960",
            "SCP860",
    };
    /**
     * Set true by the reader thread once the input stream is obtained. It is cleared by
     * stopSppSocket or by a read failure.
     */
    private boolean isRunning = false;
    private BluetoothSocket btSocket;
    private ExecutorService executorService;

    public SppClient() {
    }


    private static SppClient instance;
    public static SppClient sppInstance() {
        if (instance == null) {
            instance = new SppClient();
        }
        return instance;
    }


    public void startSppSocket(BluetoothDevice device) {
        // If already running with a connected socket, the call does nothing and the device
        // argument is ignored.
        if(isRunning && (btSocket!=null && btSocket.isConnected())){//소켓 활성화 되어 개체가 있는경우 재 시작하지 않는다.

        }else{

            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                WsLog.e("Bluetooth adapter is not available.");
                return;
            }

            if (!btAdapter.isEnabled()) {
                WsLog.e("Bluetooth is disabled. Check configuration.");
                return;
            }

            // Ends any earlier reader loop and socket before a new executor is created.
            stopSppSocket();
            executorService = Executors.newFixedThreadPool(1);
            executorService.execute(new Runnable() {
                @Override
                public void run() {

                    btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);

                    // With no device given, bonded devices are searched by name prefix.
                    if (device == null) {
                        BluetoothDevice btDevice = null;
                        Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();
                        for (BluetoothDevice dev : bondedDevices) {
                            WsLog.e("Paired device: " + dev.getName() + " (" + dev.getAddress() + ")");
                            for(String spp: SppList) {
                                // A device whose name is not known yet matches no prefix.
                                if (dev.getName() != null && dev.getName().startsWith(spp)) {
                                    try {
                                        btSocket = dev.createRfcommSocketToServiceRecord(sppUuid);
                                        btSocket.connect();
                                    } catch (IOException ex) {
                                        WsLog.e("Failed to create RfComm socket:"+spp+" : " + ex.toString());
                                        // A failed connect closes its socket and moves on to the
                                        // next prefix of the same device.
                                        try { btSocket.close(); } catch (IOException e) { e.printStackTrace(); }
                                        continue;
                                    }
                                    btDevice = dev;
                                    WsLog.e("Connected to the bluetooth socket:"+spp);
                                    break;
                                }
                            }
                            // The first device that connects wins, and the outer loop stops.
                            if (btDevice != null) break;
                        }

                        // If nothing connected, the task returns with isRunning still false.
                        if (btDevice == null) {
                            WsLog.e("Target Bluetooth device is not found.");
                            return;
                        }

                    } else {
                        try {
                            btSocket = device.createRfcommSocketToServiceRecord(sppUuid);
                        } catch (IOException ex) {
                            WsLog.e("Failed to create RfComm socket: " + ex.toString());
                            return;
                        }
                        WsLog.e("Created a bluetooth socket.");

                        try {
                            btSocket.connect();
                        } catch (IOException ex) {
                            WsLog.e("Failed to connect: " + ex.toString());
                            try { btSocket.close(); } catch (IOException e) { e.printStackTrace(); }
                            return;
                        }
                        WsLog.e("Connected to the bluetooth socket.");
                    }

                    InputStream inputStream;
                    try {
                        inputStream = btSocket.getInputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Set only after the stream is obtained, so isRunning() reports false while a
                    // connect is in progress.
                    isRunning = true;
                    while (isRunning) {
                        // Reads take at most 128 bytes, so a longer message would arrive over
                        // several reads.
                        byte[] buf = new byte[128];
                        try {
                            int len = inputStream.read(buf);
                            if(len!=-1) {
                                // copyOf trims to the bytes actually read. Example: a 6-byte read
                                // of "+PTT=R" gives a 6-byte array that equals the second list
                                // entry, so the broadcast is sent.
                                byte[] output = Arrays.copyOf(buf, len);
                                boolean bPressed = false;
                                for( byte[] input : SeecodeReleaseList ) {
                                    if( Arrays.equals(input,output) ) {
                                        bPressed = true;
                                        break;
                                    }
                                }
                                if( bPressed ) {
                                    WsLog.e("+PTT=R");
                                    BaseApplication.getApplication().sendBroadcast(new Intent(GlobalVars.IntentKeySeecodeButton));
                                }
                            }else{
                                // 스트림이 끝나면 루프를 빠져나와 소켓을 닫는다.
                                WsLog.e("output null");
                                break;
                            }
                        } catch (IOException ex) {
                            WsLog.e("Failed to write a command: " + ex.toString());
                            // After stopSppSocket, which clears isRunning and closes the socket
                            // itself, it only returns. A read that fails on its own (the device
                            // went away) ends the session: the socket is closed below and
                            // btSocket cleared, so a later start connects again.
                            if (!isRunning) return;
                            isRunning = false;
                            break;
                        }
                    }

                    // Reached after end of stream or a read failure not caused by stopSppSocket.
                    try {
                        btSocket.close();
                    } catch (IOException e) {
                        WsLog.e("Failed to close the bluetooth socket.");
                        return;
                    }
                    btSocket = null;
                    WsLog.e("Closed the bluetooth socket.");
                }
            });
        }

    }


    /**
     * Ends the loop flag and shuts the executor down. shutdown does not interrupt a running read.
     * The socket is closed even while it is still connecting, which ends that connect.
     */
    public void stopSppSocket() {
        isRunning = false;
        // shutdown lets the running task continue; the loop exits through the cleared flag or the
        // closed socket.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
            executorService = null;
        }

        if (btSocket != null) {
            try {
                btSocket.close();
            } catch (IOException e) {
                e.printStackTrace();

            }
            btSocket = null;
        }
    }

    public boolean isRunning() {
        return isRunning;
    }


    /**
     * Same connect and read loop for a fixed device, without the bonded-device search. Any read
     * failure returns at once, leaving the socket to stopSppSocket.
     */
    class BtSocketRead implements Runnable {
        BluetoothDevice btDevice;

        BtSocketRead(BluetoothDevice device) {
            this.btDevice = device;
        }

        @Override
        public void run() {
            if (btDevice != null) {
                WsLog.e("Target Bluetooth device is found.");
                try {
                    btSocket = btDevice.createRfcommSocketToServiceRecord(sppUuid);
                } catch (IOException ex) {
                    WsLog.e("Failed to create RfComm socket: " + ex.toString());
                    return;
                }
                WsLog.e("Created a bluetooth socket.");

                try {
                    btSocket.connect();
                } catch (IOException ex) {
                    WsLog.e("Failed to connect: " + ex.toString());
                    return;
                }
                WsLog.e("Connected to the bluetooth socket.");

                InputStream inputStream;
                try {
                    inputStream = btSocket.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                // Like startSppSocket, the loop runs until stopSppSocket clears the flag, the
                // stream ends, or a read fails.
                isRunning = true;
                while (isRunning) {
                    byte[] buf = new byte[128];
                    try {
                        int len = inputStream.read(buf);
                        if(len!=-1) {
                            byte[] output = Arrays.copyOf(buf,len);
                            boolean bPressed = false;
                            for( byte[] input : SeecodeReleaseList ) {
                                if( Arrays.equals(input,output) ) {
                                    bPressed = true;
                                    break;
                                }
                            }
                            if( bPressed ) {
                                WsLog.e("+PTT=R");
                                BaseApplication.getApplication().sendBroadcast(new Intent(GlobalVars.IntentKeySeecodeButton));
                            }
                        }else{
                            WsLog.e("output null");
                            break;
                        }
                    } catch (IOException ex) {
                        WsLog.e("Failed to write a command: " + ex.toString());
                        return;
                    }
                }

                try {
                    btSocket.close();
                } catch (IOException e) {
                    WsLog.e("Failed to close the bluetooth socket.");
                    return;
                }
                btSocket = null;
                WsLog.e("Closed the bluetooth socket.");
            } else {
                WsLog.e("Target Bluetooth device is not found.");
            }
        }
    }

}
