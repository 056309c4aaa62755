/*
 * Keeps one Bluetooth RFCOMM link to the pen using three worker threads. AcceptThread waits for an
 * incoming connection, ConnectThread dials a chosen device, and ConnectedThread reads the stream
 * and turns it into handler messages. Both the accept and the connect path end in connected(),
 * which cancels every other thread before starting the reader. mState and the three thread fields
 * are shared between threads. They change only while the service's lock is held, and each thread
 * checks that it is still the current one before it acts. Every state change is also posted to the
 * handler as MESSAGE_STATE_CHANGE.
 */
package com.lanravik.miniboard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The link to the Bluetooth pen: listens for a pen that connects to the phone, connects to a
 * chosen pen, and turns the pen's bytes into pen-down and pen-up messages for HomeActivity's
 * handler.
 */
public class BluetoothService {
    private static final String TAG = "BluetoothService";
    /**
     * Service name recorded for the listening socket, paired with SPP_UUID when the server socket
     * is opened.
     */
    private static final String NAME = "Pen";
    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * These values go out as arg1 of MESSAGE_STATE_CHANGE, so the handler sees the same numbers
     * that getState() returns.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Guarded by the service's lock. It is written only through setState, so the handler hears of
     * every change.
     */
    private int mState = STATE_NONE;

    public BluetoothService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        // arg2 is unused and set to -1.
        mHandler.obtainMessage(HomeActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * This is not synchronized itself; its callers (start, connect, cancelAll) already hold the
     * lock. It leaves the accept thread running, so a dropped or replaced link does not stop
     * listening.
     */
    private void cancelConnecting() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Also closes the server socket; used once a link is up or on stop(), when no further incoming
     * connection is wanted.
     */
    private void cancelAll() {
        cancelConnecting();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    /** Drops any connection or attempt and listens for a pen that connects to the phone. */
    public synchronized void start() {
        cancelConnecting();
        setState(STATE_LISTEN);
        // A running accept thread is kept, so repeated start() calls, including those from
        // linkEnded, do not open a second server socket.
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // Drops any earlier attempt or live link but keeps the accept thread, so the phone can
        // still be reached while dialling.
        cancelConnecting();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // Called from AcceptThread or ConnectThread with the lock held. Closing the server socket
        // here makes the accept thread's next accept() throw, which ends its loop.
        cancelAll();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // The device name reaches the handler before STATE_CONNECTED, so the name is known when
        // the connected state arrives.
        sendText(HomeActivity.MESSAGE_DEVICE_NAME, HomeActivity.DEVICE_NAME, device.getName());
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelAll();
        setState(STATE_NONE);
    }

    /** Tells the user, then listens again, unless the thread was cancelled meanwhile. */
    private synchronized void linkEnded(Thread thread, String text) {
        // A cancelled or replaced thread is no longer in its field, so its failure is dropped
        // silently instead of restarting listening. AcceptThread never calls this method.
        if (thread != mConnectThread && thread != mConnectedThread)
            return;
        sendText(HomeActivity.MESSAGE_TOAST, HomeActivity.TOAST, text);
        // Returns the service to listening. A failed dial or a lost link therefore falls back to
        // STATE_LISTEN, not STATE_NONE.
        start();
    }

    private void sendText(int what, String key, String text) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Accepts null, since a socket may never have been created, and only logs a failed close.
     */
    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            Log.e(TAG, "close() failed", e);
        }
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        AcceptThread() {
            try {
                // If listening cannot start, mmServerSocket stays null and run() returns at once,
                // with no message to the handler.
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
        }

        public void run() {
            try {
                while (mmServerSocket != null) {
                    BluetoothSocket socket = mmServerSocket.accept();
                    synchronized (BluetoothService.this) {
                        // The thread was cancelled while blocked in accept(), so the new socket is
                        // not handed on.
                        if (mAcceptThread != this)
                            return;
                        connected(socket, socket.getRemoteDevice());
                    }
                }
            } catch (IOException e) {
                // This is the normal way the loop ends: cancel() closes the server socket and
                // accept() throws.
                Log.d(TAG, "accept ended", e);
            }
        }

        void cancel() {
            // Closing the server socket unblocks a pending accept().
            close(mmServerSocket);
            interrupt();
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final boolean mmSecure;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            mmSecure = secure;
        }

        public void run() {
            // Discovery is stopped first, as a running scan slows a connection attempt.
            mAdapter.cancelDiscovery();
            try {
                mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(SPP_UUID)
                        : mmDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                // mmSocket is still null if socket creation itself threw; close() allows for that.
                close(mmSocket);
                linkEnded(this, "Unable to connect device");
                return;
            }
            synchronized (BluetoothService.this) {
                // A cancel() during a connect() that still succeeded leaves this thread no longer
                // current, so the fresh socket is closed instead of used.
                if (mConnectThread != this) {
                    close(mmSocket);
                    return;
                }
                // Cleared before connected(), so the cancelAll() inside it does not close this
                // socket, which is being handed to ConnectedThread.
                mConnectThread = null;
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            // Closing the socket aborts a blocking connect() with an IOException. By then the
            // caller has cleared mConnectThread, so linkEnded ignores the failure.
            close(mmSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        // The packet being read: a token, then the coordinate bytes that follow it
        private final byte[] mmPacket = new byte[4];
        /**
         * -1 means no packet is open; 0 to 3 is the number of coordinate bytes stored so far.
         */
        private int mmPacketLength = -1;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        public void run() {
            byte[] buffer = new byte[256];
            try {
                InputStream in = mmSocket.getInputStream();
                int count;
                // read() returns -1 at end of stream; a socket closed by cancel() throws instead,
                // and both paths leave the loop.
                while ((count = in.read(buffer)) >= 0) {
                    for (int i = 0; i < count; i++)
                        parse(buffer[i]);
                }
            } catch (IOException e) {
                Log.d(TAG, "read ended", e);
            }
            // Reached both at end of stream and on a read error; linkEnded discards it if this
            // thread was cancelled.
            linkEnded(this, "Device connection was lost");
        }

        /** TOKEN_PEN_DOWN x0 x1 y0 y1 is a pen-down point, TOKEN_PEN_UP a pen-up; other bytes are skipped. */
        private void parse(byte b) {
            // While a packet is open, every byte is stored as a coordinate, even one equal to a
            // token. For example, a pen-down token followed by four bytes fills mmPacket[0..3]. On
            // the fourth byte mmPacketLength reaches 4 and resets to -1, and one message carries
            // bytes 0 and 1 as arg1 and bytes 2 and 3 as arg2.
            if (mmPacketLength >= 0) {
                mmPacket[mmPacketLength++] = b;
                if (mmPacketLength == mmPacket.length) {
                    mmPacketLength = -1;
                    mHandler.obtainMessage(HomeActivity.MESSAGE_READ_PEN_DOWN,
                            HomeActivity.unsigned2BytesToInt(mmPacket[0], mmPacket[1]),
                            HomeActivity.unsigned2BytesToInt(mmPacket[2], mmPacket[3])).sendToTarget();
                }
            } else if (HomeActivity.unsignedByteToInt(b) == HomeActivity.TOKEN_PEN_DOWN) {
                mmPacketLength = 0;
            } else if (HomeActivity.unsignedByteToInt(b) == HomeActivity.TOKEN_PEN_UP) {
                // A pen-up has no coordinates and is sent as an empty message.
                mHandler.sendEmptyMessage(HomeActivity.MESSAGE_READ_PEN_UP);
            }
        }

        void cancel() {
            // Closing the socket makes the blocked read() in run() throw, which ends the loop.
            close(mmSocket);
            interrupt();
        }
    }
}
