/*
 * A player sprite driven by a direction code. advance moves it 4 pixels and picks a pair of
 * walking frames, and setState picks a start frame. State 3 plays frames from 8 until the hero
 * resets, and every other state defers to Walker.tick.
 */
import javax.microedition.lcdui.Graphics;

// Player-controlled hero that extends Walker with input-driven movement
public class Hero extends Walker {
   
    public Hero(int tileX, int tileY, Level level) {
        super(tileX, tileY, level);
        baseFrame = 2;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    public void tick(int time) {
        if (state != 3) {
            super.tick(time);
        } else if (time - lastTime > 100) {
            lastTime = time;
            frame++;
            // In state 3 the frame steps from 8 once more than 100 ms have passed since the last
            // step, and on reaching 11 the hero calls reset.
            if (frame - 8 == 3) {
                reset();
            }
        }
    }

    public void drawFrame(int x, int y, Graphics g) {
        g.drawImage(level.spriteImages[2], x - frame * 16, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void advance() {
        // Direction 1 moves up, 6 down, 2 left and 5 right, and each selects the first frame of
        // its pair. Direction 0 only sets the frame base to 2, without moving.
        switch (direction) {
            case 1:
                move(0, -4);
                baseFrame = 0;
                break;
            case 6:
                move(0, 4);
                baseFrame = 2;
                break;
            case 2:
                move(-4, 0);
                baseFrame = 4;
                break;
            case 5:
                move(4, 0);
                baseFrame = 6;
                break;
            case 0:
                baseFrame = 2;
                break;
            default:
                break;
        }
        frame = baseFrame;
    }

    public final void setWaitFrame() {
        // Selects the second frame of the current direction's pair.
        frame = baseFrame + 1;
    }

    public final void setState(byte newState) {
        state = newState;
        switch (newState) {
            case 1:
                frame = baseFrame;
                break;
            case 2:
                frame = 8;
                break;
            case 3:
                frame = 8;
                break;
            default:
                frame = 2;
                break;
        }
    }
}
