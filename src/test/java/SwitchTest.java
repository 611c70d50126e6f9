import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SwitchTest extends GameHarness {

    /** Waits for the sliding door to stand on the tile. */
    private static void door(int x, int y) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        // Doors slide over several frames, so this polls up to 3 s for 23, the door.
        while (object(x, y) != 23) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no door at " + x + "," + y);
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void switchesAndPlatesSlideDoorsThatReArmingOnesClose() throws Exception {
        toMainMenu(false);
        // level 8: the door (8, 7) opens while Goofy stands on the switch (14, 4)
        continueAt(8);
        readStory();
        walk("RRRDD");
        // The door slides one tile east into its niche, clearing (8, 7).
        door(9, 7);
        assertEquals(0, object(8, 7));
        // Stepping off the switch slides the door back.
        walk("U");
        door(8, 7);
        // level 3: the plate (5, 7) holds the door (10, 10) open while the block is on it
        restartAt(3);
        walk("RRRDDDD");
        door(9, 10);
        // Pushing the block on off the plate closes the door again.
        walk("D");
        door(10, 10);
        // level 7: the one-shot plate (6, 9) leaves the door (23, 17) open
        restartAt(7);
        walk("RRRDDDD");
        door(23, 16);
        // The block leaves the plate, yet the door stays open.
        walk("D");
        assertEquals(22, object(6, 10));
        Thread.sleep(1000);
        assertEquals(23, object(23, 16));
        assertEquals(0, object(23, 17));
    }
}
