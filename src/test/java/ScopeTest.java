/*
 * Right soft key switches to the scope, actor 3, in level 2 but not in level 5; the scope is sent
 * right and up, fire returns control to Mickey, and the scope flips the hidden switch that slides
 * a door aside.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScopeTest extends GameHarness {

    @Test
    public void onlyMickeysScopeGoesFiveTilesAndThrowsAHiddenSwitch() throws Exception {
        toMainMenu(false);
        continueAt(5);
        readStory();
        assertEquals(2, current());
        press(RIGHT_SOFT);
        assertEquals(2, current());
        // level 2: Mickey at (8, 10), the hidden switch in the wall at (6, 5)
        restartAt(2);
        press(RIGHT_SOFT);
        assertEquals(3, current());
        Thread.sleep(1500);
        // Mickey stands at column 8, so five tiles of reach stop the scope at 13.
        hold(RIGHT, 1500);
        assertEquals(13, actor(3).tileX);
        press(FIRE);
        assertEquals(0, current());
        press(RIGHT_SOFT);
        Thread.sleep(1500);
        hold(UP, 1500);
        assertEquals(5, actor(3).tileY);
        assertEquals(21, object(6, 5));
        hold(LEFT, 600);
        assertEquals(20, object(6, 5));
        press(RIGHT_SOFT);
        assertEquals(0, current());
        // the switch slid the door (11, 4) into its niche
        Thread.sleep(1000);
        assertEquals(0, object(11, 4));
        assertEquals(23, object(12, 4));
    }
}
