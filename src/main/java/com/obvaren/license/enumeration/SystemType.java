/*
 * Picks the host platform from the os.name property; anything not starting with Windows, including
 * an unset property read as empty, counts as LINUX.
 */
package com.obvaren.license.enumeration;

public enum SystemType {
    WINDOWS, LINUX;

    public static SystemType getCurrentType() {
        // Read at each call: any os.name that names Windows selects WINDOWS.
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            return SystemType.WINDOWS;
        } else {
            return SystemType.LINUX;
        }
    }
}
