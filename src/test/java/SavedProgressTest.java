/*
 * With level 5 saved, Begin offers New story and Continue game; Continue resumes level 5, and New
 * story then Coverage progress starts level 1 and saves 1 over it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavedProgressTest extends GameHarness {

    @Test
    public void beginWithASavedLevelOffersNewStoryAndContinue() throws Exception {
        toMainMenu(false);
        saveLevel(5);
        choose("Begin");
        waitState(13);
        assertEquals("New story", menuItems()[1]);
        assertEquals("Continue game", menuItems()[2]);
        choose("New story");
        waitState(14);
        assertEquals("Coverage progress", menuItems()[1]);
        choose("Return main menu");
        waitState(10);
        continueAt(5);
        assertEquals(5, ((Integer) get("level")).intValue());
        readStory();
        // The pause menu's state is not awaited here, since choose reads the menu items and
        // selection directly.
        press(LEFT_SOFT);
        choose("Return main menu");
        waitState(10);
        choose("Begin");
        waitState(13);
        choose("New story");
        waitState(14);
        choose("Coverage progress");
        waitState(18);
        assertEquals(1, ((Integer) get("level")).intValue());
        assertEquals(1, savedLevel());
    }
}
