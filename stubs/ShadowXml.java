/*
 * Feeds a stream to a namespace-aware JDK SAX reader that sends events to the given handler,
 * reading it in the charset named by the encoding's enum name with dashes for underscores.
 */
import android.util.Xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Stand-in for Android's native Expat parser, which Robolectric does not have: android.util.Xml's
 * SAX parse of a stream is done by the JDK's parser, namespace-aware as Android's is. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        InputSource source = new InputSource(in);
        source.setEncoding(encoding.name().replace('_', '-'));
        reader.parse(source);
    }
}
