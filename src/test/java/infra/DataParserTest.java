/*
 * Parses a one-item search feed with DataParser.queryWithXPath and checks the first element of the
 * item's nested picture list, with the child-position flag on and off.
 */
package infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stuff.Utils.XmlHashtable;

/** The XPath query of the app's XML feeds (search results, sponsored ads, the lobby's components). */
@RunWith(RobolectricTestRunner.class)
public class DataParserTest {
    @SuppressWarnings("unchecked")
    private static XmlHashtable picture(boolean insertChildToMap) {
        String xml = "<search><item>\n<title>פאי לימון</title>\n<picture>\n<url>http://www.foodsite.example/images/pie.png</url>\n</picture>\n</item></search>";
        XmlHashtable item = new DataParser(xml).queryWithXPath("//item", insertChildToMap).get(0);
        // A nested element is kept under its tag name as a list of XmlHashtable; index 0 is its
        // first occurrence.
        return ((List<XmlHashtable>) item.get("picture")).get(0);
    }

    @Test
    public void nestedElementsGetTheirChildPositionOnlyWhenTheQueryAsks() {
        assertEquals(0, picture(true).get(DataParser.KEY_CHILD_POSITION));
        assertFalse(picture(false).containsKey(DataParser.KEY_CHILD_POSITION));
        assertEquals("http://www.foodsite.example/images/pie.png", picture(false).getString("url"));
    }
}
