/*
 * Parses XML from a URL or from a string into a DOM document kept in doc, then answers XPath
 * queries on it. A query method given a null Document falls back to doc, so parseXML must succeed
 * first. parseXMLUsingXpath flattens each matched node into the nested XmlHashtable through
 * parseFeedItem. Only string input has its whitespace-only text nodes removed, and that changes
 * which elements parseFeedItem treats as leaves. Inside this class XmlHashtable means the nested
 * type, not the top-level one.
 */
package stuff.Utils;

import base.MakoLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class XmlParser
{
	/**
	 * Chooses whether the xml argument of parseXML is a URL to fetch or the XML text itself.
	 */
	public enum ESourceType 
	{
		ST_URL,
		ST_XML,
	}

	public Hashtable<String, String> hashResult;
	public ArrayList<Object> arrResult;

	/**
	 * Set by parseXML and used as the default source by the query methods.
	 */
	public Document doc = null;


	/**
	 * Returns true only when the chosen branch finishes. Checked parse, I/O, configuration and
	 * XPath errors are logged and give false. In the string branch doc is already replaced before
	 * the blank-node pass, so it can hold a new document even when the result is false.
	 */
	public boolean parseXML( String xml , ESourceType st )
	{
		DocumentBuilderFactory docBuilderFactory ;
		DocumentBuilder docBuilder ;
		InputSource source ;
		InputStream is ;
		boolean success = false;

		try
		{
			docBuilderFactory = DocumentBuilderFactory.newInstance();

			// Refuse external entities where the parser supports it
			try
			{
				// A parser that rejects these features throws, and parsing then goes ahead with
				// its defaults.
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException ignored)
			{
			}

			docBuilder = docBuilderFactory.newDocumentBuilder();

			switch( st )
			{
				// Parse the XML from HTTP (using URL)
				//
				case ST_URL :
					// The stream is fetched synchronously on the calling thread.
					URL url = new URL(xml);
					source = new InputSource( url.openStream());
					doc = docBuilder.parse(source);
					success = true;
					break;

				// Parse the XML from a String
				//
				case ST_XML :
					// The text is encoded as UTF-8 bytes, so the parser reads it as a byte stream.
					byte[] bytes = xml.getBytes("UTF-8");
					is = new ByteArrayInputStream(bytes);
					doc = docBuilder.parse(is);

					// Normalize the document and discard whitespace-only text nodes
					doc.normalize();
					XPath xPath =  XPathFactory.newInstance().newXPath();
					String expression = "//text()[normalize-space(.) = '']";
					// Matches every text node that is empty or only whitespace. Removing them
					// means an element that wraps a single child element, such as
					// <item><title>A</title></item>, has exactly one child node.
					NodeList blankTextNodes = (NodeList)
							xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);

					for (int i = 0; i < blankTextNodes.getLength(); i++) {
						Node blankTextNode = blankTextNodes.item(i);
						blankTextNode.getParentNode().removeChild(blankTextNode);
					}


					success = true;
					break;
			}
		} 
		catch (XPathExpressionException ex)
		{
            ex.printStackTrace();
            MakoLogger.error("ERROR", ex.getMessage());
		}
		catch (ParserConfigurationException ex)
		{
            ex.printStackTrace();
            MakoLogger.error("ERROR", ex.getMessage());
		} 
		catch (SAXException ex)
		{
            ex.printStackTrace();
            MakoLogger.error("ERROR", ex.getMessage());
		} 
		catch (IOException ex)
		{
			ex.printStackTrace();
			MakoLogger.error("ERROR", ex.getMessage());
		}
		return success;
	}


	/**
	 * Uses the XPath string value, which is the text of the first matched node or "" when nothing
	 * matches; null is returned only when evaluation throws.
	 */
	public String getStringByXPath( Document source, String xPathStr )
	{
		String result = null;
		XPath xPath =  XPathFactory.newInstance().newXPath();

		if ( source == null ) source = doc;

		try
		{
			result = (String) xPath.compile(xPathStr).evaluate( source , XPathConstants.STRING );
		}
		catch (XPathExpressionException ex)
		{
            ex.printStackTrace();
            MakoLogger.error("ERROR", ex.getMessage());
		}
		catch (Exception ex)
		{
            ex.printStackTrace();
            MakoLogger.error("ERROR", ex.getMessage());
		}

		return result;
	}
	
	/**
	 * Returns a table only when exactly one node matches; zero matches, several matches or a bad
	 * expression all give null.
	 */
	public XmlHashtable getItemByXPath( Document source, String xPathStr )
	{
		XmlHashtable hash = null;
		ArrayList<XmlHashtable> arr = parseXMLUsingXpath( source , xPathStr );
		if (arr != null && arr.size()==1) { hash = arr.get(0);	}
		return hash;
	}

	/**
	 * Queries doc directly; the caller must handle an invalid expression.
	 */
	public NodeList getNodesForXPath( String xPathStr ) throws XPathExpressionException {
		return this.getNodesForXPath( doc, xPathStr );
	}

	public NodeList getNodesForXPath( Node node, String xPathStr ) throws XPathExpressionException {

		XPathFactory xPathfactory = XPathFactory.newInstance();
		javax.xml.xpath.XPath xpath = xPathfactory.newXPath();
		XPathExpression expr = xpath.compile( xPathStr );
		NodeList nodes = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
		return nodes;

	}

	public ArrayList<XmlHashtable> parseXMLUsingXpath(Document source, String xPathStr )
    {
        ArrayList<XmlHashtable> ls = null;

        try
        {
			NodeList nodes = getNodesForXPath(source != null ? source : doc, xPathStr);
			ls = new ArrayList<>();

			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				XmlHashtable ht = new XmlHashtable();

				// Set the root name
				//
				String name = node.getNodeName();
				if (name != null) {
					ht.put("@name", name);
				}


				// Take all sub-values
				parseFeedItem( node, ht );

				ls.add(ht);
			}
        }
        catch (XPathExpressionException ex)
        {
            ex.printStackTrace();
            MakoLogger.error("ERROR", ex.getMessage());
        }


        return ls;
    }

	protected void parseFeedItem( Node e, XmlHashtable ht )
	{

		if( e.getNodeType() == Node.ELEMENT_NODE )
		{
			Element el = ((Element)e);
			NodeList ctlst = el.getChildNodes();
			String name = el.getNodeName();

			if ( name == null )
				return;

			Node node;
			// Attributes
			//
			if ( el.hasAttributes() )
			{
				NamedNodeMap nmap = el.getAttributes();
				for ( int i=0 ; i<nmap.getLength() ; i++ )
				{
					node = nmap.item(i);

					String attrName = node.getNodeName();
					String value = node.getNodeValue();

					ht.put( name + "/@" + attrName, value );
				}
			}

			// Children nodes
			//
			if ( el.hasChildNodes() )
			{
				//  Node is leaf
				//
				if ( ctlst.getLength() == 1 )
				{
					String value = el.getTextContent();
					if ( !ht.containsKey( name ) )
						ht.put( name, value );
				}

				//  Node is node
				//
				else
				{
					Node ct = el.getFirstChild();
					String cn = ct.getNodeName();

					ct = el.getLastChild();
					cn = ct.getNodeName();
					// Every child, including text and comment nodes, is passed on, and the
					// element-type check above filters out all but elements.
					for ( int i=0 ; i<ctlst.getLength() ; i++ )
					{
						Node c = ctlst.item(i);
						parseFeedItem( c, ht );
					}
				}
			}
		}
	}

	/**
	 * Shadows the top-level XmlHashtable inside this class. Its getString casts directly, so a
	 * non-String value throws ClassCastException instead of returning an empty string.
	 */
	static class XmlHashtable extends Hashtable<String, Object> implements Serializable
	{
		private static final long serialVersionUID = -474643402442059671L;

		public String getString(String column)
		{
			return (String) get(column);
		}
	}

}
