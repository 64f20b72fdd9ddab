/*
 * Reasons that computeDemoCause can give for a server being held in limited mode.
 */
package com.obvaren.license;

/**
 * Causes du passage en mode limite
 */
public enum LicDemoCause {
    NO_REGISTRATION_KEY, INVALID_INSTALL, TOO_MUCH_DEVICES, RENTAL_EXPIRED, INVALID_REGISTRATION_KEY
}
