/*
 * Shows a Form over the canvas, as an incoming call might, and expects the menu music to stop,
 * then to play again once the canvas is current.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HideShowTest extends GameHarness {

    @Test
    public void musicStopsWhileTheMenuIsHiddenAndPlaysWhenShown() throws Exception {
        toMainMenu(true);
        assertTrue(musicPlaying());
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        Thread.sleep(500);
        assertFalse(musicPlaying());
        Display.getDisplay(midlet).setCurrent(canvas);
        Thread.sleep(500);
        assertTrue(musicPlaying());
    }
}
