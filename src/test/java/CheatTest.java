/*
 * Types the cheat code at the main menu, then in level 1 checks that # turns tile solidity off,
 * letting actor 2 walk up to row 0, and that 0 ends the level, so level 2 becomes current and
 * saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest extends GameHarness {

    @Test
    public void cheatCodeThenPoundWalksThroughWallsAndZeroSkipsALevel() throws Exception {
        toMainMenu(false);
        type('*', '#', '3', '6', '6', '7', '2', '8', '7', '#');
        assertTrue((Boolean) get("cheatEnabled"));
        choose("Begin");
        readStory();
        press('#');
        assertFalse((Boolean) get("solidTiles"));
        walk("UU");
        assertEquals(0, actor(2).tileY);
        press('0');
        waitState(18);
        assertEquals(2, ((Integer) get("level")).intValue());
        assertEquals(2, savedLevel());
    }
}
