// Stand-in for Minecraft's ProblemReporter: collects problems met while reading saved data.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override
        public ProblemReporter forChild(PathElement child) {
            return this;
        }

        @Override
        public void report(Problem problem) {
        }
    };

    ProblemReporter forChild(PathElement child);

    void report(Problem problem);

    interface PathElement {
        String get();
    }

    interface Problem {
        String description();
    }

    /** Gathers problems and logs them as a warning when closed. */
    class ScopedCollector implements ProblemReporter, AutoCloseable {
        private final Logger logger;
        private final String path;
        private final List<String> problems;

        public ScopedCollector(Logger logger) {
            this(logger, "", new ArrayList<>());
        }

        private ScopedCollector(Logger logger, String path, List<String> problems) {
            this.logger = logger;
            this.path = path;
            this.problems = problems;
        }

        @Override
        public ProblemReporter forChild(PathElement child) {
            return new ScopedCollector(logger, path + child.get(), problems);
        }

        @Override
        public void report(Problem problem) {
            problems.add((path.isEmpty() ? "" : path + ": ") + problem.description());
        }

        @Override
        public void close() {
            if (!problems.isEmpty()) logger.warn("[{}] problems:\n{}", getClass().getSimpleName(), String.join("\n", problems));
        }
    }
}
