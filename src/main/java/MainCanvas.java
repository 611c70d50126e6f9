/*
 * Runs a tile-based game on a 128 by 128 pixel screen, built on the Nokia UI API's FullCanvas. A
 * background thread in run reads key flags, advances a numeric state machine, repaints, and sleeps
 * toward an 80 ms frame. The states cover splash, menus, loading, dialogue, play, pause and game
 * over. The key callbacks only record the last key code and press and release flags, which run
 * turns into per-button booleans once per frame. During play, updateGame moves one of three actors
 * a tile at a time over an object layer holding solid values, switches, blocks, turrets and
 * hazards, drives platforms and turrets from switch presses, and checks each level's goal. paint
 * draws the current state, scrolling the background through a wrapping 136-pixel back buffer and
 * drawing objects row by row, while levels, sprite tables and text come from resource streams and
 * the reached level is kept in a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds nearly all game state in fields, many of them static, which the run thread and the
 * system's paint and key callbacks all read and write. menuState and menuItems are reallocated,
 * resized or set to null as screens change, so a state may use them only after the state leading
 * to it has built them with the size it needs.
 */
final class MainCanvas extends FullCanvas implements Runnable {

    /**
     * Wrapped lines of text entry 19; the yes/no screens in paint draw its first two lines as the
     * prompt.
     */
    private String[] exitPromptLines;
    private String[] portalLines = null;
    /**
     * Small system font set on every paint; loadDialog measures line widths with this same font.
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Either +1 or -1: the amount arrowOffset moves on each painted title-menu frame, flipped at
     * the ends of its 0..5 range.
     */
    private int arrowDelta = 1;
    /**
     * Title graphic drawn at the top of the title menus; state 15 drops it when a level loads, and
     * states 9 and 20 and nextLevel load it again.
     */
    private Image titleImage;
    /**
     * Time at the start of the current run pass in milliseconds; frameTime is how long the pass
     * took and sets how long to sleep.
     */
    private long frameStart;
    private long frameTime;
    // each bullet: x, y, direction, age
    private int[][] bullets;
    /**
     * Number of live entries at the front of bullets; entries past this index hold stale data and
     * are ignored.
     */
    private int bulletCount = 0;
    /**
     * Text drawn in red at the top left after every state's drawing; it stays empty unless loadMap
     * catches an exception.
     */
    private String errorMessage = "";
    /**
     * Toggled by entering cheatCode on the main menu; while set, the # key toggles solidTiles and
     * the 0 key skips levels during play.
     */
    private static boolean cheatEnabled;
    /**
     * Number of cheatCode keys matched so far in the current attempt.
     */
    private static int cheatIndex;
    // key sequence that toggles the cheat mode
    private static int[] cheatCode = {42, 35, 51, 54, 54, 55, 50, 56, 55, 35};
    /**
     * Fixed interface strings; soundOnLabel and soundOffLabel are appended to "Sound" to build the
     * menu entry.
     */
    private String loadingText = "Loading\u2026";
    private String soundPrompt = "Enable sound?";
    private String okLabel = "ok";
    private String backLabel = "Back";
    private String soundOnLabel = "Open";
    private String soundOffLabel = "Close";
    /**
     * When false, isBlocked lets actors through object values above 6; only the cheat toggles it.
     */
    private boolean solidTiles = true;
    /**
     * Set when a level's goal dialogue opens; when that dialogue's last page is passed, state 18
     * calls nextLevel. loadMap clears it.
     */
    private boolean levelComplete = false;
    /**
     * Owning MIDlet, used by handleSelect to exit the application.
     */
    private GameMIDlet midlet;
    /**
     * Source of sprite animations by index, opened in state 9 and released at the end of
     * loadSprites.
     */
    private ResourceLoader resources;
    /**
     * Direct drawing wrapper for the Graphics of the paint in progress; every
     * SpriteAnimation.paint call takes it.
     */
    private DirectGraphics directGraphics;
    /**
     * Current level, 1 to 9: it selects the map file /level.m8, the goal rules in updateGame and
     * the dialogue in loadDialog, and it is the value saveProgress stores.
     */
    private int level;
    /**
     * Play-frame counter; hazard areas hurt actors when it is a multiple of 20.
     */
    private int tick = 0;
    /**
     * Pixel shift, 0 to 5, that moves the title-menu arrows toward the selected item.
     */
    private int arrowOffset = 0;
    /**
     * Loading bar steps done; paint fills 88 * loadProgress / loadTotal pixels, so loadTotal must
     * be nonzero in states 9, 15 and 20.
     */
    private int loadProgress = 0;
    private int loadTotal = 0;
    /**
     * Tileset image of 8 by 8 tiles, eight per row; drawTileRange cuts cells from it.
     */
    private Image tileset;
    /**
     * Camera top-left corner in map pixels, kept within 0 to (map size * 8 - 128) on each axis.
     */
    private int camX;
    private int camY;
    /**
     * Point the camera eases toward: a quarter of the gap per frame in dialogue, half in play.
     */
    private int targetCamX;
    private int targetCamY;
    /**
     * Tile window drawObjects scans each frame; the end values are exclusive.
     */
    private int visibleStartX;
    private int visibleEndX;
    private int visibleStartY;
    private int visibleEndY;
    /**
     * Background tile indexes, [row][column]; drawTileRange draws them, and collision never reads
     * this layer.
     */
    private byte[][] tileMap;
    /**
     * Object and collision layer, [row][column]: values above 6 block movement and values 2 to 49
     * have sprites. Blocks, hazards and platform marks are written into it while playing.
     */
    private byte[][] objectMap;
    /**
     * Four bullet frames, picked by bullet direction in drawObjects.
     */
    private SpriteAnimation[] bulletSprites;
    /**
     * Object sprites indexed directly by object value, filled from /head.m8 in loadSprites.
     */
    private SpriteAnimation[] objectSprites;
    /**
     * Back buffer size in pixels, set to 136 (17 tiles) in state 9 and used as the wrap modulus.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Tile cache that wraps in both axes: map pixel p sits at p mod 136, so scrolling only redraws
     * the tiles that come into view.
     */
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    /**
     * Makes the next drawViewport redraw every visible tile into the buffer; set whenever a map is
     * loaded.
     */
    private static boolean redrawAll;
    /**
     * Tile range last drawn into the back buffer; drawViewport compares it with the new view to
     * find which columns and rows to add.
     */
    private static int drawnStartX;
    private static int drawnStartY;
    private static int drawnEndX;
    private static int drawnEndY;
    /**
     * Holds the splash image during state 6, then the logo in states 7 and 8; loadSprites sets it
     * to null.
     */
    private Image splashImage;
    // [0] frame counter, [1] selected item
    private static int[] menuState;
    /**
     * Labels of the menu on screen, rewritten in place on screen changes; its length is 1 on the
     * logo screen and 5 afterwards.
     */
    private static String[] menuItems;
    /**
     * Index of the first help line shown; five lines fit on the page.
     */
    private int helpScroll;
    /**
     * Single marker animation slot, allocated in state 7 and filled by loadSprites.
     */
    private SpriteAnimation[] markerSprites;
    /**
     * Exit prompt text read once in the constructor from text entry 19.
     */
    private static String exitPromptText = null;
    /**
     * Yes and No labels for the quit confirmation, created once by initYesNoItems.
     */
    private static String[] yesNoItems = null;
    /**
     * Selected quit option: 0 for Yes, 1 for No.
     */
    private static int yesNoSelection = 0;
    /**
     * While set, drawClippedImage and drawObjects stop at screen row 85, leaving the lower rows to
     * the dialogue box.
     */
    private static boolean dialogVisible = true;
    /**
     * Set when a new page should be painted into the dialogue box; paint clears it after drawing
     * the box.
     */
    private static boolean dialogDirty = false;
    /**
     * Dialogue lines grouped in two-line pages; loadDialog makes the length even.
     */
    private String[] dialogLines;
    private String[] helpLines;
    /**
     * Index of the first line of the page on screen; it moves in steps of 2, so it stays even.
     */
    private int dialogLine;
    // each cue: dialog line, tile x, tile y
    private byte[][] cameraCues;
    /**
     * Next entry of cameraCues waiting to be applied; reset to 0 with each dialogue.
     */
    private int cueIndex;
    /**
     * Actors 0 to 2 are the playable characters; actor 3 is the scope view opened by actor 0.
     */
    private Actor[] actors;
    /**
     * Index into actors of the one being controlled; it is 3 while the scope is open.
     */
    private int currentActor;
    /**
     * Whether each playable actor exists in the current level, read from the map file.
     */
    private boolean actor0Present = false;
    private boolean actor1Present = false;
    private boolean actor2Present = false;
    // each switch: type, mechanism id, tile x, tile y, armed
    private int[][] switches;
    // each mechanism: type, counter, x, y, target x, target y, disabled, direction/timer
    private int[][] mechanisms;
    /**
     * Record of the one block currently sliding, giving its origin tile, destination and pixel
     * offset; tile (0, 0) means no block is moving.
     */
    private Actor pushedBlock;
    /**
     * Screen number that run and paint switch on; it starts at 6, the splash screen.
     */
    private static byte state = 6;
    /**
     * State to resume after the pause menu or a help page; 19 means no return is pending.
     */
    private static byte returnState = 7;
    /**
     * Absolute value of the last key code pressed or released; it keeps its value after release.
     */
    private static int lastKeyCode = 0;
    /**
     * keyUp marks a release and keyDown a press that run has not yet handled; the key callbacks
     * set them and run reads them once per frame.
     */
    private static boolean keyUp = true;
    private static boolean keyDown = false;
    /**
     * Button flags run derives from lastKeyCode; handlers clear a flag themselves when one action
     * per press is wanted.
     */
    private static boolean upPressed = false;
    private static boolean downPressed = false;
    private static boolean leftPressed = false;
    private static boolean rightPressed = false;
    private static boolean leftSoftPressed = false;
    private static boolean rightSoftPressed = false;
    private static boolean nextActorPressed = false;
    private static boolean prevActorPressed = false;
    private static boolean firePressed = false;
    /**
     * Object values the code treats specially: 0 empty and 1 hazard are passable, 2 to 5 are the
     * object sprites animated each play frame, and isBlocked treats every value above 6 as solid.
     */
    private static byte emptyTile = 0;
    private static byte hazardTile = 1;
    private static byte animTile2 = 2;
    private static byte animTile3 = 3;
    private static byte animTile4 = 4;
    private static byte animTile5 = 5;
    /**
     * Switch and plate sprite indexes; loadMap removes these values from the object layer.
     */
    private static byte switchArmed = 10;
    private static byte switchPressed = 11;
    private static byte plateArmed = 12;
    private static byte platePressed = 13;
    /**
     * Switch revealed by the scope; while a tile holds it, drawObjects draws the object sprite
     * rather than the switch-table sprite.
     */
    private static byte foundSwitch = 20;
    private static byte hiddenSwitch = 21;
    /**
     * Block that actors 1 and 2 push and actor 1 can grab and pull.
     */
    private static byte pushableBlock = 22;
    /**
     * Marks a tile taken by a moving platform; it blocks movement, and the platform itself is
     * drawn from the mechanism table, not the map.
     */
    private static byte platformTile = 23;
    /**
     * Turret facings, in the same order as bullet directions: 0 up, 1 down, 2 left, 3 right.
     */
    private static byte turretUp = 24;
    private static byte turretDown = 25;
    private static byte turretLeft = 26;
    private static byte turretRight = 27;
    /**
     * Object values from this one upward are not drawn.
     */
    private static byte spriteLimit = 50;
    public static boolean selectDone = false;

    /**
     * Wraps the portal message into portalLines and the exit prompt into exitPromptLines. The
     * resource loader is only created here; its open call comes in state 9.
     */
    public MainCanvas(GameMIDlet midlet) {
        String portalText = "for more brand new Northwind game,visit your operator's portal! would you like to check it out now?";
        this.portalLines = new String[countWrappedLines(portalText)];
        // countWrappedLines sized the array using the same width rule wrapText uses, so the copy
        // fills it exactly.
        for (int i = 0; i < wrapText(portalText).length; i++) {
            this.portalLines[i] = wrapText(portalText)[i];
        }
        this.midlet = midlet;
        this.resources = new ResourceLoader("a");
        exitPromptText = loadText(19);
        this.exitPromptLines = new String[countWrappedLines(exitPromptText)];
        // Replaces the array made on the line above with wrapText's own array of the same length.
        this.exitPromptLines = wrapText(exitPromptText);
    }

    /**
     * Counts the lines a string takes when wrapped to the fixed pixel width.
     * @param text to split
     * @return the number of lines.
     */
    private static int countWrappedLines(String text) {
        // Walks the string one character at a time, measuring the text since the start of the
        // current line. When that text reaches 108 pixels it counts a new line, steps c back to
        // the nearest space, and starts the next line just after it; the loop then resumes at the
        // character after the space. Any line that overflows must therefore contain a space.
        Font pf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int lines = 1;
        int lineStart = 0;
        for (int c = 0; c < text.length(); c++) {
            // The measured substring stops before c, so the cut happens once the text before c is
            // at least 108 pixels wide, leaving 20 of the 128 screen pixels spare.
            if (pf.stringWidth(text.substring(lineStart, c)) >= 108) {
                lines++;
                for (; text.charAt(c) != ' '; c--) {
                }
                lineStart = c + 1;
            }
        }
        return lines;
    }

    /**
     * Splits a string into a sequence of strings that fits within fixed-width
     * pixel restriction.
     * @param fullStr full string to split
     * @return an array with sequential components of the string.
     */
    private String[] wrapText(String fullStr) {
        // Uses the same loop as countWrappedLines, so every cut falls on the same character and
        // the token array is filled slot by slot. The space at each cut is dropped, because the
        // next line starts at c + 1.
        Font pf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String[] tokens = new String[countWrappedLines(fullStr)];
        int start = 0;
        int i = 0;
        for (int c = 0; c < fullStr.length(); c++) {
            if (pf.stringWidth(fullStr.substring(start, c)) >= 108) {
                for (; fullStr.charAt(c) != ' '; c--) {
                }
                tokens[i] = fullStr.substring(start, c);
                start = c + 1;
                i++;
            }
        }
        // Adds the text after the last cut as the final token; if nothing follows the last cut,
        // that slot stays null.
        if (fullStr.substring(start, fullStr.length()).length() > 0) {
            tokens[i] = fullStr.substring(start, fullStr.length());
        }
        return tokens;
    }

    /**
     * Called by the system to paint this canvas.
     */
    protected final void paint(Graphics g) {
        // Draws the current state. paint also changes state for the splash in state 6, and it
        // moves the title-menu arrows on every painted frame. Any exception is printed and ends
        // the frame, so a null image or array leaves that frame partly drawn.
        try {
            g.setFont(this.font);
            // Fetched again for each Graphics passed in, since sprite painting goes through this
            // wrapper.
            this.directGraphics = DirectUtils.getDirectGraphics(g);
            switch (state) {
                // Yes/no quit confirmation, reached from game over (1), the pause menu (2) and the
                // main menu (3). Each option is outlined by drawing four copies offset one pixel
                // diagonally and then the fill colour on top. The selected option gets an orange
                // outline and pale fill, the other a dark outline and orange fill. Options sit 18
                // pixels apart from y 60.
                case 1:
                case 2:
                case 3:
                case 100:
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 128);
                    for (int i = 0; i < 2; i++) {
                        if (yesNoSelection == i) {
                            g.setColor(0xF57F00);
                            g.drawString(yesNoItems[i], 64 + 1, i * 18 + 60 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(yesNoItems[i], 64 - 1, i * 18 + 60 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(yesNoItems[i], 64 - 1, i * 18 + 60 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(yesNoItems[i], 64 + 1, i * 18 + 60 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xFFF79B);
                            g.drawString(yesNoItems[i], 64, i * 18 + 60, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xF57F00);
                            // The two prompt lines are drawn in the selected-option branch, which
                            // runs exactly once per frame because yesNoSelection is 0 or 1.
                            g.drawString(exitPromptLines[0], 64, 20, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(exitPromptLines[1], 64, 40, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.setColor(0x3F0306);
                            g.drawString(yesNoItems[i], 64 + 1, i * 18 + 60 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(yesNoItems[i], 64 - 1, i * 18 + 60 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(yesNoItems[i], 64 - 1, i * 18 + 60 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(yesNoItems[i], 64 + 1, i * 18 + 60 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xF57F00);
                            g.drawString(yesNoItems[i], 64, i * 18 + 60, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    g.setColor(0xF57F00);
                    g.drawString(okLabel, 3, 128 - this.font.getHeight(), 0);
                    break;
                // Sound prompt after first loading: menuItems holds Yes and No from state 9, and
                // menuState[1] marks the selected one.
                case 4:
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 128);
                    for (int i = 0; i < 2; i++) {
                        if (menuState[1] == i) {
                            g.setColor(0xF57F00);
                            g.drawString(menuItems[i], 64 + 1, i * 18 + 60 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 - 1, i * 18 + 60 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 - 1, i * 18 + 60 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 + 1, i * 18 + 60 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xFFF79B);
                            g.drawString(menuItems[i], 64, i * 18 + 60, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xF57F00);
                            g.drawString(this.soundPrompt, 64, 40, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.setColor(0x3F0306);
                            g.drawString(menuItems[i], 64 + 1, i * 18 + 60 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 - 1, i * 18 + 60 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 - 1, i * 18 + 60 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 + 1, i * 18 + 60 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xF57F00);
                            g.drawString(menuItems[i], 64, i * 18 + 60, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    g.setColor(0xF57F00);
                    g.drawString(okLabel, 5, 115, 0);
                    break;
                // Splash screen driven only by paint. The first paint loads the image and creates
                // a one-slot counter, and each paint increments it. After 21 paints, or earlier on
                // a fire press, it frees the image and counter and moves to state 7. run has no
                // handler for state 6 and only repaints.
                case 6:
                    if (this.splashImage == null) {
                        try {
                            this.splashImage = Image.createImage("/e128_128.png");
                        } catch (IOException e) {
                        }
                        menuState = new int[1];
                        menuState[0] = 0;
                    }
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 128, 128);
                    g.drawImage(this.splashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                    g.setClip(0, 0, 128, 128);
                    menuState[0]++;
                    if (menuState[0] <= 20 && !firePressed) {
                        break;
                    }
                    this.splashImage = null;
                    menuState = null;
                    System.gc();
                    state = 7;
                    break;
                // Logo screen: splashImage now holds the logo loaded in state 7, and menuItems[0]
                // (text entry 0) blinks. run increments menuState[0], and the text shows while it
                // mod 8 is 0 to 3, giving four frames on and four off.
                case 8:
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 128, 128);
                    g.drawImage(this.splashImage, 0, 0, 0);
                    if (menuState[0] % 8 < 4) {
                        g.setColor(0x000000);
                        g.drawString(menuItems[0], 64, 93, Graphics.HCENTER | Graphics.TOP);
                    }
                    break;
                // Loading screen for first load (9), a level (15) and the return to the title
                // (20). The bar is 88 pixels wide: 3 of 13 steps fills 88 * 3 / 13 = 20 pixels.
                case 9:
                case 15:
                case 20:
                    g.setClip(0, 0, 128, 128);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 128);
                    g.setColor(0xFFFFFF);
                    g.drawString(loadingText, 64, 64, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xFFFF00);
                    g.drawRect(20, 84, 88, 2);
                    g.setColor(0xFFFFFF);
                    g.fillRect(20, 84, 88 * loadProgress / loadTotal, 2);
                    break;
                // Title menus (main 10, new or continue 13, confirm 14), drawn over the title map
                // at the map origin with the title image on top.
                case 10:
                case 13:
                case 14: {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 128, 128);
                    drawViewport(g, 0, 0);
                    g.setClip(0, 0, 128, 128);
                    drawObjects(g);
                    g.drawImage(this.titleImage, 64 - this.titleImage.getWidth() / 2, 0, 0);
                    // Shows three entries: the one before the selection, the selection, and the
                    // one after, wrapping at both ends. With five entries and selection 0 it shows
                    // entries 4, 0 and 1.
                    String[] show = new String[3];
                    if (menuState[1] <= 0) {
                        show[0] = menuItems[menuItems.length - 1];
                    } else {
                        show[0] = menuItems[menuState[1] - 1];
                    }
                    show[1] = menuItems[menuState[1]];
                    if (menuState[1] >= menuItems.length - 1) {
                        show[2] = menuItems[0];
                    } else {
                        show[2] = menuItems[menuState[1] + 1];
                    }
                    for (int i = 0; i < show.length; i++) {
                        if (i == 1) {
                            g.setColor(0x3F0306);
                            g.drawString(show[i], 64 + 1, i * 15 + 65 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(show[i], 64 - 1, i * 15 + 65 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(show[i], 64 - 1, i * 15 + 65 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(show[i], 64 + 1, i * 15 + 65 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xF57F00);
                            g.drawString(show[i], 64, i * 15 + 65, Graphics.HCENTER | Graphics.TOP);
                            // pulsing arrows on both sides of the selected item
                            int textLeft = 64 - font.stringWidth(show[i]) / 2;
                            int textWidth = font.stringWidth(show[i]);
                            // Each arrow is a triangle of vertical lines: line t is 2t + 1 pixels
                            // tall and one pixel further from the text. The narrow end faces the
                            // text, and arrowOffset moves both arrows toward it. Six dark lines
                            // and then five orange ones one pixel further out give the outlined
                            // shape.
                            int arrowY = i * 15 + 65 + font.getHeight() / 2;
                            g.setColor(0x3F0306);
                            for (int t = 0; t < 6; t++) {
                                g.drawLine(textLeft - 7 - t + this.arrowOffset, arrowY + t, textLeft - 7 - t + this.arrowOffset, arrowY - t);
                            }
                            g.setColor(0xF57F00);
                            for (int t = 0; t < 5; t++) {
                                g.drawLine(textLeft - 8 - t + this.arrowOffset, arrowY + t, textLeft - 8 - t + this.arrowOffset, arrowY - t);
                            }
                            int textRight = textLeft + textWidth;
                            g.setColor(0x3F0306);
                            for (int t = 0; t < 6; t++) {
                                g.drawLine(textRight + 5 + t - this.arrowOffset, arrowY + t, textRight + 5 + t - this.arrowOffset, arrowY - t);
                            }
                            g.setColor(0xF57F00);
                            for (int t = 0; t < 5; t++) {
                                g.drawLine(textRight + 6 + t - this.arrowOffset, arrowY + t, textRight + 6 + t - this.arrowOffset, arrowY - t);
                            }
                        } else {
                            g.setColor(0x3F0306);
                            g.drawString(show[i], 64 + 1, i * 15 + 65 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(show[i], 64 - 1, i * 15 + 65 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(show[i], 64 - 1, i * 15 + 65 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(show[i], 64 + 1, i * 15 + 65 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xF57F00);
                            g.drawString(show[i], 64, i * 15 + 65, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    // Moves arrowOffset one pixel per painted frame and reverses at 5 and 0, so it
                    // bounces 0, 1, ..., 5, 4, ..., 0.
                    arrowOffset += arrowDelta;
                    if (arrowOffset == 5) {
                        arrowDelta = -arrowDelta;
                    }
                    if (arrowOffset == 0) {
                        arrowDelta = -arrowDelta;
                    }
                    break;
                }
                // Help and about page: brown background, a one-pixel yellow border, and two inset
                // passes of 8-pixel corner brackets. Each pass sits one pixel further in and two
                // pixels narrower. Five lines are drawn from helpScroll, 18 pixels apart from y
                // 10, and indexes outside helpLines are skipped.
                case 12: {
                    int left = 0;
                    int top = 0;
                    int width = 128;
                    int height = 128;
                    g.setColor(0x3F1D01);
                    g.fillRect(0, 0, 128, 128);
                    g.setColor(0xFFFF00);
                    width--;
                    height--;
                    g.drawRect(0, 0, 127, 127);
                    for (int t = 0; t < 2; t++) {
                        left++;
                        top++;
                        width -= 2;
                        height -= 2;
                        g.drawLine(left, top, left, top + 8);
                        g.drawLine(left, top, left + 8, top);
                        g.drawLine(left + width, top, left + width, top + 8);
                        g.drawLine(left + width, top, left + width - 8, top);
                        g.drawLine(left, top + height, left + 8, top + height);
                        g.drawLine(left, top + height, left, top + height - 8);
                        g.drawLine(left + width, top + height, left + width, top + height - 8);
                        g.drawLine(left + width, top + height, left + width - 8, top + height);
                    }
                    g.setColor(0xFFE345);
                    for (int i = 0; i < 5; i++) {
                        if (helpScroll + i < helpLines.length && helpScroll + i >= 0) {
                            g.drawString(helpLines[helpScroll + i], 4, i * 18 + 10, 0);
                        }
                    }
                    g.setColor(0xF57F00);
                    g.drawString(okLabel, 5, 128 - this.font.getHeight() - 3, 0);
                    g.drawString(backLabel, 128 - this.font.stringWidth(backLabel) - 3, 128 - this.font.getHeight() - 3, 0);
                    break;
                }
                // Play screen: map and objects at the camera, then a bottom-left status with the
                // current actor's icon and health bar. The status is skipped while the scope
                // (actor 3) is active.
                case 16:
                    drawViewport(g, this.camX, this.camY);
                    g.setClip(0, 0, 128, 128);
                    drawObjects(g);
                    g.setColor(0xFF0000);
                    // The icon is the direction 3 idle frame, seen through a 10 by 10 clip at (3,
                    // 113); actor 1's frame is drawn at y 123 instead of 128.
                    g.setClip(3, 113, 10, 10);
                    if (currentActor != 3) {
                        if (currentActor == 1) {
                            actors[currentActor].animations[3][0].paint(directGraphics, 5, 123, 0);
                        } else {
                            actors[currentActor].animations[3][0].paint(directGraphics, 5, 128, 0);
                        }
                        g.setClip(0, 0, 128, 128);
                        g.setColor(0xCC0000);
                        g.setColor(0xFFFF00);
                        // The bar is 50 pixels at full health: health 30 of maxHealth 50 fills 30
                        // * 50 / 50 = 30 pixels inside a black 50-pixel outline.
                        g.fillRect(15, 118, actors[currentActor].health * 50 / actors[currentActor].maxHealth, 3);
                        g.setColor(0x000000);
                        g.drawRect(15, 118, 50, 3);
                    }
                    break;
                // Dialogue over the map. With dialogVisible set, map and objects are drawn only
                // above row 85. The box is redrawn when a page change set dialogDirty, or once
                // after a return from the pause menu or help (returnState 19), which is then
                // changed to 18 so the box is not redrawn again.
                case 18:
                    drawViewport(g, this.camX, this.camY);
                    g.setClip(0, 0, 128, 128);
                    drawObjects(g);
                    if (dialogDirty) {
                        drawDialogBox(g);
                        dialogDirty = false;
                        break;
                    }
                    if (returnState == 19) {
                        drawDialogBox(g);
                        returnState = 18;
                    }
                    break;
                // Pause menu: five entries 18 pixels apart from y 20 on blue, with the soft-key
                // labels at the bottom.
                case 19:
                    g.setColor(0x008CBE);
                    g.setClip(0, 0, 128, 128);
                    g.fillRect(0, 0, 128, 128);
                    for (int i = 0; i < 5; i++) {
                        if (menuState[1] == i) {
                            g.setColor(0xF57F00);
                            g.drawString(menuItems[i], 64 + 1, i * 18 + 20 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 - 1, i * 18 + 20 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 - 1, i * 18 + 20 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 + 1, i * 18 + 20 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xFFF79B);
                            g.drawString(menuItems[i], 64, i * 18 + 20, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.setColor(0x3F0306);
                            g.drawString(menuItems[i], 64 + 1, i * 18 + 20 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 - 1, i * 18 + 20 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 - 1, i * 18 + 20 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 + 1, i * 18 + 20 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xF57F00);
                            g.drawString(menuItems[i], 64, i * 18 + 20, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    g.setColor(0xF57F00);
                    g.drawString(okLabel, 3, 128 - this.font.getHeight(), 0);
                    g.drawString(backLabel, 128 - this.font.stringWidth(backLabel) - 3, 128 - this.font.getHeight(), 0);
                    break;
                // Game over over the map: entry 0 is the title at y 10, entries 1 to 3 are the
                // choices, and run keeps menuState[1] within 1..3, so the title is never
                // highlighted.
                case 21:
                    drawViewport(g, this.camX, this.camY);
                    g.setClip(0, 0, 128, 128);
                    drawObjects(g);
                    for (int i = 0; i < 4; i++) {
                        if (i == 0) {
                            g.setColor(0xF5007F);
                            g.drawString(menuItems[i], 64 + 1, i * 18 + 10 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 - 1, i * 18 + 10 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 - 1, i * 18 + 10 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 + 1, i * 18 + 10 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xFFF79B);
                            g.drawString(menuItems[i], 64, i * 18 + 10, Graphics.HCENTER | Graphics.TOP);
                        } else if (menuState[1] == i) {
                            g.setColor(0xF57F00);
                            g.drawString(menuItems[i], 64 + 1, i * 18 + 20 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 - 1, i * 18 + 20 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 - 1, i * 18 + 20 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 + 1, i * 18 + 20 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xFFF79B);
                            g.drawString(menuItems[i], 64, i * 18 + 20, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.setColor(0x3F0306);
                            g.drawString(menuItems[i], 64 + 1, i * 18 + 20 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 - 1, i * 18 + 20 + 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 - 1, i * 18 + 20 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.drawString(menuItems[i], 64 + 1, i * 18 + 20 - 1, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xF57F00);
                            g.drawString(menuItems[i], 64, i * 18 + 20, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    g.setColor(0xF57F00);
                    g.drawString(okLabel, 3, 128 - this.font.getHeight(), 0);
                    g.drawString(backLabel, 128 - this.font.stringWidth(backLabel) - 3, 128 - this.font.getHeight(), 0);
                    break;
                default:
                    break;
            }
            // Drawn after every state, on top of everything else.
            g.setColor(0xFF0000);
            g.drawString(errorMessage, 0, 0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Advances the loading bar by one step, stopping at loadTotal, and asks for a repaint. Each
     * loading path sets loadTotal to its number of calls. State 9 makes 13: one before
     * loadSprites, four inside it, one after, five in loadMap, then two. A level load makes 5, and
     * state 20 makes 7.
     */
    private void stepLoading() {
        if (loadProgress < loadTotal) {
            loadProgress++;
        }
        repaint();
    }

    /**
     * Game loop on its own thread. Each pass turns the last key event into button flags, runs the
     * handler for the current state, repaints synchronously, and sleeps for the rest of an 80 ms
     * frame. An exception reaching the outer catch is printed and ends the loop, and with it the
     * thread.
     */
    public final void run() {
        try {
            while (true) {
                frameStart = System.currentTimeMillis();
                // A new press sets the one flag for lastKeyCode and is consumed. Flags stay set
                // across frames until a release clears all of them, so holding a key repeats an
                // action every frame unless the handler clears its flag, as the menus do to step
                // once per press.
                if (keyDown) {
                    switch (lastKeyCode) {
                        // Codes 1 to 7 are the absolute values keyPressed stores for negative key
                        // codes. The directions and fire also accept number keys 2, 8, 4, 6 and 5.
                        case 1:
                        case Canvas.KEY_NUM2:
                            upPressed = true;
                            break;
                        case 2:
                        case Canvas.KEY_NUM8:
                            downPressed = true;
                            break;
                        case 3:
                        case Canvas.KEY_NUM4:
                            leftPressed = true;
                            break;
                        case 4:
                        case Canvas.KEY_NUM6:
                            rightPressed = true;
                            break;
                        case 5:
                        case Canvas.KEY_NUM5:
                            firePressed = true;
                            break;
                        case 6:
                            leftSoftPressed = true;
                            break;
                        case 7:
                            rightSoftPressed = true;
                            break;
                        case Canvas.KEY_NUM1:
                            nextActorPressed = true;
                            break;
                        case Canvas.KEY_NUM3:
                            prevActorPressed = true;
                            break;
                        default:
                            break;
                    }
                    keyDown = false;
                } else if (keyUp) {
                    upPressed = false;
                    downPressed = false;
                    leftPressed = false;
                    rightPressed = false;
                    firePressed = false;
                    nextActorPressed = false;
                    prevActorPressed = false;
                    leftSoftPressed = false;
                    rightSoftPressed = false;
                }

                switch (state) {
                    // Quit confirmations: a No answer returns to game over (21), the pause menu
                    // (19) or the main menu (10).
                    case 1:
                        handleSelect((byte) 21);
                        break;
                    case 2:
                        handleSelect((byte) 19);
                        break;
                    case 3:
                        handleSelect((byte) 10);
                        break;
                    // Sound prompt: two entries with wrapping selection, where 0 turns sound on.
                    // Confirming rewrites the five menuItems slots made in state 9 into the main
                    // menu and enters state 10 with the first entry selected.
                    case 4:
                        if (upPressed) {
                            upPressed = false;
                            menuState[1]--;
                            if (menuState[1] <= -1) {
                                menuState[1] = 1;
                            }
                        }
                        if (downPressed) {
                            downPressed = false;
                            menuState[1]++;
                            if (menuState[1] >= 2) {
                                menuState[1] = 0;
                            }
                        }
                        if (!firePressed && !leftSoftPressed) {
                            break;
                        }
                        if (menuState[1] == 0) {
                            Sound.enabled = true;
                            Sound.play();
                        } else {
                            Sound.enabled = false;
                            Sound.stop();
                        }
                        firePressed = false;
                        leftSoftPressed = false;
                        menuState[0] = 0;
                        menuState[1] = 0;
                        menuItems[0] = "Begin";
                        if (Sound.enabled) {
                            menuItems[1] = "Sound" + soundOnLabel;
                        } else {
                            menuItems[1] = "Sound" + soundOffLabel;
                        }
                        menuItems[2] = "Help";
                        menuItems[3] = "About";
                        menuItems[4] = "Quit";
                        state = 10;
                        break;
                    // Loads sound and the logo, then shows the logo screen. markerSprites must
                    // exist before loadSprites fills its slot 0, so it is allocated here. Arrays
                    // that already exist are reused.
                    case 7:
                        Sound.load();
                        if (menuState == null) {
                            menuState = new int[1];
                        }
                        if (menuItems == null) {
                            menuItems = new String[1];
                            menuItems[0] = loadText(0);
                        }
                        if (this.markerSprites == null) {
                            this.markerSprites = new SpriteAnimation[1];
                        }
                        if (this.splashImage == null) {
                            try {
                                this.splashImage = Image.createImage("/GameLogo.png");
                            } catch (IOException e) {
                            }
                        }
                        state = 8;
                        break;
                    // Fire leaves the logo: the menu arrays are dropped so that state 9 builds
                    // fresh two-slot and five-slot ones, and loadTotal 13 matches the stepLoading
                    // calls state 9 makes.
                    case 8:
                        menuState[0]++;
                        if (firePressed) {
                            firePressed = false;
                            state = 9;
                            menuState = null;
                            menuItems = null;
                            loadProgress = 0;
                            loadTotal = 13;
                            System.gc();
                        }
                        break;
                    // Loads everything in a single pass: title image, sprite resources, the title
                    // map /0.m8 and the back buffer. The buffer is 17 tiles each way, one more
                    // than the 16 that span the screen, so a partly scrolled column and row both
                    // fit.
                    case 9:
                        if (titleImage == null) {
                            titleImage = Image.createImage("/2.png");
                        }
                        resources.open();
                        stepLoading();
                        Sound.load();
                        loadSprites();
                        stepLoading();
                        loadMap("/0.m8");
                        stepLoading();
                        bufferWidth = 136;
                        bufferHeight = 136;
                        backBuffer = Image.createImage(bufferWidth, bufferHeight);
                        backBufferGraphics = backBuffer.getGraphics();
                        DirectUtils.getDirectGraphics(backBufferGraphics);
                        // Makes the first drawViewport fill the whole buffer rather than only
                        // newly exposed tiles.
                        redrawAll = true;
                        stepLoading();
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                        dialogVisible = false;
                        if (menuState == null) {
                            menuState = new int[2];
                        }
                        if (menuItems == null) {
                            menuItems = new String[5];
                            menuItems[0] = "Yes";
                            menuItems[1] = "No";
                            menuItems[2] = "";
                            menuItems[3] = "";
                            menuItems[4] = "";
                        }
                        state = 4;
                        break;
                    // Main menu: five entries with selection wrapping from 0 to 4 and back.
                    case 10:
                        menuState[0]++;
                        if (upPressed) {
                            upPressed = false;
                            menuState[1]--;
                            if (menuState[1] <= -1) {
                                menuState[1] = 4;
                            }
                        }
                        if (downPressed) {
                            downPressed = false;
                            menuState[1]++;
                            if (menuState[1] >= 5) {
                                menuState[1] = 0;
                            }
                        }
                        if (!firePressed && !leftSoftPressed) {
                            break;
                        }
                        firePressed = false;
                        leftSoftPressed = false;
                        switch (menuState[1]) {
                            // Begin reads the saved level from the first byte of record 1 in store
                            // JTW. If the store or record cannot be read, level falls back to 1.
                            // When opening failed, rs is null and the close in finally throws into
                            // its empty catch.
                            case 0: {
                                RecordStore rs = null;
                                try {
                                    rs = RecordStore.openRecordStore("JTW", true);
                                    level = rs.getRecord(1)[0];
                                } catch (Exception e) {
                                    level = 1;
                                } finally {
                                    try {
                                        rs.closeRecordStore();
                                    } catch (Exception e) {
                                    }
                                }
                                // With no progress past level 1 the level loads at once: continue
                                // starts the next pass straight away, skipping this frame's
                                // repaint and sleep, so state 15 runs immediately.
                                if (level <= 1) {
                                    loadProgress = 0;
                                    loadTotal = 5;
                                    state = 15;
                                    menuState = null;
                                    menuItems = null;
                                    Sound.stop();
                                    System.gc();
                                    continue;
                                }
                                // Otherwise it offers New story and Continue game in slots 1 and 2
                                // with Continue preselected; the blank slots only appear as
                                // neighbours in the three-entry display.
                                menuState[1] = 2;
                                menuItems[0] = "";
                                menuItems[1] = "New story";
                                menuItems[2] = "Continue game";
                                menuItems[3] = "";
                                menuItems[4] = "";
                                state = 13;
                                break;
                            }
                            // Toggles sound and rewrites the entry's label to match.
                            case 1:
                                if (Sound.enabled) {
                                    Sound.enabled = false;
                                    Sound.stop();
                                } else {
                                    Sound.enabled = true;
                                    Sound.play();
                                }
                                if (Sound.enabled) {
                                    menuItems[1] = "Sound" + soundOnLabel;
                                    break;
                                }
                                menuItems[1] = "Sound" + soundOffLabel;
                                break;
                            // Help (page 0) and about (page 1) share the text screen; state 12
                            // goes back to the screen returnState names, or else to the main menu.
                            case 2:
                                state = 12;
                                helpScroll = 0;
                                loadHelpText(0);
                                break;
                            case 3:
                                state = 12;
                                helpScroll = 0;
                                loadHelpText(1);
                                break;
                            // Quit asks for confirmation first, with No preselected.
                            case 4:
                                state = 3;
                                initYesNoItems();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Text page: each press of up or down scrolls one line. The scroll is clamped
                    // so the last five lines fill the page, and the lower clamp runs second, so
                    // text shorter than five lines stays at 0: with 3 lines the upper limit is 3 -
                    // 5 = -2, then it becomes 0.
                    case 12:
                        if (upPressed) {
                            upPressed = false;
                            helpScroll--;
                        }
                        if (downPressed) {
                            downPressed = false;
                            helpScroll++;
                        }
                        if (helpScroll > helpLines.length - 5) {
                            helpScroll = helpLines.length - 5;
                        }
                        if (helpScroll < 0) {
                            helpScroll = 0;
                        }
                        if (!rightSoftPressed && !leftSoftPressed) {
                            break;
                        }
                        rightSoftPressed = false;
                        leftSoftPressed = false;
                        // Goes back to play or dialogue when opened from the pause menu, setting
                        // returnState to 19, the no-return marker; otherwise it goes to the main
                        // menu.
                        if (returnState == 16) {
                            state = 16;
                            returnState = 19;
                            break;
                        }
                        if (returnState == 18) {
                            state = 18;
                            returnState = 19;
                            break;
                        }
                        state = 10;
                        break;
                    // New story or Continue: the selection clamps to 1..2 rather than wrapping, so
                    // up from 1 stays 1 and down from 2 stays 2.
                    case 13:
                        menuState[0]++;
                        if (upPressed) {
                            upPressed = false;
                            menuState[1]--;
                            if (menuState[1] <= 0) {
                                menuState[1] = 1;
                            }
                        }
                        if (downPressed) {
                            downPressed = false;
                            menuState[1]++;
                            if (menuState[1] >= 3) {
                                menuState[1] = 2;
                            }
                        }
                        if (!firePressed && !leftSoftPressed) {
                            break;
                        }
                        firePressed = false;
                        leftSoftPressed = false;
                        switch (menuState[1]) {
                            // New story moves to a confirmation screen where entry 1 restarts from
                            // level 1 and entry 2 returns to the main menu.
                            case 1:
                                state = 14;
                                menuState[1] = 1;
                                menuItems[0] = "";
                                menuItems[1] = "Coverage progress";
                                menuItems[2] = "Return main menu";
                                menuItems[3] = "";
                                break;
                            // Continue loads the level read from the store in state 10.
                            case 2:
                                state = 15;
                                loadProgress = 0;
                                loadTotal = 5;
                                menuState = null;
                                menuItems = null;
                                Sound.stop();
                                System.gc();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Confirmation: entry 1 overwrites the save with level 1 and loads it, and
                    // entry 2 rebuilds the main menu.
                    case 14:
                        menuState[0]++;
                        if (upPressed) {
                            upPressed = false;
                            menuState[1]--;
                            if (menuState[1] <= 0) {
                                menuState[1] = 1;
                            }
                        }
                        if (downPressed) {
                            downPressed = false;
                            menuState[1]++;
                            if (menuState[1] >= 3) {
                                menuState[1] = 2;
                            }
                        }
                        if (!firePressed && !leftSoftPressed) {
                            break;
                        }
                        firePressed = false;
                        leftSoftPressed = false;
                        switch (menuState[1]) {
                            case 1:
                                level = 1;
                                saveProgress();
                                state = 15;
                                loadProgress = 0;
                                loadTotal = 5;
                                menuState = null;
                                menuItems = null;
                                Sound.stop();
                                System.gc();
                                break;
                            case 2:
                                menuState[0] = 0;
                                menuState[1] = 0;
                                menuItems[0] = "Begin";
                                if (Sound.enabled) {
                                    menuItems[1] = "Sound" + soundOnLabel;
                                } else {
                                    menuItems[1] = "Sound" + soundOffLabel;
                                }
                                menuItems[2] = "Help";
                                menuItems[3] = "About";
                                menuItems[4] = "Quit";
                                state = 10;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Loads the map for the current level (/1.m8 to /9.m8), sets the visible tile
                    // window, forces a full back-buffer redraw, opens the level's first dialogue
                    // (part 0) and switches to dialogue.
                    case 15:
                        if (titleImage != null) {
                            titleImage = null;
                            System.gc();
                        }
                        loadMap("/" + level + ".m8");
                        visibleStartX = camX / 8;
                        visibleStartY = camY / 8;
                        visibleEndX = visibleStartX + 17;
                        visibleEndY = visibleStartY + 17;
                        redrawAll = true;
                        loadDialog(level, 0);
                        state = 18;
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                        break;
                    case 16:
                        updateGame();
                        break;
                    // Dialogue: the camera target is clamped to the map, cues can move it, and a
                    // page turns only after the camera has settled.
                    case 18:
                        // The camera's left edge may go no further than map width * 8 - 128: a
                        // 40-column map allows 0 to 192.
                        if (targetCamX < 0) {
                            this.targetCamX = 0;
                        }
                        if (this.targetCamY < 0) {
                            this.targetCamY = 0;
                        }
                        if (this.targetCamX > (this.tileMap[0].length << 3) - 128) {
                            this.targetCamX = (this.tileMap[0].length << 3) - 128;
                        }
                        if (this.targetCamY > (this.tileMap.length << 3) - 128) {
                            this.targetCamY = (this.tileMap.length << 3) - 128;
                        }
                        // move the camera to the tile named for the current dialog lines
                        if (this.cueIndex < this.cameraCues.length && (this.cameraCues[this.cueIndex][0] == this.dialogLine
                                || this.cameraCues[this.cueIndex][0] == this.dialogLine + 1)) {
                            // Cue tiles become pixel targets. A cue applies when its line index
                            // matches either line of the current two-line page. cueIndex only
                            // moves forward, and loadDialog stores cues in line order.
                            this.targetCamX = this.cameraCues[this.cueIndex][1] << 3;
                            this.targetCamY = this.cameraCues[this.cueIndex][2] << 3;
                            this.cueIndex++;
                        }
                        // Fire or down turns the page only when the camera is within 4 pixels of
                        // its target on both axes. Each page is two lines. After the last page,
                        // play resumes with the box hidden, and if this dialogue marked a reached
                        // goal, nextLevel loads the next level.
                        if (Math.abs(this.targetCamX - this.camX) < 5 && Math.abs(this.targetCamY - this.camY) < 5
                                && (firePressed | downPressed)) {
                            firePressed = false;
                            downPressed = false;
                            this.dialogLine += 2;
                            dialogDirty = true;
                            if (this.dialogLine >= this.dialogLines.length) {
                                this.dialogLine = 0;
                                this.cueIndex = 0;
                                state = 16;
                                dialogVisible = false;
                                if (levelComplete) {
                                    nextLevel();
                                }
                            }
                        }
                        // The shift binds after the subtraction, so the camera moves a quarter of
                        // the remaining gap each frame: from 0 toward 100 it goes 25, 43, 57. A
                        // positive gap below 4 shifts to 0 and stays, which the test above
                        // tolerates.
                        this.camX += this.targetCamX - this.camX >> 2;
                        this.camY += this.targetCamY - this.camY >> 2;
                        if (this.camX < 0) {
                            this.camX = 0;
                        }
                        if (this.camY < 0) {
                            this.camY = 0;
                        }
                        if (this.camX > (this.tileMap[0].length << 3) - 128) {
                            this.camX = (this.tileMap[0].length << 3) - 128;
                        }
                        if (this.camY > (this.tileMap.length << 3) - 128) {
                            this.camY = (this.tileMap.length << 3) - 128;
                        }
                        // Left soft key opens the pause menu with returnState 18, so Continue game
                        // returns to this dialogue.
                        if (leftSoftPressed) {
                            leftSoftPressed = false;
                            if (menuState == null) {
                                menuState = new int[2];
                                menuItems = new String[5];
                            }
                            state = 19;
                            returnState = 18;
                            menuState[1] = 0;
                            menuItems[0] = "Continue game";
                            menuItems[1] = "Replay this level";
                            menuItems[2] = "Help";
                            menuItems[3] = "Return main menu";
                            menuItems[4] = "Quit";
                        }
                        break;
                    // Pause menu: the selection clamps to 0..4. Right soft returns to returnState,
                    // and fire or left soft runs the selected entry; returnState 19 afterwards
                    // means no return is pending.
                    case 19:
                        menuState[0]++;
                        if (upPressed) {
                            upPressed = false;
                            menuState[1]--;
                            if (menuState[1] <= -1) {
                                menuState[1] = 0;
                            }
                        }
                        if (downPressed) {
                            downPressed = false;
                            menuState[1]++;
                            if (menuState[1] >= 5) {
                                menuState[1] = 4;
                            }
                        }
                        if (rightSoftPressed) {
                            rightSoftPressed = false;
                            state = returnState;
                            returnState = 19;
                        }
                        if (!firePressed && !leftSoftPressed) {
                            break;
                        }
                        firePressed = false;
                        leftSoftPressed = false;
                        switch (menuState[1]) {
                            case 0:
                                state = returnState;
                                returnState = 19;
                                break;
                            // Replay loads the same level again, since level is unchanged.
                            case 1:
                                state = 15;
                                loadProgress = 0;
                                loadTotal = 5;
                                break;
                            case 2:
                                helpScroll = 0;
                                loadHelpText(0);
                                state = 12;
                                break;
                            // Return main menu reloads the title map through state 20, which makes
                            // 7 loading steps.
                            case 3:
                                state = 20;
                                loadProgress = 0;
                                loadTotal = 7;
                                break;
                            case 4:
                                state = 2;
                                initYesNoItems();
                                break;
                            default:
                                break;
                        }
                        // Reached only after a choice; the menu reopens on Continue game.
                        menuState[1] = 0;
                        break;
                    // Returns to the title: reloads /0.m8 behind the menu, builds fresh menu
                    // arrays, calls Sound.play and enters the main menu. returnState 10 sends the
                    // help pages back there.
                    case 20:
                        bulletCount = 0;
                        if (titleImage == null) {
                            titleImage = Image.createImage("/2.png");
                        }
                        stepLoading();
                        loadMap("/0.m8");
                        stepLoading();
                        redrawAll = true;
                        dialogVisible = false;
                        menuState = null;
                        if (menuState == null) {
                            menuState = new int[2];
                        }
                        menuItems = null;
                        if (menuItems == null) {
                            menuItems = new String[5];
                        }
                        menuItems[0] = "Begin";
                        if (Sound.enabled) {
                            menuItems[1] = "Sound" + soundOnLabel;
                        } else {
                            menuItems[1] = "Sound" + soundOffLabel;
                        }
                        menuItems[2] = "Help";
                        menuItems[3] = "About";
                        menuItems[4] = "Quit";
                        Sound.play();
                        state = 10;
                        returnState = 10;
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                        break;
                    // Game over: the selection clamps to 1..3, since entry 0 is the title. Right
                    // soft goes to the title, fire replays the level, goes to the title, or asks
                    // to quit.
                    case 21:
                        menuState[0]++;
                        if (upPressed) {
                            upPressed = false;
                            menuState[1]--;
                            if (menuState[1] <= 0) {
                                menuState[1] = 1;
                            }
                        }
                        if (downPressed) {
                            downPressed = false;
                            menuState[1]++;
                            if (menuState[1] >= 4) {
                                menuState[1] = 3;
                            }
                        }
                        if (rightSoftPressed) {
                            rightSoftPressed = false;
                            state = 20;
                            break;
                        }
                        if (!firePressed && !leftSoftPressed) {
                            break;
                        }
                        firePressed = false;
                        leftSoftPressed = false;
                        switch (menuState[1]) {
                            case 1:
                                state = 15;
                                loadProgress = 0;
                                loadTotal = 6;
                                break;
                            case 2:
                                state = 20;
                                break;
                            case 3:
                                state = 1;
                                initYesNoItems();
                                break;
                            default:
                                break;
                        }
                        menuState[1] = 0;
                        break;
                    default:
                        break;
                }

                // serviceRepaints waits until the paint has run, so paint sees this pass's state
                // before the next pass changes it.
                repaint();
                serviceRepaints();
                frameTime = System.currentTimeMillis() - frameStart;
                try {
                    // Sleeps out the rest of an 80 ms frame, about 12 frames a second. If the pass
                    // took longer, the negative argument makes sleep throw, the empty catch
                    // absorbs it, and the next pass starts at once.
                    Thread.sleep(80L - frameTime);
                } catch (Exception e) {
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One frame of the playing state: player control, mechanisms, bullets,
     * camera and level goals.
     */
    private void updateGame() {
        // Actors 0 to 2: while nextTile differs from tile, the actor is between tiles and the step
        // continues at 2 pixels per frame; only an aligned actor reads new input.
        if (currentActor < 3) {
            if (actors[currentActor].nextTileY < actors[currentActor].tileY) {
                continueStep(0, -2);
            } else if (actors[currentActor].nextTileY > actors[currentActor].tileY) {
                continueStep(0, 2);
            } else if (actors[currentActor].nextTileX < actors[currentActor].tileX) {
                continueStep(-2, 0);
            } else if (actors[currentActor].nextTileX > actors[currentActor].tileX) {
                continueStep(2, 0);
            } else {
                // Directions are 0 up, 1 down, 2 left and 3 right. The ±2 is the per-frame pixel
                // step, which startStep halves to get a one-tile move.
                if (upPressed) {
                    startStep(0, -2, 0);
                } else if (downPressed) {
                    startStep(0, 2, 1);
                } else if (leftPressed) {
                    startStep(-2, 0, 2);
                } else if (rightPressed) {
                    startStep(2, 0, 3);
                } else if (actors[currentActor].holding) {
                    if (firePressed) {
                        actors[currentActor].pose = 0;
                        actors[currentActor].holding = false;
                    }
                    if ((nextActorPressed || prevActorPressed) && actors[1].holding) {
                        actors[1].pose = 0;
                        actors[1].holding = false;
                    }
                } else {
                    // Idle: pose 0. The 1 key cycles forward through 0, 1, 2 and the 3 key
                    // backward, skipping absent actors; the last three checks pick the only
                    // present actor when two are absent. Example: with actors 0 and 2 present and
                    // 0 current, forward gives 1, which is absent, so 2.
                    actors[currentActor].pose = 0;
                    if (nextActorPressed) {
                        nextActorPressed = false;
                        currentActor++;
                        if (currentActor >= 3) {
                            currentActor = 0;
                        }
                        if (currentActor == 0 && !actor0Present) {
                            currentActor = 1;
                        }
                        if (currentActor == 1 && !actor1Present) {
                            currentActor = 2;
                        }
                        if (currentActor == 2 && !actor2Present) {
                            currentActor = 0;
                        }
                        if (!actor2Present && !actor0Present) {
                            currentActor = 1;
                        }
                        if (!actor2Present && !actor1Present) {
                            currentActor = 0;
                        }
                        if (!actor1Present && !actor0Present) {
                            currentActor = 2;
                        }
                    } else if (prevActorPressed) {
                        prevActorPressed = false;
                        currentActor--;
                        if (currentActor < 0) {
                            currentActor = 2;
                        }
                        if (currentActor == 0 && !actor0Present) {
                            currentActor = 2;
                        }
                        if (currentActor == 1 && !actor1Present) {
                            currentActor = 0;
                        }
                        if (currentActor == 2 && !actor2Present) {
                            currentActor = 1;
                        }
                        if (!actor2Present && !actor0Present) {
                            currentActor = 1;
                        }
                        if (!actor2Present && !actor1Present) {
                            currentActor = 0;
                        }
                        if (!actor1Present && !actor0Present) {
                            currentActor = 2;
                        }
                    }
                }
                // the first actor can look around with a scope
                if (rightSoftPressed && currentActor == 0) {
                    // Right soft with actor 0 opens the scope; this check runs even mid-step.
                    // Actor 3 starts on actor 0's tile, its offsets hold absolute pixel
                    // coordinates (tile * 8), and viewOpening starts at 0.
                    rightSoftPressed = false;
                    currentActor = 3;
                    actors[3].viewOpening = 0;
                    actors[3].tileX = actors[0].tileX;
                    actors[3].tileY = actors[0].tileY;
                    actors[3].offsetX = actors[3].tileX << 3;
                    actors[3].offsetY = actors[3].tileY << 3;
                }
            }
        } else {
            // Scope: for 15 frames viewOpening grows by 2 up to 30, narrowing the black-framed
            // window in drawObjects, and input waits until then. After that, fire or right soft
            // returns control to actor 0.
            if (actors[3].viewOpening < 30) {
                actors[3].viewOpening += 2;
            } else if (!rightSoftPressed && !firePressed) {
                // Moves 4 pixels per frame in absolute pixels and recomputes the scope's tile. The
                // move is undone if isOutOfBounds rejects the tile, or if the scope would be more
                // than 40 pixels (five tiles) from actor 0's tile on that axis.
                if (upPressed) {
                    actors[currentActor].animations[actors[currentActor].direction][0].advance();
                    actors[currentActor].offsetY -= 4;
                    actors[3].tileY = actors[currentActor].offsetY >> 3;
                    if (isOutOfBounds(actors[currentActor].tileX, actors[3].tileY)
                            || Math.abs(actors[3].offsetY - (actors[0].tileY << 3)) > 40) {
                        actors[currentActor].offsetY += 4;
                        actors[3].tileY = actors[currentActor].offsetY >> 3;
                    }
                    actors[currentActor].direction = 0;
                } else if (downPressed) {
                    actors[currentActor].animations[actors[currentActor].direction][0].advance();
                    actors[currentActor].offsetY += 4;
                    actors[3].tileY = actors[currentActor].offsetY >> 3;
                    if (isOutOfBounds(actors[currentActor].tileX, actors[3].tileY)
                            || Math.abs(actors[3].offsetY - (actors[0].tileY << 3)) > 40) {
                        actors[currentActor].offsetY -= 4;
                        actors[3].tileY = actors[currentActor].offsetY >> 3;
                    }
                    actors[currentActor].direction = 1;
                } else if (leftPressed) {
                    actors[currentActor].animations[actors[currentActor].direction][0].advance();
                    actors[currentActor].offsetX -= 4;
                    actors[3].tileX = actors[currentActor].offsetX >> 3;
                    if (isOutOfBounds(actors[currentActor].tileX, actors[3].tileY)
                            || Math.abs(actors[3].offsetX - (actors[0].tileX << 3)) > 40) {
                        actors[currentActor].offsetX += 4;
                        actors[3].tileX = actors[currentActor].offsetX >> 3;
                    }
                    actors[currentActor].direction = 2;
                } else if (rightPressed) {
                    actors[currentActor].animations[actors[currentActor].direction][0].advance();
                    actors[currentActor].offsetX += 4;
                    actors[3].tileX = actors[currentActor].offsetX >> 3;
                    if (isOutOfBounds(actors[currentActor].tileX, actors[3].tileY)
                            || Math.abs(actors[3].offsetX - (actors[0].tileX << 3)) > 40) {
                        actors[currentActor].offsetX -= 4;
                        actors[3].tileX = actors[currentActor].offsetX >> 3;
                    }
                    actors[currentActor].direction = 3;
                } else {
                    // With no direction held, the scope uses its fifth frame set (direction 4).
                    actors[currentActor].direction = 4;
                    actors[currentActor].animations[4][0].advance();
                }
                // Passing the scope over a hidden switch reveals it for good as foundSwitch and
                // presses the switch at that tile with mode 0, as an actor would.
                if (objectMap[actors[3].tileY][actors[3].tileX] == hiddenSwitch) {
                    objectMap[actors[3].tileY][actors[3].tileX] = foundSwitch;
                    pressSwitch(actors[3].tileX, actors[3].tileY, 0);
                }
            } else {
                rightSoftPressed = false;
                firePressed = false;
                currentActor = 0;
            }
        }

        // Updates every mechanism once per frame: type 1 areas fire turrets, type 2 areas apply
        // hazards, and any other type slides toward its target tile.
        for (int j = 0; j < mechanisms.length; j++) {
            if (mechanisms[j][0] == 1) {
                // turret area: fire every tenth frame
                if (mechanisms[j][6] != 1) {
                    // Index 7 is the fire timer: when it reaches a multiple of 10, every turret
                    // tile inside the rectangle (columns 2..4, rows 3..5, inclusive) spawns a
                    // bullet at its pixel position, heading the way it faces. A disabled area
                    // (index 6 = 1) stops firing and keeps its timer.
                    mechanisms[j][7]++;
                    if (mechanisms[j][7] % 10 == 0) {
                        for (int cy = mechanisms[j][3]; cy <= mechanisms[j][5]; cy++) {
                            for (int cx = mechanisms[j][2]; cx <= mechanisms[j][4]; cx++) {
                                if (objectMap[cy][cx] == turretUp) {
                                    addBullet(cx << 3, cy << 3, 0);
                                } else if (objectMap[cy][cx] == turretDown) {
                                    addBullet(cx << 3, cy << 3, 1);
                                } else if (objectMap[cy][cx] == turretLeft) {
                                    addBullet(cx << 3, cy << 3, 2);
                                } else if (objectMap[cy][cx] == turretRight) {
                                    addBullet(cx << 3, cy << 3, 3);
                                }
                            }
                        }
                    }
                }
            } else if (mechanisms[j][0] == 2) {
                // hazard area: hurts actors standing in it while active
                if (mechanisms[j][6] != 1) {
                    // While enabled, empty tiles in the rectangle become hazard tiles. On every
                    // 20th tick, each of actors 0 to 2 standing in it loses 10 health, so 50
                    // health lasts five hits, about 8 seconds at 80 ms frames.
                    for (int cy = mechanisms[j][3]; cy <= mechanisms[j][5]; cy++) {
                        for (int cx = mechanisms[j][2]; cx <= mechanisms[j][4]; cx++) {
                            if (objectMap[cy][cx] == emptyTile) {
                                objectMap[cy][cx] = hazardTile;
                            }
                            if (this.tick % 20 == 0) {
                                for (int ii = 0; ii < 3; ii++) {
                                    if (cx == actors[ii].tileX && cy == actors[ii].tileY) {
                                        actors[ii].health -= 10;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Disabling turns only hazard tiles back into empty ones, so other objects in
                    // the rectangle survive both changes.
                    for (int cy = mechanisms[j][3]; cy <= mechanisms[j][5]; cy++) {
                        for (int cx = mechanisms[j][2]; cx <= mechanisms[j][4]; cx++) {
                            if (objectMap[cy][cx] == hazardTile) {
                                objectMap[cy][cx] = emptyTile;
                            }
                        }
                    }
                }
            } else if (mechanisms[j][4] << 3 < mechanisms[j][2] && !isBlocked(mechanisms[j][4], mechanisms[j][5])) {
                mechanisms[j][2]--;
                if (mechanisms[j][2] % 8 == 1) {
                    objectMap[mechanisms[j][5]][mechanisms[j][4]] = platformTile;
                    objectMap[mechanisms[j][5]][mechanisms[j][4] + 1] = emptyTile;
                }
            } else if (mechanisms[j][4] << 3 > mechanisms[j][2] && !isBlocked(mechanisms[j][4], mechanisms[j][5])) {
                mechanisms[j][2]++;
                if (mechanisms[j][2] % 8 == 7) {
                    objectMap[mechanisms[j][5]][mechanisms[j][4]] = platformTile;
                    objectMap[mechanisms[j][5]][mechanisms[j][4] - 1] = emptyTile;
                }
            } else if (mechanisms[j][5] << 3 < mechanisms[j][3] && !isBlocked(mechanisms[j][4], mechanisms[j][5])) {
                mechanisms[j][3]--;
                if (mechanisms[j][3] % 8 == 1) {
                    objectMap[mechanisms[j][5]][mechanisms[j][4]] = platformTile;
                    objectMap[mechanisms[j][5] + 1][mechanisms[j][4]] = emptyTile;
                }
            } else if (mechanisms[j][5] << 3 > mechanisms[j][3] && !isBlocked(mechanisms[j][4], mechanisms[j][5])) {
                mechanisms[j][3]++;
                if (mechanisms[j][3] % 8 == 7) {
                    objectMap[mechanisms[j][5]][mechanisms[j][4]] = platformTile;
                    objectMap[mechanisms[j][5] - 1][mechanisms[j][4]] = emptyTile;
                }
            }
        }

        // Bullets move 2 pixels per frame in their direction: 0 up, 1 down, 2 left, 3 right.
        for (int num = 0; num < bulletCount; num++) {
            switch (bullets[num][2]) {
                case 0:
                    bullets[num][1] -= 2;
                    break;
                case 1:
                    bullets[num][1] += 2;
                    break;
                case 2:
                    bullets[num][0] -= 2;
                    break;
                case 3:
                    bullets[num][0] += 2;
                    break;
                default:
                    break;
            }
        }

        // A bullet is removed after 40 frames (80 pixels), when within 8 pixels of the moving
        // block on both axes, or on entering a blocked tile. Removal copies the last live bullet
        // into this slot and lowers the count, so order is not kept, and the moved bullet is next
        // examined on the following frame.
        for (int num = 0; num < bulletCount; num++) {
            bullets[num][3]++;
            if (bullets[num][3] >= 40) {
                if (bulletCount <= 0) {
                    break;
                }
                bullets[num][0] = bullets[bulletCount - 1][0];
                bullets[num][1] = bullets[bulletCount - 1][1];
                bullets[num][2] = bullets[bulletCount - 1][2];
                bullets[num][3] = bullets[bulletCount - 1][3];
                bulletCount--;
            } else if (Math.abs((pushedBlock.tileX << 3) + pushedBlock.offsetX - bullets[num][0]) < 8
                    && Math.abs((pushedBlock.tileY << 3) + pushedBlock.offsetY - bullets[num][1]) < 8) {
                if (bulletCount <= 0) {
                    break;
                }
                bullets[num][0] = bullets[bulletCount - 1][0];
                bullets[num][1] = bullets[bulletCount - 1][1];
                bullets[num][2] = bullets[bulletCount - 1][2];
                bullets[num][3] = bullets[bulletCount - 1][3];
                bulletCount--;
            } else if (isBlocked(bullets[num][0] >> 3, bullets[num][1] >> 3) && bullets[num][3] >= 4) {
                for (int i = 0; i < 3; i++) {
                    if (bullets[num][0] >> 3 == actors[i].nextTileX && bullets[num][1] >> 3 == actors[i].nextTileY) {
                        actors[i].health -= 10;
                        if (actors[i].health <= 0) {
                            // At 0 health, all bullets are cleared and game over opens with Replay
                            // selected, and returnState becomes 16. With bulletCount now 0, the
                            // check below ends the loop.
                            bulletCount = 0;
                            state = 21;
                            returnState = 16;
                            if (menuState == null) {
                                menuState = new int[2];
                            }
                            if (menuItems == null) {
                                menuItems = new String[5];
                            }
                            menuState[1] = 1;
                            menuItems[0] = "Game over";
                            menuItems[1] = "Replay this level";
                            menuItems[2] = "Return to menu";
                            menuItems[3] = "Quit";
                        }
                    }
                }
                if (bulletCount <= 0) {
                    break;
                }
                bullets[num][0] = bullets[bulletCount - 1][0];
                bullets[num][1] = bullets[bulletCount - 1][1];
                bullets[num][2] = bullets[bulletCount - 1][2];
                bullets[num][3] = bullets[bulletCount - 1][3];
                bulletCount--;
            }
        }

        // The camera centres the active actor (position minus 64) and eases half the remaining gap
        // each frame: from 0 toward 100 it goes 50, 75, 87. The scope's offsets are already
        // absolute pixels, while other actors add tile * 8 to their step offset.
        if (currentActor == 3) {
            this.targetCamX = this.actors[currentActor].offsetX - 64;
            this.targetCamY = this.actors[currentActor].offsetY - 64;
        } else {
            this.targetCamX = (this.actors[currentActor].tileX << 3) + this.actors[currentActor].offsetX - 64;
            this.targetCamY = (this.actors[currentActor].tileY << 3) + this.actors[currentActor].offsetY - 64;
        }
        this.camX += this.targetCamX - this.camX >> 1;
        this.camY += this.targetCamY - this.camY >> 1;
        if (this.camX < 0) {
            this.camX = 0;
        }
        if (this.camY < 0) {
            this.camY = 0;
        }
        if (this.camX > (this.tileMap[0].length << 3) - 128) {
            this.camX = (this.tileMap[0].length << 3) - 128;
        }
        if (this.camY > (this.tileMap.length << 3) - 128) {
            this.camY = (this.tileMap.length << 3) - 128;
        }
        // Of the object sprites, these five are advanced each play frame; the rest keep their
        // current frame on the map.
        this.objectSprites[foundSwitch].advance();
        this.objectSprites[animTile2].advance();
        this.objectSprites[animTile3].advance();
        this.objectSprites[animTile4].advance();
        this.objectSprites[animTile5].advance();
        // Counts play frames; the hazard timing reads it.
        this.tick++;

        // Per-level goals and story triggers, all using inRect's exclusive bounds. A reached goal
        // loads the closing dialogue, enters state 18, and sets levelComplete so that nextLevel
        // runs when the dialogue ends.
        switch (this.level) {
            case 1:
                // Level 1: each actor's arrival line in the goal area fires only while neither of
                // the other two actors' triggers is set. Actor 1 also has a second trigger further
                // right (part 5). The goal needs all three actors inside columns 1..6, rows
                // 26..29.
                if (!this.actors[1].triggered && !this.actors[2].triggered) {
                    checkTrigger(0, 1, 0, 25, 7, 30);
                }
                if (!this.actors[2].triggered && !this.actors[0].triggered) {
                    checkTrigger(1, 2, 0, 25, 7, 30);
                }
                if (!this.actors[0].triggered && !this.actors[1].triggered) {
                    checkTrigger(2, 3, 0, 25, 7, 30);
                }
                checkTrigger(1, 5, 10, 24, 19, 29);
                if (inRect(0, 25, 7, 30, actors[0].tileX, actors[0].tileY)
                        && inRect(0, 25, 7, 30, actors[1].tileX, actors[1].tileY)
                        && inRect(0, 25, 7, 30, actors[2].tileX, actors[2].tileY)) {
                    loadDialog(level, 4);
                    state = 18;
                    levelComplete = true;
                }
                break;
            // Levels 2, 3 and 4 need actor 0, 2 and 1 respectively inside the goal box; levels 5,
            // 7 and 8 accept any actor. The closing dialogue is part 1.
            case 2:
                if (inRect(8, -1, 14, 3, actors[0].tileX, actors[0].tileY)) {
                    loadDialog(level, 1);
                    state = 18;
                    levelComplete = true;
                }
                break;
            case 3:
                if (inRect(7, 24, 12, 27, actors[2].tileX, actors[2].tileY)) {
                    loadDialog(level, 1);
                    state = 18;
                    levelComplete = true;
                }
                break;
            case 4:
                if (inRect(11, 7, 17, 13, actors[1].tileX, actors[1].tileY)) {
                    loadDialog(level, 1);
                    state = 18;
                    levelComplete = true;
                }
                break;
            case 5:
                if (inRect(20, 0, 22, 2, actors[0].tileX, actors[0].tileY)
                        || inRect(20, 0, 22, 2, actors[1].tileX, actors[1].tileY)
                        || inRect(20, 0, 22, 2, actors[2].tileX, actors[2].tileY)) {
                    loadDialog(level, 1);
                    state = 18;
                    levelComplete = true;
                }
                break;
            case 6:
                // Level 6: actors 0 and 1 each get an arrival line (parts 2 and 3), held back once
                // the other has triggered; both must stand inside columns 0..2, rows 13..23.
                if (!this.actors[1].triggered) {
                    checkTrigger(0, 2, -1, 12, 3, 24);
                }
                if (!this.actors[0].triggered) {
                    checkTrigger(1, 3, -1, 12, 3, 24);
                }
                if (inRect(-1, 12, 3, 24, actors[0].tileX, actors[0].tileY)
                        && inRect(-1, 12, 3, 24, actors[1].tileX, actors[1].tileY)) {
                    loadDialog(level, 1);
                    state = 18;
                    levelComplete = true;
                }
                break;
            case 7:
                if (inRect(24, 15, 28, 20, actors[0].tileX, actors[0].tileY)
                        || inRect(24, 15, 28, 20, actors[1].tileX, actors[1].tileY)
                        || inRect(24, 15, 28, 20, actors[2].tileX, actors[2].tileY)) {
                    loadDialog(level, 1);
                    state = 18;
                    levelComplete = true;
                }
                break;
            case 8:
                if (inRect(-1, 22, 2, 27, actors[0].tileX, actors[0].tileY)
                        || inRect(-1, 22, 2, 27, actors[1].tileX, actors[1].tileY)
                        || inRect(-1, 22, 2, 27, actors[2].tileX, actors[2].tileY)) {
                    loadDialog(level, 1);
                    state = 18;
                    levelComplete = true;
                }
                break;
            // Level 9 has no goal area: its closing dialogue opens on the first play frame, and
            // after it nextLevel moves past level 9 and returns to the title.
            case 9:
                loadDialog(level, 1);
                state = 18;
                levelComplete = true;
                break;
            default:
                break;
        }

        // Left soft opens the pause menu with returnState 16, and actor 1 lets go of any block it
        // holds.
        if (leftSoftPressed) {
            leftSoftPressed = false;
            if (menuState == null) {
                menuState = new int[2];
                menuItems = new String[5];
            }
            state = 19;
            returnState = 16;
            menuState[1] = 0;
            menuItems[0] = "Continue game";
            menuItems[1] = "Replay this level";
            menuItems[2] = "Help";
            menuItems[3] = "Return main menu";
            menuItems[4] = "Quit";
            if (actors[1].holding) {
                actors[1].pose = 0;
                actors[1].holding = false;
            }
        }
        // With cheat mode on, the 0 key skips to the next level; lastKeyCode keeps the key's value
        // after release.
        if (cheatEnabled && lastKeyCode == Canvas.KEY_NUM0) {
            nextLevel();
        }
    }

    /**
     * Draws the 128 by 128 view of the tile layer at pixel (vx, vy) from the wrapping back buffer.
     * It first draws any newly exposed tiles into the buffer, then copies up to four buffer pieces
     * to the screen.
     */
    private void drawViewport(Graphics g, int vx, int vy) {
        int cx1 = vx >> 3;
        int cy1 = vy >> 3;
        // cx2 is the column holding the view's last pixel: vx 4 gives columns 0 to 16 (pixel 131
        // >> 3), 17 tiles, which the 17-tile buffer holds exactly.
        int cx2 = vx + 128 - 1 >> 3;
        int cy2 = vy + 128 - 1 >> 3;
        if (cx1 < 0) {
            cx1 = 0;
        }
        if (cy1 < 0) {
            cy1 = 0;
        }
        if (cx2 >= this.tileMap[0].length) {
            cx2 = this.tileMap[0].length - 1;
        }
        if (cy2 >= this.tileMap.length) {
            cy2 = this.tileMap.length - 1;
        }
        if (redrawAll) {
            redrawAll = false;
            drawTileRange(cx1, cy1, cx2, cy2);
            drawnStartX = cx1;
            drawnStartY = cy1;
            drawnEndX = cx2;
            drawnEndY = cy2;
        } else {
            // only draw the tile columns and rows that scrolled into view
            if (drawnStartX != cx1 || drawnEndX != cx2) {
                int ix1, ix2;
                // If the old range starts at or right of the new one, the view moved left and the
                // new columns run from cx1 to the old start - 1. Otherwise they run from the old
                // end + 1 to cx2. Example: drawn 10..26, now 11..27, so only column 27 is drawn.
                // Rows are handled the same way below, over the full new column range.
                if (drawnStartX >= cx1 && drawnEndX >= cx2) {
                    ix1 = cx1;
                    ix2 = drawnStartX - 1;
                } else {
                    ix1 = drawnEndX + 1;
                    ix2 = cx2;
                }
                drawTileRange(ix1, cy1, ix2, cy2);
                drawnStartX = cx1;
                drawnEndX = cx2;
            }
            if (drawnStartY != cy1 || drawnEndY != cy2) {
                int iy1, iy2;
                if (drawnStartY >= cy1 && drawnEndY >= cy2) {
                    iy1 = cy1;
                    iy2 = drawnStartY - 1;
                } else {
                    iy1 = drawnEndY + 1;
                    iy2 = cy2;
                }
                drawTileRange(cx1, iy1, cx2, iy2);
                drawnStartY = cy1;
                drawnEndY = cy2;
            }
        }
        // the back buffer wraps around, so the screen may need up to four pieces
        int x1 = vx % bufferWidth;
        int y1 = vy % bufferHeight;
        // x2 - x1 is 128 mod 136, so the two never match, and x2 > x1 only when x1 is 7 or less,
        // meaning the view does not cross the buffer's right edge. Example: vx 130 gives x1 130
        // and x2 122, so buffer columns 130..135 go to screen 0..5 and columns 0..121 to screen
        // 6..127.
        int x2 = (vx + 128) % bufferWidth;
        int y2 = (vy + 128) % bufferHeight;
        if (x2 > x1) {
            if (y2 > y1) {
                drawClippedImage(g, x1, y1, 128, 128, 0, 0);
                return;
            }
            drawClippedImage(g, x1, y1, 128, 128 - y2, 0, 0);
            drawClippedImage(g, x1, 0, 128, y2, 0, 128 - y2);
            return;
        }
        if (y2 > y1) {
            drawClippedImage(g, x1, y1, 128 - x2, 128, 0, 0);
            drawClippedImage(g, 0, y1, x2, 128, 128 - x2, 0);
            return;
        }
        drawClippedImage(g, x1, y1, 128 - x2, 128 - y2, 0, 0);
        drawClippedImage(g, x1, 0, 128 - x2, y2, 0, 128 - y2);
        drawClippedImage(g, 0, y1, x2, 128 - y2, 128 - x2, 0);
        drawClippedImage(g, 0, 0, x2, y2, 128 - x2, 128 - y2);
    }

    /**
     * Draws tiles x1..x2 by y1..y2 into the back buffer at their wrapped positions; an empty range
     * (x2 < x1) draws nothing. px and py start at the wrapped pixel position and wrap by
     * subtraction as they advance.
     */
    private void drawTileRange(int x1, int y1, int x2, int y2) {
        int py = (y1 << 3) % bufferHeight;
        int px0 = (x1 << 3) % bufferWidth;
        for (int iy = y1; iy <= y2; iy++) {
            int px = px0;
            for (int ix = x1; ix <= x2; ix++) {
                // Tile bytes are read unsigned, 0 to 255. Value 0 draws nothing and leaves the
                // cell as it was; value n uses tileset cell n - 1, eight cells per row. Example:
                // 11 gives cell 10, source (16, 8).
                int tile = this.tileMap[iy][ix] & 0xff;
                if (tile != 0) {
                    tile--;
                    int sx = tile % 8 << 3;
                    int sy = tile >> 3 << 3;
                    // The clip limits the whole tileset image to this 8 by 8 cell, and offsetting
                    // the image by the source position puts the wanted tile in the cell.
                    backBufferGraphics.setClip(px, py, 8, 8);
                    backBufferGraphics.drawImage(this.tileset, px - sx, py - sy, 0);
                }
                px += 8;
                if (px >= bufferWidth) {
                    px -= bufferWidth;
                }
            }
            py += 8;
            if (py >= bufferHeight) {
                py -= bufferHeight;
            }
        }
    }

    /**
     * Copies the buffer rectangle at (x, y), w by h, to the screen at (screenX, screenY) by
     * clipping and offsetting the whole buffer. While dialogue shows, the part from row 85 down is
     * cut: a piece at row 0 with height 128 keeps 85 rows, and one starting below 85 gets height
     * 0.
     */
    private static void drawClippedImage(Graphics g, int x, int y, int w, int h, int screenX, int screenY) {
        if (dialogVisible) {
            if (screenY > 85) {
                h = 0;
            } else if (screenY + h > 85) {
                h = 85 - screenY;
            }
        }
        g.setClip(screenX, screenY, w, h);
        g.drawImage(backBuffer, screenX - x, screenY - y, 0);
    }

    /**
     * Draws switches, objects, platforms, actors and bullets one map row at a time from top to
     * bottom, so things in lower rows overlap those above. Within a row the order is switches, map
     * objects, platforms, actors 0 to 2, then bullets; the scope overlay goes last.
     */
    private void drawObjects(Graphics g) {
        if (dialogVisible) {
            g.setClip(0, 0, 128, 85);
        }
        this.directGraphics = DirectUtils.getDirectGraphics(g);
        // One extra column on the left, 18 columns and 19 rows in all, so sprites from
        // neighbouring tiles that reach into view are drawn; the end values are exclusive and
        // clamped to the map size.
        this.visibleStartX = (this.camX >> 3) - 1;
        this.visibleStartY = this.camY >> 3;
        this.visibleEndX = this.visibleStartX + 16 + 2;
        this.visibleEndY = this.visibleStartY + 16 + 3;
        if (this.visibleStartX < 0) {
            this.visibleStartX = 0;
        }
        if (this.visibleStartY < 0) {
            this.visibleStartY = 0;
        }
        if (this.visibleEndX >= this.tileMap[0].length) {
            this.visibleEndX = this.tileMap[0].length;
        }
        if (this.visibleEndY >= this.tileMap.length) {
            this.visibleEndY = this.tileMap.length;
        }

        for (int y = this.visibleStartY; y < this.visibleEndY; y++) {
            for (int i = 0; i < switches.length; i++) {
                // Skips switches whose tile holds a hidden or revealed switch, which the map's
                // object sprite draws instead. Types 0 to 2 use switch sprites and 3 and 4 plate
                // sprites, and index 4 = 1 (armed) picks the armed frame.
                if (switches[i][3] == y && objectMap[switches[i][3]][switches[i][2]] != hiddenSwitch
                        && objectMap[switches[i][3]][switches[i][2]] != foundSwitch) {
                    if (switches[i][4] != 1) {
                        switch (switches[i][0]) {
                            case 0:
                            case 1:
                            case 2:
                                this.objectSprites[switchPressed].paint(this.directGraphics, (switches[i][2] << 3) - this.camX, (switches[i][3] << 3) - this.camY, 0);
                                break;
                            case 3:
                            case 4:
                                this.objectSprites[platePressed].paint(this.directGraphics, (switches[i][2] << 3) - this.camX, (switches[i][3] << 3) - this.camY, 0);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (switches[i][0]) {
                            case 0:
                            case 1:
                            case 2:
                                this.objectSprites[switchArmed].paint(this.directGraphics, (switches[i][2] << 3) - this.camX, (switches[i][3] << 3) - this.camY, 0);
                                break;
                            case 3:
                            case 4:
                                this.objectSprites[plateArmed].paint(this.directGraphics, (switches[i][2] << 3) - this.camX, (switches[i][3] << 3) - this.camY, 0);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            for (int x = this.visibleStartX; x < this.visibleEndX; x++) {
                // Values 2 to 49 have sprites; 0, 1 and values from 50 up draw nothing.
                if (objectMap[y][x] > hazardTile && objectMap[y][x] < spriteLimit) {
                    if (pushableBlock == objectMap[y][x]) {
                        // The sliding block is already stored at its destination tile, so there it
                        // is drawn from its origin tile plus the shared step offset until the move
                        // ends.
                        if (this.pushedBlock.nextTileX == x && this.pushedBlock.nextTileY == y) {
                            this.objectSprites[objectMap[y][x]].paint(this.directGraphics, (this.pushedBlock.tileX << 3) + this.pushedBlock.offsetX - this.camX, (this.pushedBlock.tileY << 3) + this.pushedBlock.offsetY - this.camY, 0);
                        } else {
                            this.objectSprites[objectMap[y][x]].paint(this.directGraphics, (x << 3) - this.camX, (y << 3) - this.camY, 0);
                        }
                    } else if (platformTile != objectMap[y][x]) {
                        this.objectSprites[objectMap[y][x]].paint(this.directGraphics, (x << 3) - this.camX, (y << 3) - this.camY, 0);
                    }
                }
            }

            for (int j = 0; j < mechanisms.length; j++) {
                // Only type 0 mechanisms have a platform sprite, drawn at its pixel position in
                // the row of its target tile.
                if (mechanisms[j][5] == y && mechanisms[j][0] == 0) {
                    this.objectSprites[platformTile].paint(this.directGraphics, mechanisms[j][2] - this.camX, mechanisms[j][3] - this.camY, 0);
                }
            }

            // An actor is drawn in the row of its destination tile, at its current tile plus step
            // offset.
            if (actor0Present && actors[0].nextTileY == y) {
                actors[0].animations[actors[0].direction][actors[0].pose].paint(this.directGraphics, (actors[0].tileX << 3) + actors[0].offsetX - this.camX, (actors[0].tileY << 3) + actors[0].offsetY - this.camY, 0);
            }
            if (actor1Present && actors[1].nextTileY == y) {
                actors[1].animations[actors[1].direction][actors[1].pose].paint(this.directGraphics, (actors[1].tileX << 3) + actors[1].offsetX - this.camX, (actors[1].tileY << 3) + actors[1].offsetY - this.camY, 0);
            }
            if (actor2Present && actors[2].nextTileY == y) {
                actors[2].animations[actors[2].direction][actors[2].pose].paint(this.directGraphics, (actors[2].tileX << 3) + actors[2].offsetX - this.camX, (actors[2].tileY << 3) + actors[2].offsetY - this.camY, 0);
            }

            for (int i = 0; i < bulletCount; i++) {
                // A bullet is drawn in its tile row, and only when its column is strictly between
                // the visible ends. Directions 2 and 3 use bulletSprites[3] and [2].
                if (this.bullets[i][1] >> 3 == y && this.bullets[i][0] >> 3 > visibleStartX && this.bullets[i][0] >> 3 < this.visibleEndX) {
                    switch (this.bullets[i][2]) {
                        case 0:
                            this.bulletSprites[0].paint(this.directGraphics, this.bullets[i][0] - this.camX, this.bullets[i][1] - this.camY, 0);
                            break;
                        case 1:
                            this.bulletSprites[1].paint(this.directGraphics, this.bullets[i][0] - this.camX, this.bullets[i][1] - this.camY, 0);
                            break;
                        case 2:
                            this.bulletSprites[3].paint(this.directGraphics, this.bullets[i][0] - this.camX, this.bullets[i][1] - this.camY, 0);
                            break;
                        case 3:
                            this.bulletSprites[2].paint(this.directGraphics, this.bullets[i][0] - this.camX, this.bullets[i][1] - this.camY, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // scope view: black out everything outside the opening around the scope
        if (currentActor == 3) {
            // With o the scope point on screen, the four rectangles leave an open square from o -
            // 64 + viewOpening to o + 64 - viewOpening on each axis. The window therefore narrows
            // from 128 pixels at viewOpening 0 to 68 at 30. The 384-pixel lengths cover the screen
            // wherever the scope is.
            g.setColor(0x000000);
            g.fillRect(-128 + actors[3].offsetX - this.camX - 64, -128 + actors[3].viewOpening + actors[3].offsetY - this.camY - 64, 384, 128);
            g.fillRect(-128 + actors[3].offsetX - this.camX - 64, 128 - actors[3].viewOpening + actors[3].offsetY - this.camY - 64, 384, 128);
            g.fillRect(-128 + actors[3].viewOpening + actors[3].offsetX - this.camX - 64, -128 + actors[3].offsetY - this.camY - 64, 128, 384);
            g.fillRect(128 - actors[3].viewOpening + actors[3].offsetX - this.camX - 64, -128 + actors[3].offsetY - this.camY - 64, 128, 384);
            actors[3].animations[actors[3].direction][0].paint(this.directGraphics, actors[3].offsetX - this.camX, actors[3].offsetY - this.camY, 0);
        }
    }

    /**
     * Draws the dialogue box over screen rows 85 to 127, framed like the help page. Each line is
     * drawn in black one pixel down and right, then in yellow, giving a shadow. It reads lines
     * dialogLine and dialogLine + 1, which the even line count from loadDialog provides.
     */
    private void drawDialogBox(Graphics g) {
        g.setClip(0, 0, 128, 128);
        int left = 0;
        int top = 85;
        int width = 128;
        int height = 43;
        g.setColor(0x3F1D01);
        g.fillRect(0, 85, 128, 43);
        g.setColor(0xFFFF00);
        width--;
        height--;
        g.drawRect(0, 85, 127, 42);
        for (int t = 0; t < 2; t++) {
            left++;
            top++;
            width -= 2;
            height -= 2;
            g.drawLine(left, top, left, top + 8);
            g.drawLine(left, top, left + 8, top);
            g.drawLine(left + width, top, left + width, top + 8);
            g.drawLine(left + width, top, left + width - 8, top);
            g.drawLine(left, top + height, left + 8, top + height);
            g.drawLine(left, top + height, left, top + height - 8);
            g.drawLine(left + width, top + height, left + width, top + height - 8);
            g.drawLine(left + width, top + height, left + width - 8, top + height);
        }
        g.setColor(0x000000);
        g.drawString(dialogLines[dialogLine], 5, 90, 0);
        g.drawString(dialogLines[dialogLine + 1], 5, 110, 0);
        g.setColor(0xFFE345);
        g.drawString(dialogLines[dialogLine], 4, 89, 0);
        g.drawString(dialogLines[dialogLine + 1], 4, 109, 0);
    }

    /**
     * Advances the level. Past level 9 it saves level 8, reloads the title map, rebuilds the main
     * menu and returns to it, so Continue later starts level 8. Otherwise it saves the new level
     * and loads it through state 15 with 5 loading steps.
     */
    private void nextLevel() {
        level++;
        if (level >= 10) {
            bulletCount = 0;
            state = 17;
            level = 8;
            saveProgress();
            try {
                titleImage = Image.createImage("/2.png");
            } catch (IOException e) {
            }
            loadMap("/0.m8");
            redrawAll = true;
            dialogVisible = false;
            if (menuState == null) {
                menuState = new int[2];
            }
            if (menuItems == null) {
                menuItems = new String[5];
            }
            menuItems[0] = "Begin";
            if (Sound.enabled) {
                menuItems[1] = "Sound" + soundOnLabel;
            } else {
                menuItems[1] = "Sound" + soundOffLabel;
            }
            menuItems[2] = "Help";
            menuItems[3] = "About";
            menuItems[4] = "Quit";
            Sound.play();
            state = 10;
            returnState = 10;
            return;
        }
        bulletCount = 0;
        loadProgress = 0;
        loadTotal = 5;
        saveProgress();
        state = 15;
    }

    /**
     * Strict inside test with all four bounds excluded: inRect(0, 25, 7, 30, x, y) holds for x
     * 1..6 and y 26..29. A bound of -1 lets row or column 0 count.
     */
    private static boolean inRect(int x1, int y1, int x2, int y2, int x, int y) {
        if (x > x1 && x < x2 && y > y1 && y < y2) {
            return true;
        }
        return false;
    }

    /**
     * Story trigger for one actor and one dialogue part. Entering the rectangle's strict interior
     * opens that dialogue once and sets the actor's triggered flag. The flag clears only when the
     * actor stands on the rectangle's border, bounds included, which a one-tile step out of the
     * interior always lands on. loadMap also resets every flag.
     */
    private void checkTrigger(int role, int part, int x1, int y1, int x2, int y2) {
        if (inRect(x1, y1, x2, y2, actors[role].tileX, actors[role].tileY)) {
            if (!actors[role].triggered) {
                actors[role].triggered = true;
                loadDialog(level, part);
                state = 18;
                return;
            }
        } else {
            int x = actors[role].tileX;
            int y = actors[role].tileY;
            // standing on the border of the area re-arms the trigger
            if ((x == x1 && y >= y1 && y <= y2) || (x == x2 && y >= y1 && y <= y2)
                    || (y == y1 && x >= x1 && x <= x2) || (y == y2 && x >= x1 && x <= x2)) {
                actors[role].triggered = false;
            }
        }
    }

    /**
     * Splits a help page into helpLines: '|' ends a line, and a line reaching 108 pixels is cut at
     * the nearest space to the left. One pass counts lines and a second fills them with the same
     * rules, stopping if the array is full. Two passes then move leading punctuation up a line and
     * pull a split word down.
     */
    private void loadHelpText(int page) {
        Font pf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String content = "";
        switch (page) {
            case 0:
                content = "Game Help| Take advantage of every person's different abilities, help each others, conquer all the difficulties on the way to the end of level.|";
                break;
            case 1:
                content = "Journey to West| version|1.0.0|Northwind Studio Copyright (c) 2008 |";
                break;
            default:
                break;
        }
        int lineCnt = 0;
        int start = 0;
        for (int i = 0; i < content.length(); i++) {
            int end = i;
            if (content.charAt(i) == '|') {
                lineCnt++;
                start = i + 1;
            } else if (pf.stringWidth(content.substring(start, end)) >= 108) {
                for (; content.charAt(i) != ' '; i--) {
                }
                // A width cut keeps the space at the start of the next line, while a '|' is
                // skipped.
                start = i;
                lineCnt++;
            }
        }
        this.helpLines = null;
        System.gc();
        this.helpLines = new String[lineCnt];
        // Leaves the dialogue cue table empty.
        cameraCues = new byte[0][3];
        // Slots from 1 start as empty strings; slot 0 is written at the first break of the fill
        // pass.
        for (int i = 1; i < this.helpLines.length; i++) {
            this.helpLines[i] = "";
        }
        int l = 0;
        int offset = 0;
        for (int i = 0; i < content.length(); i++) {
            if (content.charAt(i) == '|') {
                if (l >= this.helpLines.length) {
                    break;
                }
                this.helpLines[l] = content.substring(offset, i);
                l++;
                offset = i + 1;
            } else if (pf.stringWidth(content.substring(offset, i)) >= 108) {
                for (; content.charAt(i) != ' '; i--) {
                }
                if (l >= this.helpLines.length) {
                    break;
                }
                this.helpLines[l] = content.substring(offset, i);
                offset = i;
                l++;
            }
        }
        System.gc();
        // punctuation at the start of a line moves to the end of the previous one
        for (int i = 1; i < this.helpLines.length; i++) {
            String punctuation = ",.\uff0c\u3002\uff1f?\uff0c:\uff1a!\uff01";
            if (this.helpLines[i].length() != 0) {
                if (this.helpLines[i].length() == 1) {
                    if (containsStr(punctuation, this.helpLines[i].substring(0, 1))) {
                        this.helpLines[i - 1] = this.helpLines[i - 1] + this.helpLines[i].substring(0, 1);
                        this.helpLines[i] = this.helpLines[i].substring(1, this.helpLines[i].length());
                    }
                } else if (containsStr(punctuation, this.helpLines[i].substring(0, 1))) {
                    this.helpLines[i - 1] = this.helpLines[i - 1] + this.helpLines[i].substring(0, 1);
                    this.helpLines[i] = this.helpLines[i].substring(1, this.helpLines[i].length());
                    if (containsStr(punctuation, this.helpLines[i].substring(1, 2))) {
                        this.helpLines[i - 1] = this.helpLines[i - 1] + this.helpLines[i].substring(0, 1);
                        this.helpLines[i] = this.helpLines[i].substring(1, this.helpLines[i].length());
                    }
                }
            }
        }
        // a word split across two lines moves wholly to the next line
        String letters = "abcdefghijklmnopqrstuvwxyzABCDEFTHIJKLMNOPQRSTUVWXYZ";
        // Example: "the wor" followed by "ld here" become "the" and " world here"; the cut is at
        // the previous line's last space, which moves with the fragment.
        for (int i = 1; i < this.helpLines.length; i++) {
            int spacePosition;
            if (this.helpLines[i - 1] != "" && this.helpLines[i - 1] != null && this.helpLines[i] != "" && this.helpLines[i] != null
                    && this.helpLines[i - 1].length() >= 1
                    && containsStr(letters, this.helpLines[i - 1].substring(this.helpLines[i - 1].length() - 1, this.helpLines[i - 1].length()))
                    && containsStr(letters, this.helpLines[i].substring(0, 1))
                    && (spacePosition = lastIndexOfText(this.helpLines[i - 1], " ")) != -1) {
                this.helpLines[i] = this.helpLines[i - 1].substring(spacePosition, this.helpLines[i - 1].length()) + this.helpLines[i];
                this.helpLines[i - 1] = this.helpLines[i - 1].substring(0, spacePosition);
            }
        }
        System.gc();
    }

    /**
     * Builds dialogLines and cameraCues for one dialogue part; mode is the level, and mode 0 gives
     * the help texts with the box hidden. Lines end at '|' or where they reach 108 pixels, cut at
     * a space, and each '|' closes a two-line page, padding it with an empty line if needed. A '|'
     * followed by "&xxx,yyy" with three-digit tile coordinates adds a camera cue for the page that
     * follows. As in loadHelpText, it counts first, allocates, then fills.
     */
    private void loadDialog(int mode, int part) {
        try {
            String dialogueContent = "";
            // Resets paging and the cue position and marks the box for repainting, so every call
            // starts a fresh dialogue.
            dialogLine = 0;
            cueIndex = 0;
            dialogDirty = true;
            dialogVisible = true;
            switch (mode) {
                case 0:
                    dialogVisible = false;
                    switch (part) {
                        case 0:
                            dialogueContent = "Game Help| Take advangtage of every person's different abilities, help each others, conquer all the difficulties on the way to the level end.|";
                            break;
                        case 1:
                            dialogueContent = "Journey to West| version|1.0.0|Northwind Studio Copyright (c) 2008 |";
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (part) {
                        case 0:
                            dialogueContent = "Goofy:What happened? Where are all our hens? | Mickey: Have you counted them? | Donald: Gaga\u2026Do we have to? There is none now! | Goofy:Who on earth have done this?| Donald: It must be the weasels, they are famous for stealing hens to eat. | Mickey: We can't sit still waiting for death, we must find the weasels.| Goofy: The weasels often hide in the back forest! | All right, let's go!|";
                            break;
                        case 1:
                            dialogueContent = loadText(24);
                            break;
                        case 2:
                            dialogueContent = loadText(25);
                            break;
                        case 3:
                            dialogueContent = loadText(26);
                            break;
                        case 4:
                            dialogueContent = "Here is a hole. Let's go inside and have a look! It must be the  weasels' hole\u2026 | Ohh, what's this\u2026? It likes some kind of sound\u2026| I am the MONKEY KING\u2026 In the Tang Period, we followed our overman to the west to fetch the lection, save all the persons in the world. Now five hundred years have passed, you three good friends have found this. You are the selected men by the god. You must have a journey to the west, a beautiful place. There used to be the happiest park in the world. But later, people don't trust each other, and there is no joy in the park! You must get the lost friendships between people back. There will be hundreds of difficulties on the way, you three must conquer them shoulder to shoulder. First accomplish your personal test! Let's start off, my dear friends.|";
                            break;
                        case 5:
                            dialogueContent = loadText(28);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (part) {
                        case 0:
                            dialogueContent = loadText(29);
                            break;
                        case 1:
                            dialogueContent = loadText(30);
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (part) {
                        case 0:
                            dialogueContent = loadText(31);
                            break;
                        case 1:
                            dialogueContent = loadText(32);
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (part) {
                        case 0:
                            dialogueContent = loadText(33);
                            break;
                        case 1:
                            dialogueContent = loadText(34);
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (part) {
                        case 0:
                            dialogueContent = loadText(35);
                            break;
                        case 1:
                            dialogueContent = loadText(36);
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (part) {
                        case 0:
                            dialogueContent = loadText(37);
                            break;
                        case 1:
                            dialogueContent = loadText(38);
                            break;
                        case 2:
                            dialogueContent = "Mickey: It is not good, cannot walk, exits together with Donald! |";
                            break;
                        case 3:
                            dialogueContent = "Donald: It is not good, cannot walk, exits together with Mickey! |";
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    switch (part) {
                        case 0:
                            dialogueContent = loadText(41);
                            break;
                        case 1:
                            dialogueContent = loadText(42);
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    switch (part) {
                        case 0:
                            dialogueContent = loadText(43);
                            break;
                        case 1:
                            dialogueContent = loadText(44);
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                    switch (part) {
                        case 0:
                            dialogueContent = loadText(45);
                            break;
                        case 1:
                            dialogueContent = loadText(46);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            // lines are separated by '|'; "&xxx,yyy" after a separator is a camera cue
            int lineCnt = 0;
            int cueCnt = 0;
            int l = 0;
            if (dialogueContent.charAt(0) == '|') {
                l = 1;
                if (dialogueContent.charAt(1) == '&') {
                    cueCnt++;
                    l = 9;
                }
            }
            for (int i = l; i < dialogueContent.length(); i++) {
                // A '|' counts one line, plus a padding line when the page would be left half
                // full; a cue right after it is skipped by advancing 9 characters. Reading past
                // the end of the string is caught.
                if (dialogueContent.charAt(i) == '|' && dialogueContent.substring(l, i).length() > 1) {
                    lineCnt++;
                    l = i + 1;
                    if (lineCnt % 2 == 1) {
                        l = i + 1;
                        lineCnt++;
                    }
                    try {
                        if (dialogueContent.charAt(i + 1) == '&') {
                            i += 9;
                            l = i;
                            cueCnt++;
                        }
                    } catch (Exception ex) {
                        repaint();
                    }
                } else if (font.stringWidth(dialogueContent.substring(l, i)) >= 108 && dialogueContent.substring(l, i).length() > 1) {
                    for (; dialogueContent.charAt(i) != ' '; i--) {
                    }
                    l = i;
                    lineCnt++;
                }
            }
            // Rounds up to whole pages, so drawDialogBox can always read dialogLine + 1.
            if (lineCnt % 2 == 1) {
                lineCnt++;
            }
            this.dialogLines = null;
            System.gc();
            this.dialogLines = new String[lineCnt];
            // One cue row per "&" found: line index, tile x, tile y.
            cameraCues = new byte[cueCnt][3];
            for (int i = 1; i < this.dialogLines.length; i++) {
                this.dialogLines[i] = "";
            }
            l = 0;
            int k = 0;
            int offset = 0;
            if (dialogueContent.charAt(0) == '|') {
                offset = 1;
                if (dialogueContent.charAt(1) == '&') {
                    cameraCues[0][0] = 0;
                    // Coordinates come from fixed positions: '&' at 1, x at 2..4, a separator at
                    // 5, y at 6..8; "|&012,030" gives tile (12, 30). They are stored as bytes, so
                    // only 0..127 read back unchanged.
                    cameraCues[0][1] = (byte) Integer.parseInt(dialogueContent.substring(2, 5));
                    cameraCues[0][2] = (byte) Integer.parseInt(dialogueContent.substring(6, 9));
                    k++;
                    offset = 9;
                }
            }
            for (int i = offset; i < dialogueContent.length(); i++) {
                if (dialogueContent.charAt(i) == '|') {
                    if (l >= this.dialogLines.length) {
                        break;
                    }
                    this.dialogLines[l] = dialogueContent.substring(offset, i);
                    l++;
                    offset = i + 1;
                    // Pads the page: when a '|' leaves one line on the page, the second becomes
                    // empty. Example: "Hello there|Go on|" gives "Hello there", "", "Go on", "".
                    if (l % 2 == 1) {
                        this.dialogLines[l] = "";
                        offset = i + 1;
                        l++;
                    }
                    try {
                        if (dialogueContent.charAt(i + 1) == '&') {
                            // The cue stores the index of the first line of the page that follows,
                            // which state 18 matches against both lines of the page on screen.
                            cameraCues[k][0] = (byte) l;
                            cameraCues[k][1] = (byte) Integer.parseInt(dialogueContent.substring(i + 2, i + 5));
                            cameraCues[k][2] = (byte) Integer.parseInt(dialogueContent.substring(i + 6, i + 9));
                            // Skips the cue; offset now points at the first character of the next
                            // line, and substring from offset still includes it after the loop's
                            // increment.
                            i += 9;
                            offset = i;
                            k++;
                        }
                    } catch (Exception ex) {
                        repaint();
                    }
                } else if (font.stringWidth(dialogueContent.substring(offset, i)) >= 108) {
                    for (; dialogueContent.charAt(i) != ' '; i--) {
                    }
                    if (l >= this.dialogLines.length) {
                        break;
                    }
                    this.dialogLines[l] = dialogueContent.substring(offset, i);
                    // The space at the cut becomes the first character of the next line.
                    offset = i;
                    l++;
                }
            }
            System.gc();
            // punctuation at the start of a line moves to the end of the previous one
            for (int i = 1; i < this.dialogLines.length; i++) {
                String punctuation = ",.\uff0c\u3002\uff1f?\uff0c:\uff1a!\uff01";
                if (this.dialogLines[i].length() != 0) {
                    if (this.dialogLines[i].length() == 1) {
                        if (containsStr(punctuation, this.dialogLines[i].substring(0, 1))) {
                            this.dialogLines[i - 1] = this.dialogLines[i - 1] + this.dialogLines[i].substring(0, 1);
                            this.dialogLines[i] = this.dialogLines[i].substring(1, this.dialogLines[i].length());
                        }
                    } else if (containsStr(punctuation, this.dialogLines[i].substring(0, 1))) {
                        this.dialogLines[i - 1] = this.dialogLines[i - 1] + this.dialogLines[i].substring(0, 1);
                        this.dialogLines[i] = this.dialogLines[i].substring(1, this.dialogLines[i].length());
                        if (containsStr(punctuation, this.dialogLines[i].substring(1, 2))) {
                            this.dialogLines[i - 1] = this.dialogLines[i - 1] + this.dialogLines[i].substring(0, 1);
                            this.dialogLines[i] = this.dialogLines[i].substring(1, this.dialogLines[i].length());
                        }
                    }
                }
            }
            // a word split across two lines moves wholly to the next line
            String letters = "abcdefghijklmnopqrstuvwxyzABCDEFTHIJKLMNOPQRSTUVWXYZ";
            for (int i = 1; i < this.dialogLines.length; i++) {
                int spacePosition;
                // Same word-joining pass as in loadHelpText: a line ending in a letter followed by
                // one starting with a letter hands over everything from its last space onward.
                if (this.dialogLines[i - 1] != "" && this.dialogLines[i - 1] != null && this.dialogLines[i] != "" && this.dialogLines[i] != null
                        && this.dialogLines[i - 1].length() >= 1
                        && containsStr(letters, this.dialogLines[i - 1].substring(this.dialogLines[i - 1].length() - 1, this.dialogLines[i - 1].length()))
                        && containsStr(letters, this.dialogLines[i].substring(0, 1))
                        && (spacePosition = lastIndexOfText(this.dialogLines[i - 1], " ")) != -1) {
                    this.dialogLines[i] = this.dialogLines[i - 1].substring(spacePosition, this.dialogLines[i - 1].length()) + this.dialogLines[i];
                    this.dialogLines[i - 1] = this.dialogLines[i - 1].substring(0, spacePosition);
                }
            }
            System.gc();
        } catch (Exception ex) {
            repaint();
        }
    }

    /**
     * True when the one-character string equals some character of characters; a longer or empty
     * string never matches.
     */
    private static boolean containsStr(String characters, String character) {
        for (int i = 0; i < characters.length(); i++) {
            if (character.equals(characters.substring(i, i + 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the last index where value occurs, or -1 if it does not occur: indexOf(value, i)
     * keeps succeeding until i passes the last occurrence. For "ab c d" and " ", i stops at 5 and
     * 4 is returned.
     */
    private static int lastIndexOfText(String str, String value) {
        int i;
        for (i = 0; str.indexOf(value, i) != -1; i++) {
        }
        return i - 1;
    }

    /**
     * Collision test for a tile. Outside the map, or with no map loaded, it is blocked. A present
     * actor on the tile blocks, tested by the actor's tile and not nextTile. Otherwise an object
     * value above 6 blocks while solidTiles is on; the background tileMap plays no part.
     */
    private boolean isBlocked(int x, int y) {
        if (objectMap == null) {
            return true;
        }
        if (x >= 0 && y >= 0 && x < objectMap[0].length && y < objectMap.length) {
            if (actor0Present && actors[0].tileX == x && actors[0].tileY == y) {
                return true;
            }
            if (actor1Present && actors[1].tileX == x && actors[1].tileY == y) {
                return true;
            }
            if (actor2Present && actors[2].tileX == x && actors[2].tileY == y) {
                return true;
            }
            if (solidTiles) {
                if (objectMap[y][x] > 6) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Scope bounds: columns 2 to width - 2 and rows 2 to height - 2 are allowed, so a 20-column
     * map allows 2..18.
     */
    private boolean isOutOfBounds(int x, int y) {
        if (objectMap == null) {
            return true;
        }
        if (x >= 2 && y >= 2 && x < objectMap[0].length - 1 && y < objectMap.length - 1) {
            return false;
        }
        return true;
    }

    /**
     * Advances a step begun by startStep by x, y pixels (±2). When an offset reaches ±8 the move
     * commits: switches are released and pressed, the tile becomes nextTile, offsets reset, and
     * the block record is cleared. A step therefore takes four frames: 2 pixels from startStep,
     * then 4, 6 and 8.
     */
    private void continueStep(int x, int y) {
        actors[currentActor].animations[actors[currentActor].direction][actors[currentActor].pose].advance();
        actors[currentActor].offsetX += x;
        actors[currentActor].offsetY += y;
        if (actors[currentActor].offsetX <= -8 || actors[currentActor].offsetX >= 8
                || actors[currentActor].offsetY <= -8 || actors[currentActor].offsetY >= 8) {
            // When pushing (pose not 3), the block's switches update before the actor's; when
            // pulling, after. In both cases the tile handed between block and actor is released by
            // one and then pressed by the other, so a switch there ends pressed. Blocks press with
            // mode 1, actors with mode 0.
            if ((pushedBlock.tileX != 0 || pushedBlock.tileY != 0) && actors[currentActor].pose != 3) {
                releaseSwitch(pushedBlock.tileX, pushedBlock.tileY, 1);
                pressSwitch(pushedBlock.nextTileX, pushedBlock.nextTileY, 1);
            }
            releaseSwitch(actors[currentActor].tileX, actors[currentActor].tileY, 0);
            pressSwitch(actors[currentActor].nextTileX, actors[currentActor].nextTileY, 0);
            if ((pushedBlock.tileX != 0 || pushedBlock.tileY != 0) && actors[currentActor].pose == 3) {
                releaseSwitch(pushedBlock.tileX, pushedBlock.tileY, 1);
                pressSwitch(pushedBlock.nextTileX, pushedBlock.nextTileY, 1);
            }
            actors[currentActor].offsetY = 0;
            actors[currentActor].offsetX = 0;
            actors[currentActor].tileY = actors[currentActor].nextTileY;
            actors[currentActor].tileX = actors[currentActor].nextTileX;
            // Zeroing tileX and tileY marks that no block is moving.
            pushedBlock.tileX = 0;
            pushedBlock.tileY = 0;
            pushedBlock.nextTileX = 0;
            pushedBlock.nextTileY = 0;
        }
        // While a block moves it copies the actor's offset, so both slide together.
        if (pushedBlock.tileX != 0 || pushedBlock.tileY != 0) {
            pushedBlock.offsetX = actors[currentActor].offsetX;
            pushedBlock.offsetY = actors[currentActor].offsetY;
        }
    }

    /**
     * Begins a one-tile step: nextTile moves by x / 2 and y / 2 (±1), the offset starts at 2
     * pixels, and facing and pose update. Actors 1 and 2 then try to push a block out of the
     * target tile, and the step is cancelled if the target is still blocked. Last, actor 1, if
     * holding, pulls the block when stepping away from it.
     */
    private void startStep(int x, int y, int direction) {
        actors[currentActor].animations[actors[currentActor].direction][1].advance();
        actors[currentActor].nextTileX += x / 2;
        actors[currentActor].nextTileY += y / 2;
        actors[currentActor].offsetX += x;
        actors[currentActor].offsetY += y;
        // An actor holding a block keeps facing it when stepping straight away, so the pull code
        // below sees direction opposite to facing; any other turn drops the grip.
        if (!actors[currentActor].holding) {
            actors[currentActor].direction = (byte) direction;
            actors[currentActor].pose = 1;
        } else if (actors[currentActor].direction != direction) {
            switch (actors[currentActor].direction) {
                case 0:
                    if (direction != 1) {
                        actors[currentActor].holding = false;
                        actors[currentActor].direction = (byte) direction;
                        actors[currentActor].pose = 1;
                    }
                    break;
                case 1:
                    if (direction != 0) {
                        actors[currentActor].holding = false;
                        actors[currentActor].direction = (byte) direction;
                        actors[currentActor].pose = 1;
                    }
                    break;
                case 2:
                    if (direction != 3) {
                        actors[currentActor].holding = false;
                        actors[currentActor].direction = (byte) direction;
                        actors[currentActor].pose = 1;
                    }
                    break;
                case 3:
                    if (direction != 2) {
                        actors[currentActor].holding = false;
                        actors[currentActor].direction = (byte) direction;
                        actors[currentActor].pose = 1;
                    }
                    break;
                default:
                    break;
            }
        }

        // actors 1 and 2 push a block standing in their way
        if ((currentActor == 2 || currentActor == 1)
                && (actors[currentActor].nextTileY >= 0 && actors[currentActor].nextTileY < objectMap.length
                && actors[currentActor].nextTileX >= 0 && actors[currentActor].nextTileX < objectMap[0].length)
                && objectMap[actors[currentActor].nextTileY][actors[currentActor].nextTileX] == pushableBlock) {
            // Actor 2 only pushes, while actor 1 also grabs. The push writes the block one tile
            // further in the facing direction if that tile is free, clears the old tile, and
            // records the move in pushedBlock. This runs before the blocked test, so a successful
            // push frees the target and the step proceeds, while a failed push leaves the step to
            // be cancelled.
            if (currentActor == 2) {
                actors[currentActor].pose = 2;
            } else if (currentActor == 1) {
                actors[currentActor].pose = 2;
                actors[currentActor].holding = true;
            }
            switch (actors[currentActor].direction) {
                case 0:
                    if (actors[currentActor].nextTileY - 1 >= 0 && actors[currentActor].nextTileY - 1 < objectMap.length
                            && actors[currentActor].nextTileX >= 0 && actors[currentActor].nextTileX < objectMap[0].length
                            && !isBlocked(actors[currentActor].nextTileX, actors[currentActor].nextTileY - 1)) {
                        objectMap[actors[currentActor].nextTileY - 1][actors[currentActor].nextTileX] = pushableBlock;
                        pushedBlock.nextTileX = actors[currentActor].nextTileX;
                        pushedBlock.nextTileY = actors[currentActor].nextTileY - 1;
                        pushedBlock.offsetX = 0;
                        // The ±1 offset starts the block one pixel along; continueStep then
                        // replaces it with the actor's offset each frame.
                        pushedBlock.offsetY = -1;
                        objectMap[actors[currentActor].nextTileY][actors[currentActor].nextTileX] = emptyTile;
                        pushedBlock.tileX = actors[currentActor].nextTileX;
                        pushedBlock.tileY = actors[currentActor].nextTileY;
                    }
                    break;
                case 1:
                    if (actors[currentActor].nextTileY + 1 >= 0 && actors[currentActor].nextTileY + 1 < objectMap.length
                            && actors[currentActor].nextTileX >= 0 && actors[currentActor].nextTileX < objectMap[0].length
                            && !isBlocked(actors[currentActor].nextTileX, actors[currentActor].nextTileY + 1)) {
                        objectMap[actors[currentActor].nextTileY + 1][actors[currentActor].nextTileX] = pushableBlock;
                        pushedBlock.nextTileX = actors[currentActor].nextTileX;
                        pushedBlock.nextTileY = actors[currentActor].nextTileY + 1;
                        pushedBlock.offsetX = 0;
                        pushedBlock.offsetY = 1;
                        objectMap[actors[currentActor].nextTileY][actors[currentActor].nextTileX] = emptyTile;
                        pushedBlock.tileX = actors[currentActor].nextTileX;
                        pushedBlock.tileY = actors[currentActor].nextTileY;
                    }
                    break;
                case 2:
                    if (actors[currentActor].nextTileY >= 0 && actors[currentActor].nextTileY < objectMap.length
                            && actors[currentActor].nextTileX - 1 >= 0 && actors[currentActor].nextTileX - 1 < objectMap[0].length
                            && !isBlocked(actors[currentActor].nextTileX - 1, actors[currentActor].nextTileY)) {
                        objectMap[actors[currentActor].nextTileY][actors[currentActor].nextTileX - 1] = pushableBlock;
                        pushedBlock.nextTileX = actors[currentActor].nextTileX - 1;
                        pushedBlock.nextTileY = actors[currentActor].nextTileY;
                        pushedBlock.offsetX = -1;
                        pushedBlock.offsetY = 0;
                        objectMap[actors[currentActor].nextTileY][actors[currentActor].nextTileX] = emptyTile;
                        pushedBlock.tileX = actors[currentActor].nextTileX;
                        pushedBlock.tileY = actors[currentActor].nextTileY;
                    }
                    break;
                case 3:
                    if (actors[currentActor].nextTileY >= 0 && actors[currentActor].nextTileY < objectMap.length
                            && actors[currentActor].nextTileX + 1 >= 0 && actors[currentActor].nextTileX + 1 < objectMap[0].length
                            && !isBlocked(actors[currentActor].nextTileX + 1, actors[currentActor].nextTileY)) {
                        objectMap[actors[currentActor].nextTileY][actors[currentActor].nextTileX + 1] = pushableBlock;
                        pushedBlock.nextTileX = actors[currentActor].nextTileX + 1;
                        pushedBlock.nextTileY = actors[currentActor].nextTileY;
                        pushedBlock.offsetX = 1;
                        pushedBlock.offsetY = 0;
                        objectMap[actors[currentActor].nextTileY][actors[currentActor].nextTileX] = emptyTile;
                        pushedBlock.tileX = actors[currentActor].nextTileX;
                        pushedBlock.tileY = actors[currentActor].nextTileY;
                    }
                    break;
                default:
                    objectMap[actors[currentActor].nextTileY][actors[currentActor].nextTileX] = emptyTile;
                    pushedBlock.tileX = actors[currentActor].nextTileX;
                    pushedBlock.tileY = actors[currentActor].nextTileY;
                    break;
            }
        }

        // A target still blocked (wall, actor, unmoved block or map edge) cancels the step: the
        // actor turns to face that way and stays put.
        if (isBlocked(actors[currentActor].nextTileX, actors[currentActor].nextTileY)) {
            actors[currentActor].direction = (byte) direction;
            actors[currentActor].pose = 0;
            actors[currentActor].nextTileX = actors[currentActor].tileX;
            actors[currentActor].nextTileY = actors[currentActor].tileY;
            actors[currentActor].offsetX = 0;
            actors[currentActor].offsetY = 0;
            return;
        }

        // actor 1 holding a block pulls it when walking away from it
        if (currentActor == 1 && actors[currentActor].holding) {
            // Facing down (1) and stepping up (0): the block below moves into the actor's current
            // tile, recorded as going from there to here with an upward offset, and pose 3 is the
            // pull pose. Stepping sideways drops the grip. The other three directions mirror this.
            switch (direction) {
                case 0:
                    switch (actors[currentActor].direction) {
                        case 1:
                            actors[currentActor].pose = 3;
                            objectMap[actors[currentActor].tileY + 1][actors[currentActor].tileX] = emptyTile;
                            objectMap[actors[currentActor].tileY][actors[currentActor].tileX] = pushableBlock;
                            pushedBlock.nextTileX = actors[currentActor].tileX;
                            pushedBlock.nextTileY = actors[currentActor].tileY;
                            pushedBlock.tileX = pushedBlock.nextTileX;
                            pushedBlock.tileY = pushedBlock.nextTileY + 1;
                            pushedBlock.offsetX = 0;
                            pushedBlock.offsetY = -1;
                            break;
                        case 2:
                        case 3:
                            actors[currentActor].pose = 1;
                            actors[currentActor].direction = 0;
                            actors[currentActor].holding = false;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (actors[currentActor].direction) {
                        case 0:
                            actors[currentActor].pose = 3;
                            objectMap[actors[currentActor].tileY - 1][actors[currentActor].tileX] = emptyTile;
                            objectMap[actors[currentActor].tileY][actors[currentActor].tileX] = pushableBlock;
                            pushedBlock.nextTileX = actors[currentActor].tileX;
                            pushedBlock.nextTileY = actors[currentActor].tileY;
                            pushedBlock.tileX = pushedBlock.nextTileX;
                            pushedBlock.tileY = pushedBlock.nextTileY - 1;
                            pushedBlock.offsetX = 0;
                            pushedBlock.offsetY = 1;
                            break;
                        case 2:
                        case 3:
                            actors[currentActor].pose = 1;
                            actors[currentActor].direction = 1;
                            actors[currentActor].holding = false;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (actors[currentActor].direction) {
                        case 0:
                        case 1:
                            actors[currentActor].pose = 1;
                            actors[currentActor].direction = 2;
                            actors[currentActor].holding = false;
                            break;
                        case 3:
                            actors[currentActor].pose = 3;
                            objectMap[actors[currentActor].tileY][actors[currentActor].tileX + 1] = emptyTile;
                            objectMap[actors[currentActor].tileY][actors[currentActor].tileX] = pushableBlock;
                            pushedBlock.nextTileX = actors[currentActor].tileX;
                            pushedBlock.nextTileY = actors[currentActor].tileY;
                            pushedBlock.tileX = pushedBlock.nextTileX + 1;
                            pushedBlock.tileY = pushedBlock.nextTileY;
                            pushedBlock.offsetX = -1;
                            pushedBlock.offsetY = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (actors[currentActor].direction) {
                        case 0:
                        case 1:
                            actors[currentActor].pose = 1;
                            actors[currentActor].direction = 3;
                            actors[currentActor].holding = false;
                            break;
                        case 2:
                            actors[currentActor].pose = 3;
                            objectMap[actors[currentActor].tileY][actors[currentActor].tileX - 1] = emptyTile;
                            objectMap[actors[currentActor].tileY][actors[currentActor].tileX] = pushableBlock;
                            pushedBlock.nextTileX = actors[currentActor].tileX;
                            pushedBlock.nextTileY = actors[currentActor].tileY;
                            pushedBlock.tileX = pushedBlock.nextTileX - 1;
                            pushedBlock.tileY = pushedBlock.nextTileY;
                            pushedBlock.offsetX = 1;
                            pushedBlock.offsetY = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores level as one byte in record 1 of store JTW, adding the record when the store is
     * empty. Failures are ignored; when opening failed, rs is null and the close in finally throws
     * into its empty catch.
     */
    private void saveProgress() {
        RecordStore rs = null;
        byte[] data = new byte[1];
        data[0] = (byte) level;
        try {
            rs = RecordStore.openRecordStore("JTW", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Applies a press to the first switch on tile (x, y); mode 1 means a block, 0 an actor or the
     * scope. Type 0 and already pressed switches (index 4 not 1) ignore it. Types 1 and 2 react to
     * any press, and type 2 then becomes type 0, staying pressed for good. Plates 3 and 4 react
     * only to blocks. A switch that reacts disarms and calls deactivatePlatform for its mechanism.
     */
    private void pressSwitch(int x, int y, int mode) {
        for (int i = 0; i < switches.length; i++) {
            if (x == switches[i][2] && y == switches[i][3]) {
                if (switches[i][0] == 0) {
                    return;
                }
                if (switches[i][4] != 1) {
                    return;
                }
                switch (switches[i][0]) {
                    case 1:
                        deactivatePlatform(switches[i][1]);
                        switches[i][4] = 0;
                        return;
                    case 2:
                        switches[i][0] = 0;
                        switches[i][4] = 0;
                        deactivatePlatform(switches[i][1]);
                        return;
                    case 3:
                        if (mode == 1) {
                            switches[i][4] = 0;
                            deactivatePlatform(switches[i][1]);
                            return;
                        }
                        break;
                    case 4:
                        if (mode == 1) {
                            switches[i][4] = 0;
                            deactivatePlatform(switches[i][1]);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Undoes a press when something leaves tile (x, y): only type 1 (any mover) and type 3 (blocks
     * only) re-arm and call activatePlatform, so types 2 and 4 stay pressed after their first
     * press.
     */
    private void releaseSwitch(int x, int y, int mode) {
        for (int i = 0; i < switches.length; i++) {
            if (x == switches[i][2] && y == switches[i][3]) {
                if (switches[i][0] != 1 && switches[i][0] != 3) {
                    return;
                }
                if (switches[i][4] == 1) {
                    return;
                }
                switch (switches[i][0]) {
                    case 1:
                    case 2:
                        switches[i][4] = 1;
                        activatePlatform(switches[i][1]);
                        return;
                    case 3:
                        if (mode == 1) {
                            switches[i][4] = 1;
                            activatePlatform(switches[i][1]);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Counts one pressed switch against a mechanism: index 1 goes down, and when it reaches 0 the
     * mechanism is disabled (index 6 = 1). For a platform the target tile also shifts one tile in
     * direction index 7 (0 up, 1 down, 2 left, 3 right), which updateGame then moves toward.
     * Example: counter 2 needs two pressed switches; the first only lowers it to 1.
     */
    private void deactivatePlatform(int id) {
        mechanisms[id][1]--;
        if (mechanisms[id][1] <= 0 && mechanisms[id][6] != 1) {
            switch (mechanisms[id][0]) {
                case 0:
                    switch (mechanisms[id][7]) {
                        case 0:
                            mechanisms[id][5]--;
                            break;
                        case 1:
                            mechanisms[id][5]++;
                            break;
                        case 2:
                            mechanisms[id][4]--;
                            break;
                        case 3:
                            mechanisms[id][4]++;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            mechanisms[id][6] = 1;
        }
    }

    /**
     * Undoes one press: the counter goes back up, and once it is above 0 a disabled mechanism is
     * re-enabled and a platform's target moves back one tile. The disabled flag makes each shift
     * happen once per crossing of zero.
     */
    private void activatePlatform(int id) {
        mechanisms[id][1]++;
        if (mechanisms[id][1] > 0 && mechanisms[id][6] == 1) {
            switch (mechanisms[id][0]) {
                case 0:
                    switch (mechanisms[id][7]) {
                        case 0:
                            mechanisms[id][5]++;
                            break;
                        case 1:
                            mechanisms[id][5]--;
                            break;
                        case 2:
                            mechanisms[id][4]++;
                            break;
                        case 3:
                            mechanisms[id][4]--;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            mechanisms[id][6] = 0;
        }
    }

    /**
     * Appends to the 50-slot bullet table, dropping the bullet when the table is full; coordinates
     * are pixels and age starts at 0.
     */
    private void addBullet(int x, int y, int direction) {
        if (bulletCount >= this.bullets.length) {
            return;
        }
        this.bullets[bulletCount][0] = x;
        this.bullets[bulletCount][1] = y;
        this.bullets[bulletCount][2] = direction;
        this.bullets[bulletCount][3] = 0;
        bulletCount++;
    }

    /**
     * Fetches sprite animations from the resource loader, which must be open: the object sprite
     * table from /head.m8, the tileset, and each actor's animation grid indexed [direction][pose].
     * It ends with release and makes four stepLoading calls.
     */
    private void loadSprites() {
        this.splashImage = null;
        System.gc();
        InputStream is = getClass().getResourceAsStream("/head.m8");
        DataInputStream dataStream = new DataInputStream(is);
        try {
            // /head.m8 holds a count and four skipped bytes, then one byte per object value: 0
            // means no sprite and n means animation n - 1. Slot 0, the empty tile, never gets a
            // sprite. A read error leaves the later slots null.
            int spriteCount = dataStream.readInt();
            for (int i = 0; i < 4; i++) {
                dataStream.readByte();
            }
            this.objectSprites = new SpriteAnimation[spriteCount];
            for (int i = 0; i < this.objectSprites.length; i++) {
                byte animationId = dataStream.readByte();
                if (i != 0 && animationId != 0) {
                    this.objectSprites[i] = this.resources.getAnimation(animationId - 1);
                }
            }
        } catch (Exception e) {
        }
        stepLoading();
        try {
            this.tileset = Image.createImage("/t0.png");
        } catch (IOException e) {
        }
        stepLoading();
        // Bullet table of 50 entries (x, y, direction, age); actors 0 to 2 are playable and actor
        // 3 is the scope.
        this.bullets = new int[50][4];
        this.actors = new Actor[4];
        for (int i = 0; i < this.actors.length; i++) {
            this.actors[i] = new Actor();
        }
        stepLoading();
        // Actor 0 has pose 0 idle and pose 1 walking for each direction 0 to 3.
        this.actors[0].animations = new SpriteAnimation[4][2];
        this.actors[0].animations[0][0] = this.resources.getAnimation(18);
        this.actors[0].animations[1][0] = this.resources.getAnimation(16);
        this.actors[0].animations[2][0] = this.resources.getAnimation(14);
        this.actors[0].animations[3][0] = this.resources.getAnimation(12);
        this.actors[0].animations[0][1] = this.resources.getAnimation(17);
        this.actors[0].animations[1][1] = this.resources.getAnimation(15);
        this.actors[0].animations[2][1] = this.resources.getAnimation(13);
        this.actors[0].animations[3][1] = this.resources.getAnimation(11);

        // Actor 1 adds pose 2, set when pushing or grabbing, and pose 3, set when pulling.
        this.actors[1].animations = new SpriteAnimation[4][4];
        this.actors[1].animations[0][0] = this.resources.getAnimation(26);
        this.actors[1].animations[1][0] = this.resources.getAnimation(24);
        this.actors[1].animations[2][0] = this.resources.getAnimation(22);
        this.actors[1].animations[3][0] = this.resources.getAnimation(19);
        this.actors[1].animations[0][1] = this.resources.getAnimation(25);
        this.actors[1].animations[1][1] = this.resources.getAnimation(23);
        this.actors[1].animations[2][1] = this.resources.getAnimation(21);
        this.actors[1].animations[3][1] = this.resources.getAnimation(19);
        this.actors[1].animations[0][2] = this.resources.getAnimation(38);
        this.actors[1].animations[1][2] = this.resources.getAnimation(37);
        this.actors[1].animations[2][2] = this.resources.getAnimation(36);
        this.actors[1].animations[3][2] = this.resources.getAnimation(35);
        this.actors[1].animations[0][3] = this.resources.getAnimation(34);
        this.actors[1].animations[1][3] = this.resources.getAnimation(33);
        this.actors[1].animations[2][3] = this.resources.getAnimation(32);
        this.actors[1].animations[3][3] = this.resources.getAnimation(31);

        // Actor 2 adds pose 2, set when pushing.
        this.actors[2].animations = new SpriteAnimation[4][3];
        this.actors[2].animations[0][0] = this.resources.getAnimation(51);
        this.actors[2].animations[1][0] = this.resources.getAnimation(49);
        this.actors[2].animations[2][0] = this.resources.getAnimation(47);
        this.actors[2].animations[3][0] = this.resources.getAnimation(45);
        this.actors[2].animations[0][1] = this.resources.getAnimation(50);
        this.actors[2].animations[1][1] = this.resources.getAnimation(48);
        this.actors[2].animations[2][1] = this.resources.getAnimation(46);
        this.actors[2].animations[3][1] = this.resources.getAnimation(44);
        this.actors[2].animations[0][2] = this.resources.getAnimation(30);
        this.actors[2].animations[1][2] = this.resources.getAnimation(29);
        this.actors[2].animations[2][2] = this.resources.getAnimation(28);
        this.actors[2].animations[3][2] = this.resources.getAnimation(27);

        // The scope has one frame set per direction plus set 4, used while it stands still.
        this.actors[3].animations = new SpriteAnimation[5][1];
        this.actors[3].animations[0][0] = this.resources.getAnimation(42);
        this.actors[3].animations[1][0] = this.resources.getAnimation(41);
        this.actors[3].animations[2][0] = this.resources.getAnimation(40);
        this.actors[3].animations[3][0] = this.resources.getAnimation(39);
        this.actors[3].animations[4][0] = this.resources.getAnimation(43);

        // A bare Actor used only to record the sliding block's origin tile, destination and
        // offset.
        this.pushedBlock = new Actor();
        this.pushedBlock.tileX = 0;
        this.pushedBlock.tileY = 0;

        this.bulletSprites = new SpriteAnimation[4];
        this.bulletSprites[0] = this.resources.getAnimation(66);
        this.bulletSprites[1] = this.resources.getAnimation(65);
        this.bulletSprites[2] = this.resources.getAnimation(64);
        this.bulletSprites[3] = this.resources.getAnimation(63);
        // markerSprites was allocated in state 7, before this call.
        this.markerSprites[0] = this.resources.getAnimation(52);
        stepLoading();
        this.resources.release();
    }

    /**
     * Reads a level file into tileMap, objectMap, mechanisms and switches and places the actors,
     * with five stepLoading calls. levelComplete is cleared first. Afterward every actor's health
     * is reset to 50 and its trigger cleared, even when an IOException cut reading short. Other
     * exceptions are shown through errorMessage.
     */
    private void loadMap(String path) {
        try {
            levelComplete = false;
            InputStream is = getClass().getResourceAsStream(path);
            DataInputStream dataStream = new DataInputStream(is);
            try {
                // Header: a length, an unused int, width and height in tiles, and two bytes, then
                // headerLength - 10 further bytes are skipped. A 12-byte block precedes each of
                // the two layers.
                int headerLength = dataStream.readInt();
                dataStream.readInt();
                int width = dataStream.readInt();
                int height = dataStream.readInt();
                dataStream.readByte();
                dataStream.readByte();
                for (int i = 0; i < headerLength - 10; i++) {
                    dataStream.readByte();
                }
                stepLoading();
                for (int i = 0; i < 12; i++) {
                    dataStream.readByte();
                }
                // Both layers are stored row by row, width bytes per row.
                this.tileMap = new byte[height][width];
                for (int y = 0; y < this.tileMap.length; y++) {
                    for (int x = 0; x < this.tileMap[0].length; x++) {
                        this.tileMap[y][x] = dataStream.readByte();
                    }
                }
                stepLoading();
                for (int i = 0; i < 12; i++) {
                    dataStream.readByte();
                }
                this.objectMap = new byte[height][width];
                for (int y = 0; y < this.objectMap.length; y++) {
                    for (int x = 0; x < this.objectMap[y].length; x++) {
                        this.objectMap[y][x] = dataStream.readByte();
                        // switches are kept in their own table
                        if (this.objectMap[y][x] == switchPressed || this.objectMap[y][x] == platePressed
                                || this.objectMap[y][x] == plateArmed || this.objectMap[y][x] == switchArmed) {
                            this.objectMap[y][x] = emptyTile;
                        }
                    }
                }
                dataStream.readInt();
                stepLoading();
                // The section's byte length divided by 7 gives the record count. Each record is
                // type, counter, x, y, target x, target y, and direction or timer. Platforms (type
                // 0) store x and y as tiles, converted to pixels here, and every mechanism starts
                // enabled.
                int mechanismCount = dataStream.readInt() / 7;
                dataStream.readInt();
                this.mechanisms = new int[mechanismCount][8];
                for (int k = 0; k < mechanismCount; k++) {
                    this.mechanisms[k][0] = dataStream.readByte();
                    this.mechanisms[k][1] = dataStream.readByte();
                    if (this.mechanisms[k][0] == 0) {
                        this.mechanisms[k][2] = dataStream.readByte() << 3;
                        this.mechanisms[k][3] = dataStream.readByte() << 3;
                    } else {
                        this.mechanisms[k][2] = dataStream.readByte();
                        this.mechanisms[k][3] = dataStream.readByte();
                    }
                    this.mechanisms[k][4] = dataStream.readByte();
                    this.mechanisms[k][5] = dataStream.readByte();
                    this.mechanisms[k][6] = 0;
                    this.mechanisms[k][7] = dataStream.readByte();
                }
                stepLoading();
                // Switch records are 4 bytes: type, mechanism index, x, y. Type 0 starts pressed
                // (index 4 = 0) and every other type armed.
                int switchCount = dataStream.readInt() / 4;
                dataStream.readInt();
                this.switches = new int[switchCount][5];
                for (int k = 0; k < switchCount; k++) {
                    this.switches[k][0] = dataStream.readByte();
                    this.switches[k][1] = dataStream.readByte();
                    this.switches[k][2] = dataStream.readByte();
                    this.switches[k][3] = dataStream.readByte();
                    if (this.switches[k][0] == 0) {
                        this.switches[k][4] = 0;
                    } else {
                        this.switches[k][4] = 1;
                    }
                }
                stepLoading();
                dataStream.readInt();
                dataStream.readInt();
                // Three actor records, each a presence byte and a tile; the active actor and the
                // centred camera end up on the last present one. An absent actor is placed at tile
                // (100, 100) and its coordinate bytes are skipped.
                if (dataStream.readByte() >= 1) {
                    currentActor = 0;
                    actor0Present = true;
                    this.actors[0].nextTileX = dataStream.readByte();
                    this.actors[0].nextTileY = dataStream.readByte();
                    this.actors[0].tileX = this.actors[0].nextTileX;
                    this.actors[0].tileY = this.actors[0].nextTileY;
                    this.camX = (this.actors[0].tileX << 3) - 64;
                    this.camY = (this.actors[0].tileY << 3) - 64;
                    this.targetCamX = this.camX;
                    this.targetCamY = this.camY;
                } else {
                    this.actors[0].nextTileX = 100;
                    this.actors[0].nextTileY = 100;
                    this.actors[0].tileX = 100;
                    this.actors[0].tileY = 100;
                    actor0Present = false;
                    dataStream.readByte();
                    dataStream.readByte();
                }
                if (dataStream.readByte() >= 1) {
                    currentActor = 1;
                    actor1Present = true;
                    this.actors[1].nextTileX = dataStream.readByte();
                    this.actors[1].nextTileY = dataStream.readByte();
                    this.actors[1].tileX = this.actors[1].nextTileX;
                    this.actors[1].tileY = this.actors[1].nextTileY;
                    this.camX = (this.actors[1].tileX << 3) - 64;
                    this.camY = (this.actors[1].tileY << 3) - 64;
                    this.targetCamX = this.camX;
                    this.targetCamY = this.camY;
                } else {
                    this.actors[1].nextTileX = 100;
                    this.actors[1].nextTileY = 100;
                    this.actors[1].tileX = 100;
                    this.actors[1].tileY = 100;
                    actor1Present = false;
                    dataStream.readByte();
                    dataStream.readByte();
                }
                if (dataStream.readByte() >= 1) {
                    currentActor = 2;
                    actor2Present = true;
                    this.actors[2].nextTileX = dataStream.readByte();
                    this.actors[2].nextTileY = dataStream.readByte();
                    this.actors[2].tileX = this.actors[2].nextTileX;
                    this.actors[2].tileY = this.actors[2].nextTileY;
                    this.camX = (this.actors[2].tileX << 3) - 64;
                    this.camY = (this.actors[2].tileY << 3) - 64;
                    this.targetCamX = this.camX;
                    this.targetCamY = this.camY;
                } else {
                    this.actors[2].nextTileX = 100;
                    this.actors[2].nextTileY = 100;
                    this.actors[2].tileX = 100;
                    this.actors[2].tileY = 100;
                    actor2Present = false;
                    dataStream.readByte();
                    dataStream.readByte();
                }
                dataStream.close();
                is.close();
                System.gc();
            } catch (IOException e) {
            }
            for (int i = 0; i < this.actors.length; i++) {
                this.actors[i].health = 50;
                this.actors[i].maxHealth = 50;
                this.actors[i].triggered = false;
            }
        } catch (Exception ex) {
            errorMessage = ex.toString();
            repaint();
        }
    }

    /**
     * Records the released key and sets keyUp; on its next pass run clears every button flag
     * unless a new press has arrived.
     */
    protected final void keyReleased(int keyCode) {
        lastKeyCode = Math.abs(keyCode);
        keyUp = true;
    }

    /**
     * Stores the key code as a positive number and flags a press for run to handle on its next
     * pass.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode > 0) {
            lastKeyCode = keyCode;
        } else {
            lastKeyCode = -keyCode;
        }
        keyUp = false;
        keyDown = true;
        // The cheat sequence is matched only in states 10 and 17. Each matching key advances
        // cheatIndex and any other key resets it; completing the sequence toggles cheatEnabled and
        // starts over. The raw keyCode is compared, so negative codes never match.
        if (state == 10 || state == 17) {
            if (keyCode == cheatCode[cheatIndex]) {
                if (++cheatIndex >= cheatCode.length) {
                    cheatIndex = 0;
                    cheatEnabled = !cheatEnabled;
                }
            } else {
                cheatIndex = 0;
            }
        }
        // With the cheat on, # during play toggles solidTiles, letting actors pass object values
        // above 6.
        if (cheatEnabled && lastKeyCode == Canvas.KEY_POUND && state == 16) {
            solidTiles = !solidTiles;
        }
    }

    /**
     * Creates the Yes and No labels once and selects No (1), so confirming without moving returns
     * to the previous screen.
     */
    private static void initYesNoItems() {
        if (yesNoItems == null) {
            yesNoItems = new String[2];
            yesNoItems[0] = "Yes";
            yesNoItems[1] = "No";
        }
        yesNoSelection = 1;
    }

    /**
     * Runs a yes/no confirmation: up or down toggles the selection, kept at 0 or 1 by % 2.
     * Confirming Yes ends the application; No moves to nextState.
     */
    private void handleSelect(byte nextState) {
        if (downPressed || upPressed) {
            upPressed = false;
            downPressed = false;
            yesNoSelection++;
        }
        yesNoSelection %= 2;
        if (firePressed || leftSoftPressed) {
            firePressed = false;
            leftSoftPressed = false;
            if (yesNoSelection == 0) {
                try {
                    // An exception from destroyApp is ignored, so notifyDestroyed still runs; the
                    // MIDlet's canvas reference is then set to null.
                    midlet.destroyApp(true);
                } catch (Exception e) {
                }
                midlet.notifyDestroyed();
                midlet.canvas = null;
                return;
            }
            state = nextState;
            selectDone = false;
        }
    }

    /**
     * Called when the canvas leaves the screen. During play or dialogue it opens the pause menu
     * with returnState set to the interrupted state. On the main menu it stops sound and drops the
     * player, and showNotify restarts it there if sound is enabled.
     */
    protected final void hideNotify() {
        if (state == 16 || state == 18) {
            if (menuState == null) {
                menuState = new int[2];
                menuItems = new String[5];
            }
            returnState = state;
            state = 19;
            menuState[1] = 0;
            menuItems[0] = "Continue game";
            menuItems[1] = "Replay this level";
            menuItems[2] = "Help";
            menuItems[3] = "Return main menu";
            menuItems[4] = "Quit";
        }
        if (state == 10) {
            Sound.stop();
            Sound.player = null;
        }
    }

    protected final void showNotify() {
        if (state == 10 && Sound.enabled) {
            Sound.play();
        }
    }

    /**
     * Reads the string with the given index from the "/txt" resource.
     */
    private static String loadText(int index) {
        // Entries are stored one after another as readUTF strings, so entry n is reached by
        // reading and discarding the first n. Any failure, including an index past the end,
        // returns "ERR". name.getClass() is String's class, used only to reach getResourceAsStream
        // with an absolute path.
        String name = "txt";
        try {
            DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream("/" + name));
            for (int i = 0; i < index; i++) {
                stream.readUTF();
            }
            return stream.readUTF();
        } catch (Exception e) {
            return "ERR";
        }
    }
}
