/*
 * Checked exception for license failures that can carry an ErrorCode. The constructors that take
 * an error code or a cause write a WARNING through ServerLogger as soon as the exception is built,
 * and those with a cause also log the stack trace at FINE, so such instances are logged even if
 * they are never thrown. The no-arg and message-only constructors log nothing and leave errorCode
 * null.
 */
package com.obvaren.license;

import com.obvaren.license.util.ErrorCode;
import com.obvaren.license.util.ServerLogger;

import java.util.logging.Level;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class LicenseException extends Exception {

    ErrorCode errorCode;
    
    public LicenseException() {
    }

    public LicenseException(String msg) {
        super(msg);
    }

    public LicenseException(ErrorCode errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
        ServerLogger.getInstance().getLogger().log(Level.WARNING, "[!EXCEPTION!] [{0}] [{1}] {2}", new Object[] { getClass().getSimpleName(), errorCode, msg });
    }

    public LicenseException(String msg, Exception e) {
        super(msg, e);
        // e must be non-null, because e.getMessage() is called on it directly; the root-cause
        // message adds the innermost failure to the log line.
        ServerLogger.getInstance().getLogger().log(Level.WARNING, "[!EXCEPTION!] [{0}] {1} ({2} / {3})", new Object[] { getClass().getSimpleName(), msg, e.getMessage(), ExceptionUtils.getRootCauseMessage(e) });
        ServerLogger.getInstance().getLogger().log(Level.FINE, "[!EXCEPTION!] ", e);
    }

    public LicenseException(ErrorCode errorCode, String msg, Exception e) {
        super(msg, e);
        this.errorCode = errorCode;
        ServerLogger.getInstance().getLogger().log(Level.WARNING, "[!EXCEPTION!] [{0}] [{1}] {2} ({3} / {4})", new Object[] { getClass().getSimpleName(), errorCode, msg, e.getMessage(), ExceptionUtils.getRootCauseMessage(e) });
        ServerLogger.getInstance().getLogger().log(Level.FINE, "[!EXCEPTION!] ", e);
    }

    /**
     * Returns null for instances built without an ErrorCode.
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

}
