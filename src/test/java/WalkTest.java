import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest extends GameHarness {

    @Test
    public void wallsCharactersAndTheEdgeStopAWalkATapStepsAndOneAndThreeSwitch() throws Exception {
        toMainMenu(false);
        choose("Begin");
        readStory();
        assertEquals(2, current());
        walk("UU");
        at(2, 15, 1);
        // a tap let go before the next frame still takes its step
        canvas.keyPressed(DOWN);
        canvas.keyReleased(DOWN);
        Thread.sleep(600);
        at(2, 15, 2);
        press('1');
        // '1' goes to the next character, wrapping 2 to 0; '3' to the previous, 0 to 2 to 1.
        assertEquals(0, current());
        walk("RRRRRR");
        at(0, 8, 2);
        press('3');
        assertEquals(2, current());
        press('3');
        assertEquals(1, current());
        // level 4: Donald alone, and a way out to the map's west edge
        restartAt(4);
        // Donald is alone here, so '1' keeps him.
        press('1');
        assertEquals(1, current());
        walk("LLLLLL");
        at(1, 0, 13);
    }
}
