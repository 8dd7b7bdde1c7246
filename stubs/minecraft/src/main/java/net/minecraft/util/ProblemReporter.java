// Stand-in for Minecraft's ProblemReporter: handed to saved-data readers and writers, none of which reports here.
package net.minecraft.util;

import org.slf4j.Logger;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };

    /** Would log the problems reported to it when closed; no stand-in reader reports one. */
    class ScopedCollector implements ProblemReporter, AutoCloseable {
        public ScopedCollector(Logger logger) {
        }

        @Override
        public void close() {
        }
    }
}
