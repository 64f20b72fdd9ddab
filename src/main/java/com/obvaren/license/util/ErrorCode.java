package com.obvaren.license.util;

/**
 * Error code that the server hands in to {@link ServerLogger#logError(ErrorCode)} and to
 * {@link com.obvaren.license.LicenseException}; it is only logged.
 */
public interface ErrorCode {
}
