package ru.rp5.rp5weather.loader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Utility runnable class to perform host check for connectivity.
 */
public class HostPinger implements Runnable {

    private String host;
    /**
     * Written by the pinging thread and read through the synchronized getter; volatile, so the
     * reading thread sees the write.
     */
    private volatile boolean reachable = false;

    public HostPinger(String host) {
        this.host = host;
    }

    public synchronized boolean isReachable() {
        return reachable;
    }

    @Override
    public void run() {

        Socket socket = new Socket();

        try {
            // Reachable means a TCP connect to port 80 succeeds within 1500 ms; any IOException
            // counts as unreachable.
            socket.connect(new InetSocketAddress(host, 80), 1500);
            reachable = true;
        } catch (IOException e) {
            reachable = false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // the check result is already known
            }
        }

    }
}
