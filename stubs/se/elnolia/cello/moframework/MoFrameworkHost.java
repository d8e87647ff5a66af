/*
 * Example host: a stand-in for the node's MO framework, MO layer and PM service (PMS) around the
 * PM application. It loads PmApplication as the framework does (init(), start()), registers two
 * MO classes through the PmCounterRegistration service, starts PMS, has PMS create scanner 1 over
 * the RiLink and RiPort counters, asks every scanner for a report each granularity period with a
 * rising sequence number and prints what its DataConsumer receives.
 * Commands on standard input:
 *   create ID PERIOD active|suspended CLASS:counter,counter ...   suspend ID   resume ID   delete ID
 *   report SEQNO                           (asks every scanner again, with that sequence number)
 *   read MOLDN counter ...                 (an instant read through the service repository)
 *   register CLASS counter*multiplicity ...
 * Granularity period in seconds: system property pm.example.period, default 10.
 */
package se.elnolia.cello.moframework;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import se.elnolia.cello.pms.generic.BasicScanner;
import se.elnolia.cello.pms.generic.DataConsumer;
import se.elnolia.cello.pms.generic.MeasuredData;
import se.elnolia.cello.pms.generic.PmsPortalImpl;
import se.elnolia.cello.support.servloc.ServiceLocatorFacade;
import se.elnolia.crbs.cat.pmapplication.PmApplication;
import se.elnolia.crbs.cat.pminstantcounters.PmInstantCountersHandler;
import se.elnolia.crbs.omf.mao.genericmo.attributes.manager.PmCounter;
import se.elnolia.crbs.omf.mao.genericmo.attributes.manager.PmCounterRegistration;
import se.elnolia.crbs.omf.mao.genericmo.attributes.manager.PmMoClassCounterType;

public class MoFrameworkHost {

    private static final ConcurrentHashMap<Integer, BasicScanner> m_scanners =
            new ConcurrentHashMap<Integer, BasicScanner>();

    private static final DataConsumer m_consumer = new DataConsumer() {
        public void push(MeasuredData[] measuredData, int seqNo) {
            for (MeasuredData data : measuredData) {
                StringBuilder line = new StringBuilder("REPORT seqNo " + seqNo + " " + data.getMoInstance() + ":");
                for (int i = 0; i < data.getCounterNames().length; i++) {
                    line.append(' ').append(data.getCounterNames()[i]).append('=')
                            .append(Arrays.toString(data.getValues()[i]));
                }
                System.out.println(line);
            }
        }
    };

    public static void main(String[] args) throws Exception {
        Mopplet mopplet = new PmApplication();
        mopplet.init();
        mopplet.start();

        command("register RiSfp pmSfpErrors*1 pmSfpHistogram*4");
        command("register RiCable pmCableFaults*1");
        PmsPortalImpl pms = PmsPortalImpl.getPortal();
        pms.start();
        for (String moClass : new String[] { "RiLink", "RiPort", "RiSfp", "RiCable" }) {
            PmsPortalImpl.CounterType type = pms.getCounterType(moClass);
            System.out.println("PMS holds " + moClass + ": " + Arrays.toString(type.counterNames)
                    + " multiplicities " + Arrays.toString(type.multiplicities));
        }

        int period = Integer.getInteger("pm.example.period", 10);
        command("create 1 " + period + " active RiLink:" + String.join(",", pms.getCounterType("RiLink").counterNames)
                + " RiPort:" + String.join(",", pms.getCounterType("RiPort").counterNames));
        Thread periods = new Thread(() -> {
            for (int seqNo = 1; true; seqNo++) {
                try {
                    Thread.sleep(period * 1000L);
                } catch (InterruptedException e) {
                    return;
                }
                command("report " + seqNo);
            }
        }, "PmsPeriods");
        periods.setDaemon(true);
        periods.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            command(line.trim());
        }
    }

    private static void command(String line) {
        System.out.println("> " + line);
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
            case "create": {
                String[] moClasses = new String[words.length - 4];
                String[][] counters = new String[moClasses.length][];
                for (int i = 0; i < moClasses.length; i++) {
                    moClasses[i] = words[i + 4].substring(0, words[i + 4].indexOf(':'));
                    counters[i] = words[i + 4].substring(moClasses[i].length() + 1).split(",");
                }
                BasicScanner scanner = PmsPortalImpl.getPortal().createScanner(Integer.parseInt(words[1]),
                        Integer.parseInt(words[2]), words[3].equals("active"), moClasses, counters);
                System.out.println(scanner == null ? "scanner refused" : "scanner created");
                if (scanner != null) {
                    m_scanners.putIfAbsent(Integer.parseInt(words[1]), scanner);
                }
                break;
            }
            case "suspend":
                m_scanners.get(Integer.parseInt(words[1])).suspend();
                break;
            case "resume":
                m_scanners.get(Integer.parseInt(words[1])).resume();
                break;
            case "delete":
                m_scanners.remove(Integer.parseInt(words[1])).delete();
                break;
            case "report":
                for (BasicScanner scanner : m_scanners.values()) {
                    scanner.report(m_consumer, Integer.parseInt(words[1]));
                }
                break;
            case "read": {
                PmInstantCountersHandler handler = ServiceLocatorFacade.getRepository()
                        .getService(PmInstantCountersHandler.class);
                long[][] values = handler.getInstantCounterValues(words[1],
                        Arrays.copyOfRange(words, 2, words.length));
                System.out.println("INSTANT " + words[1] + ": " + Arrays.deepToString(values));
                break;
            }
            case "register": {
                PmCounter[] counters = new PmCounter[words.length - 2];
                for (int i = 0; i < counters.length; i++) {
                    String[] counter = words[i + 2].split("\\*");
                    counters[i] = new PmCounter(counter[0], Integer.parseInt(counter[1]));
                }
                boolean registered = ServiceLocatorFacade.getRepository().getService(PmCounterRegistration.class)
                        .registerCounters(new PmMoClassCounterType[] { new PmMoClassCounterType(words[1], counters) });
                System.out.println("registerCounters: " + registered);
                break;
            }
            default:
                if (!line.isEmpty()) {
                    System.out.println("unknown command");
                }
            }
        } catch (Exception e) {
            System.out.println("failed: " + e);
        }
    }
}
