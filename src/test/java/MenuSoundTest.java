/*
 * After No at the sound prompt the second main-menu item reads SoundClose; choosing it starts the
 * music and relabels it SoundOpen, and fire again, still on it, stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuSoundTest extends GameHarness {

    @Test
    public void soundNoThenTheMenuItemTogglesTheMusic() throws Exception {
        toMainMenu(false);
        assertFalse(musicPlaying());
        assertEquals("SoundClose", menuItems()[1]);
        choose("Sound");
        assertTrue(musicPlaying());
        assertEquals("SoundOpen", menuItems()[1]);
        press(FIRE);
        assertFalse(musicPlaying());
        assertEquals("SoundClose", menuItems()[1]);
    }
}
