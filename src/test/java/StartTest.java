/*
 * Goes from the splash to the start prompt, then to the sound prompt with loading at 13, where Yes
 * starts the music and opens the main menu; one pixel, row 10 column 64, checks the title picture.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void splashLogoLoadingThenSoundYesOpensTheMenu() throws Exception {
        start();
        waitState(8);
        assertEquals("Press 5 to start", menuItems()[0]);
        press(FIRE);
        waitState(4);
        assertEquals(13, ((Integer) get("loadProgress")).intValue());
        assertArrayEquals(new String[] {"Yes", "No"}, new String[] {menuItems()[0], menuItems()[1]});
        press(FIRE);
        waitState(10);
        assertTrue(musicPlaying());
        assertArrayEquals(new String[] {"Begin", "SoundOpen", "Help", "About", "Quit"}, menuItems());
        // the title picture over the level-0 map
        assertEquals(0xC83C14, screen()[10 * 128 + 64] & 0xFFFFFF);
    }
}
