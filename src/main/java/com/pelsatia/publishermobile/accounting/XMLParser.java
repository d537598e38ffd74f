package com.pelsatia.publishermobile.accounting;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser {
	private String _xmlContent;

	/**
	 * Initialize xml parser
	 * 
	 * @param stream
	 *            - an xml file handle
	 */
	public XMLParser(InputStream stream) {
		// A null stream or a read failure leaves the content null.
		if (stream != null) {
			try {
				_xmlContent = convertStreamToString(stream);
			} catch (Exception e) {
				_xmlContent = null;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Converts stream into string supposing it has an XML text
	 * 
	 * @param is
	 *            - an XML text input stream
	 * @return the text of the stream
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		// Converting InputStream to String
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			// readLine drops line terminators, so lines are joined with no separator, and text
			// spanning lines is merged.
			sb.append(line);
		}

		// Closes the caller's stream on success, so it cannot be read again.
		is.close();

		return sb.toString();
	}

	/**
	 * Getting the XML DOM element from the string of the XML
	 * 
	 * @return the parsed document, or null if parsing failed
	 */
	public Document getDomElement() {
		// A null stream or a failed read leaves nothing to parse.
		if (_xmlContent == null)
			return null;
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			Log.i("XMLParser", _xmlContent);
			is.setCharacterStream(new StringReader(_xmlContent));
			doc = db.parse(is);
		} catch (ParserConfigurationException e) {
			// Every parse failure returns null, so callers must check the result.
			Log.e("XML error: ", e.getMessage());
			return null;
		} catch (SAXException e) {
			Log.e("XML error: ", e.getMessage());
			return null;
		} catch (IOException e) {
			Log.e("XML error: ", e.getMessage());
			return null;
		}

		return doc;
	}

	/**
	 * Returns the xml content of the XMLParser
	 * 
	 * @return the xml content
	 */
	public String getXmlContent() {
		return _xmlContent;
	}
}
