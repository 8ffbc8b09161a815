import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Player2 extends Actor {
	private final Level level;
	private int pendingDir; // last pressed direction key
	private int tick;
	
	
	private boolean grabMode; // grab mode active; scans the grabbable sides and draws side-caps
	private int grabMask; // bitmask of the grabbable sides
	private int capFrame; // HUD cap animation frame
	private int savedX; // saved position for death animation
	private int savedY;

	public Player2(Level level) {this.level = level;}

	/**
	 * Fire toggles grab mode; any other key code is stored as the pending direction. Entering
	 * the mode only sticks if scanGrabbable finds at least one grabbable side. Leaving clears
	 * the mask so draw shows no caps.
	 */
	public void keyPressed(int keyCode){
		if (keyCode != Canvas.FIRE) {
			pendingDir = keyCode;
		} else if (!grabMode) {
			scanGrabbable();
			grabMode = grabMask != 0;
		} else {
			grabMode = false;
			grabMask = 0;
		}
	}
	/**
	 * Clears only when the released key is still the pending one, so letting go of an older key
	 * does not cancel a newer press.
	 */
	public void keyReleased(int keyCode) {if(pendingDir == keyCode) pendingDir = 0;}
	
	public void reset() {super.reset(); direction = 0; pendingDir = 0; grabMode = false; tick = 0; 
	savedX = 0; savedY = 0;}
	public final void tick(int currentTime) {
		super.tick(currentTime);
        switch (state) {
            case 1: // NORMAL - animate player in grab mode, process movement when idle
            	if(grabMode) {
            		// grab mode: cycle HUD cap animation, apply pending direction
            		if(currentTime - lastTime >= 100) {
            			lastTime = currentTime;
            			// Cycles 0..3 every 100 ms; drawCap relies on this range.
            			capFrame = ++capFrame % 4;
            		}
            		applyGrab();
            	} else if(direction != 0) {
            		// finish the current step
            		continueMove();
            	} else {
            		// idle - check for a new movement direction
            		chooseMove();
            	}
            	break;
            case 2: // DEATH_FALL - jump up 14px
            	// DEATH_FALL lasts a single tick: the 14px jump happens once and the spin starts
            	// at once.
            	setState((byte) 3);
            	lastTime = currentTime;
            	move(0, -14);
            	break;
            case 3: // DEATH_SPIN - 4 frames, then shift left and start rising
            	if(currentTime - lastTime > 200) {
            		lastTime = currentTime;
            		frame ++;
            		if (frame >= 4) {
            			savedX = this.posX;
            			savedY = this.posY;
            			move(-3, 0);
            			setState((byte) 4);
            			level.game.audio.onPlayerDeath();
            			}
            	}
            	
            	break;
            case 4: // DEATH_BOUNCE - rise until off screen, then lose a life
            	if (currentTime - lastTime > 200) {
        			lastTime = currentTime;
        			// Keeps rising while the bottom of the 30px-high sprite is still at or below
        			// the screen top. reset runs before onLifeLost, so the player state is already
        			// cleared when the level is told.
        			if (this.posY + level.offsetY + 30 >= 0) {
        				frame = ++frame % 2;
        				this.posY -= 5;
        			} else {
        				reset();
        				level.onLifeLost();
        			}
        		}
        }
        }
	
	/**
	 * Sets bit (1 << side) for each neighbour holding tile 4 or 1: left 1, down 2, right 4, up 8.
	 * Border rows and columns never count, so a neighbour on the map edge leaves its bit clear.
	 */
	private final void scanGrabbable() {
		grabMask = 0;
		capFrame = 0;
		for(int side = 3; side >= 0; --side) {
			int neighborTileY = tileY;
			int neighborTileX = tileX;
			switch (side) {
				case 0: neighborTileX--; break; // left
				case 1: neighborTileY++; break; // down
				case 2: neighborTileX++; break; // right
				case 3: neighborTileY--; break; // up
			}
			if(neighborTileY > 0 && neighborTileY < level.mapHeight - 1 &&
					neighborTileX > 0 && neighborTileX < level.mapWidth - 1) {
				byte currentTile = level.getTile(neighborTileX, neighborTileY);
				if(currentTile == 4 || currentTile == 1)
					grabMask |= 1 << side;
			}
			
		}
	}
	
	/**
	 * Uses the same bit per direction as scanGrabbable (up 8, left 1, right 4, down 2). Pressing
	 * toward a grabbable side ends grab mode even when the target is on the border; other keys
	 * leave it on. The pending key is consumed every tick, so it acts only once.
	 */
	private final void applyGrab() {
		int targetY = tileY;
		int targetX = tileX;
		int bit = 0;
		
		switch(pendingDir) {
		case 1: targetY--; bit = 8; break;
		case 2: targetX--; bit = 1; break;
		case 5: targetX++; bit = 4; break;
		case 6: targetY++; bit = 2; break;
		}
		
		if ((grabMask & bit) != 0) {
			if(targetY > 0 && targetY < level.mapHeight - 1 &&
					targetX > 0 && targetX < level.mapWidth - 1)
			pickUp(targetX, targetY);
			grabMode = false;
		}
		pendingDir = 0;
	}
	
	/**
	 * Tile 4 is always cleared and startFall runs; for other tiles startFall runs only if
	 * collectTarget reports success.
	 */
	private final void pickUp(int targetX, int targetY) {
		if(level.getTile(targetX, targetY) == 4) {
		level.clearTile(targetX, targetY);
		level.startFall(targetX, targetY);
		}else if(level.collectTarget(targetX, targetY))
			level.startFall(targetX, targetY);
	}
	
	 /**
	  * The tile coordinate is stepped to the target before the test. A successful start moves 4px,
	  * and continueMove covers the other 12px over three more ticks. Entering tile 3 or a marker
	  * rewrites it to 127; vertical moves check marker 121, horizontal ones 120.
	  */
	 private final void chooseMove() {
	        switch (pendingDir) {
	            case 1: // UP
	                tileY--;
	                if (tileY >= 0 && this.canEnter(tileX, tileY)) {
	                	if(level.getTile(tileX, tileY) == 3 || 
	                			level.getTile(tileX, tileY) == 121) {level.setTile((byte)127, tileX, tileY);}
	                    level.panUp(4);
	                    frame = 1;
	                    direction = 1;
	                    move(0, -4);
	                } else if (direction != 1) {
	                    frame = 0;
	                }
	                break;
	            case 2: // LEFT
	                tileX--;
	                if (tileX >= 0 && this.canEnter(tileX, tileY)) {
	                	if(level.getTile(tileX, tileY) == 3 || 
	                			level.getTile(tileX, tileY) == 120) {level.setTile((byte)127, tileX, tileY);}
	                    level.panLeft(4);
	                    frame = 7;
	                    direction = 2;
	                    move(-4, 0);
	                } else if (tileX > 0 && level.isFloor(tileX - 1, tileY) && (level.getTile(tileX, tileY) == 0 || level.getTile(tileX, tileY) == 2)) {
	                    level.addBlock(tileX, tileY, 2);
	                    frame = 6;
	                } else if (direction != 2) {
	                    frame = 6;
	                }
	                break;
	            case 5: // RIGHT
	                tileX++;
	                if (tileX < level.mapWidth && this.canEnter(tileX, tileY)) {
	                	if(level.getTile(tileX, tileY) == 3 || 
	                			level.getTile(tileX, tileY) == 120) {level.setTile((byte)127, tileX, tileY);}
	                    level.panRight(4);
	                    frame = 12;
	                    direction = 5;
	                    move(4, 0);
	                } else if (tileX < level.mapWidth - 1 && level.isFloor(tileX + 1, tileY) && (level.getTile(tileX, tileY) == 0 || level.getTile(tileX, tileY) == 2)) {
	                    level.addBlock(tileX, tileY, 5);
	                    frame = 11;
	                } else if (direction != 5) {
	                    frame = 11;
	                }
	                break;
	            case 6: // DOWN
	                tileY++;
	                if (tileY < level.mapHeight && this.canEnter(tileX, tileY)) {
	                	if(level.getTile(tileX, tileY) == 3 || 
	                			level.getTile(tileX, tileY) == 121) {level.setTile((byte)127, tileX, tileY);}
	                    level.panDown(4);
	                    frame = 4;
	                    direction = 6;
	                    move(0, 4);
	                } else if (direction != 6) {
	                    frame = 3;
	                }
	                break;
	        }
	    }
	 
	 private boolean canEnter(int tileX, int tileY) {
		 byte tile = level.getTile(tileX, tileY);
		 return (tile == 3 || tile == 4 || tile == 1 || tile == 126 || tile == 125);
	 }
	 
	 /**
	  * posY % 16 is the offset into the current tile. Example going up from y = 28: offsets 12, 8,
	  * 4 step to 24, 20, 16, then offset 0 ends the step. Frame 2 is shown from the halfway point.
	  */
	 private final void continueMove() {
		    switch (direction) {
		        case 1: { // UP
		        	int offset = posY % 16;
		            if (offset != 0) {
		                move(0, -4);
		                level.panUp(4);
		                if (offset == 8) frame = 2;
		            } else {
		            	level.movePlayer(tileX, tileY + 1, tileX, tileY);
		                direction = 0;
		                frame = 0;
		            }
		            break;
		        }
		        case 2: { // LEFT
		        	if (posX % 16 != 0) {
		        		move(-4, 0);
		        		level.panLeft(4);
		        		// Cycles frames 7..10: 7, 8, 9, 10, back to 7.
		        		frame = (frame - 6) % 4 + 7;
		        		
		        	} else {
		        		level.movePlayer(tileX + 1, tileY, tileX, tileY);
		                direction = 0;
		                frame = 6;
		        	}
		            break;
		        }
		        case 5: { // RIGHT
		        	if (posX % 16 != 0) {
		        		move(4, 0);
		        		level.panRight(4);
		        		// Cycles frames 12..15, as the left walk cycles 7..10.
		        		frame = (frame - 11) % 4 + 12;
		        		
		        	} else {
		        		level.movePlayer(tileX - 1, tileY, tileX, tileY);
		                direction = 0;
		                frame = 11;
		        	}
		            break;
		        }
		        case 6: { // DOWN
		        	int offset = posY % 16;
		            if (offset != 0) {
		                move(0, 4);
		                level.panDown(4);
		                if (offset == 8) frame = 5;
		            } else {
		            	level.movePlayer(tileX, tileY - 1, tileX, tileY);
		                direction = 0;
		                frame = 3;
		            }
		            break;
		        }
		    }
		}
	 
	 public void draw(Graphics g) {
		    int x = this.posX + level.offsetX;
		    int y = this.posY + level.offsetY;
		    switch (state) {
		        case 1: { // NORMAL
		        	g.setClip(x, y, 16, 16);
		        	// Clipping to one 16px cell and shifting the sheet left
		        	// by frame*16 shows only that cell.
		        	g.drawImage(level.spriteImages[6], x - frame * 16, y, Graphics.TOP | Graphics.LEFT); // frame selects a 16px-wide cell of the sheet
		        	
		        	// draw side-caps
		        	if(grabMode) {
		        		if((grabMask & 8) != 0) drawCap(x, y - 16, g);
		        		if((grabMask & 4) != 0) drawCap(x + 16, y, g);
		        		if((grabMask & 2) != 0) drawCap(x, y + 16, g);
		        		if((grabMask & 1) != 0) drawCap(x - 16, y, g);
		        	}
		            break;
		        }
		        case 3: { // DEATH_SPIN - 4-frame spin (img[5])
		            g.setClip(x, y, 16, 30);
		            g.drawImage(level.spriteImages[5], x - frame * 16, y, Graphics.TOP | Graphics.LEFT);
		            break;
		        }
		        case 4: { // DEATH_BOUNCE - rising sprite plus the sprite at the saved position
		            g.setClip(x, y, 23, 30);
		            // Bounce cells are 23px wide and start 64px into the sheet. The second draw
		            // shows the cell at 48px at the saved death position.
		            g.drawImage(level.spriteImages[5], x - 64 - frame * 23, y, Graphics.TOP | Graphics.LEFT);
		            int sx = savedX + level.offsetX;
		            int sy = savedY + level.offsetY;
		            g.setClip(sx, sy, 16, 30);
		            g.drawImage(level.spriteImages[5], sx - 48, sy, Graphics.TOP | Graphics.LEFT);
		            break;
		        }
		    }
		}
	 
	 private final void drawCap(int x, int y, Graphics g) {
		    g.setClip(x, y, 16, 16);
		    g.drawImage(level.hudImages[capFrame + 1], x, y, Graphics.TOP | Graphics.LEFT); // capFrame in [0,3] maps to images [1,4]
		}

	 
	 public final void startDeath() {setState((byte) 2);}
	 
	 public final void startPlaying() {setState((byte) 1);}
	 
	 public boolean isActive() {return state == 1;}
	 
	 private final void setState(byte newState) {
	        state = newState;
	        switch (newState) {
	            // Frame 3 is the same idle frame chooseMove shows when a down move is blocked.
	            case 1: frame = 3; break;  // NORMAL
	            default: frame = 0; break;
	        }
	    }
}
