/*
 * Reports CLOUD only when system property server.is.cloud.deployment equals "true" exactly
 * (case-sensitive); unset or other values give STANDARD.
 */
package com.obvaren.license.enumeration;

public enum EnvironmentType {
    STANDARD, CLOUD;

    public static EnvironmentType getCurrentType() {
        if ("true".equals(System.getProperty("server.is.cloud.deployment"))) {
            return EnvironmentType.CLOUD;
        } else {
            return EnvironmentType.STANDARD;
        }
    }
}
