/*
 * Stand-in for a node application's PM session: a program that connects to the PM application,
 * registers the MO instances that its arguments name (such as RiLink=1 RiPort=1) and answers each
 * request. An active counter of its instances counts up as time passes (a PDF counter keeps one
 * value per multiplicity step), freeze takes a snapshot, report sends the frozen values of the
 * enabled counters per MO instance, and an instant read answers from the live values.
 * Port: system property pm.proxy.port, default 7370.
 */
package se.elnolia.node;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Timer;
import java.util.TimerTask;

import se.elnolia.crbs.cat.pmproxy.PmProxy;
import se.elnolia.crbs.cat.pmproxy.PmSessionHandler;

public class PmSession {

    private static final int TICK_MS = 100;

    private final String[] m_moInstances;
    /** "Class.counter" to multiplicity, for every counter the application has named. */
    private final LinkedHashMap<String, Integer> m_multiplicities = new LinkedHashMap<String, Integer>();
    private final LinkedHashSet<String> m_active = new LinkedHashSet<String>();
    private final LinkedHashSet<String> m_enabled = new LinkedHashSet<String>();
    /** "instance counter" to values. */
    private final HashMap<String, long[]> m_live = new HashMap<String, long[]>();
    private HashMap<String, long[]> m_frozen = new HashMap<String, long[]>();

    public PmSession(String[] moInstances) {
        m_moInstances = moInstances;
    }

    public static void main(String[] args) throws Exception {
        new PmSession(args).run(Integer.getInteger(PmProxy.PORT_PROPERTY, PmProxy.DEFAULT_PORT));
    }

    /**
     * Connects (trying for 30 s while the application is not yet listening), registers and
     * answers until the application closes the connection.
     */
    public void run(int port) throws Exception {
        Socket socket = null;
        for (int tries = 0; socket == null; tries++) {
            try {
                socket = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        Timer ticker = new Timer("PmSessionTicker", true);
        ticker.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                tick();
            }
        }, TICK_MS, TICK_MS);
        try (Socket connection = socket) {
            PrintWriter out = new PrintWriter(connection.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            out.println(PmSessionHandler.REGISTER + " " + String.join(" ", m_moInstances));
            System.out.println("Session registered: " + String.join(" ", m_moInstances));
            String line;
            while ((line = in.readLine()) != null) {
                String answer = answer(line);
                if (!answer.isEmpty()) {
                    out.print(answer);
                    out.flush();
                }
            }
        } finally {
            ticker.cancel();
        }
        System.out.println("Session closed by the application");
    }

    private synchronized void tick() {
        for (String instance : m_moInstances) {
            for (String counter : m_active) {
                if (counter.startsWith(classOf(instance) + ".")) {
                    long[] values = liveValues(instance, counter);
                    for (int i = 0; i < values.length; i++) {
                        values[i] += i + 1;
                    }
                }
            }
        }
    }

    /**
     * The lines that answer a request, each ending in a newline.
     */
    synchronized String answer(String request) {
        String[] words = request.split(" ");
        StringBuilder answer = new StringBuilder();
        if (words[0].equals(PmSessionHandler.ACTIVATE) || words[0].equals(PmSessionHandler.DEACTIVATE)
                || words[0].equals(PmSessionHandler.ENABLE)) {
            for (int i = 1; i < words.length; i++) {
                String moClass = words[i].substring(0, words[i].indexOf(':'));
                for (String counter : words[i].substring(moClass.length() + 1).split(",")) {
                    if (counter.isEmpty()) {
                        continue;
                    }
                    String name = moClass + "." + counter.substring(0, counter.indexOf('*'));
                    m_multiplicities.put(name, Integer.valueOf(counter.substring(counter.indexOf('*') + 1)));
                    if (words[0].equals(PmSessionHandler.ACTIVATE)) {
                        m_active.add(name);
                    } else if (words[0].equals(PmSessionHandler.DEACTIVATE)) {
                        m_active.remove(name);
                    } else {
                        m_enabled.add(name);
                    }
                }
            }
            if (!words[0].equals(PmSessionHandler.ENABLE)) {
                answer.append(PmSessionHandler.ACTIVE_DONE).append('\n');
            }
        } else if (words[0].equals(PmSessionHandler.FREEZE)) {
            m_frozen = new HashMap<String, long[]>();
            for (String key : m_live.keySet()) {
                m_frozen.put(key, m_live.get(key).clone());
            }
            answer.append(PmSessionHandler.FROZEN).append('\n');
        } else if (words[0].equals(PmSessionHandler.REPORT)) {
            for (String instance : m_moInstances) {
                StringBuilder values = new StringBuilder();
                for (String counter : m_enabled) {
                    if (counter.startsWith(classOf(instance) + ".")) {
                        long[] frozen = m_frozen.getOrDefault(instance + " " + counter,
                                new long[m_multiplicities.get(counter)]);
                        values.append(' ').append(counter.substring(counter.indexOf('.') + 1))
                                .append('=').append(join(frozen));
                    }
                }
                if (values.length() > 0) {
                    answer.append(PmSessionHandler.VALUES).append(' ').append(instance).append(values).append('\n');
                }
            }
            answer.append(PmSessionHandler.REPORT_DONE).append('\n');
        } else if (words[0].equals(PmSessionHandler.INSTANT)) {
            answer.append(PmSessionHandler.INSTANT_VALUES);
            for (String counter : words[3].split(",")) {
                answer.append(' ').append(join(liveValues(words[1], words[2] + "." + counter)));
            }
            answer.append('\n').append(PmSessionHandler.INSTANT_DONE).append('\n');
        }
        return answer.toString();
    }

    private long[] liveValues(String instance, String counter) {
        int multiplicity = m_multiplicities.getOrDefault(counter, 1);
        long[] values = m_live.get(instance + " " + counter);
        if (values == null || values.length != multiplicity) {
            values = Arrays.copyOf(values == null ? new long[0] : values, multiplicity);
            m_live.put(instance + " " + counter, values);
        }
        return values;
    }

    private static String classOf(String instance) {
        return instance.substring(0, instance.indexOf('='));
    }

    private static String join(long[] values) {
        StringBuilder text = new StringBuilder();
        for (long value : values) {
            text.append(text.length() == 0 ? "" : ",").append(value);
        }
        return text.toString();
    }
}
