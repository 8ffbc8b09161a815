/*
 * Draws an animated six-frame cursor sprite at a level position, shifted by the level's scroll
 * offset and clipped to a 132 by 160 pixel area.
 */
import javax.microedition.lcdui.Graphics;

public class Cursor extends Actor {
   
    private final Level level;

    public Cursor(Level level) {
        this.level = level;
    }

    public final void activate() {
        state = 1;
    }

    public final void tick(int time) {
        if (isActive() && time - lastTime > 100) {
            lastTime = time;
            // The frame advances once more than 100 ms have passed since the last step, and it
            // cycles from 0 to 5.
            frame = ++frame % 6;
        }
    }

    public void render(Graphics g) {
        if (isActive()) {
            final int screenX = posX + level.offsetX;
            final int screenY = posY + level.offsetY;
            int visibleHeight = 16;
            int visibleWidth = 16;
            // A cell that crosses the bottom or right edge is cut short, so screenY 150 leaves 10
            // visible rows.
            if (screenY + 16 > 160) {
                visibleHeight = 160 - screenY;
            }
            if (screenX + 16 > 132) {
                visibleWidth = 132 - screenX;
            }
            if (visibleHeight <= 0 || visibleWidth <= 0 || screenY + visibleHeight <= 0 || screenX + visibleWidth <= 0) {
                return;
            }
            g.setClip(screenX, screenY, visibleWidth, visibleHeight);
            // The strip is shifted left by 16 pixels per frame, so the clip shows only the current
            // frame.
            g.drawImage(level.spriteImages[4], screenX - frame * 16, screenY, Graphics.LEFT | Graphics.TOP);
        }
    }
}
