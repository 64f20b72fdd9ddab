/*
 * Checks that a logged message, the creation of a LicenseException and logError each publish one
 * record, in that order, to the java.util.logging logger named com.obvaren.license.
 */
package com.obvaren.license.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.obvaren.license.LicenseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class ServerLoggerTest {

    @Test
    void messagesAndExceptionsReachTheLicenceLogger() {
        ServerLogger.getInstance();
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("com.obvaren.license");
        ErrorCode code = new ErrorCode() {
        };
        logger.addHandler(handler);
        try {
            ServerLogger.logMessage(Level.INFO, "licence checked");
            // Only creating the exception logs it, as a WARNING record whose second parameter is
            // the message.
            new LicenseException("no key", new IOException("disk"));
            ServerLogger.logError(code);
        } finally {
            // Removed in finally so that a failed call does not leave the handler on the shared
            // logger.
            logger.removeHandler(handler);
        }
        assertEquals("licence checked", records.get(0).getMessage());
        assertEquals(Level.WARNING, records.get(1).getLevel());
        assertEquals("no key", records.get(1).getParameters()[1]);
        // logError passes the code object itself as the first parameter.
        assertSame(code, records.get(2).getParameters()[0]);
    }
}
