// Stand-in for the ksoap2 SOAP client library, which no registry here serves: only what MainActivity.LogRemote calls.
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Writes SOAP 1.1 only, the one version the app asks for. */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    private SoapObject bodyOut;

    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /** The envelope as XML; with dotNet the method's namespace is the default one of the method and its properties. */
    public byte[] toXml() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("soap", ENV);
        xml.startTag(ENV, "Envelope").startTag(ENV, "Body");
        xml.setPrefix(dotNet ? "" : "n0", bodyOut.namespace);
        xml.startTag(bodyOut.namespace, bodyOut.name);
        String propertyNamespace = dotNet ? bodyOut.namespace : "";
        for (Object[] property : bodyOut.properties) {
            xml.startTag(propertyNamespace, (String) property[0]).text(String.valueOf(property[1]))
                    .endTag(propertyNamespace, (String) property[0]);
        }
        xml.endTag(bodyOut.namespace, bodyOut.name).endTag(ENV, "Body").endTag(ENV, "Envelope");
        xml.endDocument();
        return out.toByteArray();
    }
}
