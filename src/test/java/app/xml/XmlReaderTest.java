/*
 * Feeds SOAP 1.2 replies to XmlReader and checks the parsers built on it: findChild locates a
 * named element anywhere below the reader's position, enterElement steps into its children, and
 * Score.parseScores and IntList.parseList read rows and int lists from there. Missing or unclosed
 * elements make findChild return null.
 */
package app.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.facebook.Score;
import app.game.IntList;
import app.social.facebook2.LeaderboardEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlReaderTest {
    /**
     * Wraps a body in the envelope and body elements, so each test starts two levels above the
     * response.
     */
    private static String reply(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope"
                + " xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>" + body
                + "</soap12:Body></soap12:Envelope>";
    }

    @Test
    public void parsesLeaderboardRowsSkippingUnknownFields() {
        // The first entry carries an unknown Extra element with its own child, placed between
        // known fields; the second has no OsaoId or UserName.
        XmlReader r = new XmlReader(reply("<GetLeaderboardInRangeResponse><GetLeaderboardInRangeResult>"
                + "<Entry><OsaoId>7</OsaoId><Extra><x>1</x></Extra><Rank>1</Rank><UserName>ann</UserName><Score>900</Score></Entry>"
                + "<Entry><Rank>2</Rank><Score>50</Score></Entry>"
                + "</GetLeaderboardInRangeResult></GetLeaderboardInRangeResponse>"));
        LeaderboardEntry[] rows = Score.parseScores(XmlReader.findChild(r, "GetLeaderboardInRangeResult").enterElement());
        assertEquals(2, rows.length);
        assertEquals("7", rows[0].osaoId);
        assertEquals(1, rows[0].rank);
        assertEquals("ann", rows[0].userName);
        assertEquals(900, rows[0].score);
        assertEquals(2, rows[1].rank);
        assertNull(rows[1].userName);
    }

    @Test
    public void readsResultTextAndIntLists() {
        // The xmlns attribute on the response does not stop findChild from matching the plain
        // name.
        XmlReader r = new XmlReader(reply("<NetworkSignInResponse xmlns=\"http://x/\"><NetworkSignInResult>42</NetworkSignInResult></NetworkSignInResponse>"));
        assertEquals("42", XmlReader.findChild(r, "NetworkSignInResult").getText());
        r = new XmlReader(reply("<R><NetworkFriendsUpdateResult><int>3</int><int>-4</int></NetworkFriendsUpdateResult></R>"));
        assertArrayEquals(new int[] { 3, -4 }, IntList.parseList(XmlReader.findChild(r, "NetworkFriendsUpdateResult").enterElement()));
        r = new XmlReader(reply("<R><NetworkFriendsUpdateResult/></R>"));
        // A self-closing result element yields an empty array rather than null.
        assertEquals(0, IntList.parseList(XmlReader.findChild(r, "NetworkFriendsUpdateResult").enterElement()).length);
    }

    @Test
    public void malformedOrMissingElementFindsNothing() {
        assertNull(XmlReader.findChild(new XmlReader("<a><b>"), "b"));
        assertNull(XmlReader.findChild(new XmlReader(reply("<R/>")), "NetworkSignInResult"));
    }
}
