/*
 * Runs the application's single main thread as a blocking queue of runnables and links it to PM
 * sessions over local TCP. One daemon thread accepts connections and gives each a session id and
 * its own daemon reading thread; each received line and each session end is posted to the queue,
 * so the callback runs only on the thread inside start(). send and close reach the sockets through
 * a concurrent map shared with the accept and reading threads. setCallback must happen before the
 * first posted signal runs.
 */
package se.elnolia.crbs.cat.pmproxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import se.elnolia.crbs.cat.pmcommon.PmBase;

/**
 * Sessions connect over TCP on the loopback address, on the port that the system property
 * pm.proxy.port gives (default 7370), one connection a session. Reading threads only hand the
 * lines to the loop that start() runs.
 */
public class PmProxy extends PmBase implements PmProxyI {

    public static final String PORT_PROPERTY = "pm.proxy.port";
    public static final int DEFAULT_PORT = 7370;

    private final LinkedBlockingQueue<Runnable> m_loop = new LinkedBlockingQueue<Runnable>();
    private final ConcurrentHashMap<Integer, Socket> m_sessions =
            new ConcurrentHashMap<Integer, Socket>();
    /**
     * Read by the posted session runnables on the main thread; if still null there, the call
     * throws and the loop logs the failure.
     */
    private Callback m_callback = null;
    /**
     * Touched only by the accept thread, so ids go 1, 2, 3 in accept order.
     */
    private int m_lastSessionId = 0;

    public void start() {
        enter("start");
        // The listener is set up before the loop starts; if binding fails only an error is logged,
        // and the loop still runs whatever execute hands it.
        listen(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
        while (true) {
            try {
                m_loop.take().run();
            } catch (InterruptedException e) {
                // Keep looping
            } catch (RuntimeException e) {
                // A runnable that throws is logged and the loop goes on to the next one.
                error(new StringBuffer().append("Failed in main thread: ").append(e).toString());
            }
        }
    }

    public void execute(final Runnable runnable) {
        m_loop.add(runnable);
    }

    public void setCallback(final Callback callback) {
        m_callback = callback;
    }

    public boolean send(final int sessionId, final String signal) {
        enter("send");
        final Socket socket = m_sessions.get(sessionId);
        if (socket == null) {
            return false;
        }
        try {
            // One UTF-8 line per signal, ended by a newline, the same framing the reading threads
            // use for incoming lines.
            socket.getOutputStream().write((signal + "\n").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            abnormal(new StringBuffer().append("Cannot send to session ").append(sessionId)
                    .append(": ").append(e).toString());
            return false;
        }
    }

    public void close(final int sessionId) {
        enter("close");
        // Removed before closing: ConcurrentHashMap.remove hands the socket to one caller only, so
        // a session closed both by the main thread and by its reading thread is closed once.
        final Socket socket = m_sessions.remove(sessionId);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    private void listen(final int port) {
        final ServerSocket serverSocket;
        try {
            // Bound to the loopback address only, with a backlog of 50 pending connections.
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            error(new StringBuffer().append("Cannot listen for PM sessions on port ").append(port)
                    .append(": ").append(e).toString());
            return;
        }
        general(new StringBuffer().append("Listening for PM sessions on port ").append(port)
                .toString());
        startDaemon(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        accept(serverSocket.accept());
                    } catch (IOException e) {
                        error(new StringBuffer().append("Accept failed: ").append(e).toString());
                        // Any accept failure ends the accept thread, so no new sessions can
                        // connect while existing ones carry on.
                        return;
                    }
                }
            }
        }, "PmProxyAccept");
    }

    private void accept(final Socket socket) {
        final int sessionId = ++m_lastSessionId;
        // Registered before its reading thread starts, so send can reach the session as soon as
        // its first signal is handled.
        m_sessions.put(sessionId, socket);
        startDaemon(new Runnable() {
            public void run() {
                try {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(
                            socket.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        final String signal = line;
                        // Each line becomes its own runnable, keeping a session's signals in
                        // arrival order on the main thread.
                        execute(new Runnable() {
                            public void run() {
                                m_callback.proxy_signalReceived(sessionId, signal);
                            }
                        });
                    }
                } catch (IOException e) {
                    // Closed
                }
                // Reached on end of stream or a read error; the close runnable is queued after
                // every line already read, so the callback sees all of a session's signals before
                // its close.
                close(sessionId);
                execute(new Runnable() {
                    public void run() {
                        m_callback.proxy_sessionClosed(sessionId);
                    }
                });
            }
        }, "PmProxySession" + sessionId);
    }

    private static void startDaemon(final Runnable runnable, final String name) {
        final Thread thread = new Thread(runnable, name);
        // Daemon threads do not keep the JVM running once the other threads have ended.
        thread.setDaemon(true);
        thread.start();
    }
}
