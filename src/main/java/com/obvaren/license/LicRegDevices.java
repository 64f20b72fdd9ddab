/*
 * Encodes and decodes a fixed 25-character license payload for a registration that adds a product
 * extension to the fields inherited from LicReg. encodeLicense joins the signature, a one-digit
 * type, a two-digit app type, a five-digit device count, the maintenance delta from EncodingUtils
 * and a three-digit product index. decodeLicense reads the same fields back at fixed offsets, so
 * the layout, those offsets and LIC_MSG_LEN must change together. getRegKeyName maps a product to
 * a stored key name through strVals, using the same product index.
 */
package com.obvaren.license;

import com.obvaren.license.enumeration.GpeLicExtType;

import java.util.Date;

public class LicRegDevices extends LicReg {

    /**
     * 25 = 8 (signature) + 1 (type) + 2 (app type) + 5 (devices) + 6 (maintenance delta) + 3
     * (product), which matches the substring offsets in decodeLicense.
     */
    private static final int LIC_MSG_LEN = 25;

    private GpeLicExtType licExt;

    public LicRegDevices() {
        super();
    }

    /**
     * The implicit no-arg super() runs first, so only the product is set here and the inherited
     * fields keep the defaults from LicReg's no-arg constructor.
     */
    public LicRegDevices(GpeLicExtType product) {
        this.licExt = product;
    }

    public LicRegDevices(Integer app_type, String signature, Integer devices, Date maintenance, Integer type, GpeLicExtType product) {
        super(app_type, signature, devices, maintenance, type);
        licExt = product;
    }

    /**
     * Indexed by GpeLicExtType.getIndex in getRegKeyName; an index outside 0..30 throws
     * ArrayIndexOutOfBoundsException there.
     */
    private static final String strVals[] = {
        /*  0 */ "QB+3UOfzAOXuNDcdSyEvFA==",
        /*  1 */ "66Zl955+UUvmp4olMi7Lwg==",
        /*  2 */ "+AXgv+GQwQvfEsO6cHV2pA==",
        /*  3 */ "yxNNCH6kjN3qLnYyA211XA==",
        /*  4 */ "FJMyXbi7Qz31wO93YkUzfw==",
        /*  5 */ "qRuzjWwsukCQXVP/capnoQ==",
        /*  6 */ "/56NcyCHtWRBeOh37+5RaQ==",
        /*  7 */ "4UCVb6Z9YM7ABsKrMHM+wA==",
        /*  8 */ "DpF97fyvAOIkeVYNSLZGMg==",
        /*  9 */ "DBORJPeWmdFbrN9VNY1++w==",
        /* 10 */ "b20oX9iuM/BnR2hGCk6GrQ==",
        /* 11 */ "GVG7kPLzFUcyKxjEavJ7cg==",
        /* 12 */ "PJ21Mtrn0Hv05mUBDd2hkQ==",
        /* 13 */ "paB0VWnY/YpSxVyXJSRZ/A==",
        /* 14 */ "4GWqRuEjRkW++e2y77Aoaw==",
        /* 15 */ "H63Nr6bH4Zi+0JqmyMe7FA==",
        /* 16 */ "+8R+Tu3zFHx809CwyaCoQw==",
        /* 17 */ "THEGqi58ryR0Y55SsOzu6A==",
        /* 18 */ "Wk75flfXw7TMbGA0xPBfCQ==",
        /* 19 */ "6CF4XFcL4xhVXIe+fHrsmQ==",
        /* 20 */ "O5Bd7L3W7kxI3+Ke1mf0sA==",
        /* 21 */ "GZOcXQfEdxYRYg/LbhKoTQ==",
        /* 22 */ "FEy4SbTw1vqhOOHwV94rOA==",
        /* 23 */ "BFhiN8fSJ9YFefwZjgUAuw==",
        /* 24 */ "YdxdLtAKAujVc863G5Cvfw==",
        /* 25 */ "uP9WzQSqN6DpM12Cr/Fbwg==",
        /* 26 */ "bH3WFYqEZaHXFJhCIU+X2g==",
        /* 27 */ "",
        /* 28 */ "7paWBeLZxvD20AyTMug3Zw==",
        /* 29 */ "rUExEcu5VuLvikn6S/JiwA==",
        /* 30 */ "iwT+e9YAqT7533xnfclBj861KtrZjuhZJRLQphdzLPE="};


    @Override
    protected String encodeLicense() {
        int i_type = type;
        // Out-of-range values become 0 instead of being rejected, so every field keeps its fixed
        // width; for example, a type of 12 is encoded as "0".
        if (i_type > 9 || i_type < 0) {
            i_type = 0;
        }
        String s_type = Integer.toString(i_type);
        int i_app_type = app_type;
        if (i_app_type > 99 || i_app_type < 0) {
            i_app_type = 0;
        }
        String s_app_type = Integer.toString(i_app_type);
        // Left-pads to two digits, so an app type of 3 becomes "03".
        while (s_app_type.length() < 2) {
            s_app_type = "0" + s_app_type;
        }
        int i_devices = devices;
        // Left-pads to five digits, so 250 devices become "00250", while 100000 falls back to 0
        // and becomes "00000".
        if (i_devices > 99999 || i_devices < 0) {
            i_devices = 0;
        }
        String s_devices = Integer.toString(i_devices);
        while (s_devices.length() < 5) {
            s_devices = "0" + s_devices;
        }
        String s_delta_days = EncodingUtils.encodeDeltaDays(maintenance);
        // The product index is padded to three digits, so index 7 becomes "007"; decodeLicense
        // turns it back into a product with GpeLicExtType.getProduct.
        String s_product_type = Integer.toString(GpeLicExtType.getIndex(licExt));
        while (s_product_type.length() < 3) {
            s_product_type = "0" + s_product_type;
        }
        // The payload reaches 25 characters only if the signature is 8 characters and the encoded
        // delta is 6, because decodeLicense reads exactly those widths back.
        String lic_info = signature + s_type + s_app_type + s_devices + s_delta_days + s_product_type;
        return lic_info;
    }


    @Override
    protected void decodeLicense(String lic_info) {
        // Input shorter than 25 characters throws StringIndexOutOfBoundsException, and non-digit
        // fields throw NumberFormatException; License.isValid catches both as RuntimeException.
        signature = lic_info.substring(0, 8);
        String s_type = lic_info.substring(8, 9);
        String s_app_type = lic_info.substring(9, 11);
        String s_devices = lic_info.substring(11, 16);
        String s_maintenance = lic_info.substring(16, 22);
        String s_product = lic_info.substring(22, 25);
        type = Integer.parseInt(s_type);
        app_type = Integer.parseInt(s_app_type);
        devices = Integer.parseInt(s_devices);
        maintenance = EncodingUtils.decodeDeltaDays(s_maintenance);
        licExt = GpeLicExtType.getProduct(Integer.parseInt(s_product));
    }


    /**
     * Uses the same product index as the encoded payload to pick the key name from strVals.
     */
    public static String getRegKeyName(GpeLicExtType product) {
        return strVals[GpeLicExtType.getIndex(product)];
    }


    public GpeLicExtType getLicExt() {
        return licExt;
    }


    public void setLicExt(GpeLicExtType licExt) {
        this.licExt = licExt;
    }


    @Override
    public Integer getLicenseMsgLen() {
        return LIC_MSG_LEN;
    }


    @Override
    public String toString() {
        String str = super.toString();
        str += " licExt =" + licExt;
        return str;
    }

}
