/*
 * Stand-in for the ksoap2 library (not served by any registry here): a small SOAP 1.1 client with
 * only the members this app calls. See README.md, "Stand-ins".
 */
package org.ksoap2;

public class SoapEnvelope {
    /** SOAP 1.1 */
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public SoapEnvelope(int version) {
    }
}
