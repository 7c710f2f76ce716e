/*
 * Checks that the static text helpers in MainActivity, NotiService and PopupService return the
 * same results for the same input, so a copy that behaves differently from the others fails here.
 */
package com.cydetor.mehalarm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextHelpersTest {

    @Test
    public void regexIndexesAreTheMatchEndOrStartOrMinusOne() {
        // The end index is exclusive: "b" in "abc" spans 1 to 2, so end gives 2 and start gives 1,
        // while no match gives -1 from both.
        assertEquals(2, MainActivity.regEndIndexOf("abc", "b"));
        assertEquals(1, MainActivity.regStartIndexOf("abc", "b"));
        assertEquals(-1, MainActivity.regEndIndexOf("abc", "x"));
        assertEquals(-1, MainActivity.regStartIndexOf("abc", "x"));
        // "\\d+" is greedy, so the whole "123" is matched and its end is 6, the string length.
        assertEquals(6, NotiService.regEndIndexOf("abc123", "\\d+"));
        assertEquals(-1, NotiService.regEndIndexOf("abc", "\\d+"));
        assertEquals(6, PopupService.regEndIndexOf("abc123", "\\d+"));
        assertEquals(-1, PopupService.regEndIndexOf("abc", "\\d+"));
    }

    @Test
    public void htmlParserStripsMarkupThenBreaksLinesAtTheMarker() {
        String html = "<b>Lamp</b>ycrap_cly<i>bright</i>";
        // Tags are removed and the marker text between them becomes a newline, leaving
        // "Lamp\nbright".
        assertEquals("Lamp\nbright", MainActivity.HtmlParser(html));
        assertEquals("Lamp\nbright", NotiService.HtmlParser(html));
        assertEquals("Lamp\nbright", PopupService.HtmlParser(html));
    }

    @Test
    public void removePreSpaceRemovesOnlyLeadingSpaces() {
        // Only spaces are stripped, so the tab ends the trim, and all-space input becomes empty.
        assertEquals("\ta b", MainActivity.removePreSpace("  \ta b"));
        assertEquals("\ta b", NotiService.removePreSpace("  \ta b"));
        assertEquals("\ta b", PopupService.removePreSpace("  \ta b"));
        assertEquals("", MainActivity.removePreSpace("   "));
        assertEquals("", PopupService.removePreSpace("   "));
    }
}
