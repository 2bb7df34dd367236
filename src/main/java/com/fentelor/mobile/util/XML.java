/*
 * Parses XML strings into DOM documents with one shared parser and reads form elements out of
 * them. getForm parses the text, picks a form by id and builds a Form that records the action and
 * maps each input's name to its value; the Form can then resolve its action against the page URL
 * and post its fields through HTTP.
 */
package com.fentelor.mobile.util;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XML {

	private static final Logger logger = Logger.getInstance(XML.class);

	/**
	 * Built once in the static block and reused by every parse call.
	 */
	private static final DocumentBuilderFactory factory;
	private static final DocumentBuilder builder;

	static {

		try {
			factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			// Never resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
		} catch (Exception e) {
			logger.error(e, "Error creating DocumentBuilder / Factory");
			// A parser that cannot be configured stops class initialization, so no method of this
			// class can run.
			throw new Error(e);
		}
	}

	/**
	 * The text with &, < and > written as entities, for use as element content. Null gives "null".
	 */
	public static String escape(Object text) {
		return ("" + text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Matches the attribute name ignoring case and returns the first match, or null when none
	 * matches; Element.getAttribute, used elsewhere in this class, matches exactly and returns an
	 * empty string instead.
	 */
	public static String getAttribute(Element element, String name) {

		NamedNodeMap attrs = element.getAttributes();

		for (int ai = 0; ai < attrs.getLength(); ai++) {

			Node attr = attrs.item(ai);

			if (attr.getNodeName().equalsIgnoreCase(name)) {
				return attr.getNodeValue();
			}
		}

		return null;
	}

	public static Document parse(String s) throws IOException {

		Document document;

		try {
			// Removes a DOCTYPE declaration up to its first > before parsing; parse errors surface
			// as IOException.
			s = s.replaceAll("<!DOCTYPE [^>]+>", "");
			document = builder.parse(new InputSource(new StringReader(s)));
		} catch (SAXException e) {
			logger.error(e, "Error parsing XML");
			throw new IOException(e);
		}

		return document;
	}

	private static void addAll(NodeList a, Collection<Element> b) {
		for (int ai = 0; ai < a.getLength(); ai++) {
			b.add((Element) a.item(ai));
		}
	}

	/**
	 * Collects only input elements, at any depth, in document order.
	 */
	public static Iterable<Element> getFormElements(Element formElement) {
		Vector<Element> elements = new Vector<Element>();
		addAll(formElement.getElementsByTagName("input"), elements);
		return elements;
	}

	public static Form getForm(String xml, String id) {

		logger.trace("parsingXML %s", xml);

		Document document;

		try {
			document = XML.parse(xml);
		} catch (IOException e) {
			throw new RuntimeException("Error parsing XML", e);
		}

		NodeList nodes = document.getElementsByTagName("form");

		for (int ni = 0; ni < nodes.getLength(); ni++) {

			Node node = nodes.item(ni);

			if (!(node instanceof Element)) {
				continue;
			}

			Element element = (Element) node;
			// A null id takes the first form; otherwise the id must match exactly, and a form
			// without an id attribute reads as "" and so never matches a non-empty id.
			if (id == null || element.getAttribute("id").equals(id)) {
				return new Form(element);
			}
		}

		throw new RuntimeException("No matching forms found!");
	}

	public static class Form extends FlexiMap {

		private String action;

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		/**
		 * Posts the fields from getPostMap to the action resolved against fromURL and returns
		 * whatever http.postBytes returns.
		 */
		public byte[] submit(HTTP http, String fromURL) throws Exception {
			return http.postBytes(getAction(fromURL), getPostMap());
		}

		public String getPostData() {
			return Util.getQueryString(getPostMap());
		}

		public Map<String, String> getPostMap() {
			return this.toStringMap();
		}

		/**
		 * An absolute action is used as is, a missing one falls back to baseURL, and one that URL
		 * cannot parse is appended to HTTP.getBaseURL(baseURL); a result that still cannot be
		 * parsed is rethrown as RuntimeException.
		 */
		public String getAction(String baseURL) {

			URL url;

			try {
				// A form without an action posts to the page it came from.
				url = new URL(action == null ? baseURL : action);
			} catch (MalformedURLException e) {
				try {
					url = new URL(HTTP.getBaseURL(baseURL) + action);
				} catch (MalformedURLException e1) {
					throw new RuntimeException(e1);
				}
			}

			return url.toString();
		}

		/**
		 * Input names are matched case-insensitively while values come from Element.getAttribute,
		 * so an input without a value attribute is stored with an empty string.
		 */
		public Form(Element element) {

			action = XML.getAttribute(element, "action");

			for (Element formElement : XML.getFormElements(element)) {
				put(XML.getAttribute(formElement, "name"), XML.getValue(formElement));
			}
		}
	}

	public static String getValue(Element element) {
		return element.getAttribute("value");
	}
}
