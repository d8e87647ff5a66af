/*
 * Holds application controller jobs in an array-backed double-ended queue, used only from its tail
 * for adding and its head for taking.
 */
package se.elnolia.crbs.cat.pmcommon;

import java.util.ArrayDeque;

import se.elnolia.crbs.cat.pmapplication.PmApplicationController;

/**
 * Typed queues, first in, first out.
 */
public class PmQueues {

    public static class JobQueue {

        private final ArrayDeque<PmApplicationController.Job> m_jobs =
                new ArrayDeque<PmApplicationController.Job>();

        public void push(final PmApplicationController.Job job) {
            // ArrayDeque refuses null, so pushing a null job throws NullPointerException.
            m_jobs.addLast(job);
        }

        public PmApplicationController.Job pop() {
            // Returns null on an empty queue instead of throwing, so callers must test the result.
            return m_jobs.pollFirst();
        }

        public int size() {
            return m_jobs.size();
        }
    }
}
