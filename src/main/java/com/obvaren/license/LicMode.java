/*
 * Server licence modes; isActive is true for every mode except LIMITED, so TRIAL and all three
 * ACTIVE_ modes count as active.
 */
package com.obvaren.license;

/**
 * Modes de licence du serveur
 */
public enum LicMode {
    LIMITED, TRIAL, ACTIVE_WITH_MAINT, ACTIVE_NO_MAINT, ACTIVE_RENTAL;

    /**
     * @return true if the server runs in this mode, so that the number of licensed devices applies
     */
    public boolean isActive() {
        return this != LIMITED;
    }
}
