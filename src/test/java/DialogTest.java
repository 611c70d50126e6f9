import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialogTest extends GameHarness {

    @Test
    public void storyGoesOnWithFireOrDownFollowsItsCameraCueAndPausesAndOpensOnItsCharacter() throws Exception {
        toMainMenu(false);
        continueAt(3);
        assertEquals("Goofy: My test now.", ((String[]) get("dialogLines"))[0]);
        assertEquals(0, ((Integer) get("dialogLine")).intValue());
        // the next box names tile (8, 8): the camera goes there as far as the map allows
        press(DOWN);
        // A box shows two lines, so one press moves dialogLine from 0 to 2.
        assertEquals(2, ((Integer) get("dialogLine")).intValue());
        Thread.sleep(1500);
        // The camera eases towards its target, so 1.5 s and a 5-pixel margin are allowed.
        assertTrue(Math.abs(((Integer) get("camX")).intValue() - 32) < 5);
        assertTrue(Math.abs(((Integer) get("camY")).intValue() - 64) < 5);
        press(LEFT_SOFT);
        waitState(19);
        press(RIGHT_SOFT);
        waitState(18);
        // Presses until the story ends; play is state 16.
        while (state() == 18) {
            press(FIRE);
        }
        waitState(16);
        // a level's story opens on its character, as far as the map allows: Donald at (14, 2) in level 6
        press(LEFT_SOFT);
        waitState(19);
        choose("Return main menu");
        waitState(10);
        continueAt(6);
        Thread.sleep(500);
        // Half a second after the story opens, the camera already stands exactly at its start.
        assertEquals(32, ((Integer) get("camX")).intValue());
    }
}
