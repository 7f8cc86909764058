// Stand-in for the internal logger of the com.inmobi SDK: its log level.
package com.inmobi.commons.core.utilities;

public final class Logger {

    private Logger() {
    }

    public static void a(InternalLogLevel level) {
    }

    public enum InternalLogLevel {
        INTERNAL
    }
}
