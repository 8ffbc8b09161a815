/*
 * Chaser is a walker that heads for the player. It starts in state 4, which plays an appearing
 * animation before it switches to walking. It then uses Walker's tile walking, with its own
 * direction choice that depends on the player's position. When it ends a sideways step, moveTo
 * also calls level.startFall for the tile it left. Walker.tick and Walker.walk drive it; the
 * overrides here change only the choice of direction, the animation states and the sprite strip.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A walker that steers toward the player and pushes when it ends a sideways step.
 */
public class Chaser extends Walker {

    public Chaser(int tileX, int tileY, Level l) {
        super(tileX, tileY, l);
        // Set here because the state-4 branch of tick never calls Actor.tick, so the tile fields
        // would otherwise stay 0 until walking begins.
        this.tileX = tileX;
        this.tileY = tileY;
        baseFrame = 5;
        // baseFrame must be set first. setState(4) falls to Walker.setState's default and sets
        // frame to 0; the later setState(1) gives frame 5 and setState(3) gives frame 8.
        setState((byte) 4);
        // 126 is the same value Walker.moveTo writes for an occupied tile, so isWalkable (3 or 127
        // only) treats the spawn tile as blocked for other walkers.
        level.setTile((byte) 126, tileX, tileY);
    }

    public void tick(int time) {
        switch (state) {
            // This is the death animation, started by Walker.setState(3) at frame baseFrame + 3 =
            // 8. It advances one frame whenever more than 100 time units have passed, draws frames
            // 8 to 12 and resets on reaching 13. Tile fields are not updated in this state.
            case 3:
                if (time - lastTime > 100) {
                    lastTime = time;
                    frame++;
                    if ((frame - 8) == 5) {
                        reset();
                    }
                }
                break;
            case 4:
              // Counts up from frame 0. On reaching 4 (baseFrame - 1) it enters state 1, whose
              // setState jumps to frame 5, so only frames 0 to 3 show as the appearing animation.
              if (time - lastTime > 100) {
                lastTime = time;
                frame++;
                if (frame == baseFrame - 1) {
                  setState((byte) 1);
                }
              }
              break;
            // States 1 and 2 go to Walker.tick, which updates tileX and tileY before walking or
            // stunning.
            default:
                super.tick(time);
        }
    }

    public void drawFrame(int vPosX, int vPosY, Graphics g) {
        // The strip is shifted left by 16 pixels per frame. For frame 8 it is drawn 128 pixels
        // left, so that frame's cell falls inside the 16x16 clip that Walker.draw set.
        g.drawImage(level.spriteImages[3], vPosX - (16 * frame), vPosY, Graphics.TOP | Graphics.LEFT);
    }

    public void moveTo(int x, int y) {
        // direction still holds the step just finished, because super.moveTo clears it to 0, so
        // this test must come before that call. (x, y) is the tile left behind; for example, walk
        // passes tileX - 1 after a step to the right.
        if ((direction == 5) || (direction == 2)) {
            level.startFall(x, y);
        }
        super.moveTo(x, y);
    }

    /**
     * Look towards player and move
     */
    public final void chooseDirection() {
        // Only the signs are used. Zero means the chaser is in the player's column (dx) or row
        // (dy).
        int dx = level.player.posX - posX;
        int dy = level.player.posY - posY;
        // After a vertical step, the chaser tries the horizontal direction toward the player
        // first, then the same direction, then the other horizontal one, and the reverse last.
        // After a horizontal step the same pattern applies on the vertical axis. When no neighbour
        // is walkable, direction is 0.
        switch (lastDirection) {
            // With no previous direction the order is fixed: up, down, left, right.
            case 0:
		        if (isWalkable(tileX, tileY - 1)) {
		            direction = 1;
		        } else if (isWalkable(tileX, tileY + 1)) {
		        	direction = 6;
		        } else if (isWalkable(tileX - 1, tileY)) {
		            direction = 2;
		        } else if (isWalkable(tileX + 1, tileY)) {
		        	direction = 5;
		        } else {
		            direction = 0;
		        }
                break;
            case 1:
                // A new direction is chosen only when the chaser is aligned to the tile grid.
                // Otherwise direction is kept, and advance still runs below.
                if ((posY % 16) == 0) {
	                // Example: posX 48 and player posX 80 give dx = 32, so right is tried first,
	                // then up, left and down.
	                if (dx > 0) {
		                if (isWalkable(tileX + 1, tileY)) {
		                	direction = 5;
		                } else if (isWalkable(tileX, tileY - 1)) {
		                    direction = 1;
		                } else if (isWalkable(tileX - 1, tileY)) {
		                    direction = 2;
		                } else if (isWalkable(tileX, tileY + 1)) {
		                	direction = 6;
		                } else {
		                    direction = 0;
		                }
	                } else if (dx < 0) {
	                    if (isWalkable(tileX - 1, tileY)) {
	                        direction = 2;
	                    } else if (isWalkable(tileX, tileY - 1)) {
	                        direction = 1;
	                    } else if (isWalkable(tileX + 1, tileY)) {
	                        direction = 5;
	                    } else if (isWalkable(tileX, tileY + 1)) {
	                        direction = 6;
	                    } else {
	                        direction = 0;
	                    }
	                } else {
                        if (isWalkable(tileX, tileY - 1)) {
                            direction = 1;
                        } else if (isWalkable(tileX - 1, tileY)) {
                            direction = 2;
                        } else if (isWalkable(tileX + 1, tileY)) {
                            direction = 5;
                        } else if (isWalkable(tileX, tileY + 1)) {
                            direction = 6;
                        } else {
                            direction = 0;
                        }
	                }
                }
                break;
            case 2:
                if ((posX % 16) == 0) {
	                // After moving left, a player below (dy > 0) makes down the first choice and
	                // right, the reverse, the last.
	                if (dy > 0) {
		                if (isWalkable(tileX, tileY + 1)) {
		                	direction = 6;
		                } else if (isWalkable(tileX - 1, tileY)) {
		                    direction = 2;
		                } else if (isWalkable(tileX, tileY - 1)) {
		                    direction = 1;
		                } else if (isWalkable(tileX + 1, tileY)) {
		                	direction = 5;
		                } else {
		                    direction = 0;
		                }
	                } else if (dy < 0) {
	                    if (isWalkable(tileX, tileY - 1)) {
	                        direction = 1;
	                    } else if (isWalkable(tileX - 1, tileY)) {
	                        direction = 2;
	                    } else if (isWalkable(tileX, tileY + 1)) {
	                    	direction = 6;
	                    } else if (isWalkable(tileX + 1, tileY)) {
	                    	direction = 5;
	                    } else {
	                        direction = 0;
	                    }
	                } else {
                        if (isWalkable(tileX - 1, tileY)) {
                            direction = 2;
                        } else if (isWalkable(tileX, tileY - 1)) {
                            direction = 1;
                        } else if (isWalkable(tileX, tileY + 1)) {
                        	direction = 6;
                        } else if (isWalkable(tileX + 1, tileY)) {
                        	direction = 5;
                        } else {
                            direction = 0;
                        }
	                }
                }
                break;
            case 5:
        		if ((posX % 16) == 0) {
	                // After moving right, the vertical side nearer the player wins, then right,
	                // then the other vertical direction, then left.
	                if (dy > 0) {
		                if (isWalkable(tileX, tileY + 1)) {
		                	direction = 6;
		                } else if (isWalkable(tileX + 1, tileY)) {
		                    direction = 5;
		                } else if (isWalkable(tileX, tileY - 1)) {
		                    direction = 1;
		                } else if (isWalkable(tileX - 1, tileY)) {
		                    direction = 2;
		                } else {
		                    direction = 0;
		                }
	                } else if (dy < 0) {
	                    if (isWalkable(tileX, tileY - 1)) {
	                        direction = 1;
	                    } else if (isWalkable(tileX + 1, tileY)) {
	                        direction = 5;
	                    } else if (isWalkable(tileX, tileY + 1)) {
	                    	direction = 6;
	                    } else if (isWalkable(tileX - 1, tileY)) {
	                        direction = 2;
	                    } else {
	                        direction = 0;
	                    }
	                } else {
		                if (isWalkable(tileX + 1, tileY)) {
		                    direction = 5;
		                } else if (isWalkable(tileX, tileY - 1)) {
		                    direction = 1;
		                } else if (isWalkable(tileX, tileY + 1)) {
		                	direction = 6;
		                } else if (isWalkable(tileX - 1, tileY)) {
		                    direction = 2;
		                } else {
		                    direction = 0;
		                }
	                }
	            }
                break;
            case 6:
        		if ((posY % 16) == 0) {
	                // After moving down, the horizontal toward the player comes first and up, the
	                // reverse, comes last.
	                if (dx > 0) {
		                if (isWalkable(tileX + 1, tileY)) {
		                    direction = 5;
		                } else if (isWalkable(tileX, tileY + 1)) {
		                	direction = 6;
		                } else if (isWalkable(tileX - 1, tileY)) {
		                	direction = 2;
		                } else if (isWalkable(tileX, tileY - 1)) {
		                    direction = 1;
		                } else {
		                    direction = 0;
		                }
	                } else if (dx < 0) {
	                    if (isWalkable(tileX - 1, tileY)) {
	                        direction = 2;
	                    } else if (isWalkable(tileX, tileY + 1)) {
	                    	direction = 6;
	                    } else if (isWalkable(tileX + 1, tileY)) {
	                        direction = 5;
	                    } else if (isWalkable(tileX, tileY - 1)) {
	                        direction = 1;
	                    } else {
	                        direction = 0;
	                    }
	                } else {
		                if (isWalkable(tileX, tileY + 1)) {
		                	direction = 6;
		                } else if (isWalkable(tileX - 1, tileY)) {
		                    direction = 2;
		                } else if (isWalkable(tileX + 1, tileY)) {
		                    direction = 5;
		                } else if (isWalkable(tileX, tileY - 1)) {
		                    direction = 1;
		                } else {
		                    direction = 0;
		                }
	                }
	            }
                break;
            // Any other lastDirection leaves direction unchanged.
            default:
        }
        // advance runs in every case. It sets the walking frame and takes a 4-pixel step, or shows
        // the rest frame when direction is 0.
        advance();
    }
}
