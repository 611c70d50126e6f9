/*
 * Opens the pause menu in level 4 with the left soft key and tries each item: the right soft key
 * and Continue resume play, Help returns to play, Replay puts Donald back at column 5, and hiding
 * the canvas opens the pause menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest extends GameHarness {

    @Test
    public void pauseMenuContinuesHelpsReplaysQuitsReturnsAndOpensWhenHidden() throws Exception {
        toMainMenu(false);
        continueAt(4);
        readStory();
        walk("L");
        press(LEFT_SOFT);
        waitState(19);
        assertArrayEquals(new String[] {"Continue game", "Replay this level", "Help", "Return main menu", "Quit"}, menuItems());
        press(RIGHT_SOFT);
        waitState(16);
        press(LEFT_SOFT);
        choose("Continue");
        waitState(16);
        press(LEFT_SOFT);
        choose("Help");
        waitState(12);
        press(LEFT_SOFT);
        waitState(16);
        press(LEFT_SOFT);
        choose("Quit");
        waitState(2);
        // Fire on the quit prompt as first shown goes back to the pause menu.
        press(FIRE);
        waitState(19);
        choose("Replay");
        readStory();
        // the level starts again: Donald is back where it began
        assertEquals(5, actor(1).tileX);
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        waitState(19);
        Display.getDisplay(midlet).setCurrent(canvas);
        choose("Return main menu");
        waitState(10);
    }
}
