/*
 * Loads a page description from an XML file and applies it to a screen layout. parseFile drops any
 * previous header and footer, parses the file, and keeps the first header element as a
 * HeaderParser and the first footer element as a FooterNav. updateLayout then hands the linHeader
 * and linFooter containers to them, or hides a container whose part is missing. The parts stay in
 * fields until the next parseFile or release call, so updateLayout shows what the last parse
 * produced, or hides both containers after a failed one.
 */
package com.priletro.zalmetra.app40_viewer;

import android.view.View;
import android.widget.LinearLayout;

import zalmetra.sec.mta5405.R;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PageInfo {

	/**
	 * Header information for the page
	 */
	private HeaderParser header = null;
	/**
	 * Bottom navigation for the page
	 */
	private FooterNav footer = null;
	
	private static final String LOGTAG = "PageInfo";
	private File file = null;
	
	/**
	 * Shared by all instances; each PageInfo builds its own DocumentBuilder from it in the
	 * constructor.
	 */
	static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	private DocumentBuilder docBuilder;
	
	public PageInfo() throws ParserConfigurationException {
		try {
			docBuilder = factory.newDocumentBuilder();
			// Never resolve external entities
			docBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Empty input replaces whatever the entity points at, so parsing continues as
					// if the entity had no content and nothing outside the file is read.
					return new InputSource(new StringReader(""));
				}
			});
		} catch (ParserConfigurationException e) {
			Logger.e(LOGTAG, "Parser Configuration error: " + e.getLocalizedMessage(), e);
			throw e;
		}
	}
	
	public void parseFile(WebShellActivity act, File f) {
		file = f;
		// Released before parsing, so a file that fails to parse leaves header and footer null and
		// updateLayout then hides both containers.
		release();
		try {
			Document doc = docBuilder.parse(f);
			parseXML(act, doc);
		} catch (SAXException e) {
			Logger.e(LOGTAG, "SAXException parsing: " + f.getName(), e);
		} catch (IOException e) {
			Logger.e(LOGTAG, "IOException parsing: " + f.getName(), e);
		}
	}
	
	/**
	 * Parses the information in the document
	 * Subviews and children should not NOT call this directly.
	 * @param doc
	 */
	private void parseXML(WebShellActivity act, Document doc) {
		Element root = doc.getDocumentElement();
		NodeList childNodes;
		// getElementsByTagName matches at any depth below the root, not only direct children; only
		// the first match is used and any extra ones are just logged.
		childNodes = root.getElementsByTagName("header");
		if (childNodes.getLength() > 0)
			header = new HeaderParser((Element)childNodes.item(0));
		if (childNodes.getLength() > 1)
			Logger.w(LOGTAG, "More than 1 header node specified in: " + file.getName() );
		childNodes = root.getElementsByTagName("footer");
		if (childNodes.getLength() > 0) {
			footer = new FooterNav(act, (Element)childNodes.item(0));
		}
		if (childNodes.getLength() > 1)
			Logger.w(LOGTAG, "More than 1 footer node specified in: " + file.getName());
	}
	
	public void updateLayout(LinearLayout root, String url) {
		LinearLayout linHeader = (LinearLayout) root.findViewById(R.id.linHeader);
		LinearLayout linFooter = (LinearLayout) root.findViewById(R.id.linFooter);
		
		if (header != null)
			header.updateView(linHeader);
		else linHeader.setVisibility(View.GONE);
		
		if (footer != null)
			footer.updateView(linFooter, url);
		else linFooter.setVisibility(View.GONE);
		
		root.invalidate();
	}
	/**
	 * Release previous info.
	 */
	public void release() {
		if (header != null)
			header.release();
		header = null;
		if (footer != null)
			footer.release();
		footer = null;
	}
	
	public FooterNav getFooter() {
		return footer;
	}
	
	public HeaderParser getHeader() {
		return header;
	}
	
	public File getFile() {
		return file;
	}
}
