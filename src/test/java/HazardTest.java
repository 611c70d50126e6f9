/*
 * Donald stands in the hazard at (8, 7) in level 6 and loses health in steps of 10; after the
 * one-shot switch at (3, 2) clears that tile, standing there costs nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardTest extends GameHarness {

    @Test
    public void hazardHurtsUntilItsOneShotSwitchTurnsItOff() throws Exception {
        toMainMenu(false);
        continueAt(6);
        readStory();
        // Donald (14, 2) stands in the hazard band at (8, 7)
        walk("DDLLLLLLDDD");
        assertEquals(1, object(8, 7));
        Thread.sleep(3500);
        int health = actor(1).health;
        assertTrue(health <= 40 && health % 10 == 0);
        // the switch (3, 2) turns it off for good
        walk("UUULLLLLUU");
        assertEquals(0, object(8, 7));
        walk("DDRRRRRDDD");
        // Read before the wait, so any loss during it would show.
        health = actor(1).health;
        Thread.sleep(3500);
        assertEquals(health, actor(1).health);
        assertEquals(0, object(8, 7));
    }
}
