import javax.microedition.lcdui.Graphics;

/**
 * An actor that walks along walkable tiles of the level, one quarter tile per
 * tick.  Directions are 0 (none), 1 (up), 2 (left), 5 (right) and 6 (down);
 * tiles are 16 pixels.
 */
public class Walker extends Actor {
    public final Level level;
    public int lastDirection;
    public int baseFrame;

    public Walker(int tileX, int tileY, Level l) {
        level = l;
        direction = 0;
        lastDirection = 0;
        posX = tileX * 16;
        posY = tileY * 16;
        baseFrame = 0;
        setState((byte) 1);
    }

    /**
     * Stuns the walker, which then plays its death animation
     */
    public final void stun() {
        setState((byte) 2);
    }

    /**
     * Sets the state and the frame that goes with it.
     * @param newState
     */
    public void setState(byte newState) {
        state = newState;
        // Frames are relative to baseFrame: +0 rest, +1 walking, +2 mid-step, +3 first death
        // frame; any other state shows frame 0.
        switch (newState) {
            case 1:
                frame = baseFrame;
                break;
            case 2:
                frame = baseFrame + 3;
                break;
            case 3:
                frame = baseFrame + 3;
                break;
            default:
                frame = 0;
        }
    }

    /**
     * Tests whether the active player overlaps this walking actor, as a plain
     * rectangle test
     */
    public final boolean isTouchingPlayer() {
        // The tests are strict, so boxes that only share an edge do not touch.
        return (state == 1) && (level.player.isActive() &&
                (posY < level.player.posY + 16) &&
                (posY + 16 > level.player.posY) &&
                (posX < level.player.posX + 16) &&
                (posX + 16 > level.player.posX));
    }

    /**
     * True when a Block from level.blocks lies less than 16 pixels away on both axes; every
     * element is cast to Block. Only a walking actor (state 1) can be crushed.
     */
    public final boolean isCrushed() {
    	if (state == 1) {
	        int y1 = posY - 16;
	        int y2 = posY + 16;
	        int x1 = posX - 16;
	        int x2 = posX + 16;
	        Block block = null;
	        for (int i = level.blocks.size() - 1; i >= 0; i--) {
	            block = (Block) level.blocks.elementAt(i);
	            if ((y1 < block.posY) && (y2 > block.posY) && (x1 < block.posX) && (x2 > block.posX)) {
	                return true;
	            }
	        }
    	}
        return false;
    }

    /**
     * Draws the current frame, clipped to the 132x160 view.
     */
    public final void draw(Graphics g) {
        if (isActive()) {
            int vPosX = posX + level.offsetX;
            int vPosY = posY + level.offsetY;
            int width = 16;
            int height = 16;
            if ((vPosY + 16) > 160) {
                height = 160 - vPosY;
            }
            if ((vPosX + 16) > 132) {
                width = 132 - vPosX;
            }
            if ((height > 0) && (width > 0) && (vPosY + height > 0) && (vPosX + width > 0)) {
                g.setClip(vPosX, vPosY, width, height);
                drawFrame(vPosX, vPosY, g);
            }
        }
    }

    /**
     * Draws the current frame from the walker sprite strip.
     */
    public void drawFrame(int vPosX, int vPosY, Graphics g) {
        // Frames are 16-pixel cells in a strip, and shifting the image left by 16 * frame under
        // the 16x16 clip shows one cell, e.g. frame 3 draws 48 pixels left.
        g.drawImage(level.spriteImages[1], vPosX - (16 * frame), vPosY, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Updates the tile position, then walks or chooses a direction while active,
     * or plays the death animation once stunned.
     * @param time used to time death animation
     */
    public void tick(int time) {
        // Runs first so tileX and tileY match this tick's position, which walk() relies on when a
        // step ends.
        super.tick(time);
        switch (state) {
            case 1:
                if (direction != 0) {
                    walk();
                }
                else { // choose direction if necessary
                    chooseDirection();
                }
                break;
            case 2: // stunned
                setState((byte) 3);
                lastTime = time;
                break;
            case 3:
                if (time - lastTime > 100) {
                    lastTime = time;
                    frame++;
                    // Starting at frame 3, frames 3 to 6 each show for more than 100 time units,
                    // and reaching 7 resets the walker.
                    if ((frame - 3) == 4) {
                        reset();
                    }
                }
                break;
            default:
                ;
        }
    }

    /**
     * Picks the next direction once aligned with a tile.  The order of the
     * checks depends on the last direction moved, so the walker follows the
     * walkable tiles around corners.
     */
    public void chooseDirection() {
        // The walker keeps a non-walkable tile on its right-hand side: it goes straight only while
        // the tile to its right is not walkable, otherwise it turns right, then left, and reverses
        // last. A turn also needs a non-walkable tile on the new right-hand side, beside the
        // current or the next tile.
        switch (lastDirection) {
            case 0:
                if (isWalkable(tileX, tileY - 1) && !isWalkable(tileX + 1, tileY)) {
                    direction = 1;
                } else if (isWalkable(tileX + 1, tileY) && (!isWalkable(tileX, tileY + 1) || !isWalkable(tileX + 1, tileY + 1))) {
                    direction = 5;
                } else if (isWalkable(tileX - 1, tileY) && (!isWalkable(tileX, tileY - 1) || !isWalkable(tileX - 1, tileY - 1))) {
                    direction = 2;
                } else if (isWalkable(tileX, tileY + 1)) {
                    direction = 6;
                } else {
                    direction = 0;
                }
                break;
            case 1:
                // Chooses only when aligned on the axis of the last step; otherwise direction
                // stays 0 and advance() shows the rest frame.
                if ((posY % 16) == 0) {
                    if (isWalkable(tileX, tileY - 1) && !isWalkable(tileX + 1, tileY)) {
                        direction = 1;
                    } else if (isWalkable(tileX + 1, tileY) && (!isWalkable(tileX, tileY + 1) || !isWalkable(tileX + 1, tileY + 1))) {
                        direction = 5;
                    } else if (isWalkable(tileX - 1, tileY) && (!isWalkable(tileX, tileY - 1) || !isWalkable(tileX - 1, tileY - 1))) {
                        direction = 2;
                    } else if (isWalkable(tileX, tileY + 1)) {
                        direction = 6;
                    } else {
                        direction = 0;
                    }
                }
                break;
            case 2:
                if ((posX % 16) == 0) {
                    if (isWalkable(tileX - 1, tileY) && !isWalkable(tileX, tileY - 1)) {
                        direction = 2;
                    } else if (isWalkable(tileX, tileY - 1) && (!isWalkable(tileX + 1, tileY) || !isWalkable(tileX + 1, tileY - 1))) {
                        direction = 1;
                    } else if (isWalkable(tileX, tileY + 1) && (!isWalkable(tileX - 1, tileY) || !isWalkable(tileX - 1, tileY + 1))) {
                        direction = 6;
                    } else if (isWalkable(tileX + 1, tileY)) {
                        direction = 5;
                    } else {
                        direction = 0;
                    }
                }
                break;
            case 5:
                if ((posX % 16) == 0) {
                    if (isWalkable(tileX + 1, tileY) && !isWalkable(tileX, tileY + 1)) {
                        direction = 5;
                    } else if (isWalkable(tileX, tileY + 1) && (!isWalkable(tileX - 1, tileY) || !isWalkable(tileX - 1, tileY + 1))) {
                        direction = 6;
                    } else if (isWalkable(tileX, tileY - 1) && (!isWalkable(tileX + 1, tileY) || !isWalkable(tileX + 1, tileY - 1))) {
                        direction = 1;
                    } else if (isWalkable(tileX - 1, tileY)) {
                        direction = 2;
                    } else {
                        direction = 0;
                    }
                }
                break;
            case 6:
                if ((posY % 16) == 0) {
                    if (isWalkable(tileX, tileY + 1) && !isWalkable(tileX - 1, tileY)) {
                        direction = 6;
                    } else if (isWalkable(tileX - 1, tileY) && (!isWalkable(tileX, tileY - 1) || !isWalkable(tileX - 1, tileY - 1))) {
                        direction = 2;
                    } else if (isWalkable(tileX + 1, tileY) && (!isWalkable(tileX, tileY + 1) || !isWalkable(tileX + 1, tileY + 1))) {
                        direction = 5;
                    } else if (isWalkable(tileX, tileY - 1)) {
                        direction = 1;
                    } else {
                        direction = 0;
                    }
                }
                break;
            default:
            	;
        }
        // Takes the first quarter step at once, so on the next tick walk() finds the walker off
        // the tile edge.
        advance();
    }

    /**
     * Sets the walking frame and takes a quarter-tile step in the current
     * direction; with no direction, shows the rest frame
     */
    public void advance() {
        frame = baseFrame + 1;
        switch (direction) {
            case 0:
                frame = baseFrame;
                break;
            case 1:
                move(0, -4);
                break;
            case 2:
                move(-4, 0);
                break;
            case 6:
                move(0, 4);
                break;
            case 5:
                move(4, 0);
                break;
            default:
        }
    }

    public void setWaitFrame() {
        frame = baseFrame + 2;
    }

    /**
     * Moves a quarter tile along the current direction until a tile edge is
     * reached, then remembers the direction and ends the step.
     */
    public final void walk() {
        int retval = 0;
        // retval is read before moving: 0 means the step is over, and 8 means halfway, where the
        // mid-step frame shows. Moving up from posY 32 gives 28, 24, 20, then 16, which ends the
        // step.
        switch (direction) {
            case 1:
                retval = posY % 16;
                if (retval != 0) {
                    move(0, -4);
                    if (retval == 8) {
                        setWaitFrame();
                    }
                }
                else {
                    lastDirection = 1;
                    // tileX and tileY already name the arrival tile, so one tile back is the tile
                    // left behind.
                    moveTo(tileX, tileY + 1);
                }
                break;
            case 2:
                retval = posX % 16;
                if (retval != 0) {
                    move(-4, 0);
                    if (retval == 8) {
                        setWaitFrame();
                    }
                }
                else {
                    lastDirection = 2;
                    moveTo(tileX + 1, tileY);
                }
                break;
            case 6:
                retval = posY % 16;
                if (retval != 0) {
                    move(0, 4);
                    if (retval == 8) {
                        setWaitFrame();
                    }
                }
                else {
                    lastDirection = 6;
                    moveTo(tileX, tileY - 1);
                }
                break;
            case 5:
                retval = posX % 16;
                if (retval != 0) {
                    move(4, 0);
                    if (retval == 8) {
                        setWaitFrame();
                    }
                }
                else {
                    lastDirection = 5;
                    moveTo(tileX - 1, tileY);
                }
                break;
            default:
        }
    }

    /**
     * Called when a step has ended: marks the tile left behind (tileX, tileY)
     * as walkable again, marks the current tile as occupied and stops.
     */
    public void moveTo(int tileX, int tileY) {
        // The parameters shadow the fields: they name the tile left behind, while this.tileX and
        // this.tileY name the arrival tile. Tile 3 is walkable and 126 is not, so no walker enters
        // the occupied tile.
        level.setTile((byte) 3, tileX, tileY);
        level.setTile((byte) 126, this.tileX, this.tileY);
        direction = 0;
    }

    /**
     * Tests whether the given tile lies inside the map and is walkable
     */
    public boolean isWalkable(int tileX, int tileY) {
        // Both bounds are strict at zero, so row 0 and column 0 are never walkable.
        return ((tileX > 0) && (tileX < level.mapWidth) && (tileY > 0) && (tileY < level.mapHeight)) && 
        ((level.getTile(tileX, tileY) == 3) || (level.getTile(tileX, tileY) == 127));
    }
}
