/*
 * Two authorship constants with no behaviour of their own.
 */
package com.obvaren.license.enumeration;

public enum GpeAuthorship {
    Obvaren, Geps
}
