/*
 * Drives the application's request-and-answer exchange with the PM sessions on the main thread. A
 * request goes out through the proxy and marks each session it reached as awaited, with one
 * expected answer shared by all; answers and closed sessions clear those marks, and once none is
 * left completeIfAllAnswered clears the pending answer and calls the matching all-done callback.
 * Sessions exist here only after they register their MO instances, and instant requests go to the
 * one session that owns the instance. Only one request is pending at a time, and a new one
 * replaces it.
 */
package se.elnolia.crbs.cat.pmproxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import se.elnolia.crbs.cat.pmapplication.PmThreadSwitcherI;
import se.elnolia.crbs.cat.pmcommon.PmBase;
import se.elnolia.crbs.cat.pmcommon.PmClassCounter;
import se.elnolia.crbs.cat.pmpms.PmMeasuredDataI;
import se.elnolia.crbs.cat.pmpms.PmMeasuredInstantData;

/**
 * Keeps the PM sessions, sends them the application's requests and tells the application when
 * every session has answered the pending one. Runs in the main thread: the proxy delivers the
 * sessions' signals there.
 *
 * Signals, one line each. To a session: ACTIVATE, DEACTIVATE and ENABLE followed by the class
 * counters ("RiPort:pmBitError*6,pmSfpTemperature*1 RiLink:pmLinkRestart*1"), FREEZE, REPORT and
 * "INSTANT moLDN moClassName counter,counter". From a session: "REGISTER moInstance...",
 * ACTIVE_DONE, FROZEN, "VALUES moInstance counter=value,value...", REPORT_DONE,
 * "INSTANT_VALUES value,value..." (a row per counter) and INSTANT_DONE.
 */
public class PmSessionHandler extends PmBase implements PmProxyI.Callback {

    public static final String REGISTER = "REGISTER";
    public static final String ACTIVATE = "ACTIVATE";
    public static final String DEACTIVATE = "DEACTIVATE";
    public static final String ENABLE = "ENABLE";
    public static final String FREEZE = "FREEZE";
    public static final String REPORT = "REPORT";
    public static final String INSTANT = "INSTANT";
    public static final String ACTIVE_DONE = "ACTIVE_DONE";
    public static final String FROZEN = "FROZEN";
    public static final String VALUES = "VALUES";
    public static final String REPORT_DONE = "REPORT_DONE";
    public static final String INSTANT_VALUES = "INSTANT_VALUES";
    public static final String INSTANT_DONE = "INSTANT_DONE";

    public interface Callback {
        boolean sessionHandler_registerCounters();

        boolean sessionHandler_reportCounterValues(PmMeasuredDataI[] measurements,
                boolean dataToReport);

        boolean sessionHandler_reportInstantCounterValues(
                PmMeasuredInstantData measuredInstantData);

        boolean sessionHandler_allSessionsAreDoneUpdatingActive();

        boolean sessionHandler_allSessionsAreDoneFreezing();

        boolean sessionHandler_allSessionsAreDoneReporting();

        boolean sessionHandler_allSessionsAreDoneReportingInstantCounters();

        PmMeasuredDataI sessionHandler_createMeasuredDataContainer(String[] scalarCounterNames,
                String[] pdfCounterNames);
    } // Callback

    private final PmProxyI m_pmProxy;
    private final Callback m_callback;
    /**
     * Registered sessions by proxy session id, in registration order; a connected session that has
     * not sent REGISTER is not here and gets no requests.
     */
    private final LinkedHashMap<Integer, Session> m_sessions = new LinkedHashMap<Integer, Session>();
    /**
     * The answer that ends the pending request, or null when none is pending.
     */
    private String m_awaitedAnswer = null;

    /**
     * The thread switcher is not needed: the proxy already delivers in the main thread.
     */
    public PmSessionHandler(final PmProxyI pmProxy, final Callback callback,
            final PmThreadSwitcherI threadSwitcher) {
        m_pmProxy = pmProxy;
        m_callback = callback;
        // Makes this handler the proxy's callback, so every session signal and close arrives in
        // proxy_signalReceived and proxy_sessionClosed.
        m_pmProxy.setCallback(this);
    }

    public boolean activateCounters(final PmClassCounter[] classCounters) {
        enter("activateCounters");
        // Activation and deactivation both end with ACTIVE_DONE, so completion calls
        // sessionHandler_allSessionsAreDoneUpdatingActive either way.
        return request(ACTIVATE + format(classCounters), ACTIVE_DONE, null);
    }

    public boolean deactivateCounters(final PmClassCounter[] classCounters) {
        enter("deactivateCounters");
        return request(DEACTIVATE + format(classCounters), ACTIVE_DONE, null);
    }

    /**
     * Needs no answer. False when no session got it.
     */
    public boolean enableCountersForReporting(final PmClassCounter[] classCounters) {
        enter("enableCountersForReporting");
        final String signal = ENABLE + format(classCounters);
        boolean sent = false;
        for (Session session : m_sessions.values()) {
            // Leaves the awaited flags and the pending answer alone, so it can go out while a
            // request is pending; the |= makes the result true if any send succeeded.
            sent |= m_pmProxy.send(session.m_id, signal);
        }
        return sent;
    }

    public boolean freezeCounters() {
        enter("freezeCounters");
        return request(FREEZE, FROZEN, null);
    }

    public boolean reportCounters() {
        enter("reportCounters");
        return request(REPORT, REPORT_DONE, null);
    }

    /**
     * Asks the session that owns the MO instance. False when no session does.
     */
    public boolean reportInstantCounters(final String moLDN, final String moClassName,
            final String[] counterNames) {
        enter("reportInstantCounters");
        for (Session session : m_sessions.values()) {
            // An exact string match against the instances the session registered; the first
            // matching session in registration order gets the request.
            if (Arrays.asList(session.m_moInstances).contains(moLDN)) {
                return request(new StringBuffer().append(INSTANT).append(" ").append(moLDN)
                        .append(" ").append(moClassName).append(" ")
                        .append(String.join(",", counterNames)).toString(), INSTANT_DONE, session);
            }
        }
        general(new StringBuffer().append("No session owns ").append(moLDN).toString());
        return false;
    }

    /**
     * Drops the sessions that have not answered the pending request, which is then no longer
     * pending.
     */
    public void resetNonRespondingSessions() {
        enter("resetNonRespondingSessions");
        // Iterates over a copy so sessions can be removed from the map inside the loop.
        for (Session session : m_sessions.values().toArray(new Session[0])) {
            if (session.m_awaited) {
                abnormal(new StringBuffer().append("Dropping non-responding session ")
                        .append(session.m_id).toString());
                m_sessions.remove(session.m_id);
                // Closing through the proxy removes its socket, and any later proxy_sessionClosed
                // for the same id finds no session and does nothing.
                m_pmProxy.close(session.m_id);
            }
        }
        // Cleared without calling completeIfAllAnswered, so no all-done callback fires for the
        // dropped request.
        m_awaitedAnswer = null;
    }

    public void proxy_signalReceived(final int sessionId, final String signal) {
        enter("proxy_signalReceived");
        // Split on single spaces: words[0] names the signal and the rest are its arguments, such
        // as MO instances or counter values.
        final String[] words = signal.split(" ");
        final Session session = m_sessions.get(sessionId);
        // An unregistered session is never awaited, so everything it sends other than REGISTER is
        // logged as unexpected.
        final boolean awaited = session != null && session.m_awaited;

        if (words[0].equals(REGISTER)) {
            // Replaces any session already stored under this id with a fresh one that is not
            // awaited and holds no collected values.
            m_sessions.put(sessionId, new Session(sessionId,
                    Arrays.copyOfRange(words, 1, words.length)));
            general(new StringBuffer().append("Session ").append(sessionId)
                    .append(" registered for:").append(signal.substring(REGISTER.length()))
                    .toString());
            m_callback.sessionHandler_registerCounters();
        } else if (awaited && words[0].equals(VALUES) && REPORT_DONE.equals(m_awaitedAnswer)) {
            // Values are kept per session until its REPORT_DONE and are accepted only while this
            // session owes the answer to a REPORT.
            session.m_measurements.add(createMeasuredData(words));
        } else if (awaited && words[0].equals(INSTANT_VALUES)
                && INSTANT_DONE.equals(m_awaitedAnswer)) {
            // One row per argument word: "INSTANT_VALUES 5,6 7" gives [[5, 6], [7]], and with no
            // arguments there are no rows. The rows go to the application at once, while the
            // session stays awaited until INSTANT_DONE.
            final long[][] values = new long[words.length - 1][];
            for (int i = 1; i < words.length; i++) {
                values[i - 1] = parseValues(words[i]);
            }
            m_callback.sessionHandler_reportInstantCounterValues(
                    new PmMeasuredInstantData(values, null));
        } else if (awaited && words[0].equals(m_awaitedAnswer)) {
            if (words[0].equals(REPORT_DONE)) {
                // dataToReport is false when the session sent no VALUES before REPORT_DONE; the
                // collected list is cleared after the hand-over.
                m_callback.sessionHandler_reportCounterValues(
                        session.m_measurements.toArray(new PmMeasuredDataI[0]),
                        !session.m_measurements.isEmpty());
                session.m_measurements.clear();
            }
            session.m_awaited = false;
            // Only this session's own flag is cleared; with two sessions awaiting FROZEN, the
            // first FROZEN does nothing more and the second calls
            // sessionHandler_allSessionsAreDoneFreezing.
            completeIfAllAnswered();
        } else {
            // Covers answers of the wrong kind, answers from sessions that owe none, and VALUES or
            // INSTANT_VALUES outside their requests.
            abnormal(new StringBuffer().append("Unexpected signal from session ")
                    .append(sessionId).append(": ").append(signal).toString());
        }
    }

    public void proxy_sessionClosed(final int sessionId) {
        enter("proxy_sessionClosed");
        if (m_sessions.remove(sessionId) != null) {
            general(new StringBuffer().append("Session ").append(sessionId).append(" closed")
                    .toString());
            // A closed session no longer counts as owing its answer: while a request is pending,
            // the close of the last awaited session completes it, and so does a close that leaves
            // no sessions at all.
            completeIfAllAnswered();
        }
    }

    /**
     * Sends the signal to every session, or only to the one given, and awaits their answers.
     */
    private boolean request(final String signal, final String answer, final Session only) {
        boolean sent = false;
        for (Session session : m_sessions.values()) {
            // Every session's flag is rewritten, so a new request replaces a pending one; the
            // short-circuit sends only to the chosen session when one is given, and a failed send
            // leaves that session unawaited. Example: three sessions with one failed send await
            // two answers; if all three sends fail, nothing is pending and false is returned.
            session.m_awaited = (only == null || only == session)
                    && m_pmProxy.send(session.m_id, signal);
            session.m_measurements.clear();
            sent |= session.m_awaited;
        }
        m_awaitedAnswer = sent ? answer : null;
        return sent;
    }

    private void completeIfAllAnswered() {
        // Nothing is pending, for example after resetNonRespondingSessions or when a session
        // closes with no request out.
        if (m_awaitedAnswer == null) {
            return;
        }
        for (Session session : m_sessions.values()) {
            if (session.m_awaited) {
                return;
            }
        }
        // Cleared first: the application sends its next request from inside the callback.
        final String answer = m_awaitedAnswer;
        m_awaitedAnswer = null;
        if (answer.equals(ACTIVE_DONE)) {
            m_callback.sessionHandler_allSessionsAreDoneUpdatingActive();
        } else if (answer.equals(FROZEN)) {
            m_callback.sessionHandler_allSessionsAreDoneFreezing();
        } else if (answer.equals(REPORT_DONE)) {
            m_callback.sessionHandler_allSessionsAreDoneReporting();
        } else {
            m_callback.sessionHandler_allSessionsAreDoneReportingInstantCounters();
        }
    }

    /**
     * One MO instance's values: a counter with one value is scalar, one with more a PDF counter.
     */
    private PmMeasuredDataI createMeasuredData(final String[] words) {
        final ArrayList<String> scalarNames = new ArrayList<String>();
        final ArrayList<String> pdfNames = new ArrayList<String>();
        final String[] names = new String[words.length];
        final long[][] values = new long[words.length][];
        // names and values are indexed by word position, so entries 0 and 1 stay unused; words[1]
        // is the MO instance and each later word must hold "counter=value,value".
        for (int i = 2; i < words.length; i++) {
            names[i] = words[i].substring(0, words[i].indexOf('='));
            // The values start after the name and its '='. Example: "pmBitError=0,4,1" gives three
            // values and goes to the PDF names, while "pmSfpTemperature=40" gives one value and
            // goes to the scalar names.
            values[i] = parseValues(words[i].substring(names[i].length() + 1));
            (values[i].length == 1 ? scalarNames : pdfNames).add(names[i]);
        }
        // The container is built with the names already split by kind, before any value is set;
        // the values are then set under their own names.
        final PmMeasuredDataI measuredData = m_callback.sessionHandler_createMeasuredDataContainer(
                scalarNames.toArray(new String[0]), pdfNames.toArray(new String[0]));
        measuredData.setMoInstance(words[1]);
        for (int i = 2; i < words.length; i++) {
            measuredData.setCounterValues(names[i], values[i]);
        }
        return measuredData;
    }

    private static long[] parseValues(final String text) {
        final String[] parts = text.split(",");
        final long[] values = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A part that is not a number, including the empty text left by a word such as "c=",
            // throws NumberFormatException out of the signal handling.
            values[i] = Long.parseLong(parts[i]);
        }
        return values;
    }

    /**
     * " RiPort:pmBitError*6,pmSfpTemperature*1 RiLink:pmLinkRestart*1"
     */
    private static String format(final PmClassCounter[] classCounters) {
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < classCounters.length; i++) {
            // Each class starts with a space, its name and a colon, and its counters follow as
            // name*multiplicity separated by commas; an empty array gives the empty string, so the
            // signal is then just the keyword.
            buffer.append(" ").append(classCounters[i].moClassName).append(":");
            for (int j = 0; j < classCounters[i].counters.length; j++) {
                final PmClassCounter.PmCounter counter = classCounters[i].counters[j];
                buffer.append(j == 0 ? "" : ",").append(counter.counterName).append("*")
                        .append(counter.multiplicity);
            }
        }
        return buffer.toString();
    }

    private static class Session {
        private final int m_id;
        /**
         * The MO instances named in this session's REGISTER, searched by reportInstantCounters.
         */
        private final String[] m_moInstances;
        private final ArrayList<PmMeasuredDataI> m_measurements = new ArrayList<PmMeasuredDataI>();
        /**
         * True while the pending request waits for this session's answer.
         */
        private boolean m_awaited = false;

        Session(final int id, final String[] moInstances) {
            m_id = id;
            m_moInstances = moInstances;
        }
    }
}
