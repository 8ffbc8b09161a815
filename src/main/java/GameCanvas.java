/*
 * A full-screen canvas that paints the game through GameEngine and draws its own soft-key labels
 * on top. Commands are kept in one left slot and one right slot, not passed to the platform. A
 * soft-key press calls game.commandAction with that slot's command. Other keys, or every key while
 * game.state is 4, go to game.setPendingKey, and every key release goes to game.setPendingRelease.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas handling rendering, input and command dispatch
public class GameCanvas extends Canvas {
   
    /**
     * Key codes for the left and right soft keys, compared in keyPressed.
     */
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -4;
    public final GameEngine game;
    private Command rightCommand;
    private Command leftCommand;
    private Image[] softKeyImages;
    /**
     * A value of -1 means no left label is drawn, while 0 and 1 select an image from
     * softKeyImages.
     */
    private int leftImageIndex;
    /**
     * Stays false until loadSoftKeyImages runs, so paint never reads the image array before it
     * exists.
     */
    private boolean softKeysVisible;


    public GameCanvas(GameEngine game) {
        this.game = game;
        leftImageIndex = -1;
        setFullScreenMode(true);
    }

    public void loadSoftKeyImages() {
        softKeyImages = game.resources.loadImageSheet("sc");
        softKeysVisible = true;
    }

    /**
     * OK commands take the right-hand slot. EXIT and all other types share the single left slot,
     * so a later add replaces the earlier one. leftImageIndex selects soft-key image 0 for EXIT
     * and image 1 otherwise.
     */
    public void addCommand(Command command) {
        final int type = command.getCommandType();
        if (type == Command.OK) {
            rightCommand = command;
        } else if (type == Command.EXIT) {
            leftCommand = command;
            leftImageIndex = 0;
        } else {
            leftCommand = command;
            leftImageIndex = 1;
        }
    }

    public void removeCommand(Command command) {
        // Commands are matched by reference, so only the exact object stored in a slot is removed.
        if (rightCommand != null && rightCommand == command) {
            rightCommand = null;
        } else if (leftCommand != null && leftCommand == command) {
            leftCommand = null;
            leftImageIndex = -1;
        }
    }

    public final void clearCommands() {
        if (rightCommand != null) {
            removeCommand(rightCommand);
        }
        if (leftCommand != null) {
            removeCommand(leftCommand);
        }
    }

    /**
     * The listener is ignored; soft-key presses reach the game through fireCommand instead.
     */
    public void setCommandListener(CommandListener listener) {
    }

    public void setSoftKeysHidden(boolean hidden) {
        softKeysVisible = !hidden;
    }

    public void keyPressed(int key) {
        // In game state 4, soft keys lose their command role and are passed on like any other key.
        if (game.state != 4) {
            if (key == rightSoftKey) {
                fireCommand(rightCommand);
            } else if (key == leftSoftKey) {
                fireCommand(leftCommand);
            } else {
                game.setPendingKey(key);
            }
        } else {
            game.setPendingKey(key);
        }
    }

    public void keyReleased(int key) {
        game.setPendingRelease(key);
    }

    public int getGameAction(int key) {
        int action = super.getGameAction(key);
        // Number keys 2, 8, 4, 6 and 5 act as up, down, left, right and fire, even when the device
        // maps them to no game action.
        if (action == Canvas.UP || key == Canvas.KEY_NUM2) {
            action = Canvas.UP;
        } else if (action == Canvas.DOWN || key == Canvas.KEY_NUM8) {
            action = Canvas.DOWN;
        } else if (action == Canvas.LEFT || key == Canvas.KEY_NUM4) {
            action = Canvas.LEFT;
        } else if (action == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
            action = Canvas.RIGHT;
        } else if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            action = Canvas.FIRE;
        }
        return action;
    }

    private final void fireCommand(Command command) {
        if (command != null) {
            game.commandAction(command, this);
        }
    }

    public void paint(Graphics g) {
        game.paint(g);
        if (softKeysVisible) {
            // The soft-key bar is drawn over the game in an 18-pixel strip from y 158, with the
            // right command on the right and the left command on the left.
            g.setClip(0, 158, 132, 18);
            if (rightCommand != null) {
                g.drawImage(softKeyImages[2], 130, 158, Graphics.RIGHT | Graphics.TOP);
            }
            if (leftCommand != null && leftImageIndex >= 0) {
                g.drawImage(softKeyImages[leftImageIndex], 2, 158, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public void hideNotify() {
        // Losing the screen is reported to the game through onBack.
        game.onBack();
    }
}
