import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator with no window, on the project's 132x176 phone,
 * sends keys to its GameCanvas as the host does, and reads what the program keeps.
 */
public class Phone {
    public static final int LEFT_SOFT = -1;
    public static final int RIGHT_SOFT = -4;
    public static final int UP = -59;
    public static final int DOWN = -60;
    public static final int LEFT = -61;
    public static final int RIGHT = -62;
    public static final int FIRE = -26;

    public static GameEngine game;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet (once per JVM) and waits for the title screen. */
    public static GameEngine start(String... hostArguments) throws Exception {
        final String[] args = new String[hostArguments.length + 5];
        System.arraycopy(hostArguments, 0, args, 0, hostArguments.length);
        System.arraycopy(new String[] {"--appclassloader", "system", "--device", "phone/device.xml", "sMIDlet"}, 0,
                args, hostArguments.length, 5);
        Headless.main(args);
        waitUntil("the engine", 10000, () -> sMIDlet.display != null && sMIDlet.display.getCurrent() instanceof GameCanvas);
        game = ((GameCanvas) sMIDlet.display.getCurrent()).game;
        waitUntil("the title", 20000, () -> game.state == 4);
        return game;
    }

    /** Starts the MIDlet and opens the main menu with key 5. */
    public static GameEngine startToMenu(String... hostArguments) throws Exception {
        start(hostArguments);
        press('5');
        waitForMenu();
        return game;
    }

    public static void press(int key) throws Exception {
        hold(key);
        release(key);
    }

    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    public static void hold(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(80);
    }

    /** A key let go after the MIDlet has ended (its exit command) goes nowhere. */
    public static void release(int key) throws Exception {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (display != null) {
            display.keyReleased(key);
        }
        Thread.sleep(80);
    }

    public static void waitUntil(String what, long millis, Condition condition) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (engine state " + (game == null ? -1 : game.state) + ")");
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the screen of that state has run its setup and settled. */
    public static void waitForScreen(int state) throws Exception {
        // A setup sets the next state before transitioning, so the state is read again after it.
        waitUntil("screen " + state, 60000,
            () -> game.state == state && (Boolean) get(game, "transitioning") && game.state == state);
        // The frame that settles a screen adds its commands just after it sets the state.
        Thread.sleep(100);
    }

    /** The menu has settled once its strip has slid fully in. */
    public static void waitForMenu() throws Exception {
        waitForScreen(5);
        waitUntil("the menu strip", 5000, () -> game.state == 5 && (Integer) get(game, "offsetX") == 0);
    }

    /** Reads a field of any visibility, declared by the object's class or a superclass. */
    public static Object get(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Level level() throws Exception {
        return (Level) get(game, "level");
    }

    public static int levelState() throws Exception {
        return (Byte) get(level(), "state");
    }

    /** The menu code 0 0 0 and the round's digit: round 1 is '1', round 10 is '0'. */
    public static void pickRound(int round) throws Exception {
        press('0', '0', '0', round == 10 ? '0' : '0' + round);
        waitForMenu();
    }

    /** From the settled main menu: picks the round, starts it from the first entry and plays. */
    public static Level playRound(int round) throws Exception {
        pickRound(round);
        press(FIRE);
        waitForScreen(16);
        press(RIGHT_SOFT);
        return waitForPlay();
    }

    /** From the settled main menu: plays the round, walks the route and waits for the results. */
    public static int[] winRound(int round, String route) throws Exception {
        playRound(round);
        walk(route);
        waitForScreen(26);
        return (int[]) get(game, "results");
    }

    /** Waits for the round's opening fade to end and its first frames of play. */
    public static Level waitForPlay() throws Exception {
        waitForScreen(21);
        waitUntil("play", 5000, () -> levelState() == 2);
        // The player takes its tile from its position on its first tick of play.
        Thread.sleep(150);
        return level();
    }

    /**
     * Walks the player one tile per letter: U, D, L, R hold that key until the player stands on
     * the tile, held over a run of the same letter as a person would; G is fire (grab mode),
     * u, d, l, r press the key once without expecting a step, and W waits half a second.
     */
    public static void walk(String moves) throws Exception {
        final Player2 player = level().player;
        for (int i = 0; i < moves.length(); i++) {
            final char move = moves.charAt(i);
            if (move == 'W') {
                Thread.sleep(500);
                continue;
            }
            final int index = "UDLRG".indexOf(Character.toUpperCase(move));
            final int key = new int[] {UP, DOWN, LEFT, RIGHT, FIRE}[index];
            if (move == 'G' || Character.isLowerCase(move)) {
                press(key);
                continue;
            }
            int steps = 1;
            while (i + steps < moves.length() && moves.charAt(i + steps) == move) {
                steps++;
            }
            final int dx = move == 'L' ? -1 : move == 'R' ? 1 : 0;
            final int dy = move == 'U' ? -1 : move == 'D' ? 1 : 0;
            final int x = player.posX / 16 + steps * dx;
            final int y = player.posY / 16 + steps * dy;
            // The key is let go once the last step has begun, and that step ends by itself.
            hold(key);
            waitUntil("the player stepping toward " + x + "," + y, 3000L * steps,
                () -> (player.posX - (x - dx) * 16) * dx + (player.posY - (y - dy) * 16) * dy > 0 || player.state != 1);
            release(key);
            waitUntil("the player at " + x + "," + y, 3000,
                () -> player.posX == x * 16 && player.posY == y * 16 && player.direction == 0 || player.state != 1);
            i += steps - 1;
        }
    }

    /** The thread that runs GameEngine.run, or null once it has ended. */
    public static Thread engineThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("GameEngine") && frame.getMethodName().equals("run")) {
                    return thread;
                }
            }
        }
        return null;
    }

    /** Pauses the round with the left soft key and picks the pause menu's entry. */
    public static void pauseAndPick(int entry) throws Exception {
        press(LEFT_SOFT);
        waitForScreen(24);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }
}
