/*
 * How a key is checked: GLOBAL for a server key, DEVICE for a per-product key, or UNLICENSED.
 */
package com.obvaren.license.enumeration;

public enum GpeLicenseWay {
    GLOBAL, DEVICE, UNLICENSED
}
