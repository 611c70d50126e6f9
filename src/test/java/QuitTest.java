/*
 * Quit opens a prompt with selection 1; fire there returns to the main menu, while up then fire
 * ends the MIDlet, clearing its canvas field so the emulator no longer runs it as current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends GameHarness {

    @Test
    public void quitAsksAndYesEndsTheMidlet() throws Exception {
        toMainMenu(false);
        choose("Quit");
        waitState(3);
        assertEquals("Do you really want to", ((String[]) get("exitPromptLines"))[0]);
        assertEquals(1, ((Integer) get("yesNoSelection")).intValue());
        press(FIRE);
        waitState(10);
        choose("Quit");
        waitState(3);
        press(UP);
        press(FIRE);
        Thread.sleep(500);
        assertNull(midlet.canvas);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
