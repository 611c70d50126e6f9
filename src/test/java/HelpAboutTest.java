/*
 * Opens Help from the main menu, scrolls past its end and back one line, leaves with the right
 * soft key, then opens About and leaves with the left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest extends GameHarness {

    @Test
    public void helpScrollsAndAboutShowsAndBothReturnToTheMenu() throws Exception {
        toMainMenu(false);
        choose("Help");
        waitState(12);
        String[] lines = (String[]) get("helpLines");
        assertEquals("Game Help", lines[0]);
        // Scrolling should stop five lines before the end, or at zero for shorter text: 12 lines
        // give 7.
        int last = Math.max(0, lines.length - 5);
        for (int i = 0; i < lines.length; i++) {
            press(DOWN);
        }
        assertEquals(last, ((Integer) get("helpScroll")).intValue());
        press(UP);
        assertEquals(Math.max(0, last - 1), ((Integer) get("helpScroll")).intValue());
        press(RIGHT_SOFT);
        waitState(10);
        choose("About");
        waitState(12);
        assertEquals("Journey to West", ((String[]) get("helpLines"))[0]);
        press(LEFT_SOFT);
        waitState(10);
    }
}
