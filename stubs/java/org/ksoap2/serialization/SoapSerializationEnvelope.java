/*
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes the request envelope and reads the
 * response envelope (a SOAP fault becomes an IOException).
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Serialize the way .NET services expect (the method element carries the namespace). */
    public boolean dotNet;

    private SoapObject request;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        request = (SoapObject) soapObject;
    }

    public Object getResponse() {
        return response;
    }

    /** The request as a SOAP 1.1 document. */
    public String toXml() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        b.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        b.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
        for (Map.Entry<String, Object> p : request.getProperties().entrySet()) {
            b.append('<').append(p.getKey()).append('>');
            if (p.getValue() != null) b.append(escape(p.getValue().toString()));
            b.append("</").append(p.getKey()).append('>');
        }
        b.append("</").append(request.getName()).append("></soap:Body></soap:Envelope>");
        return b.toString();
    }

    /** Reads a response envelope: the first child of the method's response element is the result. */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser p = factory.newPullParser();
        p.setInput(in, "UTF-8");
        response = null;
        int bodyDepth = -1;
        for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev != XmlPullParser.START_TAG) continue;
            if (bodyDepth < 0) {
                if ("Body".equals(p.getName()) && ENV.equals(p.getNamespace())) bodyDepth = p.getDepth();
            } else if (p.getDepth() == bodyDepth + 1 && "Fault".equals(p.getName())) {
                throw new IOException("SOAP fault: " + faultString(p));
            } else if (p.getDepth() == bodyDepth + 2) {
                response = new SoapPrimitive(p.nextText());
                return;
            }
        }
        if (bodyDepth < 0) throw new IOException("No SOAP body in the response");
    }

    private static String faultString(XmlPullParser p) throws IOException, XmlPullParserException {
        int depth = p.getDepth();
        for (int ev = p.next(); !(ev == XmlPullParser.END_TAG && p.getDepth() == depth); ev = p.next()) {
            if (ev == XmlPullParser.START_TAG && "faultstring".equals(p.getName())) return p.nextText();
            if (ev == XmlPullParser.END_DOCUMENT) break;
        }
        return "(no faultstring)";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
