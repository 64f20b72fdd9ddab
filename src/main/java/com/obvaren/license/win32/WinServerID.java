/*
 * Builds a Windows machine identifier from registry values and reads back the country hidden
 * inside it. In generateID, the host name and domain are summed into a numeric seed. The product
 * id's digits, or seeded random digits when there are too few, give a number that is forced into a
 * fixed range and then encoded with an alphabet built from that seed through EncodingUtils. Two
 * positions of the result are then overwritten with an encoded country key. That key comes from
 * the iCountry phone code, or else the Locale id, looked up in the table built by getAllCountries.
 * decodeCountry undoes only that country step, using the ID's first two characters, which the
 * overwrite never touches.
 */
package com.obvaren.license.win32;

import com.obvaren.license.EncodingUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jnacontrib.win32.Registry;

/**
 * Win32 specific ServerID class.
 *
 */
public class WinServerID {

    
    /**
     * Retrieves server ID.<br/>
     * <br/>
     * Seed = [Hostname + "." + Domain] <br/>
     * 36 radix alphabet from Seed, country part re-encoded from the first two ID characters.<br/>
     * Values read from: <br/>
     * 1- HKLM\SYSTEM\CurrentControlSet\Services\Tcpip\Parameters\Hostname<br/>
     * 2- HKLM\SYSTEM\CurrentControlSet\Services\Tcpip\Parameters\Domain<br/>
     * 3- HKLM\SOFTWARE\Microsoft\Windows\CurrentVersion\ProductId<br/>
     * 4- HKLM\SOFTWARE\Microsoft\Windows NT\CurrentVersion\ProductId<br/>
     * 5- HKU\.DEFAULT\Control Panel\International\iCountry<br/>
     * 6- HKU\.DEFAULT\Control Panel\International\Locale<br/>
     * 7- Default country: 00<br/>
     * <br/>
     * @return ServerID or "" - fails.
     */
    public static String generateID(){
        // Only a successful run of the whole try block replaces this value, so callers must treat
        // an empty result as failure.
        String s_id = "";
    
    try{
        // All six registry values are read up front, before any of them is checked, so an
        // exception from any read ends the method with nothing computed.
        String hostname = Registry.getStringValue(Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE,
                "SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters", "Hostname");
        String domain = Registry.getStringValue(Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE,
                "SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters", "Domain");
        String productID_Current = Registry.getStringValue(Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE,
                "SOFTWARE\\Microsoft\\Windows\\CurrentVersion", "ProductId");
        String productID_NT = Registry.getStringValue(Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE,
                "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "ProductId");
        // The two country values come from the .DEFAULT profile under HKU rather than the current
        // user, so the result does not depend on who runs the code.
        String iCountry = Registry.getStringValue(Registry.REGISTRY_ROOT_KEY.USERS,
                ".DEFAULT\\Control Panel\\International", "iCountry");
        String locale = Registry.getStringValue(Registry.REGISTRY_ROOT_KEY.USERS,
                ".DEFAULT\\Control Panel\\International", "Locale");
        
        // The seed is the plain sum of char codes of "hostname.domain"; for example "srv" and
        // "lan" give "srv.lan" and 115+114+118+46+108+97+110 = 708. Any two hosts whose names have
        // the same character sum share a seed.
        String host_domain = hostname + "." + domain;
        int seed_domain = 0;
        for (int i=0; i<host_domain.length(); i++){
            seed_domain+=host_domain.charAt(i);
        }

        String productID;
        // An empty string counts as missing, so the Windows NT key is tried whenever the first key
        // is null or blank.
        if (productID_Current != null && !productID_Current.isEmpty()){
            productID = productID_Current;
        } else if (productID_NT != null && !productID_NT.isEmpty()){
            productID = productID_NT;
        } else {
            //Hardcoded fallback product key
            productID = "05121979-18062007-08111977"; 
        }
        
        // Only decimal digits are kept, so dashes and letters in the product id are dropped.
        String product = "";
        for (int i=0; i<productID.length(); i++){
            char c = productID.charAt(i);
            if ("0123456789".indexOf(c)>-1){
                product+=c;    
            }
        }
        
        // Only the last twelve digits are kept; "55041-111-2222222-33333" gives the 20 digits
        // "55041111222222233333" and keeps "222222233333". Fewer than twelve digits, such as
        // "ABC-123", give the empty string instead.
        product = (product.length()<12)?"":product.substring(product.length()-12);
        
        // Whichever branch runs below, id ends up as a non-negative value of at most twelve
        // decimal digits before the range loops adjust it.
        long id = 0;
        
        //numeric productId
        try{
            // A string of exactly twelve digits always fits in a long, so parsing fails only when
            // product is empty, that is, when the product id had fewer than twelve digits.
            id = Long.parseLong(product);
         // string productId
        }catch(NumberFormatException ex){
            // Seeding java.util.Random with the host and domain sum makes the replacement digits
            // repeat on every run for the same machine names.
            Random random = new Random(seed_domain);
            for (int i=0; i<12; i++){
                // Each pass adds one decimal digit, abs(nextInt()) % 10, at the position 10^i.
                // After twelve passes id holds up to twelve digits, mirroring the numeric branch.
                id=(int)(id+Math.abs(random.nextInt())%10*Math.pow(10, i));
            }
        }
        
        // 78364164096 is 36^7, the smallest value with eight base-36 digits. For example id = 1234
        // becomes 50000001234 and then 100000001234, where the loop stops. A typical twelve-digit
        // value such as 222222233333 is already large enough and is left as is.
        while (id<78364164096L){ //at least 36^7
            id+=50000000000L;
        }
        
        // 2821109907455 is 36^8 - 1, the largest eight-digit base-36 value. Keeping id in this
        // range fixes the digit count, which the later writes to positions 3 and 7 rely on.
        while (id>2821109907455L){ //at most 36^8 - 1
            id-=1000000000000L;
        }
             
        // The alphabet depends only on seed_domain, so the product id changes the encoded number
        // but never the alphabet used to encode it.
        String list = EncodingUtils.generateList36(seed_domain);
        //encoding with the seeded alphabet
        s_id = EncodingUtils.cryptLong(list, id);
        
        //additional transformation of country part
        char[] c_id = s_id.toCharArray();      

        // A second alphabet is derived from the numeric char code of the ID's first character.
        // Positions 0 and 1 are never overwritten, so decodeCountry can rebuild this alphabet and
        // x from the finished ID.
        list = EncodingUtils.generateList36((int)c_id[0]);
        // x is the char code of the second ID character, passed as the extra key to codeString and
        // later to decodeString.
        int x = c_id[1];
        // The two-letter key comes from the lookup, or "00" when nothing matched. Only its first
        // two encoded characters are used below.
        String country = EncodingUtils.codeString(list, x, getCountryCode(iCountry,locale));
            
        // The encoded country replaces characters 3 and 7, so s_id must be at least eight
        // characters long here. Moving these positions to 0 or 1 would break decodeCountry, which
        // reads those two to rebuild its key.
        c_id[3] = country.charAt(0);
        c_id[7] = country.charAt(1);
        
        // A new string is built from the modified array because Java strings cannot be changed in
        // place.
        s_id = new String(c_id);
            
    } catch (UnsupportedEncodingException ex){
            //do nothing, therefore s_id remains ""
        }
    
        return s_id;
    }
    
    /**
     * Retrieves Hostname.
     * 
     * @return Hostname or "".
     */
    public static String retrieveHostname(){
        // Stays empty if a registry read throws, including when the domain read succeeds but the
        // host name read fails.
        String hostname = "";
        try{
        String domain = Registry.getStringValue(Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE,
                "SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters", "Domain");
        hostname = Registry.getStringValue(Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE,
                "SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters", "Hostname");
        
        // The result has the form "domain\hostname"; for example domain "lan" and host "srv" give
        // "lan\srv". This is the reverse order, and a different separator, from the
        // "hostname.domain" seed in generateID.
        hostname=domain+"\\"+hostname;
        } catch (UnsupportedEncodingException e){
        }
        
        return hostname;
    }
    
    /**
     * Extracts chosen country from the server ID encoding.
     * 
     * @param s_id Server ID.
     * @return Country.
     */
    private static String decodeCountry(String s_id){
    
        // Expects an ID produced by generateID. It reads characters 0, 1, 3 and 7, so it needs at
        // least eight characters.
        char[] c_id = s_id.toCharArray();

        // The same steps as in generateID rebuild the alphabet and x, from characters 0 and 1,
        // which the country rewrite leaves unchanged.
        String list36 = EncodingUtils.generateList36((int)c_id[0]);
        int x = s_id.charAt(1);
        // Characters 3 and 7 are gathered back in the same order in which generateID wrote them.
        char[] c_country = new char[]{c_id[3],c_id[7]};
        String crypted_country = new String(c_country);
        // Relies on decodeString inverting codeString for the same alphabet and x, so the result
        // should be the two-letter key or "00".
        String country = EncodingUtils.decodeString(list36, x, crypted_country);
    
        return country;
    }
    
    /**
     * Translates available Windows phone/locale codes to a country key.<br/>
     * The best dependency order is Phone code, Locale ID.<br/>
     * 
     * @param s_phone Phone code.
     * @param s_locale Locale ID.
     * @return Return "00" on fail.
     */
    private static String getCountryCode(String s_phone, String s_locale){
        // The table is rebuilt on every call, so the lookups below always see the full list in
        // declaration order.
        List<Country> countries = getAllCountries();
        Country country = null;
        // "00" is the result when neither code finds a table entry or the matched key is empty.
        String s_country = "00";
        int phone = 0;

        // Any parse failure, whether from a null, blank or non-numeric value, leaves phone at 0,
        // which disables the phone lookup.
        try{ phone = Integer.parseInt(s_phone); }catch(Exception e){}
        
        // Phone codes 0 and 1 are skipped, so those machines fall through to the locale lookup.
        // For example "49" finds "DE" directly by phone.
        if (phone!=0 && phone !=1){
            country = getCountry(countries, phone,0);
        }

        // The locale is tried only when the phone lookup was skipped or found nothing.
        if (country==null){
            int locale = 0;
        
            // Locale is read as hexadecimal, so "00000409" becomes 0x409 = 1033 and matches "US",
            // and "00000407" becomes 1031 and matches "DE".
            try{locale = Integer.parseInt(s_locale, 16); }catch(Exception e){}       
            if (locale != 0){   
                country = getCountry(countries,0,locale);
            }
        }
        
        // The key is checked for null and emptiness even though the table fills every entry, so
        // the "00" default survives any bad entry.
        if (country != null && country.key != null && !country.key.isEmpty() ){
            s_country = country.key;
        }
        
        return s_country;
    }

    /**
     * Searches the chosen country from countries that corresponds to phone OR 
     *  locale.
     * 
     * @param countries Countries to search.
     * @param phone Phone code.
     * @param code Windows Locale ID.
     * @return Return null if country wasn't found.
     */
    private static Country getCountry(List<Country> countries,int phone, int code){
        // Callers pass exactly one nonzero criterion, so only a phone match or only a locale match
        // can occur in a given call.
        Country result = null;
        
        // The scan returns the first match in list order. For example phone 7 yields "KZ", because
        // it appears before "RU", which shares that code.
        for (int i=0;i<countries.size(); i++){
            Country c = countries.get(i);
            
            // A query value of 0 turns this test off, so table entries stored with phone 0 can
            // never be matched by phone.
            if (phone != 0 && phone == c.phone){
                result = c;
                break;
            }
            
            // As with phone, entries stored with code 0 are reachable only through their phone
            // code.
            if (code != 0 && code == c.code){
                result = c;
                break;
            }
        }
        
        return result;
    }
     
    /**
     * Creates Countries.
     * 
     * @return List of all available countries. 
     */
    private static List<Country> getAllCountries(){
        // Each entry is a two-letter key, a Windows locale id and a phone code, with 0 meaning the
        // value is absent for that entry. A country may appear several times with different locale
        // ids, so each of its locales maps back to the same key. Because getCountry stops at the
        // first match, reordering entries can change which key is returned when codes are shared.
        List<Country> countries = new ArrayList<Country>();
        countries.add(new Country("AF", 0, 93));
        countries.add(new Country("AL", 1052, 355));
        countries.add(new Country("DZ", 5121, 213));
        countries.add(new Country("AD", 0, 376));
        countries.add(new Country("AO", 0, 244));
        countries.add(new Country("AR", 11274, 54));
        countries.add(new Country("AM", 1067, 374));
        countries.add(new Country("AW", 0, 297));
        countries.add(new Country("AU", 3081, 61));
        countries.add(new Country("AT", 3079, 43));
        countries.add(new Country("AZ", 1068, 994));
        countries.add(new Country("AZ", 2092, 994));
        countries.add(new Country("BH", 15361, 973));
        countries.add(new Country("BD", 0, 880));
        countries.add(new Country("BY", 1059, 375));
        countries.add(new Country("BE", 2060, 32));
        countries.add(new Country("BE", 2067, 32));
        countries.add(new Country("BZ", 10249, 501));
        countries.add(new Country("BJ", 0, 229));
        countries.add(new Country("BT", 0, 975));
        countries.add(new Country("BO", 16394, 591));
        countries.add(new Country("BA", 0, 387));
        countries.add(new Country("BW", 0, 267));
        countries.add(new Country("BR", 1046, 55));
        countries.add(new Country("BN", 2110, 673));
        countries.add(new Country("BG", 1026, 359));
        countries.add(new Country("BF", 0, 226));
        countries.add(new Country("BI", 0, 257));
        countries.add(new Country("KH", 0, 855));
        countries.add(new Country("CM", 0, 237));
        // Entries with phone 0, like these, can be found only through their locale id, because
        // getCountryCode never searches by phone 0.
        countries.add(new Country("CA", 3084, 0));
        countries.add(new Country("CA", 4105, 0));
        countries.add(new Country("CB", 9225, 0));
        countries.add(new Country("CV", 0, 238));
        countries.add(new Country("CF", 0, 236));
        countries.add(new Country("TD", 0, 235));
        countries.add(new Country("CL", 13322, 56));
        countries.add(new Country("CN", 2052, 86));
        countries.add(new Country("CX", 0, 61));
        countries.add(new Country("CO", 9226, 57));
        countries.add(new Country("KM", 0, 269));
        countries.add(new Country("CG", 0, 242));
        countries.add(new Country("CD", 0, 243));
        countries.add(new Country("CK", 0, 682));
        countries.add(new Country("CR", 5130, 506));
        countries.add(new Country("CI", 0, 225));
        countries.add(new Country("HR", 1050, 385));
        countries.add(new Country("CU", 0, 53));
        countries.add(new Country("CY", 0, 357));
        countries.add(new Country("CZ", 1029, 420));
        countries.add(new Country("DK", 1030, 45));
        countries.add(new Country("DJ", 0, 253));
        countries.add(new Country("DO", 7178, 0));
        countries.add(new Country("EC", 12298, 593));
        countries.add(new Country("EG", 3073, 20));
        countries.add(new Country("SV", 17418, 503));
        countries.add(new Country("GQ", 0, 240));
        countries.add(new Country("ER", 0, 291));
        countries.add(new Country("EE", 1061, 372));
        countries.add(new Country("ET", 0, 251));
        countries.add(new Country("FK", 0, 500));
        countries.add(new Country("FO", 0, 298));
        countries.add(new Country("FJ", 0, 679));
        countries.add(new Country("FI", 1035, 358));
        countries.add(new Country("FI", 2077, 358));
        countries.add(new Country("FR", 1036, 33));
        countries.add(new Country("GF", 0, 594));
        countries.add(new Country("PF", 0, 689));
        countries.add(new Country("GA", 0, 241));
        countries.add(new Country("GM", 0, 220));
        countries.add(new Country("GE", 1079, 995));
        countries.add(new Country("DE", 1031, 49));
        countries.add(new Country("GH", 0, 233));
        countries.add(new Country("GI", 0, 350));
        countries.add(new Country("GR", 1032, 30));
        countries.add(new Country("GL", 0, 299));
        countries.add(new Country("GP", 0, 590));
        countries.add(new Country("GT", 4106, 502));
        countries.add(new Country("GN", 0, 224));
        countries.add(new Country("GW", 0, 245));
        countries.add(new Country("GY", 0, 592));
        countries.add(new Country("HT", 0, 509));
        countries.add(new Country("VA", 0, 379));
        countries.add(new Country("HN", 18442, 504));
        countries.add(new Country("HK", 3076, 852));
        countries.add(new Country("HU", 1038, 36));
        countries.add(new Country("IS", 1039, 354));
        countries.add(new Country("IN", 1081, 91));
        countries.add(new Country("IN", 1094, 91));
        countries.add(new Country("IN", 1095, 91));
        countries.add(new Country("IN", 1098, 91));
        countries.add(new Country("IN", 1099, 91));
        countries.add(new Country("IN", 1102, 91));
        countries.add(new Country("IN", 1103, 91));
        countries.add(new Country("IN", 1111, 91));
        countries.add(new Country("IN", 2080, 91));
        countries.add(new Country("ID", 1057, 62));
        countries.add(new Country("IR", 1065, 98));
        countries.add(new Country("IR", 1080, 98));
        countries.add(new Country("IQ", 2049, 964));
        countries.add(new Country("IE", 2108, 353));
        countries.add(new Country("IE", 6153, 353));
        countries.add(new Country("IL", 1037, 972));
        countries.add(new Country("IT", 1040, 39));
        countries.add(new Country("JM", 8201, 0));
        countries.add(new Country("JP", 1041, 81));
        countries.add(new Country("JO", 11265, 962));
        countries.add(new Country("KZ", 1087, 7));
        countries.add(new Country("KE", 1089, 254));
        countries.add(new Country("KI", 0, 686));
        countries.add(new Country("KP", 1042, 850));
        countries.add(new Country("KR", 1042, 82));
        countries.add(new Country("KW", 13313, 965));
        countries.add(new Country("KG", 1088, 996));
        countries.add(new Country("LA", 0, 856));
        countries.add(new Country("LV", 1062, 371));
        countries.add(new Country("LB", 12289, 961));
        countries.add(new Country("LS", 0, 266));
        countries.add(new Country("LR", 0, 231));
        countries.add(new Country("LY", 4097, 218));
        countries.add(new Country("LI", 5127, 423));
        countries.add(new Country("LT", 1063, 370));
        countries.add(new Country("LT", 2087, 370));
        countries.add(new Country("LU", 4103, 352));
        countries.add(new Country("LU", 5132, 352));
        countries.add(new Country("MO", 5124, 853));
        countries.add(new Country("MK", 1071, 389));
        countries.add(new Country("MG", 0, 261));
        countries.add(new Country("MW", 0, 265));
        countries.add(new Country("MY", 1086, 60));
        countries.add(new Country("MV", 0, 960));
        countries.add(new Country("ML", 0, 223));
        countries.add(new Country("MT", 1082, 356));
        countries.add(new Country("MH", 0, 692));
        countries.add(new Country("MQ", 0, 596));
        countries.add(new Country("MR", 0, 222));
        countries.add(new Country("MU", 0, 230));
        countries.add(new Country("YT", 0, 269));
        countries.add(new Country("MX", 2058, 52));
        countries.add(new Country("FM", 0, 691));
        countries.add(new Country("MD", 2072, 373));
        countries.add(new Country("MD", 2073, 373));
        countries.add(new Country("MC", 6156, 377));
        countries.add(new Country("MN", 1104, 976));
        countries.add(new Country("ME", 0, 382));
        countries.add(new Country("MA", 6145, 212));
        countries.add(new Country("MZ", 0, 258));
        countries.add(new Country("MM", 0, 95));
        countries.add(new Country("NA", 0, 264));
        countries.add(new Country("NR", 0, 674));
        countries.add(new Country("NP", 0, 977));
        countries.add(new Country("NL", 1043, 31));
        countries.add(new Country("AN", 0, 599));
        countries.add(new Country("NC", 0, 687));
        countries.add(new Country("NZ", 5129, 65));
        countries.add(new Country("NI", 19466, 505));
        countries.add(new Country("NE", 0, 227));
        countries.add(new Country("NG", 0, 234));
        countries.add(new Country("NU", 0, 683));
        countries.add(new Country("NF", 0, 6723));
        countries.add(new Country("NO", 1044, 47));
        countries.add(new Country("NO", 2068, 47));
        countries.add(new Country("OM", 8193, 968));
        countries.add(new Country("PK", 1056, 92));
        countries.add(new Country("PW", 0, 680));
        countries.add(new Country("PS", 0, 970));
        countries.add(new Country("PA", 6154, 507));
        countries.add(new Country("PA", 0, 675));
        countries.add(new Country("PY", 15370, 595));
        countries.add(new Country("PE", 10250, 51));
        countries.add(new Country("PH", 13321, 63));
        countries.add(new Country("PN", 0, 649));
        countries.add(new Country("PL", 1045, 48));
        countries.add(new Country("PT", 2070, 351));
        countries.add(new Country("PR", 20490, 0));
        countries.add(new Country("QA", 16385, 974));
        countries.add(new Country("RE", 0, 262));
        countries.add(new Country("RO", 1048, 40));
        countries.add(new Country("RU", 1049, 7));
        countries.add(new Country("RU", 1092, 7));
        countries.add(new Country("RW", 0, 250));
        countries.add(new Country("SH", 0, 290));
        countries.add(new Country("PM", 0, 508));
        countries.add(new Country("WS", 0, 685));
        countries.add(new Country("SM", 0, 378));
        countries.add(new Country("ST", 0, 239));
        countries.add(new Country("SA", 1025, 966));
        countries.add(new Country("SN", 0, 221));
        countries.add(new Country("RS", 2074, 381));
        countries.add(new Country("RS", 3098, 381));
        countries.add(new Country("SC", 0, 248));
        countries.add(new Country("SL", 0, 232));
        countries.add(new Country("SG", 4100, 65));
        countries.add(new Country("SK", 1051, 421));
        countries.add(new Country("SI", 1060, 386));
        countries.add(new Country("SB", 0, 677));
        countries.add(new Country("SO", 0, 252));
        countries.add(new Country("ZA", 1078, 27));
        countries.add(new Country("ZA", 7177, 27));
        countries.add(new Country("ES", 1027, 34));
        countries.add(new Country("ES", 1069, 34));
        countries.add(new Country("ES", 1034, 34));
        countries.add(new Country("ES", 1110, 34));
        countries.add(new Country("LK", 1097, 94));
        countries.add(new Country("SD", 0, 249));
        countries.add(new Country("SR", 0, 597));
        countries.add(new Country("SZ", 0, 268));
        countries.add(new Country("SE", 1053, 46));
        countries.add(new Country("CH", 2055, 41));
        countries.add(new Country("CH", 2064, 41));
        countries.add(new Country("CH", 4108, 41));
        countries.add(new Country("SY", 10241, 963));
        countries.add(new Country("TW", 1028, 886));
        countries.add(new Country("TJ", 0, 992));
        countries.add(new Country("TZ", 0, 255));
        countries.add(new Country("TH", 1054, 66));
        countries.add(new Country("TL", 0, 670));
        countries.add(new Country("TG", 0, 228));
        countries.add(new Country("TK", 0, 690));
        countries.add(new Country("TO", 0, 676));
        countries.add(new Country("TT", 11273, 0));
        countries.add(new Country("TN", 7169, 216));
        countries.add(new Country("TR", 1055, 90));
        countries.add(new Country("TM", 0, 993));
        countries.add(new Country("TV", 0, 688));
        countries.add(new Country("UG", 0, 256));
        countries.add(new Country("UA", 1058, 380));
        countries.add(new Country("AE", 14337, 971));
        countries.add(new Country("GB", 2057, 44));
        countries.add(new Country("GB", 1084, 44));
        countries.add(new Country("US", 1033, 0));
        countries.add(new Country("UY", 14346, 598));
        countries.add(new Country("UZ", 1091, 998));
        countries.add(new Country("UZ", 2115, 998));
        countries.add(new Country("VU", 0, 678));
        countries.add(new Country("VE", 8202, 58));
        countries.add(new Country("VN", 1066, 84));
        countries.add(new Country("WF", 0, 681));
        countries.add(new Country("YE", 9217, 967));
        countries.add(new Country("ZM", 0, 260));
        countries.add(new Country("ZW", 12297, 263));
        
        return countries;
    }

    /**
     * Simple Country util class.
     */
    private static class Country {
        
        /**
         * The key is returned verbatim from getCountryCode and becomes the text that codeString
         * encodes into the ID.
         */
        public String key = "";
        /**
         * Compared against the hex-parsed Locale value. A value of 0 means the entry has no locale
         * and can only be found by phone.
         */
        public int code = 0;
        /**
         * Compared against the decimal iCountry value. A value of 0 means the entry can only be
         * found by locale.
         */
        public int phone = 0;
        
        public Country(String key, int code, int phone)
        {
            this.key = key;
            this.code = code;
            this.phone = phone;
        }
        
    }
}
