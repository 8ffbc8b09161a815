import javax.microedition.lcdui.Graphics;

/**
 * A puff of smoke that rises one tile and sinks back again.
 */
public class Puff extends Actor {
    private final Level level;
    private int phase;

    public Puff(Level l, int x, int y) {
        level = l;
        direction = 1; // ascending
        posX = x * 16;
        posY = y * 16;
        state = 1; // active
    }

    /**
     * Draws the puff sprite, clipped to the 132x160 view.
     */
    public void draw(Graphics g) {
        final int SIZE = 16;
        if (isActive()) {
            int vPosX = posX + level.offsetX;
            int vPosY = posY + level.offsetY;
            int width = SIZE;
            int height = SIZE;
            if ((vPosY + SIZE) > 160) {
                height = 160 - vPosY;
            }
            if ((vPosX + SIZE) > 132) {
                width = 132 - vPosX;
            }
            // Width and height are cut at the right and bottom of the view, and the sprite is
            // skipped when nothing of it lies inside.
            if ((height > 0) && (width > 0) && (vPosY + height > 0) && (vPosX + width > 0)) {
                g.setClip(vPosX, vPosY, width, height);
                // Drawing one 16-pixel cell to the left puts the strip's second cell under the
                // clip.
                g.drawImage(level.spriteImages[0], vPosX - SIZE, vPosY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Moves the puff a quarter tile up, or down once it has risen a full tile
     * @param time ignored
     */
    public void tick(int time) {
        if (direction == 1) {
            move(0, -4);
            phase += 4;
            // phase counts pixels risen, 4, 8, 12, 16, so the puff turns after four ticks.
            if (phase >= 16) {
                direction = 6;
            }
        }
        else {
            move(0, 4);
            phase -= 4;
            if (phase < 0) {
                reset(); // normal end - reset to 0
            }
        }
    }
}
