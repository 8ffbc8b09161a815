/*
 * Animates one tile of the level grid sliding one tile at a time in 2px steps, and decides at each
 * tile boundary whether the slide goes on. While it moves, marker values reserve the cells: 121 or
 * 120 on the source and 122 on the destination. The constructor marks the cells and takes the
 * first step, and skipFrame stops tick from adding a second step in the same frame. At a boundary,
 * tick clears the marker it left behind and calls fall, which tries settle, then slideRight, then
 * slideLeft. When none applies, kind is written back into the grid or, for kind 2 after a drop,
 * becomes a Chaser. Each new move may start neighbouring blocks through pushUp, pushLeft and
 * pushRight, so moves can chain.
 */
import javax.microedition.lcdui.Graphics;

public class Block extends Actor {
	private final Level level;
	public byte kind;
	private boolean skipFrame; // skip this actor's first tick after creation
	/**
	 * Pixel position is tile*16, and kind is read before clearTile overwrites the tile. While
	 * moving, the source tile holds 121 (down) or 120 (sideways) and the destination holds 122.
	 * The first 2px step is taken here and each tick adds 2px, so one tile takes 8 steps.
	 */
	public Block(final int col, final int row, final int direction, final Level level) {
		this.level = level;
		this.direction = (byte)direction;
		posX = col * 16;
		posY = row * 16;
		state = 1;
		skipFrame = true;
		kind = level.getTile(col, row);
		level.clearTile(col, row);
		switch (direction) {
		case 6: {
			level.setTile((byte)121, col, row);
			level.setTile((byte)122, col, row + 1);
			// When nothing can fall from above and the tile above is floor, a side push is tried,
			// left before right.
			if(row > 0 && !this.pushUp(col, row))
				if(level.isFloor(col, row - 1) && !this.pushLeft(col, row))
					this.pushRight(col, row);
			this.move(0, 2);
			break;
		}
		case 5: {
			level.setTile((byte)120, col, row);
			level.setTile((byte)122, col + 1, row);
			// When sliding right, the tile above this one is about to be left unsupported. So if
			// that cell is floor or is itself being vacated, a loose tile up-left may slide right
			// onto it.
			if(row > 0) {
				byte above = level.getTile(col, row - 1);
				if((level.isFloor(col, row - 1) || above == 120) && col > 0) {
					this.pushLeft(col, row);
				}
			}
			this.move(2, 0);
			break;
			}
		case 2: {
			level.setTile((byte)120, col, row);
			level.setTile((byte)122, col - 1, row);
			if(row > 0) {
				byte above = level.getTile(col, row - 1);
				if((level.isFloor(col, row - 1) || above == 120) && col < level.mapWidth - 1) {
					this.pushRight(col, row);
				}
			}
			this.move(-2, 0);
			break;
			}
		default: break;
		}
	}
	/**
	 * The test is strict overlap of two 16px squares, so touching edges do not collide. For
	 * example, block posX 0 and player posX 16 gives 16 > 16, which is false, so there is no hit.
	 */
	public final boolean collidesWithPlayer(){return level.player.isActive() && 
			this.posY < level.player.posY + 16 &&
			this.posY + 16 > level.player.posY &&
			this.posX < level.player.posX + 16 &&
			this.posX + 16 > level.player.posX;}
	
	public final void draw(final Graphics g) {
		if(this.isActive()) {
			// offset coordinates from sprite-space to screen-space
			final int x = this.posX + level.offsetX;
			final int y = this.posY + level.offsetY;
            int clipH = 16;
            int clipW = 16;

            // clip at the bottom edge of the 160px high screen
            if (y + 16 > 160) {
                clipH = 160 - y;
            }

            // clip at the right edge of the 132px wide screen
            if (x + 16 > 132) {
                clipW = 132 - x;
            }

            // draw only if some part is on screen
            if (clipH > 0 && clipW > 0 && y + clipH > 0 && x + clipW > 0) {

            	g.setClip(x, y, clipW, clipH);
            	// Any kind other than 0, 1 or 2 draws nothing.
            	switch(this.kind){
            	case 2: {
            		g.drawImage(level.spriteImages[3], x, y, Graphics.TOP | Graphics.LEFT);
            		break;
            	}
            	case 1: {
            		g.drawImage(level.spriteImages[0], x, y, Graphics.TOP | Graphics.LEFT);
            		break;
            		}
            	case 0: { // animated, 4 frames of 16px
            		// The clip set above leaves one 16px cell visible. For example, frame 2 shifts
            		// the strip 32px left, so the third cell shows.
            		g.drawImage(level.spriteImages[7], x - frame * 16, y, Graphics.TOP | Graphics.LEFT);
            		break;
            		}
            	}
            }
		}
		
	}
	
	
	
	/**
	 * Despite the name, this moves the loose tile up-right of this block leftward (direction 2)
	 * into the cell above this block. Both that tile and the one below it must be loose.
	 */
	private final boolean pushRight(final int col, final int row) {
		if(col < level.mapWidth - 1 && level.isLoose(col + 1, row) &&
				level.isLoose(col + 1, row - 1)) {
			level.addBlock(col + 1, row - 1, 2);
			return true;
		}
		return false;
	}
	
	/**
	 * This moves the loose tile up-left of this block rightward (direction 5) into the cell above
	 * this block.
	 */
	private final boolean pushLeft(final int col, final int row) {
		if(col > 0 && level.isLoose(col - 1, row) && level.isLoose(col - 1, row - 1)) {
			level.addBlock(col - 1, row - 1, 5);
			return true;
		}
		return false;
	}
	
	/**
	 * The loose tile directly above starts dropping (direction 6) into this block's cell.
	 */
	private final boolean pushUp(final int col, final int row) {
		if(row > 0 && level.isLoose(col, row - 1)) {
			level.addBlock(col, row - 1, 6);
			return true;
		}
		return false;
	}
	
	/**
	 * A block on the bottom row never moves on. A tile of value 2 below spawns a Chaser there and
	 * returns false, so the caller stops this block in place. Sliding is only tried for kinds
	 * other than 2, when resting on a loose tile or on a cell that is being filled (122), and
	 * right is tried before left.
	 */
	private final boolean fall(final int col, final int row) {
		if (row < level.mapHeight - 1) {
			byte below = level.getTile(col, row + 1);
			if (settle(col, row)) {
				return true;
			}
			if (below == 2) {
				level.addWalker(new Chaser(col, row + 1, level));
				level.game.audio.onChaserSpawned();
				level.clearTile(col, row + 1);
				return false;
			}
			if(kind != 2 &&
					(level.isLoose(col, row + 1) || below == 122)) {
				if(slideRight(col, row))
					return true;
				if(slideLeft(col, row))
					return true;
			}
		}
		return false;
	}
	
	private final boolean settle(final int col, final int row) {
		final byte below = level.getTile(col, row + 1);
		// The block drops into floor, into 127, or into a cell that another block is vacating
		// downward (121).
		if(level.isFloor(col, row + 1) || below == 127 || below == 121) {
			level.setTile((byte)121, col, row);
			level.setTile((byte)122, col, row + 1);
			direction = 6;
			if(row > 0) {
				byte above = level.getTile(col, row - 1);
				if(!this.pushUp(col, row)) {
					// This is true only when the tile above is 3 or 120. Then, if nothing falls in
					// from above, a side tile is pulled in, left first.
					if(!(above != 3 && above != 120) && !this.pushLeft(col, row)) {
						this.pushRight(col, row);
					}
				}
			}
			this.move(0, 2);
			return true;
		}
		return false;
	}
	
	private final boolean slideLeft(final int col, final int row) {
		if(col > 0) {
			final byte side = level.getTile(col - 1, row);
			final byte sideBelow = level.getTile(col - 1, row + 1);
			// Sliding needs floor or 120 beside the block and floor, 121 or 120 beneath that.
			if((level.isFloor(col - 1, row) || side == 120) &&
					(level.isFloor(col - 1, row + 1) || sideBelow == 121 || sideBelow == 120)) {
				level.setTile((byte)120, col, row);
				level.setTile((byte)122, col - 1, row);
				direction = 2;
				if(row > 0) {
					byte above = level.getTile(col, row - 1);
					// If the cell above is 3 or 120 and a column exists to the right, the tile
					// up-right may slide left into it.
					if((above == 3 || above == 120) && 
							col < level.mapWidth - 1) {
						this.pushRight(col, row);
					}
				}
				this.move(-2, 0);
				return true;
			}
		}
		return false;
	}
	
	private final boolean slideRight(final int col, final int row) {
		if (col < level.mapWidth - 1) {
			byte side = level.getTile(col + 1, row);
			byte sideBelow = level.getTile(col + 1, row + 1);
			if ((level.isFloor(col + 1, row) || side == 120) && (level.isFloor(col + 1, row + 1) || sideBelow == 121 || sideBelow == 120)) {
				level.setTile((byte)120, col, row);
				level.setTile((byte)122, col + 1, row);
				direction = 5;
				if (row > 0) {
					byte above = level.getTile(col, row - 1);
					if ((above == 3 || above == 120) && col > 0) {
						pushLeft(col, row);
					}
				}
				move(2, 0);
				return true;
			}
		}
		return false;
	}
	
	public final void tick(final int time) {
		if (skipFrame) {skipFrame = false; return;}
		super.tick(time);
		// At a tile boundary the marker left behind is replaced via clearTile, then fall decides
		// whether to go on. Otherwise kind is written into the tile, repainted and the actor
		// reset.
		switch (direction) {
		case 2: {
			// The block has just entered a new tile. The cell to the right is the one it left.
			if(this.posX % 16 == 0) {
				if(level.getTile(tileX + 1, tileY) == 120)
					level.clearTile(tileX + 1, tileY);
				// If the vacated cell reads 3 and a loose tile sits above it, that tile starts to
				// drop into it.
				if(level.getTile(tileX + 1, tileY) == 3 && tileY > 0 &&
						level.isLoose(tileX + 1, tileY - 1))
					level.addBlock(tileX + 1, tileY - 1, 6);
				// Stopping writes kind into the tile under the block, repaints it and resets the
				// actor.
				if(!this.fall(tileX, tileY)) {
					level.setTile(this.kind, tileX, tileY);
					level.repaintTile(tileX, tileY);
					this.reset();
				}
			} else {
				this.move(-2, 0);
			}
			break;
			}
		case 6: {
			if(this.posY % 16 == 0) {
				if(level.getTile(tileX, tileY - 1) == 121)
					level.clearTile(tileX, tileY - 1);
				if(!this.fall(tileX, tileY)) {
					// A kind 2 block ends a drop as a Chaser rather than as a tile.
					if(this.kind == 2) {
						level.clearTile(tileX, tileY);
						level.addWalker(new Chaser(tileX, tileY, level));
						level.game.audio.onChaserSpawned();
					} else {
						level.setTile(this.kind, tileX, tileY);
						level.repaintTile(tileX, tileY);
					}
					this.reset();
				}
			} else {
				this.move(0, 2);
			}
			break;
			}
		case 5: {
			if(this.posX % 16 == 0) {
				if(level.getTile(tileX - 1, tileY) == 120)
					level.clearTile(tileX - 1, tileY);
				if(level.getTile(tileX - 1, tileY) == 3 && tileY > 0 &&
						level.isLoose(tileX - 1, tileY - 1)) {
					level.addBlock(tileX - 1, tileY - 1, 6);
				}
				if(!this.fall(tileX, tileY)) {
					level.setTile(this.kind, tileX, tileY);
					level.repaintTile(tileX, tileY);
					this.reset();
				}
			} else {
				this.move(2, 0);
			}
			break;
			}
		default: break;
		}
		// Kind 0 animates its 4 frames backwards when moving left and forwards when moving right,
		// and keeps its frame while dropping. For example, when moving right frame 3 becomes 4 % 4
		// = 0, and when moving left frame 0 wraps to 3.
		if(kind == 0) {
			if(direction == 2) {
				if(this.frame == 0) {
					this.frame = 3;
				} else {
					--this.frame;
				}
			} else if(direction == 5) {
				this.frame = ++this.frame % 4;
			}
		}
	}
}
