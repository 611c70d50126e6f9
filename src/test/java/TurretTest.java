/*
 * A turret in level 5 fires along a lane: watchShots polls the bullets, Mickey walks in and is
 * shot until game over, and that menu's Quit, Replay and Return to menu are tried.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TurretTest extends GameHarness {

    /** Watches the shots for a while: none passes the lane's wall (9, 8) or the block (18, 13). */
    private static int watchShots(long millis) throws Exception {
        int seen = 0;
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            int[][] bullets = (int[][]) get("bullets");
            int count = ((Integer) get("bulletCount")).intValue();
            for (int i = 0; i < count; i++) {
                // Index 2 is the direction as in Actor (3 right, 1 down); shifting by 3 gives the
                // tile, so x 79 is tile 9, x 80 fails.
                assertTrue(bullets[i][2] != 3 || bullets[i][0] >> 3 <= 9);
                assertTrue(bullets[i][2] != 1 || bullets[i][1] >> 3 <= 13);
            }
            // Sums every poll's count, so a bullet seen twice counts twice.
            seen += count;
        }
        return seen;
    }

    private static void dieInTheLane() throws Exception {
        press('1');
        walk("UUULLUU");
        waitState(21);
    }

    @Test
    public void shotsHurtAreStoppedByWallsAndBlocksAndEndTheGame() throws Exception {
        toMainMenu(false);
        continueAt(5);
        readStory();
        assertTrue(watchShots(1500) > 0);
        // Mickey steps into the lane and is shot, 10 health a shot
        press('1');
        walk("UUULLU");
        walk("U");
        Thread.sleep(1000);
        assertTrue(actor(0).health < 50 && actor(0).health % 10 == 0);
        waitState(21);
        assertEquals("Replay this level", menuItems()[1]);
        assertEquals("Return to menu", menuItems()[2]);
        choose("Quit");
        // Fire on the quit prompt as first shown goes back to the game-over menu.
        waitState(1);
        press(FIRE);
        waitState(21);
        choose("Replay");
        readStory();
        assertEquals(50, actor(0).health);
        dieInTheLane();
        choose("Return to menu");
        waitState(10);
    }
}
