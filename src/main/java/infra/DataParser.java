/*
 * Turns XML into nested XmlHashtable maps. The constructors parse a string or a URL through
 * XmlParser. queryWithXPath then evaluates an expression against doc and converts each matched
 * node with parseFeedItem. That conversion keys attributes as "node/@attr", stores children that
 * have several child nodes as lists of maps, and stores other children as trimmed text.
 */
package infra;

import android.text.TextUtils;

import base.MakoLogger;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import stuff.Utils.XmlHashtable;

public class DataParser extends XmlParser
{

	public static final String KEY_GROUP_POSITION = "group_position";
	public static final String KEY_CHILD_POSITION = "child_position";
	public static final String KEY_HP_CHANNEL = "hp_channel";

	public DataParser  (String data)
	{
		super();
		parseXML (data);
	}
	
	public DataParser(URL url)
	{
		super();
		parseXML (url);
	}

	/**
	 * Returns one map per node matched by the XPath expression, and an invalid expression yields
	 * an empty list. With insertChildToMap, each match is parsed with child positions recorded
	 * starting from 0.
	 */
	public ArrayList<XmlHashtable> queryWithXPath 
	(
		String			xPathExpression,
		boolean			insertChildToMap
	)
	{
		ArrayList<XmlHashtable> detailsCol = new ArrayList<XmlHashtable>();
	
		try
		{
			XPathExpression	expression = XPathFactory.newInstance().newXPath().
					compile(xPathExpression);	
			NodeList nodeList = (NodeList) expression.evaluate(doc, XPathConstants.NODESET);
		
			detailsCol = new ArrayList<XmlHashtable>();
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node channelNode = nodeList.item(i);
				
				XmlHashtable channel = parseFeedItem(channelNode, insertChildToMap, 0);
	
				if (channel != null)
				{				
					detailsCol.add(channel);				
				}
			}
		}
		catch(XPathExpressionException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}

		return detailsCol;
	}
	
	private XmlHashtable parseFeedItem (Node channelNode, boolean insertChildToMap, int uniqueId)
	{
		XmlHashtable feedItemMap = new XmlHashtable();
		
		if(channelNode.hasAttributes())
		{	
			NamedNodeMap parentMap = channelNode.getAttributes();
			
			for(int i = 0; i < parentMap.getLength(); i++)
			{
				Node parent = parentMap.item(i);
				String key = parent.getNodeName();
				
				String value = parent.getNodeValue();
				if(!TextUtils.isEmpty(value))
				{
					feedItemMap.put(channelNode.getNodeName() + "/@" + key, value);
				}
			}
				
		}
		
		for(int i = 0 ; i < channelNode.getChildNodes().getLength() ; i++)
		{	
			Node itemElement = channelNode.getChildNodes().item(i);
			// More than one child node marks a nested element, so <item><a>1</a><b>2</b></item>
			// recurses for item. By contrast, <title>x</title> has only its text node and is
			// stored flat.
			if(itemElement.getChildNodes().getLength() > 1)
			{
				String key  = itemElement.getNodeName();
				// The child starts its own numbering from the current counter; the int is passed
				// by value, so this level's counter is unaffected.
				XmlHashtable feedItemMap2 = parseFeedItem(itemElement, insertChildToMap, uniqueId);
				if(insertChildToMap)
				{
					// Nested siblings are numbered in the order they are met, so two nested
					// children of one node get 0 and 1.
					feedItemMap2.put(KEY_CHILD_POSITION, uniqueId++);
				}
				// Repeated element names collect into one list in document order, so a nested key
				// maps to a list even when it holds one element.
				if(feedItemMap.containsKey(key))
				{
					ArrayList<XmlHashtable> moreThenOneChild = (ArrayList<XmlHashtable>) feedItemMap.get(key);
					moreThenOneChild.add(feedItemMap2);
				}
				else
				{
					ArrayList<XmlHashtable> moreThenOneChild = new ArrayList<XmlHashtable>();
					moreThenOneChild.add(feedItemMap2);
					feedItemMap.put(key, moreThenOneChild);
				}
			}
			else
			{
				if(itemElement.hasAttributes())
				{	
					NamedNodeMap parentMap = itemElement.getAttributes();
					
					for(int j = 0; j < parentMap.getLength(); j++)
					{
						Node parent = parentMap.item(j);
						String key = parent.getNodeName();
						
						String value = parent.getNodeValue();
						if(!TextUtils.isEmpty(value))
						{
							feedItemMap.put(itemElement.getNodeName() + "/@" + key, value);
						}
					}
						
				}
				// A flat child keeps its attributes as "name/@attr" plus its whole text content,
				// trimmed, under its name. Text nodes between elements also arrive here, under the
				// DOM name "#text".
				String key = itemElement.getNodeName();
				String value = itemElement.getTextContent();
				
				if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
				{
					feedItemMap.put(key.trim(), value.trim());
				}
			}
		}
		
		return feedItemMap;
	}

	/**
	 * Utility. Compares two strings
	 */
	public static boolean compareHashtable (String hashtable1, String hashtable2)
	{
		// A null first argument throws NullPointerException, while a null second argument gives
		// false.
		return hashtable1.equals (hashtable2);
	}
	
	/**
	 * Each map, and recursively each list value, is copied, so changing the copied lists and maps
	 * leaves the old ones untouched. Other values, such as strings, are shared rather than copied.
	 */
	public static ArrayList<XmlHashtable> copyHashtable(ArrayList<XmlHashtable> oldEpisodes) 
	{
		ArrayList<XmlHashtable> copy = new ArrayList<XmlHashtable>(); 
		for(int i = 0 ; i < oldEpisodes.size() ; i++)
		{
			Enumeration<String> keys = oldEpisodes.get(i).keys();
			XmlHashtable copyNode = new XmlHashtable();
			while(keys.hasMoreElements())
			{
				String key = keys.nextElement();
				Object value  = oldEpisodes.get(i).get(key);
				if(value instanceof ArrayList)
				{	
					ArrayList< XmlHashtable> copyList = copyHashtable(((ArrayList< XmlHashtable>)value)); 
					copyNode.put(key, copyList);
				}
				else
				{
					copyNode.put(key, value);
				}
			}
			copy.add(copyNode);
		}
		return copy;
	}
}
