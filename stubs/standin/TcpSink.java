// Stand-in for the TCP receipt printer and the second-screen display (devices that can't be had here).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a TCP receipt printer and for the second-screen display: listens on 127.0.0.1 and
 * keeps the text of every connection it is sent (one entry per connection).
 */
public class TcpSink {

    private final ServerSocket socket;
    private final List<String> received = new ArrayList<String>();

    public TcpSink() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!socket.isClosed()) {
                    try (Socket s = socket.accept(); InputStream in = s.getInputStream()) {
                        String text = new String(in.readAllBytes(), Charset.defaultCharset());
                        synchronized (received) {
                            received.add(text);
                        }
                    } catch (IOException e) {
                        // closed by stop(), or the peer went away
                    }
                }
            }
        }, "standin-tcp-" + socket.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
