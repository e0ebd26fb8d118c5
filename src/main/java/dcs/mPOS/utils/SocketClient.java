/*
 * Runs as an AsyncTask, so the connection happens on a worker thread. doInBackground opens a
 * socket to the stored host and port, writes the stored text and flushes it, and the finally block
 * closes the socket even when the write fails. Errors are only logged, and the task's result is
 * always null.
 */
package dcs.mPOS.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * Sends one text line over TCP to ip:port and closes the connection. No reply is read.
 */
public class SocketClient extends AsyncTask<Void, Void, Void> {

    private String ip;
    private int port;
    private String data;

    public SocketClient(String ip, int port, String data) {
        this.ip = ip;
        this.port = port;
        this.data = data;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Socket socket = null;
        try {
            socket = new Socket(ip, port);
            PrintWriter out = new PrintWriter(socket.getOutputStream());
            // print adds no line terminator, so the text goes out exactly as given.
            out.print(data);
            // Closing the socket in finally does not flush the PrintWriter, so without this the
            // buffered text could be lost.
            out.flush();
        } catch (Exception e) {
            Log.e("SocketClient", "Error Sending Data to " + ip + ":" + port + " Ex: " + e.getMessage());
        } finally {
            try {
                if (socket != null)
                    socket.close();
            } catch (Exception e) {
                Log.e("SocketClient", "Error Closing Socket. Ex: " + e.getMessage());
            }
        }
        return null;
    }
}
