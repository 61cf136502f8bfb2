package com.wn.log;

import java.util.logging.Logger;

/**
 * Hands out the WNLogger named base + "." + sub.
 */
public final class WNLoggerFactory {

    private WNLoggerFactory() {
    }

    public static WNLogger getLogger(String base, String sub) {
        return new WNLogger(Logger.getLogger(base + "." + sub));
    }
}
