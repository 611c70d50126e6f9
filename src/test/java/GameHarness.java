import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode and plays it through the
 * canvas's key events, as the phone does.
 */
abstract class GameHarness {

    /**
     * Arrow and soft keys are negative key codes; digits, '*' and '#' are sent as their character
     * codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameMIDlet midlet;
    static MainCanvas canvas;

    /** Starts the MIDlet, as the phone does, and waits for its canvas. */
    static void start() throws Exception {
        // The instanceof check and casts below only work if the MIDlet shares the tests' class
        // loader.
        Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
        // On time-out this returns with canvas still null, and the first get then fails.
        long end = System.currentTimeMillis() + 20000;
        while (canvas == null && System.currentTimeMillis() < end) {
            Object current = MIDletBridge.getCurrentMIDlet();
            if (current instanceof GameMIDlet) {
                midlet = (GameMIDlet) current;
                // The canvas may not be built yet; then the loop polls again.
                canvas = midlet.canvas;
            }
            Thread.sleep(20);
        }
    }

    /** A key held until the game has run a frame with it, then let go. */
    static void press(int key) throws Exception {
        // frameStart changes once a frame, so waiting for it to change means a frame has seen the
        // key; after 500 ms it goes on anyway.
        Object frame = get("frameStart");
        canvas.keyPressed(key);
        for (int i = 0; i < 50 && get("frameStart").equals(frame); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        canvas.keyReleased(key);
        // The gap after release keeps the next press from merging with this one; a press takes at
        // least 270 ms.
        Thread.sleep(170);
    }

    static void type(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    /**
     * Private fields of the canvas are read by name, so renaming one breaks tests only when they
     * run.
     */
    static Object get(String name) throws Exception {
        Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    /**
     * States seen here: 8 start prompt, 4 sound prompt, 10 main menu, 12 help or about, 13 and 14
     * begin menus, 16 play, 18 story, 19 pause, 21 game over, 1 to 3 quit prompts.
     */
    static int state() throws Exception {
        return ((Byte) get("state")).intValue();
    }

    /** Waits until the game is in the state, or fails after a while. */
    static void waitState(int wanted) throws Exception {
        // The failure message adds the level and every character's tile.
        long end = System.currentTimeMillis() + 15000;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", not " + wanted + where());
            }
            Thread.sleep(20);
        }
    }

    static String[] menuItems() throws Exception {
        return (String[]) get("menuItems");
    }

    static int selected() throws Exception {
        // Index 1 of menuState is the selected item.
        return ((int[]) get("menuState"))[1];
    }

    /** From the splash through the start prompt and the sound prompt to the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        start();
        waitState(8);
        press(FIRE);
        waitState(4);
        if (!sound) {
            // The sound prompt lists Yes then No, so one DOWN selects No.
            press(DOWN);
        }
        press(FIRE);
        waitState(10);
    }

    /** Moves a menu's selection to the item and chooses it. */
    static void choose(String item) throws Exception {
        // Up to six DOWN, then UP, at most 13 presses; items match by prefix, so "Continue" finds
        // "Continue game".
        for (int i = 0; !menuItems()[selected()].startsWith(item); i++) {
            if (i > 12) {
                throw new AssertionError("no " + item);
            }
            press(i < 6 ? DOWN : UP);
        }
        press(FIRE);
    }

    /** What the game paints now, as 128x128 RGB pixels. */
    static int[] screen() throws Exception {
        // The screen is taken as 128x128; pixel (x, y) is at y * 128 + x, so 10 * 128 + 64 is (64,
        // 10).
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 128);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[128 * 128];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }

    static boolean musicPlaying() {
        return Sound.player != null && Sound.player.getState() == javax.microedition.media.Player.STARTED;
    }

    static Actor actor(int i) throws Exception {
        return ((Actor[]) get("actors"))[i];
    }

    /** Checks that the character stands on the tile. */
    static void at(int who, int x, int y) throws Exception {
        // Comparing "x,y" strings shows both coordinates on failure.
        org.junit.Assert.assertEquals(x + "," + y, actor(who).tileX + "," + actor(who).tileY);
    }

    static int current() throws Exception {
        return ((Integer) get("currentActor")).intValue();
    }

    /** Walks the current character a tile a letter (U, D, L, R), reading any story on the way there. */
    static void walk(String steps) throws Exception {
        for (int i = 0; i < steps.length(); i++) {
            char c = steps.charAt(i);
            press(c == 'U' ? UP : c == 'D' ? DOWN : c == 'L' ? LEFT : RIGHT);
            Actor a = actor(current());
            // No time limit: waits until the character stands on the tile it is moving to.
            while (a.tileX != a.nextTileX || a.tileY != a.nextTileY) {
                Thread.sleep(10);
            }
            Thread.sleep(100);
            // A story is read only between steps, so one opened by the last step is left for the
            // caller.
            if (state() == 18 && i < steps.length() - 1) {
                readStory();
            }
        }
    }

    /** Goes on through the story with 5 until it ends. */
    static void readStory() throws Exception {
        waitState(18);
        Object story = get("dialogLines");
        // Stops once a different story array is loaded, so back-to-back stories need one call
        // each.
        while (state() == 18 && get("dialogLines") == story) {
            press(FIRE);
        }
    }

    /**
     * Unlike press, this waits for no frame; the key stays down for the given time.
     */
    static void hold(int key, long millis) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        Thread.sleep(170);
    }

    static int savedLevel() throws Exception {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("JTW", true);
        try {
            // The level is the first byte of record 1; 0 when nothing is saved.
            return rs.getNumRecords() == 0 ? 0 : rs.getRecord(1)[0];
        } finally {
            rs.closeRecordStore();
        }
    }

    static void saveLevel(int level) throws Exception {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("JTW", true);
        if (rs.getNumRecords() == 0) {
            // In a store that never had a record, the first one gets ID 1, which savedLevel reads.
            rs.addRecord(new byte[] {(byte) level}, 0, 1);
        } else {
            rs.setRecord(1, new byte[] {(byte) level}, 0, 1);
        }
        rs.closeRecordStore();
    }

    /** From the main menu, with the level saved as a previous game would have: Begin, Continue game. */
    static void continueAt(int level) throws Exception {
        // Saved before Begin, whose menu offers Continue from the saved level.
        saveLevel(level);
        choose("Begin");
        waitState(13);
        choose("Continue");
        waitState(18);
    }

    static String where() throws Exception {
        String s = ", level " + get("level") + ", actor " + get("currentActor");
        Actor[] actors = (Actor[]) get("actors");
        for (int i = 0; actors != null && i < actors.length; i++) {
            s += " (" + actors[i].tileX + "," + actors[i].tileY + ")";
        }
        return s;
    }

    /** From play, through the pause menu back to the main menu, then on at the level. */
    static void restartAt(int level) throws Exception {
        press(LEFT_SOFT);
        waitState(19);
        choose("Return main menu");
        waitState(10);
        continueAt(level);
        readStory();
    }

    static byte object(int x, int y) throws Exception {
        // objectMap is indexed by row, then column.
        return ((byte[][]) get("objectMap"))[y][x];
    }
}
