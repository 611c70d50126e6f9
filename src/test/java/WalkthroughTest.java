import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Plays the whole game, from Begin with no saved progress through level 9 back to the main menu. */
public class WalkthroughTest extends GameHarness {

    private static void finished(int level, String story) throws Exception {
        waitState(18);
        // On failure the message shows the story's first line.
        assertTrue(((String[]) get("dialogLines"))[0], ((String[]) get("dialogLines"))[0].startsWith(story));
        readStory();
        // Before level 9, the end story is followed by the next level's; save and level have
        // already moved on.
        if (level < 9) {
            assertEquals(level + 1, savedLevel());
            assertEquals(level + 1, ((Integer) get("level")).intValue());
            readStory();
        }
    }

    @Test
    public void playsEveryLevelToTheEnd() throws Exception {
        toMainMenu(true);
        choose("Begin");
        readStory();
        // No progress is saved, so savedLevel gives 0.
        assertEquals(1, savedLevel() + 1);
        // level 1: Goofy arrives first and calls the others; Donald passes his dead end
        walk("DDDLLLDDDDDLLLDDDDDDLDDDDDDDDLDDDDDLLLLLL");
        // '1' passes to the next character, who walks on his own route.
        press('1');
        walk("DDDRRDDDDDRRRRDDDDDDLDDDDDDDDDLDDLLLLL");
        press('1');
        walk("DDDRRRDDDDDRRRRDDDDDDDDDDDDDDDDLLUULLLLLLLDDDDD");
        walk("L");
        finished(1, "Here is a hole");
        // level 2: Mickey's scope finds the hidden switch that opens the door
        press(RIGHT_SOFT);
        Thread.sleep(1500);
        hold(UP, 1200);
        hold(LEFT, 600);
        press(RIGHT_SOFT);
        Thread.sleep(1000);
        walk("UUUURRRUUUU");
        finished(2, "Mickey: The door");
        // level 3: Goofy pushes the block onto the plate
        walk("RRRDDDD");
        walk("RRRRRDDDDDDDDDDDDDDDDDDD");
        finished(3, "Goofy:");
        // level 4: Donald pulls the block out of the corner, then pushes it aside
        walk("LUUUUU");
        // Pulls the block two tiles; FIRE lets go of it.
        walk("DD");
        press(FIRE);
        walk("RULUURRRRRRRR");
        finished(4, "Donald:");
        // level 5: Goofy holds the turret's switch while Mickey crosses the lane
        walk("LLLLLU");
        press('1');
        walk("UUULLUURRRRUUURRRRRRRRRRRRRUUUU");
        finished(5, "Mickey:");
        // level 6: Donald turns the hazard off, then both leave to the west
        walk("ULLLLDLLLLLLLDDRRRRRDDDDDDDDDLLLLLL");
        // A story opens at the end of this walk, and walk leaves it to be read here.
        readStory();
        press('1');
        walk("DDLLLDDDDDDDDDDLLLLLL");
        finished(6, "Mickey: We are both");
        // level 7: Goofy pushes the block onto the one-shot plate
        walk("RRRDDDD");
        walk("RDDDDDDDDDRRRRRRRRRRRRRRRRRR");
        finished(7, "Goofy:");
        // level 8: Goofy holds the door's switch while Mickey goes through
        walk("RRRDD");
        press('1');
        walk("DDDRRRRRDDDDDDLLLLLLLDDDDDDDDDDDD");
        finished(8, "Donald:");
        // level 9 ends as it begins; a pause in its story is left with the right soft key
        waitState(18);
        press(LEFT_SOFT);
        waitState(19);
        press(RIGHT_SOFT);
        // No next level: after its story the game returns to the main menu.
        finished(9, "Donald: Our journey");
        waitState(10);
        assertEquals("Begin", menuItems()[0]);
        // The music chosen at the start still plays.
        assertTrue(musicPlaying());
        // Help from this menu comes back to it
        choose("Help");
        waitState(12);
        press(RIGHT_SOFT);
        waitState(10);
        // the title picture over the menu
        assertEquals(0xC83C14, screen()[10 * 128 + 64] & 0xFFFFFF);
    }
}
