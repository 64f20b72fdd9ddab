/*
 * Checks that each EncodingUtils codec undoes itself: reversible string encryption (also through
 * LicenseManager), long and string coding over a shuffled base-36 list, day-offset date coding and
 * byte-array XOR. It also checks the shape of that list.
 */
package com.obvaren.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

class EncodingUtilsTest {

    @Test
    void codecsRoundTrip() {
        String aes = EncodingUtils.stringCodec("licence 9.4.3", true);
        assertNotEquals("licence 9.4.3", aes);
        assertEquals("licence 9.4.3", EncodingUtils.stringCodec(aes, false));
        // LicenseManager offers its own stringCodec, which must round-trip in the same way.
        assertEquals("licence 9.4.3", LicenseManager.stringCodec(LicenseManager.stringCodec("licence 9.4.3", true), false));

        String list = EncodingUtils.generateList36(1234);
        assertEquals(2821109907455L, EncodingUtils.decryptLong(list, EncodingUtils.cryptLong(list, 2821109907455L)));
        String coded = EncodingUtils.codeString(list, 7, "FR-33");
        assertNotEquals("FR-33", coded);
        assertEquals("FR-33", EncodingUtils.decodeString(list, 7, coded));

        // The day-count round trip is tested on a date already passed through deltaDate, not on a
        // raw new Date().
        Date day = EncodingUtils.deltaDate(new Date(), 0);
        assertEquals(day, EncodingUtils.decodeDeltaDays(EncodingUtils.encodeDeltaDays(day)));
        // deltaDays counts from the first date to the second, so a date three days back gives -3.
        assertEquals(-3, EncodingUtils.deltaDays(day, EncodingUtils.deltaDate(day, -3)));

        byte[] data = { 1, 2, 3, 4, 5 };
        byte[] mask = { 9, 8 };
        assertArrayEquals(data, EncodingUtils.xorByteArrays(EncodingUtils.xorByteArrays(data, mask), mask));
        // An empty first array gives back the second array's bytes unchanged.
        assertArrayEquals(data, EncodingUtils.xorByteArrays(new byte[0], data));
    }

    @Test
    void list36HoldsEachDigitAndLetterOnce() {
        String list = EncodingUtils.generateList36(42);
        assertEquals(36, list.length());
        // Length 36 with 36 distinct characters, all digits or capitals, means every digit and
        // every letter appears exactly once.
        assertEquals(36, list.chars().distinct().count());
        assertTrue(list.matches("[0-9A-Z]+"), list);
    }
}
