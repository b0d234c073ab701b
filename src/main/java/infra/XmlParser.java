/*
 * Loads an XML document into the doc field, from a URL stream or a string, and then answers XPath
 * queries against it. Both parseXML overloads resolve external entities to empty input. Both pass
 * the tree through cleanDoc, which unwraps a root named ns:... whose first child holds an XML
 * document as text. Queries need a successful parseXML first. getStringByXPath returns a string
 * value, and parseXMLUsingXpath turns each matched node into one flat XmlHashtable by recursing
 * through parseChildValues. getItemByXPath keeps the result only when exactly one node matched.
 */
package infra;

import base.MakoLogger;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import stuff.Utils.XmlHashtable;

public class XmlParser
{
	// Resolves every external entity to empty content so no outside resources are loaded
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver()
	{
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
		{
			return new InputSource(new StringReader(""));
		}
	};

	public Hashtable<String, String> hashResult;
	public ArrayList<Object> arrResult;
	/**
	 * Replaced by each parseXML call and again by cleanDoc; the queries read it.
	 */
	public Document doc = null;

	/**
	 * Returns true once doc holds the parsed, unwrapped tree. On failure it logs and returns
	 * false. If the first parse fails, doc keeps its old value; if only cleanDoc's reparse fails,
	 * doc keeps the first parse.
	 */
	public boolean parseXML(URL urlXml)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setEntityResolver(NO_EXTERNAL_ENTITIES);
			doc = db.parse(new InputSource(urlXml.openStream()));
			
			cleanDoc(db);
			
			return true;						
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}
		
		return false;
	}

	/**
	 * A null string returns false without parsing. Otherwise it works like the URL overload and
	 * also catches and logs any other exception.
	 */
	public boolean parseXML(String strXml)
	{
		try
		{
			if(strXml != null)
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				db.setEntityResolver(NO_EXTERNAL_ENTITIES);
				if(strXml.getBytes() != null)
				{
					doc = db.parse(new InputSource(new StringReader(strXml)));
					cleanDoc(db);
					
					return true;						
				}
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}	

		return false;
	}	

	/**
	 * For a root such as ns:Response, the first child's text is parsed with the same builder and
	 * replaces doc. normalize then merges adjacent text nodes, so a leaf's text forms a single
	 * child, which is the case parseChildValues checks for.
	 */
	private void cleanDoc(DocumentBuilder db) throws UnsupportedEncodingException, SAXException, IOException
	{
		Element root = doc.getDocumentElement();
		if (root.getNodeName().startsWith("ns:")) 
		{
			String updateString = root.getFirstChild().getTextContent();
			
			doc = db.parse(new InputSource(new StringReader(updateString)));
		}
		
		doc.normalize();
	}	
	
	/**
	 * A null doc1 falls back to the parsed doc. Because the result uses XPath string conversion, a
	 * path that matches nothing yields an empty string. An invalid expression or any other failure
	 * yields null.
	 */
	public String getStringByXPath(Document doc1, String xpath)
	{
		if (doc1 == null)
		{
			doc1 = doc;
		}

		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath1 = xpathFactory.newXPath();

		try
		{
			XPathExpression expr;
			expr = xpath1.compile(xpath);
			String result = (String) expr.evaluate(doc1, XPathConstants.STRING);

			return result;	
		}
		catch (XPathExpressionException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}	
		catch (Exception e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}

		return null;
	}
	
	/**
	 * Returns null for zero matches, several matches, or a failed query.
	 */
	public XmlHashtable getItemByXPath(String xpath)
	{
		ArrayList<XmlHashtable> ar = parseXMLUsingXpath(xpath);
		
		if ((ar != null) && (ar.size() == 1))
		{
			return ar.get(0);
		}

		return null;
	}

	public ArrayList<XmlHashtable> parseXMLUsingXpath(String xpath)
	{
		ArrayList<XmlHashtable> ar = null;
		try
		{
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPathExpression xpathExp = xpathFactory.newXPath().compile(xpath);
			NodeList nodes = (NodeList)xpathExp.evaluate(doc, XPathConstants.NODESET);
			ar = new ArrayList<XmlHashtable>();

			for(int i=0;i<nodes.getLength();i++)
			{
				XmlHashtable hsh = new XmlHashtable();
				
				Node node = nodes.item(i);

				String name = node.getNodeName();
				if(name != null)
				{
					hsh.put("@name", name);
				}

				parseChildValues(node, hsh);

				ar.add(hsh);
			}
		}
		catch (XPathExpressionException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}
		
		return ar;
	}

	private void parseChildValues(Node item, XmlHashtable hashResult)
	{
		if(item.getNodeType() == Node.ELEMENT_NODE)
		{			
				Element itemElement = (Element) item;		
				
				String name = itemElement.getNodeName();
				if(name == null)
				{
					return;
				}		
								
				if(itemElement.hasAttributes())
				{
					NamedNodeMap attrs = itemElement.getAttributes();
					for(int j = 0; j < attrs.getLength(); j++)
					{
						Node attrNode = attrs.item(j);
						String nameInAttribute = attrNode.getNodeName(); 
						String attributeVal = attrNode.getNodeValue();

						hashResult.put(name + "/@" + nameInAttribute, attributeVal);
					}
				}
				
				if(itemElement.hasChildNodes())
				{
					NodeList children = itemElement.getChildNodes();
					//Assuming that it's value and not exist any more tags downside it.
					if(children.getLength() == 1)
					{
						// When the sole child is itself an element, its text is stored under this
						// name and that child's own name and attributes are not recorded.
						hashResult.put(name, itemElement.getTextContent());
					}
					else
					{
						for(int i = 0; i < children.getLength(); i++)
						{
							Node childNode = children.item(i);
							parseChildValues(childNode, hashResult);
						}
					}
				}
		}
	}
}
