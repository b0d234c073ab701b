/*
 * Extracts substrings found between marker strings, working on a trimmed string plus start and end
 * indices that mark the current range. findString chains start markers and an end marker to
 * produce a narrower SearchString. toString returns that range with HTML decoded, and getRawString
 * returns it without decoding. Static helpers strip tags, test for digits and Hebrew letters, and
 * reverse digit runs while sDoReverse is set.
 */
package infra;

import android.text.Html;
import android.text.TextUtils;

public class SearchString 
{
	public static boolean sDoReverse = false;
	private String m_string = "";
	/**
	 * A value of -1 marks the empty result made by the no-argument constructor, which toString and
	 * getRawString turn into "".
	 */
	private int  m_startIndex = -1;
	private int  m_endIndex = -1;
	
	public SearchString()
	{
	}

	public SearchString(String string)
	{
		m_string = string.trim();
		m_startIndex = 0;
		m_endIndex = m_string.length();	
	}

	/**
	 * The indices refer to the trimmed string; findString passes a string that is already trimmed,
	 * so they stay valid.
	 */
	public SearchString(String string, int startIndex, int endIndex)
	{
		m_string = string.trim();
		m_startIndex = startIndex;
		m_endIndex = endIndex;	
	}

	public String toString()
	{
		if (-1 == m_startIndex)
		{
			return "";
		}
		else
		{
			return Html.fromHtml(m_string.substring(m_startIndex, m_endIndex)).toString().trim();
		}
	}

	public String getRawString()
	{
		if (-1 == m_startIndex)
		{
			return "";
		}
		else
		{
			return m_string.substring(m_startIndex, m_endIndex).trim();
		}
	}
	
	public int getStartIndex()
	{
		return m_startIndex;
	}

	public int getEndIndex()
	{
		return m_endIndex;
	}

	
	public int length()
	{
		return m_endIndex - m_startIndex;
	}

	public boolean isEmpty()
	{
		return (m_string == null || m_string.length() == 0);
	}

	/**
	 * An empty range counts as numeric, and spaces, newlines and tabs are allowed among the
	 * digits.
	 */
	public boolean isNumStr()
	{
		boolean result = true;
		int index = m_startIndex;
		
		while (result && index < m_endIndex)
		{
			char c = m_string.charAt(index);
			
			result = (isNumChar(c) || isWhiteSpace(c));
			
			index++;
		}
		
		return result;
	}

	/**
	 * Gives -1 when startIndex lies before the range or the match starts at or past the range's
	 * end.
	 */
	public int indexOf(String str, int startIndex)
	{
		int index = -1;

		if (startIndex >= m_startIndex)
		{
			index = m_string.indexOf(str, startIndex);
			
			if (index >= m_endIndex)
			{
				index = -1;
			}
		}
		
		return index;
	
	}
	
	public SearchString findString(String preIdentifier[], String postIdentifier, int startIdx)
	{	
		SearchString searchString = new SearchString();
	
		// A start of 0 means the beginning of the range, and a start at or past the end gives an
		// empty result.
		startIdx = startIdx >= m_endIndex ? -1 : startIdx;
		int index = (0 == startIdx) ? m_startIndex : startIdx;
		
		// Each marker is searched after the previous one ends. For "<a>12</a>" with "<a>" and
		// "</a>", the marker ends at 3 and the end marker is found at 5, giving the range 3 to 5,
		// which is "12".
		for (int k = 0 ; (-1 != index && k < preIdentifier.length) ; k++)
		{
			index = m_string.indexOf(preIdentifier[k], index);
			
			if (-1 != index)
			{
				index += preIdentifier[k].length();

				index = (index >= m_endIndex) ? -1 : index;
			}
		}			

		if (-1 != index)
		{
			// With no end marker, or when it is not found, the result runs to the end of the whole
			// string, not just to the end of this range.
			int posEnd = m_string.length();

			if (null != postIdentifier)
			{
				posEnd = m_string.indexOf(postIdentifier, index);	

				if (-1 == posEnd)
				{
					posEnd = m_string.length();
				}
			}

			searchString = new SearchString(m_string, index, posEnd);
		}

		return searchString;
		
	}

	public SearchString findString(String preIdentifier, String postIdentifier, int startIdx)
	{	
		return findString(new String[] {preIdentifier}, postIdentifier, startIdx);
	}
	
	public SearchString findString(String preIdentifier1, String preIdentifier2, String postIdentifier, int startIdx)
	{
		return findString(new String[] {preIdentifier1, preIdentifier2}, postIdentifier, startIdx);
	}
	
	public SearchString findString(String preIdentifier1, String preIdentifier2, String preIdentifier3, String postIdentifier, int startIdx)
	{
		return findString(new String[] {preIdentifier1, preIdentifier2, preIdentifier3}, postIdentifier, startIdx);
	}
	
	public static String removeHtmlProperties(String xmlStr)
	{
		
		int start = xmlStr.indexOf("<");
		int end;
		
		while (-1 != start)
		{
			end = xmlStr.indexOf(">", start);
			
			if (-1 != end)
			{
				// Every copy of the same tag text is removed at once, and the search resumes at
				// the same position because the text has shifted. "<b>hi</b>" becomes "hi", and an
				// unclosed "<" ends the loop.
				xmlStr = xmlStr.replace(xmlStr.substring(start, end + 1), "");
				start = xmlStr.indexOf("<", start);
			}
			else
			{
				start = -1;
			}
		}
		
		return xmlStr.trim();
	}

	public static boolean startsWithDigits(String string)
	{
		boolean bRtrn = false;

		if (TextUtils.isEmpty(string) == false)
		{
			bRtrn = string.charAt(0) >= '0' && string.charAt(0) <= '9';
		}

		return bRtrn;
	}

	public static boolean hasLetters(String string)
	{
		boolean bRtrn = false;

		if (null != string)
		{
			int digitsCount = 0;

			for (int counter = 0 ; counter < string.length() ; counter++ )
			{
				char ch = string.charAt(counter);

				if (ch >= '0' && ch <= '9')
				{
					digitsCount++;
				}
			}

			// True when any character is not a digit, whether or not it is a letter; an empty
			// string gives false.
			bRtrn = (digitsCount != string.length());
		}

		return bRtrn;
	}

	public static String reverseDigits(String origin)
	{
		String result = origin;
		
		if (null != origin)
		{
			if (sDoReverse)
			{
				StringBuilder sb = new StringBuilder();
				int counter = 0;
	
				while (counter < origin.length())
				{
					int start = counter;
					int end = start;
	
					// A run starts at a digit and continues through the characters revChar allows,
					// so "abc 12:30" becomes "abc 03:21".
					if (isNumChar(origin.charAt(start)))
					{
						while (end < origin.length() && revChar(origin.charAt(end)))
						{
							end++;
						}
					}
	
					if (end != start)
					{
						char last = origin.charAt(end - 1);
	
						// A trailing comma stays outside the run and is then copied as it is, so
						// "12," becomes "21,".
						if (',' == last)
						{
							end--;
						}
	
						boolean isSpace = (' ' == last);
	
						if (isSpace)
						{
							sb.append (origin.subSequence(start, end));
						}
						else
						{
							sb.append (getReverse(origin, start, end));
						}
	
						counter = end;
					}
					else
					{
						sb.append(origin.charAt(counter));
	
						counter++;
					}
				}
	
				result = sb.toString();
			}
		}
		
		return result;
	}

	public static String getReverse(String input, int begin, int end)
	{
		StringBuilder sb = new StringBuilder();
		int counter = end;

		while (counter-- > begin)
		{
			sb.append(input.charAt(counter));
		}

		return sb.toString();
	}
	
	public static boolean hasHebChars(String string)
	{
		int begin = 0;
		int end = string.length();
		int counter = begin;

		boolean ret = false;
		
		while (counter < end)
		{
			char ch = string.charAt(counter);

			if (ch >= '\u05d0' && ch <= '\u05ea') 
			{
				ret = true;
				break;
			}

			counter++;
		}

		return ret;
	}

	/**
	 * An empty string gives true, and any space or punctuation gives false.
	 */
	public static boolean hasOnlyHebChars(String string)
	{
		int begin = 0;
		int end = string.length();
		int counter = begin;

		boolean ret = true;
		
		while (counter < end)
		{
			char ch = string.charAt(counter);

			if (ch < '\u05d0' || ch > '\u05ea') 
			{
				ret = false;
				break;
			}

			counter++;
		}

		return ret;
	}
	
	private static boolean revChar(char c)
	{
		return (isNumChar(c) || ':' == c || ',' == c || '.' == c || '%' == c || 'x' == c || 'X' == c || '-' == c);
	}
	
	private static boolean isNumChar(char c)
	{
		return (c >= '0' && c <= '9');
	}
	
	private boolean isWhiteSpace(char c)
	{
		return (' ' == c || '\n' == c || '\t' == c);
	}


}
