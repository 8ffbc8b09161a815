/**
 * Base class for puffs, walkers and chasers: pixel and tile position, frame,
 * direction, state and a timer, with movement and tile tracking.
 */
public class Actor {
    /** X position in pixel coordinates */
    public int posX;
    /** Y position in pixel coordinates */
    public int posY;
    /** X position in level coordinates */
    public int tileX;
    /** Y position in level coordinates */
    public int tileY;
    public int frame;
    public byte direction;
    public byte state;
    public int lastTime;

    /**
     * Adds the parameters to the actor's current coordinates
     */
    public final void move(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    /**
     * Sets state to inactive and clears frame and timer.
     */
    public void reset() {
        state = 0;
        frame = 0;
        lastTime = 0;
    }

    /**
     * Updates tileX and tileY from the pixel position (tiles are 16 pixels)
     * @param time unused here, but required in overrides
     */
    public void tick(int time) {
        // Integer division truncates toward zero, so while moving up or left the tile already
        // reads as the one being entered, e.g. posX 28 gives tileX 1 on the way from 32 to 16.
        tileX = posX / 16;
        tileY = posY / 16;
    }

    public boolean isActive() {
        return state != 0x00;
    }
}
