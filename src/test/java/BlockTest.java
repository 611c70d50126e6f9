/*
 * Checks block moves in level 7: Goofy pushes the block down and then west until a wall stops it,
 * and Donald pushes it, pulls it back while holding, then lets go with fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockTest extends GameHarness {

    @Test
    public void goofyAndDonaldPushDonaldPullsAndLetsGo() throws Exception {
        toMainMenu(false);
        continueAt(7);
        readStory();
        // Goofy (3, 4) pushes the block (6, 6) down, then west to the wall
        walk("RRRDD");
        at(2, 6, 6);
        assertEquals(22, object(6, 7));
        walk("RDLLLLL");
        at(2, 2, 7);
        assertEquals(22, object(1, 7));
        // Walking on into the wall moves neither Goofy nor the block.
        walk("L");
        at(2, 2, 7);
        assertEquals(22, object(1, 7));
        // Donald (2, 2) pushes it down, pulls it back up, and lets go
        press('1');
        walk("LDDDDD");
        at(1, 1, 7);
        assertEquals(22, object(1, 8));
        walk("U");
        at(1, 1, 6);
        assertEquals(22, object(1, 7));
        assertEquals(0, object(1, 8));
        assertTrue(actor(1).holding);
        press(FIRE);
        assertFalse(actor(1).holding);
        // Once let go, walking up leaves the block behind at (1, 7).
        walk("U");
        at(1, 1, 5);
        assertEquals(22, object(1, 7));
    }
}
