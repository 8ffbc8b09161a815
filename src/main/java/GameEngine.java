/*
 * Runs a MIDP game as a state machine driven from one thread. run loads resources, then loops
 * about every 50 ms, calling updateState and repainting the canvas until state becomes 34. Key
 * presses, releases and soft-key commands arrive through setPendingKey, setPendingRelease and
 * commandAction. Each is held in a single field until handleInput consumes it at the start of the
 * next update. Every screen change goes through resetState, which parks state at 0 so that the
 * following update copies nextState in. Painting reads the same fields and redraws only the
 * regions named by dirtyFlags, over an off-screen backdrop held in screenImage.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Its constructor makes the canvas current, but nothing loads or draws until run executes. The
 * public fields are left as plain fields for other classes to read.
 */
public class GameEngine implements Runnable, CommandListener {
    private final sMIDlet midlet;
    private Level level;
    public final GameCanvas canvas;

    public ResourceLoader resources;

    public SoundPlayer audio;

    public BitmapFont textRenderer;

    public Random random;

    /**
     * Filled in startup step 6. Here index 0 is the panel corner, 1 the selection marker, 2 and 3
     * the panel's bottom and top edges, 4 the bar cap, 5 the bar thumb, 6 the row separator and 7
     * the badge drawn between screens.
     */
    public Image[] sprites;

    /**
     * Flipped by the digit sequence in handleDigitKey. Nothing in this class reads it.
     */
    public boolean immune;

    private boolean started;

    /**
     * Bit 1 repaints the whole backdrop, bit 2 the current screen's content and bit 4 the sliding
     * main-menu strip. paint tests these bits to skip regions that have not changed.
     */
    private int dirtyFlags;

    /**
     * -1 scrolls up, 1 scrolls down and 0 stops. It is set on key press and cleared on release in
     * the text screens.
     */
    private byte scrollDirection;

    /**
     * Holds two things: the ticker's x position on screens with a ticker, and the pixel scroll of
     * the text block on text screens. resetState zeroes it between screens.
     */
    private int scrollOffset;

    private String[] textLines;

    /**
     * x of the intro selector clip in state 2. It runs from 20 up to at least 104.
     */
    private int highlightX;

    /**
     * Current height of the opening panel, counted up to progressMax by states 7 and 23. 0 means
     * the animation has not begun.
     */
    private int progress;

    private int progressMax;

    private String caption;

    /**
     * Distance between the two copies of the ticker text: the text width plus 10 px.
     */
    private int scrollPeriod;

    private int selectedIndex;

    /**
     * Menu row to show once the slide-out in state 6 completes.
     */
    private int pendingIndex;

    /**
     * Main-menu row restored when state 5 rebuilds the menu; -1 means no row to restore.
     */
    private int savedIndex;

    private int itemCount;

    private String[] items;

    private Image[] images;

    /**
     * Horizontal position of the main-menu strip: -110 when hidden and 0 when fully in.
     */
    private int offsetX;

    /**
     * Slide speed in pixels per frame. Positive slides in, negative slides out and 0 stops.
     */
    private int velocityX;

    private int column;

    /**
     * Counts 100 ms ticks from 0 to 27, driving both column and animPhase in paintMainMenu.
     */
    private int animTick;

    private long lastAnimTime;

    private int animPhase;

    /**
     * Raw key code from the UI thread, where 0 means none. A second press before the next frame
     * overwrites the first.
     */
    private int pendingKey;

    private int pendingRelease;

    /**
     * Set by commandAction or by FIRE, then acted on and cleared at the end of handleInput.
     */
    public Command lastCommand;

    public long frameTime;

    /**
     * Milliseconds since the previous loop iteration. It sets the loop's wait and is passed to
     * level.update.
     */
    private int frameDelta;

    /**
     * Time of the last intro selector step or text scroll, which limits those steps to one per 50
     * ms or 100 ms.
     */
    private long lastStepTime;

    /**
     * Round results as [score, bonus, bonus * 5, running total]. It lives until clearRoundData.
     */
    private int[] results;

    /**
     * The frame loop waits on this object, and each input callback notifies it so that input is
     * handled without waiting out the frame.
     */
    private Object lock = new Object();

    /**
     * Image copied behind every redrawn region by fillBackground: the splash, the title or a
     * backdrop built by drawBackdrop.
     */
    private Image screenImage;

    /**
     * Graphics of screenImage while state 7 runs, so the fully opened panel can be drawn into the
     * backdrop itself.
     */
    private Graphics screenGraphics;

    /**
     * Divisor for the loading bar in state 3. It is 16, so stateTimer 16 fills the bar.
     */
    private final int startupSteps;

    /**
     * Counts advanceStartup calls and is never reset. Values 11 to 16 select the setup steps.
     */
    private int stateTimer;

    /**
     * Current screen. 0 is the gap between screens, 7 and 23 animate panels, and 34 ends run.
     */
    public byte state;

    /**
     * Five indexes into textRenderer.charset, one per letter of the name being entered.
     */
    private int[] nameChars = new int[5];

    private int cursorPos;

    /**
     * Screen that state 0 switches to. States 7 and 23 return to this screen when their panel has
     * opened.
     */
    private byte nextState;

    /**
     * False means the current screen has not yet built its content. Each state sets it true once
     * setup is done, so the setup block runs only once.
     */
    private boolean transitioning;

    /**
     * Set while the main menu is built and cleared when a level loads. It makes paint show the
     * badge between screens.
     */
    private boolean menuVisible;

    /**
     * Sum of the codes of keys 0 and 9 pressed in the main menu since the last resetState.
     */
    private int cheatBuffer;

    private Command cmdMenu;
    private Command cmdSettingsBack;
    private Command cmdNo;
    private Command cmdExit;
    private Command cmdRoundBack;
    private Command cmdCancel;
    private Command cmdSelect;
    private Command cmdRetry;
    private Command cmdToggle;
    private Command cmdPlay;
    private Command cmdSaveName;
    private Command cmdNextRound;

    /**
     * resources and every other loaded object are still null here; they are created by run and
     * advanceStartup.
     */
    public GameEngine(sMIDlet midlet) {
        this.midlet = midlet;
        canvas = new GameCanvas(this);
        canvas.setCommandListener(this);
        // Each step of the loading bar is 1/16 of its width.
        startupSteps = 0x10;
        state = 0;
        sMIDlet.display.setCurrent(canvas);
    }

    /**
     * resourceNames must already be loaded.
     */
    private void createCommands() {
        // Labels come from resourceNames 12 to 23. OK commands get priority 1; BACK commands get
        // 2, except cmdSettingsBack, which gets 1.
        cmdSelect = new Command(resources.resourceNames[12], Command.OK, 1);
        cmdRetry = new Command(resources.resourceNames[13], Command.OK, 1);
        cmdToggle = new Command(resources.resourceNames[14], Command.OK, 1);
        cmdPlay = new Command(resources.resourceNames[15], Command.OK, 1);
        cmdSaveName = new Command(resources.resourceNames[16], Command.OK, 1);
        cmdNextRound = new Command(resources.resourceNames[17], Command.OK, 1);
        cmdMenu = new Command(resources.resourceNames[18], Command.BACK, 2);
        cmdSettingsBack = new Command(resources.resourceNames[19], Command.BACK, 1);
        cmdNo = new Command(resources.resourceNames[20], Command.BACK, 2);
        cmdCancel = new Command(resources.resourceNames[21], Command.BACK, 2);
        cmdRoundBack = new Command(resources.resourceNames[22], Command.BACK, 2);
        cmdExit = new Command(resources.resourceNames[23], Command.EXIT, 2);
    }

    /**
     * Returns a value from min to max - 1, for example 0 to 5 for randomRange(0, 6). max must
     * exceed min, or the modulo divides by zero.
     */
    private final int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min));
    }

    /**
     * Runs the whole game on one thread. It first shows the splash, then steps and paints frames
     * until state is 34, and finally shuts the MIDlet down.
     */
    public void run() {
        long currentTimeMillis = System.currentTimeMillis();
        // On the first call the splash is shown in state 1; paintTransition centers screenImage on
        // white for that state.
        if (!started) {
            resources = new ResourceLoader();
            started = true;
            transitioning = true;
            state = 1;
            dirtyFlags = 0x3;
            try {
                // The repaint is forced and then held for 2 seconds. Any load or sleep failure
                // skips the wait, and the engine still moves on to state 2.
                screenImage = resources.loadPng("dsp");
                canvas.repaint();
                canvas.serviceRepaints();
                Thread.sleep(2000);
            } catch (Exception arg3) {
            }
            // The timestamp is taken before the splash, so the first frameDelta includes the 2
            // seconds and that iteration does not wait.
            nextState = 2;
            resetState();
        }
        while (state != 34) {
            frameTime = System.currentTimeMillis();
            frameDelta = (int) (frameTime - currentTimeMillis);
            currentTimeMillis = frameTime;
            // While the canvas is hidden no update or paint takes place, but the loop keeps
            // waiting so the game is paused.
            if (canvas.isShown()) {
                try {
                    updateState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                canvas.repaint();
                canvas.serviceRepaints();
            }
            synchronized (lock) {
                try {
                    // Waits out the rest of a 50 ms frame. For example, a 20 ms iteration waits 30
                    // ms, and iterations of 50 ms or more do not wait.
                    int sleep = 0x32 - frameDelta;
                    if (sleep > 0) {
                        lock.wait(sleep);
                    }
                } catch (Exception arg2) {
                }
            }
            Thread.yield();
        }
        midlet.shutdown();
    }

    /**
     * Returns true once loading has finished. It runs one step per frame while state 3 is loading.
     */
    private boolean advanceStartup() {
        boolean finished = false;
        // While loadNextStep returns false, only the timer advances, which moves the loading bar.
        if (!resources.loadNextStep()) {
            ++stateTimer;
            return finished;
        }
        // Timer values 11 to 16 run one setup step each. Any other value reached on a true
        // loadNextStep finishes loading and resets the loader.
        switch (++stateTimer - 10) {
            case 1:
                textRenderer = new BitmapFont(resources);
                break;
            case 2:
                SaveData.loadGame();
                break;
            case 3:
                audio = new SoundPlayer(resources);
                break;
            case 4:
                canvas.loadSoftKeyImages();
                createCommands();
                random = new Random();
                break;
            case 5:
                level = new Level(this);
                break;
            case 6:
                // The loaded images are copied into an array one longer than the loaded set.
                Image[] loaded = resources.loadCommonImages();
                sprites = new Image[loaded.length + 1];
                System.arraycopy(loaded, 0, sprites, 0, loaded.length);
                textRenderer.setSize((byte) 1);
                int width = textRenderer.getTextWidth(resources.resourceNames[37]);
                // resourceNames[37] is rendered once at font size 1 into an image one pixel wider
                // than its measured width, and this image is stored at the last index.
                sprites[loaded.length] = textRenderer.renderToImage(resources.resourceNames[37], 0x449922, width + 1, -1, 1);
                break;
            default:
                finished = true;
                resources.reset();
        }
        return finished;
    }

    /**
     * Input is handled first, so a command can change screens before the state switch runs in this
     * same frame.
     */
    private final void updateState() {
        handleInput();
        switch (state) {
            // The gap frame after resetState: the queued screen becomes current here and builds
            // itself on the next update.
            case 0:
                state = nextState;
                break;
            // After one setup frame, each 50 ms step moves highlightX. For example, 20, 28, 36,
            // 44, then 56 (a step of 12 after 44), 64 and so on up to 104, where loading begins.
            case 2:
                if (transitioning) {
                    if (frameTime - lastStepTime >= 0x32) {
                        lastStepTime = frameTime;
                        highlightX += highlightX == 0x2c ? 0xc : 0x8;
                        if (highlightX >= 0x68) {
                            nextState = 3;
                            images = null;
                            resetState();
                        }
                    }
                    break;
                }
                // The first frame shows the prompt images and restarts the selector at x 20.
                images = resources.getPromptImages();
                screenImage = images[0];
                dirtyFlags |= 0x2;
                highlightX = 0x14;
                transitioning = true;
                break;
            // The first frame only marks a full repaint. Later frames run one loading step each
            // until advanceStartup reports completion.
            case 3:
                if (transitioning) {
                    if (advanceStartup()) {
                        // Goes straight to state 4 without resetState, so transitioning stays true
                        // and the title screen builds nothing.
                        screenImage = resources.loadPng("sp");
                        state = 4;
                        dirtyFlags = 0x1;
                    }
                    break;
                }
                transitioning = true;
                dirtyFlags = 0x1;
                break;
            case 4:
                // Re-entered through onBack: the title keeps its image and is painted again.
                transitioning = true;
                break;
            // Rebuilds the main menu each time it is entered and starts the strip sliding in from
            // -110 px.
            case 5:
                if (!transitioning) {
                    clearRoundData();
                    drawBackdrop();
                    menuVisible = true;
                    if (images == null) {
                        images = resources.getMenuImages();
                    }
                    // Without saved progress, resourceNames[0] is left out and the labels shift by
                    // one. Command handling matches labels rather than positions, so both layouts
                    // work. paintMainMenu applies the same shift through rowOffset.
                    int nameOffset = 0;
                    if (SaveData.hasProgress()) {
                        itemCount = 0x6;
                    } else {
                        itemCount = 0x5;
                        nameOffset = 1;
                    }
                    items = new String[itemCount];
                    for (int index = 0; index < itemCount; ++index) {
                        items[index] = resources.resourceNames[index + nameOffset];
                    }
                    // Restores the row chosen before leaving the menu. After a restore it is set
                    // to -1, so a later entry starts at the top.
                    if (savedIndex >= 0) {
                        selectedIndex = savedIndex;
                        savedIndex = -1;
                    }
                    // The ticker repeats every text width plus 10 px, and it starts one full
                    // period to the right.
                    scrollPeriod = textRenderer.getTextWidth(resources.resourceNames[36]) + 10;
                    scrollOffset = scrollPeriod;
                    audio.playMusic();
                    velocityX = 0x4;
                    offsetX = -0x6e;
                    updateCommands();
                    dirtyFlags |= 0x4;
                    state = 6;
                    transitioning = true;
                }
                break;
            // Slide-in example: -110 rises by 4 to -2. At -2 the next step would overshoot, so
            // velocity becomes 2 and offsetX lands on 0. Velocity 0 then returns to state 5.
            case 6:
                offsetX += velocityX;
                if (velocityX > 0) {
                    if (offsetX >= 0) {
                        velocityX = 0;
                        offsetX = 0;
                    } else if (offsetX + velocityX > 0) {
                        velocityX = -offsetX;
                    }
                } else if (velocityX < 0) {
                    // A slide-out runs until the strip is 110 px off. The pending row is then
                    // selected, and the strip slides back in.
                    if (Math.abs(offsetX) >= 0x6e) {
                        velocityX = 4;
                        offsetX = -0x6e;
                        selectedIndex = pendingIndex;
                    } else if (Math.abs(offsetX) + velocityX > 0x6e) {
                        velocityX = -(0x6e + velocityX);
                    }
                } else {
                    // Back in state 5 with transitioning true, the menu stays idle until input
                    // arrives.
                    state = 5;
                }
                dirtyFlags |= 0x4;
                break;
            // Opens the panel that a screen prepared. The first frame takes the backdrop's
            // Graphics and sets the height to 12.
            case 7:
                if (progress == 0) {
                    progress = 0xc;
                    screenGraphics = screenImage.getGraphics();
                    dirtyFlags |= 0x2;
                    break;
                }
                // Grows by 2 px per frame and is clamped. With progressMax 121 the height runs 12,
                // 14, ..., 120, then 121.
                if (progress < progressMax) {
                    progress += 2;
                    if (progress > progressMax) {
                        progress = progressMax;
                    }
                    dirtyFlags |= 0x2;
                    break;
                }
                // Returns to the queued screen with transitioning still true, so its setup does
                // not rerun. Commands are added only now, and a full repaint follows.
                state = nextState;
                updateCommands();
                screenGraphics = null;
                System.gc();
                dirtyFlags = 0x1;
                break;
            // Help and about use the same text screen and differ only in their lines and caption.
            case 8:
            case 9:
                if (!transitioning) {
                    drawBackdrop();
                    if (state == 8) {
                        textLines = resources.getHelpLines();
                        caption = resources.resourceNames[28];
                    } else {
                        textLines = resources.getHelpCredits();
                        caption = resources.resourceNames[29];
                    }
                    // All text and list panels open to 121 px, except name entry, which uses 109.
                    progressMax = 0x79;
                    state = 7;
                    transitioning = true;
                }
                break;
            // With saved progress the player confirms first through cmdRetry; without it the game
            // starts at once.
            case 10:
                if (!transitioning) {
                    if (SaveData.hasProgress()) {
                        drawBackdrop();
                        textLines = textRenderer.wrapText(resources.resourceNames[39], 0x6b, (byte) 0);
                        caption = resources.resourceNames[30];
                        progressMax = 0x79;
                        state = 7;
                        transitioning = true;
                        break;
                    }
                    startGame();
                }
                break;
            // The list holds two entries, for music and for sound, which cmdToggle flips in
            // handleInput.
            case 12:
                if (!transitioning) {
                    drawBackdrop();
                    itemCount = 2;
                    items = new String[itemCount];
                    items[0] = resources.resourceNames[6];
                    if (itemCount == 2) {
                        items[1] = resources.resourceNames[7];
                    }
                    caption = resources.resourceNames[26];
                    progressMax = 0x79;
                    state = 7;
                    transitioning = true;
                }
                break;
            // Each row pads the trimmed name and its score into 107 px, filling the gap with
            // spaces.
            case 13:
                if (!transitioning) {
                    drawBackdrop();
                    textLines = new String[SaveData.highScoreNames.length];
                    for (int index = 0; index < textLines.length; ++index) {
                        String score = String.valueOf(SaveData.highScores[index]);
                        textLines[index] = textRenderer.padText(SaveData.highScoreNames[index].trim(), score, 0x6b, ' ');
                    }
                    caption = resources.resourceNames[27];
                    progressMax = 0x79;
                    state = 7;
                    transitioning = true;
                }
                break;
            case 14:
                if (!transitioning) {
                    drawBackdrop();
                    // There are two entries only when round is positive. In handleInput the
                    // label, not the position, decides the action.
                    itemCount = SaveData.round > 0 ? 2 : 1;
                    items = new String[itemCount];
                    if (itemCount == 2) {
                        items[0] = resources.resourceNames[0];
                        items[1] = resources.resourceNames[24];
                    } else {
                        items[0] = resources.resourceNames[24];
                    }
                    caption = resources.resourceNames[34];
                    progressMax = 0x79;
                    state = 7;
                    transitioning = true;
                }
                break;
            // After the panel has opened, one level resource loads per frame. When loading
            // completes, state 16 is queued.
            case 15:
                if (transitioning) {
                    if (level.loadNextResource()) {
                        nextState = 16;
                        resetState();
                        break;
                    }
                    dirtyFlags |= 0x2;
                    break;
                }
                // Clearing images and menuVisible stops the main-menu images and the badge from
                // being used while the level loads.
                images = null;
                menuVisible = false;
                drawBackdrop();
                progressMax = 0x79;
                state = 7;
                transitioning = true;
                break;
            // Shows the round caption and adds cmdPlay and cmdRoundBack. No panel animation is
            // used here.
            case 16:
                if (!transitioning) {
                    buildLevelItem();
                    updateCommands();
                    dirtyFlags |= 0x2;
                    transitioning = true;
                }
                break;
            // Between rounds the choices are resourceNames[0] and resourceNames[25], handled in
            // handleInput.
            case 17:
                if (!transitioning) {
                    drawBackdrop();
                    itemCount = 2;
                    items = new String[itemCount];
                    items[0] = resources.resourceNames[0];
                    items[1] = resources.resourceNames[25];
                    caption = resources.resourceNames[34];
                    progressMax = 0x79;
                    state = 7;
                    transitioning = true;
                }
                break;
            // After saving, the player chooses between resourceNames[0] (next round) and
            // resourceNames[10] (menu).
            case 18:
                if (!transitioning) {
                    drawBackdrop();
                    itemCount = 2;
                    items = new String[itemCount];
                    items[0] = resources.resourceNames[0];
                    items[1] = resources.resourceNames[10];
                    caption = resources.resourceNames[35];
                    progressMax = 0x79;
                    state = 7;
                    transitioning = true;
                }
                break;
            // Play state. Its setup frees the menu and backdrop images, stops the music and starts
            // the level. Later frames pass frameDelta to level.update.
            case 21:
                if (transitioning) {
                    level.update(frameDelta);
                    break;
                }
                images = null;
                screenImage = null;
                System.gc();
                audio.stopMusic();
                level.startLevel();
                canvas.setSoftKeysHidden(true);
                updateCommands();
                transitioning = true;
                break;
            // Game-over screen: two strings joined by a newline and wrapped to 107 px.
            case 22:
                if (!transitioning) {
                    drawBackdrop();
                    StringBuffer buffer = new StringBuffer(resources.resourceNames[42]);
                    buffer.append("\n").append(resources.resourceNames[43]);
                    textLines = textRenderer.wrapText(buffer.toString(), 0x6b, (byte) 0);
                    caption = resources.resourceNames[31];
                    progressMax = 0x79;
                    state = 7;
                    transitioning = true;
                }
                break;
            // Same height animation as state 7, but with the level drawn beneath it. When the
            // panel is open it moves to the pause list in state 24.
            case 23:
                if (progress == 0) {
                    progress = 0xc;
                } else if (progress < progressMax) {
                    progress += 2;
                    if (progress > progressMax) {
                        progress = progressMax;
                    }
                } else {
                    state = 24;
                    updateCommands();
                }
                dirtyFlags |= 0x2;
                break;
            // Pause list with four entries, resourceNames 8 to 11. It opens through state 23 and
            // returns with transitioning set.
            case 24:
                if (!transitioning) {
                    itemCount = 4;
                    items = new String[itemCount];
                    items[0] = resources.resourceNames[8];
                    items[1] = resources.resourceNames[9];
                    items[2] = resources.resourceNames[10];
                    items[3] = resources.resourceNames[11];
                    caption = resources.resourceNames[32];
                    progressMax = 0x79;
                    state = 23;
                    transitioning = true;
                }
                break;
            // Resumes the level and switches to play directly, without resetState, so the level's
            // setup in state 21 is skipped.
            case 25:
                if (!transitioning) {
                    level.resume();
                    state = 21;
                    canvas.setSoftKeysHidden(true);
                    updateCommands();
                    transitioning = true;
                }
                break;
            // Row i pairs resourceNames[46 + i] with results[i], so four labels are needed for the
            // four results.
            case 26:
                if (!transitioning) {
                    drawBackdrop();
                    textLines = new String[results.length];
                    for (int index = 0; index < textLines.length; ++index) {
                        String score = String.valueOf(results[index]);
                        textLines[index] = textRenderer.padText(resources.resourceNames[46 + index], score, 0x6b, ' ');
                    }
                    caption = resources.resourceNames[33];
                    progressMax = 0x79;
                    state = 7;
                    transitioning = true;
                }
                break;
            case 27:
            case 28:
                if (!transitioning) {
                    drawBackdrop();
                    // State 27 shows resourceNames[44], and state 28 shows resourceNames[43].
                    textLines = textRenderer.wrapText(resources.resourceNames[state == 0x1b ? 0x2c : 0x2b], 0x6b, (byte) 0);
                    caption = resources.resourceNames[31];
                    progressMax = 0x79;
                    state = 7;
                    transitioning = true;
                }
                break;
            // Shows the next round's caption inside a panel. paintPanel draws a picture instead of
            // caption text for this state.
            case 29:
                if (!transitioning) {
                    drawBackdrop();
                    buildLevelItem();
                    progressMax = 0x79;
                    state = 7;
                    transitioning = true;
                }
                break;
            // The slot strip is images[0]. The letters start from the saved name, and the ticker
            // uses resourceNames[50].
            case 30:
                if (!transitioning) {
                    drawBackdrop();
                    images = new Image[1];
                    images[0] = resources.getPicture(1);
                    loadNameChars();
                    scrollPeriod = textRenderer.getTextWidth(resources.resourceNames[50]) + 10;
                    scrollOffset = scrollPeriod;
                    caption = resources.resourceNames[45];
                    // 109 px keeps the panel above the ticker band that drawBackdrop draws for
                    // this state.
                    progressMax = 0x6d;
                    state = 7;
                    transitioning = true;
                }
                break;
            case 31:
                // results[3] is read before clearRoundData drops it. The game is saved,
                // then state 13 shows the high score list.
                SaveData.addHighScore(buildName(), results[3]);
                SaveData.saveGame();
                images = null;
                clearRoundData();
                openScores();
                break;
            default:
                break;
        }
    }

    /**
     * Frees the level's round data and the results array.
     */
    private final void clearRoundData() {
        level.clearLevelData();
        results = null;
    }

    /**
     * The caption is resourceNames[40], a space and the round number.
     */
    private final void buildLevelItem() {
        StringBuffer buffer = new StringBuffer(resources.resourceNames[40]);
        // Rounds are shown 1-based, so round 0 reads as 1.
        buffer.append(" ").append(SaveData.round + 1);
        items = new String[1];
        items[0] = buffer.toString();
    }

    /**
     * Runs once per frame. It consumes one key press, then one release, then one command, and each
     * slot is emptied after use.
     */
    private final void handleInput() {
        if (pendingKey != 0) {
            // Game actions such as UP or FIRE are derived from the key code here; digit checks use
            // the raw key.
            int gameAction = canvas.getGameAction(pendingKey);
            switch (state) {
                case 4:
                    // No other key leaves this screen.
                    if (pendingKey == Canvas.KEY_NUM5) {
                        returnToMenu();
                    }
                    break;
                // If handleDigitKey does not consume the key, control falls through to the list
                // navigation below.
                case 5:
                    if (handleDigitKey(pendingKey)) {
                        break;
                    }
                case 12:
                case 14:
                case 17:
                case 18:
                case 24:
                    int selected = selectedIndex;
                    // DOWN wraps from last to first and UP from first to last. FIRE triggers the
                    // screen's primary command in this same frame.
                    if (gameAction == Canvas.DOWN) {
                        selected++;
                        // For example, with 5 items, DOWN on row 4 gives 5 % 5 = 0.
                        selectItem(selected % itemCount);
                    } else if (gameAction == Canvas.UP) {
                        if (selected == 0) {
                            selected = itemCount - 1;
                        } else {
                            --selected;
                        }
                        selectItem(selected);
                    } else if (gameAction == Canvas.FIRE) {
                        lastCommand = currentCommand();
                    }
                    break;
                // Text screens only start or reverse scrolling here; the scroll itself happens in
                // paint every 100 ms while bit 2 is set.
                case 8:
                case 9:
                case 10:
                case 13:
                case 22:
                case 26:
                case 27:
                case 28:
                    if (gameAction == Canvas.UP) {
                        scrollDirection = -1;
                    } else if (gameAction == Canvas.DOWN) {
                        scrollDirection = 1;
                    }
                    dirtyFlags |= 0x2;
                    break;
                // Keys go to the level as game actions while playing.
                case 21:
                    level.keyPressed(gameAction);
                    break;
                case 30:
                    handleNameKey(gameAction);
                    break;
                default:
                    if (gameAction == Canvas.FIRE) {
                        lastCommand = currentCommand();
                    }
                    break;
            }
            pendingKey = 0;
        }
        // A release ends scrolling on text screens. In play, the released key's game action goes
        // to keyReleased.
        if (pendingRelease != 0) {
            switch (state) {
                case 8:
                case 9:
                case 10:
                case 13:
                case 22:
                case 26:
                case 27:
                case 28:
                    scrollDirection = 0;
                    dirtyFlags &= ~0x2;
                    break;
                case 21:
                    level.keyReleased(canvas.getGameAction(pendingRelease));
                    break;
                default:
                    break;
            }
            pendingRelease = 0;
        }
        // cmdNo and cmdRoundBack reach the final else branch and return to the menu.
        if (lastCommand != null) {
            if (lastCommand == cmdExit) {
                exitImmediately();
            } else if (lastCommand == cmdSelect) {
                // The label under the selection picks the action, so menus that shift their labels
                // still match.
                String label = items[selectedIndex];
                switch (state) {
                    case 5:
                        // Remembered so that returning to the menu restores the row.
                        savedIndex = selectedIndex;
                        if (label.equals(resources.resourceNames[0])) {
                            startGame();
                            break;
                        }
                        if (label.equals(resources.resourceNames[1])) {
                            openNewGame();
                            break;
                        }
                        if (label.equals(resources.resourceNames[3])) {
                            openScores();
                            break;
                        }
                        if (label.equals(resources.resourceNames[2])) {
                            openSettings();
                            break;
                        }
                        if (label.equals(resources.resourceNames[4])) {
                            openHelp();
                            break;
                        }
                        if (label.equals(resources.resourceNames[5])) {
                            openAbout();
                        }
                        break;
                    case 14:
                        if (label.equals(resources.resourceNames[24])) {
                            // This entry copies savedRound and savedScoreTotal into round and
                            // scoreTotal. State 17's entry copies them the other way.
                            SaveData.round = SaveData.savedRound;
                            SaveData.scoreTotal = SaveData.savedScoreTotal;
                        }
                        // Both entries then load the level through state 15.
                        nextState = 15;
                        resetState();
                        break;
                    case 17:
                        if (label.equals(resources.resourceNames[0])) {
                            nextState = 29;
                        } else if (label.equals(resources.resourceNames[25])) {
                            // Copies the round counters into savedRound and savedScoreTotal before
                            // saving. startGame offers state 14 only when savedRound is positive.
                            SaveData.savedRound = SaveData.round;
                            SaveData.savedScoreTotal = SaveData.scoreTotal;
                            nextState = 18;
                        }
                        // Saves whichever entry was chosen. A label that matches neither entry
                        // leaves nextState at 17 and rebuilds this screen.
                        SaveData.saveGame();
                        resetState();
                        break;
                    case 18:
                        if (label.equals(resources.resourceNames[0])) {
                            nextState = 29;
                            resetState();
                            break;
                        }
                        if (label.equals(resources.resourceNames[10])) {
                            returnToMenu();
                        }
                        break;
                    // Entries: resourceNames[8] resumes, [9] restarts the level, [10] leaves for
                    // the menu and [11] queues state 34, which ends run.
                    case 24:
                        if (label.equals(resources.resourceNames[8])) {
                            nextState = 25;
                        } else if (label.equals(resources.resourceNames[9])) {
                            level.reset(true);
                            nextState = 21;
                        } else if (label.equals(resources.resourceNames[10])) {
                            level.reset(false);
                            returnToMenu();
                        } else if (label.equals(resources.resourceNames[11])) {
                            nextState = 34;
                        }
                        resetState();
                        break;
                    default:
                        break;
                }
            } else if (lastCommand == cmdCancel) {
                returnToMenu();
            } else if (lastCommand == cmdSettingsBack) {
                SaveData.saveGame();
                returnToMenu();
            } else if (lastCommand == cmdToggle) {
                String label = items[selectedIndex];
                if (label.equals(resources.resourceNames[6])) {
                    SaveData.musicEnabled = !SaveData.musicEnabled;
                    if (SaveData.musicEnabled) {
                        audio.playMusic();
                    } else {
                        audio.stopMusic();
                    }
                } else if (label.equals(resources.resourceNames[7])) {
                    SaveData.soundEnabled = !SaveData.soundEnabled;
                }
                dirtyFlags |= 0x02;
            } else if (lastCommand == cmdRetry) {
                switch (state) {
                    case 10:
                        // Clears the saved counters before the new game starts, so startGame goes
                        // to state 15.
                        SaveData.resetCounters();
                        SaveData.saveGame();
                        savedIndex = -1;
                        startGame();
                        break;
                    case 22:
                    case 28:
                        nextState = 29;
                        resetState();
                        break;
                    case 27:
                        nextState = 30;
                        resetState();
                        break;
                    default:
                        break;
                }
            } else if (lastCommand != cmdNo && lastCommand != cmdRoundBack) {
                if (lastCommand == cmdPlay) {
                    openPlay();
                } else if (lastCommand == cmdMenu) {
                    openPause();
                } else if (lastCommand == cmdNextRound) {
                    // Rounds continue while the incremented round is below 10, with the
                    // running total carried forward through scoreTotal. At 10 the counters are
                    // reset and saved. State 27 (0x1b) follows if the total qualifies for the high
                    // score table, otherwise state 28.
                    if (++SaveData.round < 0x0a) {
                        SaveData.scoreTotal = results[3];
                        nextState = 17;
                    } else {
                        SaveData.resetCounters();
                        SaveData.saveGame();
                        nextState = SaveData.qualifiesForHighScore(results[3]) ? (byte) 0x1b : 28;
                    }
                    resetState();
                } else if (lastCommand == cmdSaveName) {
                    nextState = 31;
                    resetState();
                }
            } else {
                returnToMenu();
            }
            lastCommand = null;
        }
    }

    /**
     * UP and DOWN cycle the letter under the cursor through the charset, wrapping at either end.
     * LEFT and RIGHT move the cursor across the five slots, also wrapping.
     */
    private final void handleNameKey(int key) {
        switch (key) {
            case Canvas.UP:
                if (nameChars[cursorPos] == 0) {
                    nameChars[cursorPos] = textRenderer.charset.length() - 1;
                    break;
                }
                --nameChars[cursorPos];
                break;
            case Canvas.LEFT:
                if (cursorPos == 0) {
                    cursorPos = nameChars.length - 1;
                    break;
                }
                --cursorPos;
                break;
            case Canvas.RIGHT:
                cursorPos = (cursorPos + 1) % nameChars.length;
                break;
            case Canvas.DOWN:
                // For example, with a charset of 27 characters, index 26 wraps to 0.
                nameChars[cursorPos] = (nameChars[cursorPos] + 1) % textRenderer.charset.length();
                break;
            default:
                break;
        }
        dirtyFlags |= 0x2;
    }

    /**
     * Returns true when the key has been consumed. Only codes of keys 0 and 9 are added, and the
     * check runs before the add, so a match acts on the following key press.
     */
    private final boolean handleDigitKey(int key) {
        // With KEY_NUM0 = 48, three presses of 0 give 144, and the next key sets round. Two 0s and
        // one 9 give 48 + 48 + 57 = 153, which toggles immune.
        if (cheatBuffer == 0x90) {
            switch (key) {
                // The key after the match sets round: '0' gives 9, and '1'..'9' give 0..8.
                // Other keys leave it unchanged, and the menu is rebuilt either way.
                case Canvas.KEY_NUM0:
                    SaveData.round = 9;
                    break;
                case Canvas.KEY_NUM1:
                    SaveData.round = 0;
                    break;
                case Canvas.KEY_NUM2:
                    SaveData.round = 1;
                    break;
                case Canvas.KEY_NUM3:
                    SaveData.round = 2;
                    break;
                case Canvas.KEY_NUM4:
                    SaveData.round = 3;
                    break;
                case Canvas.KEY_NUM5:
                    SaveData.round = 4;
                    break;
                case Canvas.KEY_NUM6:
                    SaveData.round = 5;
                    break;
                case Canvas.KEY_NUM7:
                    SaveData.round = 6;
                    break;
                case Canvas.KEY_NUM8:
                    SaveData.round = 7;
                    break;
                case Canvas.KEY_NUM9:
                    SaveData.round = 8;
                    break;
                default:
                    break;
            }
            cheatBuffer = 0;
            returnToMenu();
            return true;
        }
        if (cheatBuffer == 0x99) {
            immune = !immune;
            cheatBuffer = 0;
            returnToMenu();
            return true;
        }
        // Any other key leaves the sum as it is.
        if (key == Canvas.KEY_NUM0 || key == Canvas.KEY_NUM9) {
            cheatBuffer += key;
        }
        return false;
    }

    /**
     * While a screen is still building, only the badge or, before startup, a black screen is
     * drawn. After that, the state decides what to draw.
     */
    public void paint(Graphics graphics) {
        if (!transitioning) {
            if (menuVisible && state != 0) {
                fillBackground(0, 0, 0x84, 0xb0, graphics);
                int x = 0x84 - sprites[7].getWidth() - 2;
                int y = 0xb0 - sprites[7].getHeight() - 2;
                graphics.drawImage(sprites[7], x, y, Graphics.TOP | Graphics.LEFT);
            } else if (!started) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 0x84, 0xb0);
            }
        } else {
            paintTransition(graphics);
            switch (state) {
                case 2:
                    paintSelector(graphics);
                    break;
                case 3:
                    // For example, stateTimer 8 draws 8 * 78 / 16 = 39 px, half of the bar.
                    if (stateTimer > 0) {
                        graphics.setClip(0x1b, 0x4c, 0x4e, 2);
                        graphics.setColor(0xcccccc);
                        graphics.fillRect(0x1b, 0x4c, stateTimer * 0x4e / startupSteps, 2);
                    }
                    break;
                case 4:
                    // The title prompt, resourceNames[38], is centered at y 166.
                    if ((dirtyFlags & 3) != 0) {
                        textRenderer.setSize((byte) 1);
                        String text = resources.resourceNames[38];
                        int width = textRenderer.getTextWidth(text);
                        textRenderer.drawText(text, (0x84 - width) / 2, 0xa6, false, graphics);
                        dirtyFlags &= ~0x2;
                    }
                    break;
                case 5:
                case 6:
                    paintMainMenu(graphics);
                    break;
                case 7:
                    // On the final frame the panel is drawn into the backdrop image and then
                    // copied out, so later background fills keep the panel.
                    if (progress == progressMax) {
                        paintPanel(0x1e, screenGraphics);
                        fillBackground(0, 0x1e, 0x84, progress, graphics);
                    } else {
                        fillBackground(0, 0x1e, 0x84, progress, graphics);
                        paintPanel(0x1e, graphics);
                    }
                    break;
                case 8:
                case 9:
                case 10:
                case 13:
                case 22:
                case 26:
                case 27:
                case 28:
                    // Redraws at most every 100 ms: on the first paint, and then while a key holds
                    // bit 2 set.
                    if (frameTime - lastStepTime >= 0x64) {
                        if ((dirtyFlags & 3) != 0) {
                            lastStepTime = frameTime;
                            fillBackground(7, 0x32, 0x74, 0x5a, graphics);
                            int lineHeight = textRenderer.lineHeight + 1 + 1;
                            // The visible text window is seven lines high.
                            int blockTop = 7 * lineHeight;
                            scrollOffset += scrollDirection * lineHeight;
                            int totalHeight = textLines.length * lineHeight;
                            // The clamped offset is stored back, so a scroll past the end takes no
                            // effect.
                            scrollOffset = paintTextBlock(textLines, 9, 53, 0x6b, blockTop, 1, graphics, scrollOffset, lineHeight, totalHeight);
                            // The thumb's range is the text height minus the window. Text that
                            // fits gives a range of 0 or less, so no thumb is drawn.
                            paintBar(scrollOffset, totalHeight - blockTop, 0x78, 50, 90, graphics);
                        }
                    }
                    break;
                case 12:
                    paintSettings(graphics);
                    break;
                case 14:
                case 17:
                case 18:
                    // List screens redraw the list area only when marked dirty, then clear bit 2.
                    if ((dirtyFlags & 3) != 0) {
                        fillBackground(7, 0x32, 0x74, 0x5a, graphics);
                        paintItems(0x1e, graphics);
                        dirtyFlags &= ~0x2;
                    }
                    break;
                case 15: {
                    paintCaption(resources.resourceNames[37], graphics);
                    // The fill grows right to left across 48 px as level.stage falls: stage 4 is
                    // empty, stage 0 is full, and each step adds 12 px.
                    int filled = (4 - level.stage) * 48 / 4;
                    graphics.setColor(0xffff00);
                    graphics.fillRect(42 + (48 - filled), 96, filled, 2);
                }
                break;
                case 16:
                case 29:
                    // The round caption stays until the next full repaint or content change.
                    if ((dirtyFlags & 3) != 0) {
                        paintCaption(items[0], graphics);
                        dirtyFlags &= ~0x2;
                    }
                    break;
                case 21:
                    level.paint(graphics);
                    break;
                // Redraws the level under the growing panel each frame, clipped to the current
                // height.
                case 23:
                    level.paint(graphics);
                    graphics.setClip(2, 0x12, 0x80, progress);
                    paintPanel(0x12, graphics);
                    break;
                case 24:
                    paintPauseMenu(graphics);
                    break;
                case 30:
                    paintNameEntry(graphics);
                    break;
                default:
                    break;
            }
            // Bit 1 (full background) lasts for one paint only. Bit 2 is cleared by each content
            // painter after drawing, and bit 4 by paintMainMenu.
            dirtyFlags &= ~0x1;
        }
    }

    /**
     * Draws images[1] only inside the current clip window, so one segment of it shows at
     * highlightX.
     */
    private final void paintSelector(Graphics graphics) {
        if ((dirtyFlags & 3) != 0) {
            fillBackground(28, 38, 76, 12, graphics);
            // The clip width of 12 at x 44, and 8 elsewhere, matches the step sizes in
            // updateState.
            graphics.setClip(highlightX, 38, highlightX == 0x2c ? 0xc : 0x8, 12);
            graphics.drawImage(images[1], 28, 38, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Five 17 px slots separated by 1 px seams make 89 px, so the box starts at (132 - 89) / 2 =
     * 21.
     */
    private final void paintNameEntry(Graphics graphics) {
        if ((dirtyFlags & 3) != 0) {
            int boxWidth = 89;
            int startX = (0x84 - boxWidth) / 2;
            int boxY = 0x54;
            int boxHeight = 21;
            fillBackground(startX, boxY, boxWidth, boxHeight, graphics);
            int textY = boxY + (boxHeight - textRenderer.lineHeight) / 2;
            for (int slot = 0; slot < 5; ++slot) {
                int slotWidth = 17;
                int slotHeight = 21;
                graphics.setClip(startX, 0x54, slotWidth, slotHeight);
                // images[0] is a strip of frames: the plain slot at offset 0 and the selected slot
                // 17 px in.
                int selectFrame = slot == cursorPos ? slotWidth : 0;
                graphics.drawImage(images[0], startX - selectFrame, 0x54, Graphics.TOP | Graphics.LEFT);
                int charWidth = textRenderer.getCharWidth(nameChars[slot]);
                textRenderer.drawChar(nameChars[slot], startX + (slotWidth - charWidth) / 2, textY, graphics);
                startX += slotWidth;
                if (slot < 4) {
                    int seamWidth = 1;
                    graphics.setClip(startX, 0x54, seamWidth, slotHeight);
                    // The seam is taken from the strip's third frame, 34 px in.
                    graphics.drawImage(images[0], startX - 2 * slotWidth, 0x54, Graphics.TOP | Graphics.LEFT);
                }
                ++startX;
            }
            dirtyFlags &= ~0x2;
        }
        // The ticker is drawn every frame, even when the slots are not redrawn.
        paintTicker(resources.resourceNames[50], graphics);
    }

    /**
     * A non-empty playerName is read at indexes 0 to 4, so it needs at least five characters. An
     * empty name becomes five 'a's.
     */
    private void loadNameChars() {
        String name = null;
        if (SaveData.playerName.length() > 0) {
            name = SaveData.playerName;
        }
        int defaultChar = textRenderer.charIndex('a');
        for (int index = 4; index >= 0; --index) {
            if (name != null) {
                nameChars[index] = textRenderer.charIndex(name.charAt(index));
            } else {
                nameChars[index] = defaultChar;
            }
        }
    }

    /**
     * Maps each slot's index back to its charset character.
     */
    private String buildName() {
        StringBuffer buffer = new StringBuffer(5);
        for (int index = 0; index < 5; ++index) {
            buffer.append(textRenderer.charset.charAt(nameChars[index]));
        }
        return buffer.toString();
    }

    /**
     * Draws the level, the opened panel and the list, then a green strip from y 153 down with a
     * black line on top.
     */
    private final void paintPauseMenu(Graphics graphics) {
        if ((dirtyFlags & 3) != 0) {
            level.paint(graphics);
            graphics.setClip(2, 0x12, 0x80, progress);
            paintPanel(0x12, graphics);
            paintItems(0x12, graphics);
            int separatorY = 0x99;
            if (separatorY > 160) {
                separatorY = 160;
            }
            graphics.setClip(0, separatorY, 0x84, 0xb0 - separatorY);
            graphics.setColor(0x449922);
            graphics.fillRect(0, separatorY, 0x84, 0xb0 - separatorY);
            graphics.setColor(0);
            graphics.drawLine(0, separatorY, 0x84, separatorY);
            dirtyFlags &= ~0x2;
        }
    }

    /**
     * Rows start 23 px below the panel top. Each row takes lineHeight + 1, plus a separator and 1
     * px.
     */
    private final void paintItems(int y, Graphics graphics) {
        graphics.setClip(9, y + 3, 103, progress - 6);
        textRenderer.setSize((byte) 0);
        int itemY = y + 23;
        for (int index = 0; index < items.length; ++index) {
            textRenderer.drawText(items[index], 19, itemY, true, graphics);
            if (selectedIndex == index) {
                graphics.drawImage(sprites[1], 9, itemY, Graphics.TOP | Graphics.LEFT);
            }
            itemY += textRenderer.lineHeight + 1;
            graphics.drawImage(sprites[6], 19, itemY, Graphics.TOP | Graphics.LEFT);
            ++itemY;
        }
        // Passing a range of 0 draws only the bar's track, without a thumb.
        int barY = y + 20;
        graphics.setClip(115, barY, 10, 90);
        paintBar(scrollOffset, 0, 0x78, barY, 90, graphics);
    }

    /**
     * Centers text in a 74 by 22 box at 29, 79, over the restored background.
     */
    private final void paintCaption(String text, Graphics graphics) {
        int captionWidth = 74;
        int captionHeight = 22;
        fillBackground(29, 79, captionWidth, captionHeight, graphics);
        int textX = 29 + (captionWidth - textRenderer.getTextWidth(text)) / 2;
        textRenderer.setSize((byte) 1);
        textRenderer.drawText(text, textX, 81, true, graphics);
    }

    /**
     * Runs only when bit 1 is set. The splash state uses white behind the image, and play skips
     * the fill so the level draws its own.
     */
    private final void paintTransition(Graphics graphics) {
        if ((dirtyFlags & 1) != 0) {
            if (state == 1) {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 0x84, 0xb0);
                if (screenImage != null) {
                    graphics.drawImage(screenImage, (0x84 - screenImage.getWidth()) / 2, 88, Graphics.VCENTER | Graphics.LEFT);
                }
            } else if (state != 21) {
                fillBackground(0, 0, 0x84, 0xb0, graphics);
            }
        }
    }

    /**
     * Restores a rectangle by drawing the whole backdrop through a clip. Without a backdrop the
     * rectangle is filled with a flat color instead.
     */
    private void fillBackground(int x, int y, int width, int height, Graphics graphics) {
        graphics.setClip(x, y, width, height);
        if (screenImage != null) {
            graphics.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(0xccccaa);
            graphics.fillRect(0, 0, 0x84, 0xb0);
        }
    }

    /**
     * The marker sits at the selected row's baseline. The switch images come from images[3] when a
     * setting is on and images[2] when it is off.
     */
    private final void paintSettings(Graphics graphics) {
        if ((dirtyFlags & 3) != 0) {
            fillBackground(7, 0x32, 0x74, 0x5a, graphics);
            int y = 0x35 + textRenderer.lineHeight;
            // Row n is lowered by n * (lineHeight + 1).
            if (selectedIndex > 0) {
                y += textRenderer.lineHeight * selectedIndex + 1 * selectedIndex;
            }
            graphics.drawImage(sprites[1], 9, y, Graphics.BOTTOM | Graphics.LEFT);
            int labelY = 0x35;
            textRenderer.setSize((byte) 0);
            textRenderer.drawText(resources.resourceNames[6], 0x15, labelY, true, graphics);
            int toggleY = labelY + textRenderer.lineHeight;
            graphics.drawImage(images[SaveData.musicEnabled ? 3 : 2], 0x69, toggleY, Graphics.BOTTOM | Graphics.LEFT);
            toggleY += 1;
            textRenderer.setSize((byte) 0);
            textRenderer.drawText(resources.resourceNames[7], 0x15, toggleY, true, graphics);
            int soundY = toggleY + textRenderer.lineHeight;
            graphics.drawImage(images[SaveData.soundEnabled ? 3 : 2], 0x69, soundY, Graphics.BOTTOM | Graphics.LEFT);
            paintBar(scrollOffset, 0, 0x78, 50, 90, graphics);
            graphics.setClip(21, 0x35, 83, 90);
            int arrowY = 0x35 + textRenderer.lineHeight;
            graphics.drawImage(sprites[6], 21, arrowY, Graphics.TOP | Graphics.LEFT);
            arrowY += 1 + textRenderer.lineHeight;
            graphics.drawImage(sprites[6], 21, arrowY, Graphics.TOP | Graphics.LEFT);
            dirtyFlags &= ~0x2;
        }
    }

    /**
     * The strip moves only on bits 1 or 4. The side animation and the ticker run on their own
     * timers.
     */
    private final void paintMainMenu(Graphics graphics) {
        if ((dirtyFlags & 5) != 0) {
            fillBackground(0, 0x31, 0x84, 42, graphics);
            // Without saved progress the label strip's first row is skipped, matching the
            // one-place shift in updateState.
            int rowOffset = itemCount == 6 ? 0 : 1;
            int imageX = offsetX;
            graphics.drawImage(images[4], imageX, 0x38, Graphics.TOP | Graphics.LEFT);
            imageX += 90;
            graphics.drawImage(images[0], imageX, 0x31, Graphics.TOP | Graphics.LEFT);
            // The label is revealed only as far as the strip has slid in; at offsetX 0 it is 90 px
            // wide.
            graphics.setClip(0, 0x40, offsetX + 90, 10);
            int textX = imageX - (2 + images[1].getWidth());
            // images[1] holds 10 px label rows. With five items and selectedIndex 2 the strip
            // moves up 30 px, so its fourth row shows through the clip.
            graphics.drawImage(images[1], textX, 0x40 - (selectedIndex + rowOffset) * 10, Graphics.TOP | Graphics.LEFT);
            dirtyFlags &= ~0x4;
        }
        // Ticks every 100 ms. animPhase stays 0 for ticks 0 and 1, alternates 1 and 2 from tick 2,
        // becomes 3 at tick 27, and resets at 28.
        if (frameTime - lastAnimTime >= 0x64) {
            lastAnimTime = frameTime;
            ++animTick;
            if (animTick >= 0x1c) {
                animTick = 0;
                animPhase = 0;
            } else if (animTick == 0x1b) {
                animPhase = 3;
            } else if (animTick > 1) {
                animPhase = animTick % 2 + 1;
            }
            // Ticks 0 to 6 give column 0, ticks 7 to 13 give 1, and so on up to 3. Each column is
            // 10 px, and the image also rises 1 px per tick.
            column = animTick / 7;
            fillBackground(21, 0x5a, 10, 37, graphics);
            int columnX = 0x15 - column * 10;
            graphics.drawImage(images[5], columnX, 0x7f - animTick, Graphics.BOTTOM | Graphics.LEFT);
            fillBackground(17, 0x80, 17, 11, graphics);
            int phaseX = 0x11 - animPhase * 17;
            graphics.drawImage(images[6], phaseX, 0x80, Graphics.TOP | Graphics.LEFT);
        }
        paintTicker(resources.resourceNames[36], graphics);
    }

    /**
     * Draws two copies one period apart so the text wraps around without a gap. It moves 1 px left
     * on each paint.
     */
    private final void paintTicker(String text, Graphics graphics) {
        int barHeight = 11;
        fillBackground(0, 0x8d, 0x84, barHeight, graphics);
        textRenderer.setSize((byte) 0);
        textRenderer.drawText(text, scrollOffset - scrollPeriod, 0x8e, true, graphics);
        textRenderer.drawText(text, scrollOffset, 0x8e, true, graphics);
        // Once the offset reaches 0, the second copy sits where the first began, so the offset
        // jumps back to one period.
        --scrollOffset;
        if (scrollOffset <= 0) {
            scrollOffset = scrollPeriod;
        }
    }

    /**
     * Builds a 132 by 176 backdrop for the screen about to open. It is called after state has
     * become that screen, so the state checks below refer to it.
     */
    private final void drawBackdrop() {
        // The old backdrop is dropped and collected before the new one is allocated.
        screenImage = null;
        System.gc();
        screenImage = Image.createImage(0x84, 0xb0);
        Graphics graphics = screenImage.getGraphics();
        Image[] images = resources.getBackdropTiles();
        graphics.setColor(0x449922);
        graphics.fillRect(0, 0, 0x84, 0xb0);
        graphics.setColor(0);
        graphics.drawLine(0, 27, 133, 27);
        int y = 0x1c;
        // Six rows of six tiles, 21 px apart from y 28. Each row starts at a random tile and
        // cycles through all six.
        for (int row = 6; row > 0; --row) {
            int x = 0;
            int index = randomRange(0, 6);
            for (int col = 6; col > 0; --col) {
                graphics.drawImage(images[index], x, y, Graphics.TOP | Graphics.LEFT);
                x += images[index].getWidth();
                index = (index + 1) % 6;
            }
            y += 21;
        }
        int lineY = 0x99;
        graphics.drawLine(0, lineY, 0x85, lineY);
        graphics.drawImage(images[6], 6, 4, Graphics.TOP | Graphics.LEFT);
        // The main menu and name entry also get the grey ticker band at y 141.
        if (state == 5 || state == 0x1e) {
            graphics.drawLine(0, 0x8d, 0x85, 0x8d);
            graphics.setColor(0xcccccc);
            graphics.fillRect(0, 0x8e, 0x84, 0xb);
        }
        if (state == 5) {
            Image[] heroImages = resources.getHeroFrames();
            int heroY = 24;
            int heroX3 = 0x84 - heroImages[3].getWidth();
            graphics.drawImage(heroImages[3], heroX3, heroY, Graphics.TOP | Graphics.LEFT);
            int heroY2 = heroY + heroImages[3].getHeight();
            int heroX2 = 0x84 - heroImages[2].getWidth();
            graphics.drawImage(heroImages[2], heroX2, heroY2, Graphics.TOP | Graphics.LEFT);
            int heroY1 = 0x8d - heroImages[1].getHeight();
            graphics.drawImage(heroImages[1], 0, heroY1, Graphics.TOP | Graphics.LEFT);
            int heroX0 = 0x81 - heroImages[0].getWidth();
            int heroY0 = 0x8d - heroImages[0].getHeight();
            graphics.drawImage(heroImages[0], heroX0, heroY0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a frame progress pixels high at x 2: corners, a 118 px fill and top and bottom edges.
     * Once fully open it adds a caption or a picture.
     */
    private final void paintPanel(int y, Graphics graphics) {
        int x = 2;
        int bottomY = y + progress;
        graphics.drawImage(sprites[0], x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(sprites[0], x, bottomY, Graphics.BOTTOM | Graphics.LEFT);
        x += 5;
        int innerY = y + 3;
        int innerH = progress - 6;
        graphics.setColor(0xffdd66);
        graphics.fillRect(x, innerY, 118, innerH);
        graphics.drawImage(sprites[3], x, innerY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(sprites[2], x, innerY + innerH, Graphics.BOTTOM | Graphics.LEFT);
        x += 118;
        int rightY = y + progress;
        graphics.drawImage(sprites[0], x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(sprites[0], x, rightY, Graphics.BOTTOM | Graphics.LEFT);
        // The caption is added only when fully open, which also covers the frame that state 7
        // draws into the backdrop.
        if (progress == progressMax) {
            int textWidth = 0;
            // Screens queued as 15 or 29 show resources.getPicture(0) instead of the caption text.
            switch (nextState) {
                case 15:
                case 29:
                    graphics.drawImage(resources.getPicture(0), 29, 79, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    int textY = y + 7;
                    textRenderer.setSize((byte) 0);
                    textWidth = textRenderer.getTextWidth(caption);
                    // Captions wider than 116 px are shortened with "..." and stored back, so
                    // later paints use the shortened text.
                    if (textWidth > 116) {
                        textWidth = 116;
                        caption = textRenderer.ellipsize(caption, textWidth, "...");
                    }
                    int textX = (0x84 - textWidth) / 2;
                    graphics.setClip(textX, textY, textWidth, textRenderer.lineHeight + 1);
                    textRenderer.drawText(caption, textX, textY, true, graphics);
                    graphics.drawImage(sprites[6], textX, textY + textRenderer.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws lines from offset pixels into the text, inside a window height pixels tall. It returns
     * the clamped offset and restores the caller's clip.
     */
    private final int paintTextBlock(String[] lines, int x, int y, int width, int height, int align, Graphics graphics, int offset, int lineHeight, int totalHeight) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // For example, with 10 lines of height L and a window of 7L, an offset of 4L leaves 6L, so
        // it steps back to 3L, the largest offset allowed.
        if (offset < 0 || totalHeight <= height) {
            offset = 0;
        } else if (totalHeight - offset < height) {
            offset -= lineHeight;
        }
        int lineX = x;
        int lineY = y - offset;
        graphics.setClip(x - 1, y, width + 2, height);
        for (int index = 0; index < lines.length; ++index) {
            // align 8 right-aligns against width alone, and align 1 centers within x to x + width.
            if (align == 8) {
                lineX = width - textRenderer.getTextWidth(lines[index]);
            } else if (align == 1) {
                lineX = x + (width - textRenderer.getTextWidth(lines[index])) / 2;
            }
            // Only lines whose top falls inside the window are drawn, but every separator is drawn
            // through the clip.
            if (lineY >= y && lineY <= y + height) {
                textRenderer.drawText(lines[index], lineX, lineY, true, graphics);
            }
            lineY += textRenderer.lineHeight + 1;
            graphics.drawImage(sprites[6], x, lineY, Graphics.TOP | Graphics.LEFT);
            ++lineY;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return offset;
    }

    /**
     * Draws a track with caps at both ends. When max is positive, the thumb is placed at value /
     * max of the free height.
     */
    private final void paintBar(int value, int max, int x, int y, int h, Graphics graphics) {
        int capHeight = 5;
        int bottomY = y + h - capHeight;
        graphics.drawImage(sprites[4], x, y, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(sprites[4], x, bottomY, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0x330077);
        graphics.drawLine(x, y + capHeight + 1, x, bottomY - 2);
        if (max > 0) {
            // For example, with h 90, value 20 and max 60, 75 * 20 / 60 = 25, so the thumb sits at
            // y + 30.
            int thumbY = (h - (capHeight + capHeight + capHeight)) * value * 1000 / max / 1000 + (y + capHeight);
            // Keeps the thumb above the bottom cap when value exceeds max.
            if (thumbY + capHeight >= bottomY) {
                thumbY = bottomY - capHeight;
            }
            graphics.drawImage(sprites[5], x, thumbY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private final void openNewGame() {
        nextState = 10;
        resetState();
    }

    private final void openPlay() {
        nextState = 21;
        resetState();
    }

    /**
     * Offers the saved game in state 14 only when savedRound is positive; otherwise it loads a
     * level straight away.
     */
    private final void startGame() {
        if (SaveData.savedRound > 0) {
            nextState = 14;
        } else {
            nextState = 15;
        }
        resetState();
    }

    private final void returnToMenu() {
        nextState = 5;
        resetState();
    }

    private final void openScores() {
        nextState = 13;
        resetState();
    }

    private final void openSettings() {
        nextState = 12;
        resetState();
    }

    private final void openAbout() {
        nextState = 9;
        resetState();
    }

    private final void openHelp() {
        nextState = 8;
        resetState();
    }

    /**
     * In the main menu the change is animated, and selectedIndex changes only when the slide-out
     * ends. Other lists update at once.
     */
    private final void selectItem(int index) {
        if (state == 5) {
            pendingIndex = index;
            state = 6;
            velocityX = -4;
            dirtyFlags |= 0x4;
        } else {
            selectedIndex = index;
            dirtyFlags |= 0x2;
        }
    }

    /**
     * Ends the current screen. Per-screen fields are cleared, commands removed and soft keys
     * shown, and state is set to 0, so the next update enters nextState. Callers set nextState
     * first.
     */
    private final void resetState() {
        state = 0;
        textLines = null;
        items = null;
        screenGraphics = null;
        caption = null;
        scrollPeriod = 0;
        scrollOffset = 0;
        scrollDirection = 0;
        progress = 0;
        progressMax = 0;
        selectedIndex = 0;
        pendingIndex = 0;
        column = 0;
        animPhase = 0;
        animTick = 0;
        lastAnimTime = 0L;
        cheatBuffer = 0;
        cursorPos = 0;
        lastStepTime = 0L;
        // The new screen starts with a full backdrop repaint.
        dirtyFlags = 0x1;
        canvas.setSoftKeysHidden(false);
        transitioning = false;
        canvas.clearCommands();
    }

    /**
     * Runs on the UI thread. The command is stored and the frame loop woken, and the work happens
     * in handleInput.
     */
    public final void commandAction(Command command, Displayable displayable) {
        lastCommand = command;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Wakes the frame loop so the key is handled without waiting out the frame.
     */
    public final void setPendingKey(int key) {
        pendingKey = key;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final void setPendingRelease(int release) {
        pendingRelease = release;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * In play it opens the pause menu. Elsewhere it rebuilds the current screen, except during a
     * panel animation or the gap state.
     */
    public void onBack() {
        if (state == 21) {
            openPause();
        } else if (state != 7 && state != 0 && state != 23) {
            nextState = state;
            resetState();
        }
    }

    /**
     * The level is paused before the pause list is queued.
     */
    private final void openPause() {
        nextState = 24;
        level.pause();
        resetState();
    }

    /**
     * Releases the audio and ends the loop at its next check.
     */
    public final void requestExit() {
        audio.release();
        state = 34;
    }

    /**
     * Resets the screen and then sets state 34, overriding the 0 that resetState leaves.
     */
    public final void exitImmediately() {
        resetState();
        state = 34;
    }

    /**
     * Fills the round results and queues the results screen, state 26.
     */
    public final void showResults(int score, int bonus) {
        if (results == null) {
            results = new int[4];
        }
        results[0] = score;
        results[1] = bonus;
        // Example: score 120 and bonus 3 give [120, 3, 15, 135 + scoreTotal], where scoreTotal holds
        // the total of earlier rounds. An existing array is reused.
        results[2] = bonus * 5;
        results[3] = score + results[2] + SaveData.scoreTotal;
        nextState = 26;
        resetState();
    }

    /**
     * Clears the running round and total and saves them before the game-over screen.
     */
    public final void showGameOver() {
        nextState = 22;
        SaveData.round = 0;
        SaveData.scoreTotal = 0;
        SaveData.saveGame();
        resetState();
    }

    /**
     * Adds the screen's primary command, then its back or exit command. It is called after the
     * screen opens, because resetState removes all commands.
     */
    private final void updateCommands() {
        Command command = currentCommand();
        if (command != null) {
            canvas.addCommand(command);
        }
        switch (state) {
            case 5:
                canvas.addCommand(cmdExit);
                break;
            case 8:
            case 9:
            case 13:
            case 14:
                canvas.addCommand(cmdCancel);
                break;
            case 10:
            case 22:
            case 27:
            case 28:
                canvas.addCommand(cmdNo);
                break;
            case 12:
                canvas.addCommand(cmdSettingsBack);
                break;
            case 16:
            case 29:
                canvas.addCommand(cmdRoundBack);
                break;
            case 21:
                canvas.addCommand(cmdMenu);
                break;
            default:
                break;
        }
    }

    /**
     * Maps each list or confirmation screen to the command that FIRE or the OK key triggers. Other
     * screens get null.
     */
    private final Command currentCommand() {
        Command command = null;
        switch (state) {
            case 5:
            case 14:
            case 17:
            case 18:
            case 24:
                command = cmdSelect;
                break;
            case 10:
            case 22:
            case 27:
            case 28:
                command = cmdRetry;
                break;
            case 12:
                command = cmdToggle;
                break;
            case 16:
            case 29:
                command = cmdPlay;
                break;
            case 26:
                command = cmdNextRound;
                break;
            case 30:
                command = cmdSaveName;
                break;
            default:
                break;
        }
        return command;
    }
}
