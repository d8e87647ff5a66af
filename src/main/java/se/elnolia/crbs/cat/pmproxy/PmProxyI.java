package se.elnolia.crbs.cat.pmproxy;

/**
 * The main thread's loop and the link to the PM sessions. Sessions are identified by a number;
 * each sends and receives one text line a signal.
 */
public interface PmProxyI {

    /**
     * The main thread's loop: runs what arrives, for the life of the application.
     */
    void start();

    /**
     * Runs the runnable in the loop. May be called from any thread.
     */
    void execute(Runnable runnable);

    void setCallback(Callback callback);

    /**
     * False when the session is gone.
     */
    boolean send(int sessionId, String signal);

    void close(int sessionId);

    /**
     * Called in the loop.
     */
    public interface Callback {
        void proxy_signalReceived(int sessionId, String signal);

        void proxy_sessionClosed(int sessionId);
    }
}
