package com.priletro.zalmetra.app40_viewer;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * File extension handler, uses an XML file containing file extensions
 * and their mimetypes
 * 
 * An intent can be made for viewing each file type
 **/
public class FileExtensions {

	private static final String LOGTAG = "FileExtensions";
	/** DocumentBuilder used to parse the file extensions xml file */
	private DocumentBuilder docBuilder;
	/** Maps each file extension to its description */
	protected Hashtable<String, ExtInfo> extensions;
	
	/** Factory used to make document builders, cached due to reuse. */
	static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	
	/**
	 * The exception is logged and rethrown, so no instance exists without a document builder.
	 */
	public FileExtensions() throws ParserConfigurationException {
		try {
			docBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			Logger.e(LOGTAG, "Parser Configuration error: " + e.getLocalizedMessage(), e);
			throw e;
		}
	}
	
	/** Parse the extension XML file
	 * 
	 * @param f The XML file to parse
	 */
	public void parseFileInfo(File f) {
		// A missing file leaves the current map as it is; before any parse, it is null and every
		// lookup returns null.
		if(!f.exists()) {
			Logger.w(LOGTAG, "File: " + f.getPath() + " does not exist");
			return;
		}
		try {
			Logger.v(LOGTAG, "Parsing: " + f.getPath());
			Document doc = docBuilder.parse(f);
			NodeList types = doc.getDocumentElement().getElementsByTagName("type");
			// Make type mapper
			extensions = new Hashtable<String, ExtInfo>();
			for(int i = 0; i < types.getLength(); i++) {
				Element e = (Element) types.item(i);
				extensions.put(e.getAttribute("ext"), 
						new ExtInfo(e.getAttribute("name"), e.getAttribute("mime")));
			}
			Logger.v(LOGTAG, "Finished parsing " + Integer.toString(extensions.size()) + " extensions");
		} catch (SAXException e) {
			Logger.e(LOGTAG, "SAXException parsing extension info", e);
		} catch (IOException e) {
			Logger.e(LOGTAG, "IOException parsing extension info", e);
		}
	}

	/**
	 * Returns the ExtInfo for a file (given some filename)
	 * 
	 * 
	 * @param fname The file to get info for
	 * @return The ExtInfo or null
	 */
	public ExtInfo getExtInfo(String fname) {
		// First make sure everything is valid
		if (fname == null || extensions==null)
			return null;

		// Iterate over the extensions, first match wins
		ExtInfo info = null;
		// Hashtable key order is unspecified. When extensions overlap, such as "gz" and "tar.gz",
		// which one matches is not fixed. The match is case-sensitive and needs no dot.
		Iterator<String> it = Collections.list(extensions.keys()).iterator();
		while(it.hasNext()) {
			String extension = it.next();
			if (fname.endsWith(extension)) {
				info = extensions.get(extension);
				break;
			}
		}
		return info;
	}

	/**
	 * Returns ExtInfo from a URI, simply applies getExtInfo(String)
	 * 
	 * @param u The URI to get info for
	 * @return The ExtInfo or null
	 */
	public ExtInfo getExtInfo(Uri u) {
		// getLastPathSegment can be null for a URI without a path, and that yields null here.
		return getExtInfo(u.getLastPathSegment());
	}
	
	/**
	 * Returns an intent for viewing some URI. This relies on the uri to determine 
	 * the intent
	 * 
	 * @param u The URI to get the intent for
	 * @return The intent if it was determined, otherwise null
	 */
	public Intent getIntentForUri(Uri u) {
		ExtInfo info = getExtInfo(u);
		if (info == null)
			return null;
		else
			return info.makeViewIntent(u);
	}
	
	
	/**
	 * Extension information
	 */
	public class ExtInfo
	{
		/** The name of the file type */
		public String typeName;
		/** The MIME type of the file type */
		public String mimeType;
		
		public ExtInfo(String name, String mime) {
			mimeType = mime;
			typeName = name;
		}
		
		/**
		 * Makes a new intent for viewing the uri
		 * 
		 * @param u The URI to view
		 * @return The intent for the given URI
		 */
		public Intent makeViewIntent(Uri u)
		{
			Intent ret = new Intent(Intent.ACTION_VIEW);
			
			// Without a MIME type, only the data is set. A given type is lowercased because Intent
			// type matching is case-sensitive.
			if (mimeType == null || mimeType.equals(""))
				ret.setData(u);
			else
				ret.setDataAndType(u, mimeType.toLowerCase(Locale.US));
			
			return ret;
		}
	}
}
