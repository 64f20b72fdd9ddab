/*
 * Static helpers that turn values into short text and back for the license classes: an AES string
 * codec keyed by two byte arrays joined together, a seeded alphabet generator with positional base
 * conversion of longs over that alphabet, a shifting substitution codec, and day-count date
 * encoding anchored at 1 January 2010. The date pair encodeDeltaDays/decodeDeltaDays relies on
 * deltaDays and deltaDate, which both work on calendar days in the JVM default zone, so a value
 * survives a round trip only when both ends run in the same zone. xorByteArrays mixes key material
 * by repeating the shorter array over the longer one.
 */
package com.obvaren.license;

import com.obvaren.license.util.ServerLogger;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This class is used to encode and decode different values to readable strings
 *
 */
public class EncodingUtils 
{

    /**
     * Code or decode the input given
     *
     * @param data The String to code or decode
     * @param encryptMode indicate the transformation applied to input data:
     * encoding if true or decoding if false.
     * @return The AES encoded or decoded String
     */
    public static String stringCodec(String data, boolean encryptMode) 
    {
        // Stays empty on any caught cryptographic failure, so callers get "" rather than an
        // exception; the failure is only logged.
        String ret = "";

        try
        {
            // The 16-byte result is keyValue followed by keyValueSecret, which makes a 128-bit AES
            // key; the order matters, since swapping the arrays gives a different key.
            byte[] secret = ArrayUtils.addAll(keyValue, keyValueSecret);
            Key key = new SecretKeySpec(secret, "AES");
            // The bare "AES" transformation leaves mode and padding to the provider defaults, so
            // encryption and decryption must run on providers that agree on them.
            Cipher c = Cipher.getInstance("AES");
            if (encryptMode)
            {
                c.init(Cipher.ENCRYPT_MODE, key);
                // getBytes() here and new String(decValue) below both use the platform default
                // charset, so non-ASCII text round-trips only between JVMs with the same default.
                byte[] encVal = c.doFinal(data.getBytes());
                ret = DatatypeConverter.printBase64Binary(encVal);
            } 
            else 
            {
                c.init(Cipher.DECRYPT_MODE, key);
                // Decryption expects exactly the Base64 text produced by the encrypt branch above.
                byte[] decodedValue = DatatypeConverter.parseBase64Binary(data);
                byte[] decValue = c.doFinal(decodedValue);
                ret = new String(decValue);
            }
        } 
        catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException ex) 
        {
            String msg = MessageFormat.format("[!EXCEPTION!] [{0}]", EncodingUtils.class.getSimpleName());
            ServerLogger.getInstance().getLogger().log(Level.SEVERE, msg, ex);
        }
        return ret;
    }

    /**
     * Generate a list of 36 unique random characters thanks to the seed given
     * in parameter.
     *
     * @param seed Integer value used to generate random list of character
     * @return String of 36 unique characters among 0..9 and A..Z
     */
    public static String generateList36(int seed) 
    {
        // Random with a fixed seed yields the same sequence on every run, so the same seed always
        // gives the same list, which lets an encoder and a decoder agree on an alphabet without
        // passing it around.
        Random rand = new Random(seed);
        String result = "";

        while (result.length() < 36)
        {
            // Candidates fall in 48..90; the values 58..64 lie between '9' and 'A' and are simply
            // skipped, so the loop draws again.
            int digit = 48 + Math.abs(rand.nextInt()) % 43;
            // add unique character 0..9 A..Z
            if ((digit >= 48 && digit <= 57) || (digit >= 65 && digit <= 90))   
            {
                char c = (char) digit;
                // Duplicates are rejected, so the loop ends only after all ten digits and 26
                // capital letters have appeared once, giving a permutation of 0-9A-Z.
                if (result.indexOf(c) == -1) 
                {
                    result += c;
                }
            }
        }
        return result;
    }

    /**
     * Encode a long value in a string thanks to a list of characters given in
     * parameter.
     *
     * @param list String list of character used for the encoding process
     * @param value long to code at string
     * @return The String representing the long given in parameter
     */
    public static String cryptLong(String list, long value) 
    {
        // Writes value in positional notation with base equal to list.length(), each digit shown
        // as the character at that index; digits come out least significant first and are reversed
        // at the end. Example with list "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ" and value 100: 100
        // % 36 = 28 gives 'S', 100 / 36 = 2 gives '2', reversed to "2S".
        String result = "";
        int base = list.length();

        while (value >= base)
        {
            result += list.charAt((int) (value % base));
            value /= base;
        }

        // The remaining value is below base here, so it is always a valid index; zero therefore
        // encodes as the single first character of list.
        result += list.charAt((int) value);
        result = new StringBuffer(result).reverse().toString();
        return result;
    }

    /**
     * Decode a string thanks to a list of characters given in parameter, and
     * return the corresponding long value.
     *
     * @param list String list of character used for the decoding process
     * @param value String to decode in long value
     * @return The long representing the String given in parameter
     */
    public static long decryptLong(String list, String value) 
    {
        // Inverse of cryptLong over the same list: each character's index is weighted by base
        // raised to its distance from the right end. Example with the 36-character list above:
        // "2S" gives 2 * 36 + 28 * 1 = 100.
        long result = 0;
        long x = 0;
        int base = list.length();
        int length = value.length();

        for (int i = 0; i < length; i++) 
        {
            x = (long) Math.pow(base, length - i - 1);
            result += x * list.indexOf(value.charAt(i));
        }
        return result;
    }

    /**
     * Decode a String using a String list and a step.
     *
     * @param list String list of character used to code the String given in
     * parameter
     * @param x step
     * @param str The String to decode
     * @return String decoded
     */
    public static String decodeString(String list, int x, String str) 
    {
        // Undoes codeString with the same list and starting step: each character found in list
        // moves back by the current step, and the step grows by one only for such characters.
        // Example with list "ABCD" and x = 1: "BC" decodes B (1 - 1 = 0) to 'A' and C (2 - 2 = 0)
        // to 'A', giving "AA".
        String decoded = "";
        for (int i = 0; i < str.length(); i++) 
        {
            char sign = str.charAt(i);
            int pos = list.indexOf(sign);
            if (pos > -1) 
            {
                // Post-increment uses the current step for this character and raises it for the
                // next one, matching the order used by codeString.
                pos -= x++;
                // Wraps the index around the list length; a loop rather than a single addition is
                // needed because the step can exceed the list length several times over.
                while (pos < 0) 
                {
                    pos += list.length();
                }
                decoded += list.charAt(pos);
            } 
            else 
            {
                // Characters outside list are copied unchanged and do not advance the step, which
                // keeps coder and decoder in step.
                decoded += sign;
            }
        }
        return decoded;
    }

    /**
     * Code a String using a String list and a step.
     *
     * @param list String list of character used to code the String given in
     * parameter
     * @param x step
     * @param str The String to code
     * @return String coded
     */
    public static String codeString(String list, int x, String str) 
    {
        // Shifts each character of str that appears in list forward by a step that starts at x and
        // grows by one per shifted character, wrapping past the end of list. Example with list
        // "ABCD" and x = 1: "AA" becomes 'B' (0 + 1) then 'C' (0 + 2), so "BC".
        String coded = "";
        for (int i = 0; i < str.length(); i++) 
        {
            char sign = str.charAt(i);
            int pos = list.indexOf(sign);
            if (pos > -1) 
            {
                pos += x++;
                while (pos >= list.length()) 
                {
                    pos -= list.length();
                }
                coded += list.charAt(pos);
            } 
            else 
            {
                coded += sign;
            }
        }
        return coded;
    }

    /**
     * Encode a date in a nicely formatted string. The encoded date is the
     * number of elapsed days between 2010/01/01 and the date given in
     * parameter.
     *
     * @param date date to encode
     * @return String representing the date.
     */
    public static String encodeDeltaDays(Date date) 
    {
        String s_delta_days;
        // Calendar.getInstance() uses the default zone and keeps the current milliseconds, but
        // deltaDays compares calendar dates only, so the time part has no effect.
        Calendar cal_init = Calendar.getInstance();
        cal_init.set(2010, 0, 1, 0, 0, 0);
        Integer delta_days = deltaDays(cal_init.getTime(), date);
        s_delta_days = delta_days.toString();
        // Pads to at least six digits so the fixed-width slots in the license messages line up;
        // for example 365 days becomes "000365".
        while (s_delta_days.length() < 6) 
        {
            s_delta_days = '0' + s_delta_days;
        }
        return s_delta_days;
    }

    /**
     * Decode a date from a string given in parameter. The encoded date is the
     * number of elapsed days between 2010/01/01 and the date given in
     * parameter.
     *
     * @param s_delta String encoded date to decode
     * @return decoded date
     */
    public static Date decodeDeltaDays(String s_delta) 
    {
        // parseInt accepts the leading zeros from encodeDeltaDays, so "000365" gives 365 and the
        // result is midnight, in the default zone, of the date 365 days after the anchor.
        long delta_days = Integer.parseInt(s_delta);
        Calendar cal_init = Calendar.getInstance();
        cal_init.set(2010, 0, 1, 0, 0, 0);
        Date date = deltaDate(cal_init.getTime(), delta_days);
        return date;
    }

    /**
     * Computes the number of calendar days between two dates, in the server's
     * time zone.
     *
     * @param dateBefore start date
     * @param dateAfter end date
     * @return number of days between the two dates
     *
     */
    public static Integer deltaDays(Date dateBefore, Date dateAfter) 
    {
        // Use the server's time zone for consistent conversion
        ZoneId zone = ZoneId.systemDefault();

        // Convert dates to local dates, ignoring time
        LocalDate localDateBefore = dateBefore.toInstant().atZone(zone).toLocalDate();
        // Both instants are reduced to dates in the same default zone, so two times on the same
        // day count as zero, and the result is negative when dateAfter falls on an earlier date.
        LocalDate localDateAfter = dateAfter.toInstant().atZone(zone).toLocalDate();

        // Calculate the difference in days
        return (int) ChronoUnit.DAYS.between(localDateBefore, localDateAfter);
    }

    /**
     * This utility method adds a number of days to a date, in the server's
     * time zone. The result is at the start of the resulting day.
     *
     * @param startDate the base date from which the delta is evaluated
     * @param daysToAdd the amount of days to add or subtract depending on the
     * sign of the amount of days.
     * @return the date that is daysToAdd days after or before (depending on the
     * sign of daysToAdd) the startDate
     *
     */
    public static Date deltaDate(Date startDate, long daysToAdd) {
        // Use the server's time zone for consistent conversion
        ZoneId serverZone = ZoneId.systemDefault();

        // Convert the startDate to LocalDate
        LocalDate localStartDate = startDate.toInstant().atZone(serverZone).toLocalDate();

        // Add or subtract the days
        LocalDate localResultDate = localStartDate.plusDays(daysToAdd);

        // Convert LocalDate back to Date
        Instant resultInstant = localResultDate.atStartOfDay(serverZone).toInstant();
        // Because the time of day is dropped, decodeDeltaDays always yields midnight, and encoding
        // that result again gives back the same day count while the zone is unchanged.
        return Date.from(resultInstant);
    }

    /**
     * XOR the given byte array with the other one
     *
     * @param b_arr1 byte[] first byte array to combine
     * @param b_arr2 byte[] second byte array to combine
     * @return byte[]
     */
    public static byte[] xorByteArrays(byte[] b_arr1, byte[] b_arr2) 
    {
        // Result length equals the longer array, and the shorter one is reused cyclically through
        // i % len_short. Example: {1, 2, 3} with {1} gives {0, 3, 2}. An empty shorter array
        // leaves the longer one's bytes unchanged in a new array; neither input is modified.
        byte[] b_arr_long, b_arr_short;

        if (b_arr1.length >= b_arr2.length) 
        {
            b_arr_long = b_arr1;
            b_arr_short = b_arr2;
        } 
        else 
        {
            b_arr_short = b_arr1;
            b_arr_long = b_arr2;
        }
        // Le tableau obtenu a une longueur égale au tableau le plus grand
        int len_long = b_arr_long.length;
        int len_short = b_arr_short.length;
        byte[] b_res = new byte[len_long];
        for (int i = 0; i < len_long; i++) 
        {
            // ^ = XOR -> operateur logique binaire : Renvoi vrai que si deux operandes sont différents
            b_res[i] = (byte) ((b_arr_long[i] ^ (len_short == 0 ? 0 : b_arr_short[i % len_short])) & 0xFF);
        }
        return b_res;
    }

    /**
     * First half of the AES key assembled in stringCodec.
     */
    private static final byte[] keyValue
            = new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};

    /**
     * Second half of the AES key; being public, it can be read from outside this class.
     */
    public static final byte[] keyValueSecret
            = new byte[]{0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18};

}
