/*
 * Lists the extension products as enum constants, each pairing a fixed GpeAuthorship with an
 * initial GpeLicenseWay. getProduct and getIndex convert between a constant and its integer
 * position. The license way can be replaced through setLicenseWay, and because each constant is
 * one shared instance, the change is seen by every caller in the JVM.
 */
package com.obvaren.license.enumeration;

import java.util.EnumSet;

public enum GpeLicExtType {
    cpad(GpeAuthorship.Obvaren, GpeLicenseWay.UNLICENSED),
    trac_vl(GpeAuthorship.Obvaren, GpeLicenseWay.UNLICENSED),
    drc10(GpeAuthorship.Obvaren, GpeLicenseWay.UNLICENSED),
    mobile(GpeAuthorship.Obvaren, GpeLicenseWay.UNLICENSED),
    km(GpeAuthorship.Obvaren, GpeLicenseWay.DEVICE),
    ui(GpeAuthorship.Obvaren, GpeLicenseWay.UNLICENSED),
    tosh(GpeAuthorship.Geps, GpeLicenseWay.DEVICE),
    xerox(GpeAuthorship.Obvaren, GpeLicenseWay.DEVICE),
    webshop(GpeAuthorship.Obvaren, GpeLicenseWay.GLOBAL),
    cp(GpeAuthorship.Obvaren, GpeLicenseWay.UNLICENSED),
    oki(GpeAuthorship.Geps, GpeLicenseWay.DEVICE),
    ipdm(GpeAuthorship.Geps, GpeLicenseWay.GLOBAL),
    followprint(GpeAuthorship.Geps, GpeLicenseWay.DEVICE),
    sharp(GpeAuthorship.Obvaren, GpeLicenseWay.DEVICE),
    ricoh(GpeAuthorship.Obvaren, GpeLicenseWay.DEVICE),
    lexmark(GpeAuthorship.Obvaren, GpeLicenseWay.DEVICE),
    kyocera(GpeAuthorship.Obvaren, GpeLicenseWay.DEVICE),
    brother(GpeAuthorship.Obvaren, GpeLicenseWay.DEVICE),
    hp(GpeAuthorship.Obvaren, GpeLicenseWay.DEVICE),
    copyshop(GpeAuthorship.Obvaren, GpeLicenseWay.UNLICENSED),
    tosh_v3(GpeAuthorship.Obvaren, GpeLicenseWay.DEVICE),
    cPad_pay(GpeAuthorship.Obvaren, GpeLicenseWay.UNLICENSED),
    remote(GpeAuthorship.Obvaren, GpeLicenseWay.UNLICENSED),
    samsung(GpeAuthorship.Obvaren, GpeLicenseWay.DEVICE),
    epson(GpeAuthorship.Obvaren, GpeLicenseWay.DEVICE),
    pelecard(GpeAuthorship.Obvaren, GpeLicenseWay.GLOBAL),
    cmdb(GpeAuthorship.Obvaren, GpeLicenseWay.UNLICENSED),
    cBot(GpeAuthorship.Obvaren, GpeLicenseWay.UNLICENSED),
    canon(GpeAuthorship.Obvaren, GpeLicenseWay.DEVICE),
    fujifilm(GpeAuthorship.Obvaren, GpeLicenseWay.DEVICE),
    cloud_eterminal(GpeAuthorship.Obvaren, GpeLicenseWay.DEVICE);

    private final GpeAuthorship authorship;
    /**
     * Not final, unlike authorship, so setLicenseWay can overwrite the constructor's value.
     */
    private GpeLicenseWay licenseWay;

    GpeLicExtType(GpeAuthorship authorship, GpeLicenseWay licenseWay) {
        this.licenseWay = licenseWay;
        this.authorship = authorship;
    }

    public GpeAuthorship getAuthorship() {
        return authorship;
    }

    /* The declaration order defines each product's index (see getProduct / getIndex),
       so inserting or reordering elements changes the indexes. */

    public static GpeLicExtType getProduct(Integer index) {
        // EnumSet iterates in ordinal order, so the array follows declaration order: index 0 gives
        // cpad, 30 gives cloud_eterminal.
        EnumSet<GpeLicExtType> set = EnumSet.allOf(GpeLicExtType.class);
        GpeLicExtType result = null;
        // A negative index or one of 31 and up throws ArrayIndexOutOfBoundsException, caught here
        // so null is returned; a null index fails unboxing with an uncaught NullPointerException.
        try {
            result = (GpeLicExtType) set.toArray()[index];
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return result;
    }

    public static Integer getIndex(GpeLicExtType product) {
        // Inverse of getProduct: getIndex(km) is 4 and getProduct(4) is km; a null product throws
        // NullPointerException.
        return product.ordinal();
    }

    public GpeLicenseWay getLicenseWay() {
        return licenseWay;
    }

    /**
     * @param licenseWay to force
     */
    public void setLicenseWay(GpeLicenseWay licenseWay) {
        this.licenseWay = licenseWay;
    }
}
