/*
 * Checks that getProduct undoes getIndex for every GpeLicExtType constant, and that the index one
 * past the last constant gives null.
 */
package com.obvaren.license.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class GpeLicExtTypeTest {

    @Test
    void indexAndProductAreInverse() {
        for (GpeLicExtType product : GpeLicExtType.values()) {
            assertEquals(product, GpeLicExtType.getProduct(GpeLicExtType.getIndex(product)));
        }
        assertNull(GpeLicExtType.getProduct(GpeLicExtType.values().length));
    }
}
