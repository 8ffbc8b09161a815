/*
 * Runs one round of a tile-based level. It parses the level text into a byte grid with a border,
 * ticks the blocks, walkers, puffs, player and exit cursor on each update, and paints the map
 * through a scrolling 160x176 off-screen tile buffer above a HUD strip at y 160. A byte state
 * drives the round: 1 is the opening stripe fade, 2 is play, 9 grows the message bands, 10 holds
 * the wrapped message, 11 hands the result to the engine, and 7 restarts after a lost life. Bits
 * of dirtyFlags tell paint what to redraw: 1 everything, 2 the map buffer, 4 sprites, 8 the timer,
 * 16 the collected count and 32 the message. loadNextResource must finish before startLevel,
 * because drawing uses the loaded images.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level
{
	public final GameEngine game;

	public final Player2 player;

	private final Cursor cursor;

	/**
	 * Counts loader steps for loadNextResource; clearLevelData sets it back to 0 so the next load
	 * sequence fetches every group again.
	 */
	public int stage;

	public Image[] spriteImages;

	public Image[] hudImages;

	private Image[] tileImages;

	private byte state;

	private int dirtyFlags;

	private final Vector walkers;

	public final Vector blocks;

	private final Vector puffs;

	/**
	 * Indexed [x][y]. The size includes the one-tile border, so the cells read from the level text
	 * run from 1 to mapWidth-2 and from 1 to mapHeight-2.
	 */
	private byte[][] tiles;

	/**
	 * Ring buffer holding 10 columns by 11 rows of 16-pixel tiles. Map cell (x, y) always sits at
	 * pixel (16x mod 160, 16y mod 176).
	 */
	private Image buffer;

	private Graphics bufferGraphics;

	public short mapHeight;

	public short mapWidth;

	private int mapPixelWidth;

	private int mapPixelHeight;

	/**
	 * Screen x of the map's left edge. It is positive when a narrow map is centred, and between
	 * 132 - mapPixelWidth and 0 when the map scrolls.
	 */
	public int offsetX;

	public int offsetY;

	/**
	 * Map pixel x of the first tile column held in the buffer, kept a multiple of 16.
	 */
	private int viewX;

	private int viewY;

	/**
	 * Map pixel x the camera follows. computeViewport starts it at the player's centre, and the
	 * pan methods move it.
	 */
	private int focusX;

	private int focusY;

	private boolean won;

	/**
	 * Decremented by onLifeLost. A value of 0 still allows a restart, and only -1 ends the game.
	 */
	private byte livesLeft;

	private int score;

	private int collectedCount;

	private int totalTargets;

	/**
	 * Seconds left, taken from the first level line.
	 */
	public int timer;

	private boolean blinkOn;

	private int lastBlinkTick;

	/**
	 * Milliseconds summed by update since the last reset.
	 */
	private int tick;

	/**
	 * Tick of the last timer decrement, reused in state 10 as the start time of the message hold.
	 */
	private int lastTick;

	private boolean paused;

	private String[] messageLines;

	/**
	 * Height in pixels of the fade bands. It counts down from 23 in state 1 and up by 2 to 88 in
	 * state 9, and 88 is half of 176, so the top and bottom bands meet.
	 */
	private int fadeRows;

	/**
	 * When true, startLevel skips the opening fade and damages the player straight away.
	 */
	private boolean restarting;

	public Level(GameEngine game)
	{
		this.game = game;
		this.walkers = new Vector();
		this.puffs = new Vector();
		this.blocks = new Vector();
		this.player = new Player2(this);
		this.cursor = new Cursor(this);
		this.state = 0;
		// The state is still 0 here, so reset refills livesLeft to 3.
		this.reset(false);
	}

	/**
	 * Drops the image references and rewinds stage, so the next loadNextResource calls reload
	 * every group.
	 */
	public final void clearLevelData()
	{
		this.stage = 0;
		this.spriteImages = null;
		this.hudImages = null;
		this.tileImages = null;
	}

	public void keyPressed(int keyCode)
	{
		this.player.keyPressed(keyCode);
	}

	public void keyReleased(int keyCode)
	{
		this.player.keyReleased(keyCode);
	}

	public final void resume()
	{
		this.paused = false;
		// Sets bit 1 so that the next paint redraws the whole screen.
		this.dirtyFlags |= 1;
	}

	public final void pause()
	{
		this.paused = true;
		this.dirtyFlags |= 1;
	}

	/**
	 * Loads one resource group per call and returns true once loading is done. Stage 0 loads
	 * nothing, so the fourth call is the first to return true. Later calls reset the loader
	 * again and also return true.
	 */
	public final boolean loadNextResource()
	{
		// The post-increment means the switch sees the old stage value.
		switch (this.stage++)
		{
		case 0:
			break;
		case 1:
			this.spriteImages = this.game.resources.getSprites();
			break;
		case 2:
			this.hudImages = this.game.resources.getPanels();
			break;
		case 3:
			this.tileImages = this.game.resources.getTiles();
			// falls through: loading is complete
		default:
			this.game.resources.reset();
			return true;
		}
		return false;
	}

	public final void paint(Graphics g)
	{
		switch (this.state)
		{
		case 0:
		case 7:
		case 11:
			// These states return before bit 1 is cleared below, so a pending full redraw survives
			// until a drawing state paints.
			return;
		case 1:
			this.paintBackground(g);
			this.paintMap(g);
			this.paintSprites(g);
			this.paintHud(g);
			// While fadeRows shrinks, the stripes cover less of the scene on each frame.
			this.paintStripes(g);
			break;
		case 2:
			this.paintBackground(g);
			this.paintMap(g);
			this.paintSprites(g);
			this.paintHud(g);
			break;
		case 9:
			this.paintBackground(g);
			this.paintMap(g);
			this.paintHud(g);
			this.paintMessage(g);
			break;
		case 10:
			this.paintMessage(g);
			break;
		default:
			break;
		}
		// Each paint part tests bit 1 along with its own bit, so bit 1 is cleared only after all
		// of them have read it.
		this.dirtyFlags &= ~1;
	}

	private final void paintMessage(Graphics g)
	{
		if ((this.dirtyFlags & 32 | this.dirtyFlags & 1) != 0)
		{
			g.setClip(0, 0, 132, 176);
			g.setColor(0xccccaa);
			// Bands grow inward from the top and bottom edges; at fadeRows 88 they cover all 176
			// rows.
			g.fillRect(0, 0, 132, this.fadeRows);
			g.fillRect(0, 176 - this.fadeRows, 132, this.fadeRows);
			if (this.state == 10)
			{
				this.game.textRenderer.setSize((byte) 0);
				// Centres the text block vertically. For example, 3 lines of height 12 give y =
				// (176 - 36) / 2 = 70.
				int y = (176 - this.game.textRenderer.lineHeight * this.messageLines.length) / 2;
				for (int line = 0; line < this.messageLines.length; ++line)
				{
					int x = (132 - this.game.textRenderer.getTextWidth(this.messageLines[line])) / 2;
					this.game.textRenderer.drawText(this.messageLines[line], x, y, false, g);
					y += this.game.textRenderer.lineHeight;
				}
			}
			// Clears only the message bit.
			this.dirtyFlags &= ~32;
		}
	}

	private final void paintStripes(Graphics g)
	{
		g.setClip(0, 0, 132, 176);
		g.setColor(0xccccaa);
		// Draws eight bands, each fadeRows tall and ending at 22, 44, ... 176. At the starting
		// value of 23 they cover the whole screen, and they thin to nothing as fadeRows reaches 0.
		for (int y = 22; y <= 176; y += 22)
			g.fillRect(0, y - this.fadeRows, 132, this.fadeRows);
	}

	private final void paintHud(Graphics g)
	{
		if ((this.dirtyFlags & 16 | this.dirtyFlags & 1) != 0)
		{
			// The clip limits drawing to the count digits, and redrawing the panel image under
			// that clip erases the old digits before the new ones are written.
			g.setClip(16, 164, 12, this.game.textRenderer.lineHeight);
			g.drawImage(this.hudImages[0], 0, 160, Graphics.TOP | Graphics.LEFT);
			String text = this.formatNumber(this.collectedCount, 2);
			this.game.textRenderer.setSize((byte) 1);
			this.game.textRenderer.drawText(text, 16, 164, true, g);
			this.dirtyFlags &= ~16;
		}
		if ((this.dirtyFlags & 8 | this.dirtyFlags & 1) != 0)
		{
			g.setClip(65, 164, 18, this.game.textRenderer.lineHeight);
			g.drawImage(this.hudImages[0], 0, 160, Graphics.TOP | Graphics.LEFT);
			// When blinkOn is false only the panel is drawn, which hides the timer for that blink
			// phase.
			if (this.blinkOn)
			{
				this.game.textRenderer.setSize((byte) 1);
				String text = this.formatNumber(this.timer, 3);
				int x = 65 + (18 - this.game.textRenderer.getTextWidth(text)) / 2;
				this.game.textRenderer.drawText(text, x, 164, true, g);
			}
			this.dirtyFlags &= ~8;
		}
	}

	/**
	 * Left-pads with zeros up to digits and leaves longer numbers as they are: (7, 3) gives "007"
	 * and (1234, 3) gives "1234".
	 */
	private final String formatNumber(int value, int digits)
	{
		StringBuffer sb = new StringBuffer(digits);
		String text = String.valueOf(value);
		for (int len = text.length(); len < digits; len++)
			sb.append('0');
		sb.append(text);
		return sb.toString();
	}

	private final void paintSprites(Graphics g)
	{
		if ((this.dirtyFlags & 4 | this.dirtyFlags & 1) != 0)
		{
			int idx;
			// Draw order sets the layering: blocks, then walkers, puffs and the cursor, with the
			// player on top.
			for (idx = this.blocks.size() - 1; idx >= 0; --idx)
				((Block) this.blocks.elementAt(idx)).draw(g);
			for (idx = this.walkers.size() - 1; idx >= 0; --idx)
				((Walker) this.walkers.elementAt(idx)).draw(g);
			for (idx = this.puffs.size() - 1; idx >= 0; --idx)
				((Puff) this.puffs.elementAt(idx)).draw(g);
			this.cursor.render(g);
			this.player.draw(g);
		}
	}

	private final void paintMap(Graphics g)
	{
		if ((this.dirtyFlags & 1 | this.dirtyFlags & 2) != 0)
		{
			// Java's % keeps the sign of offsetX, and the four images anchored at (x, y) tile the
			// wrapped buffer around that point. For offsetX -40, x is 120 and the right-anchored
			// copy spans -40 to 120, so column 3 (buffer px 48) lands at screen x 8, which equals
			// -40 + 48.
			int x = 160 + this.offsetX % 160;
			int y = 176 + this.offsetY % 176;
			g.setClip(0, 0, 132, 160);
			g.drawImage(this.buffer, x, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.buffer, x, y, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(this.buffer, x, y, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(this.buffer, x, y, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private final void paintBackground(Graphics g)
	{
		if ((this.dirtyFlags & 1) != 0)
		{
			g.setColor(0xccccaa);
			g.fillRect(0, 0, 132, 160);
			g.drawImage(this.hudImages[0], 0, 160, Graphics.TOP | Graphics.LEFT);
			this.game.textRenderer.setSize((byte) 1);
			String text = this.formatNumber(this.totalTargets, 2);
			this.game.textRenderer.drawText(text, 32, 164, false, g);
			this.game.textRenderer.drawText(String.valueOf(this.livesLeft), 104, 164, false, g);
		}
	}

	public final void update(int elapsed)
	{
		// Returning before the tick is added freezes the timer and every animation while paused.
		if (this.paused)
			return;
		this.tick += elapsed;
		switch (this.state)
		{
		default:
			break;
		case 7:
			// The state is still 7, so reset keeps livesLeft. Reset also nulls tiles, so
			// startLevel parses the level again.
			this.reset(false);
			this.startLevel();
			break;
		case 1:
			// Shrinks one row per update, so the fade lasts 23 updates.
			--this.fadeRows;
			if (this.fadeRows <= 0)
			{
				this.fadeRows = 0;
				this.state = 2;
			}
			this.dirtyFlags |= 1;
			break;
		case 2:
			int count = this.blocks.size();
			Block block = null;
			int idx = 0;
			while (idx < count)
			{
				block = (Block) this.blocks.elementAt(idx);
				if (block.isActive())
				{
					block.tick(this.tick);
					// game.immune suppresses damage from blocks; the walker check below uses it
					// the same way.
					if (block.collidesWithPlayer() && !this.game.immune)
						onPlayerDamaged();
				}
				else
				{
					this.blocks.removeElement(block);
					// After a removal the next block shifts into idx, so idx and count step back
					// to avoid skipping it.
					--idx;
					--count;
				}
				++idx;
			}
			this.player.tick(this.tick);
			Walker walker = null;
			// Walkers and puffs run backward, so removing the current element never skips
			// another.
			idx = this.walkers.size() - 1;
			while (idx >= 0)
			{
				walker = (Walker) this.walkers.elementAt(idx);
				if (walker.isActive())
				{
					walker.tick(this.tick);
					if (walker.isTouchingPlayer() && !this.game.immune)
						onPlayerDamaged();
					if (walker.isCrushed())
					{
						// A crushed walker is stunned and scores 10.
						walker.stun();
						this.game.audio.playCrushSfx();
						this.score += 10;
					}
				}
				else
				{
					this.walkers.removeElement(walker);
				}
				--idx;
			}
			Puff puff = null;
			idx = this.puffs.size() - 1;
			while (idx >= 0)
			{
				puff = (Puff) this.puffs.elementAt(idx);
				if (puff.isActive())
				{
					puff.tick(this.tick);
				}
				else
				{
					this.puffs.removeElement(puff);
				}
				--idx;
			}
			if (this.cursor.isActive())
				this.cursor.tick(this.tick);
			// The timer drops once per update in which at least 1000 ms have passed. lastTick
			// jumps to the current tick, so a long gap costs only one second. At 0 the player is
			// damaged and blinkOn is forced on so that the zero stays visible.
			if (this.tick - this.lastTick >= 1000 && this.timer > 0)
			{
				this.lastTick = this.tick;
				--this.timer;
				this.dirtyFlags |= 8;
				if (this.timer <= 0)
				{
					onPlayerDamaged();
					this.blinkOn = true;
				}
			}
			else if (this.timer <= 4 && this.tick - this.lastBlinkTick >= 250)
			{
				this.lastBlinkTick = this.tick;
				this.blinkOn = !this.blinkOn;
				this.dirtyFlags |= 8;
			}
			// The round is won only when every target has been collected and the player's pixel
			// position matches the cursor's exactly.
			if (this.collectedCount >= this.totalTargets && this.player.posX == this.cursor.posX && this.player.posY == this.cursor.posY)
			{
				this.score += 25;
				this.startWinSequence();
			}
			break;
		case 9:
			// Grows two rows per update, so the bands meet after 44 updates.
			this.fadeRows += 2;
			if (this.fadeRows >= 88)
			{
				this.state = 10;
				this.lastTick = this.tick;
			}
			this.dirtyFlags |= 32;
			break;
		case 10:
			// Holds the message for 1500 ms, counted from the lastTick set on entering state 10.
			if (this.tick - this.lastTick >= 1500)
				this.state = 11;
			break;
		case 11:
			if (this.won)
			{
				// On a win the engine receives both the score and the seconds still left.
				this.game.showResults(this.score, this.timer);
			}
			else
			{
				this.game.showGameOver();
			}
			this.reset(false);
		}
	}

	/**
	 * Coordinates are tile indices in [x][y] order, with no range check of their own.
	 */
	public final byte getTile(int x, int y)
	{
		return this.tiles[x][y];
	}

	public final void setTile(byte tile, int x, int y)
	{
		this.tiles[x][y] = tile;
	}

	public final void addBlock(int x, int y, int type)
	{
		// Only a loose tile may become a block; any other tile throws.
		if (!this.isLoose(x, y))
			throw new IllegalArgumentException();
		Block block = new Block(x, y, type, this);
		this.blocks.addElement(block);
	}

	public final void addWalker(Walker walker)
	{
		this.walkers.addElement(walker);
	}

	public final boolean isFloor(int x, int y)
	{
		// Tile 3 is what clearTile writes, and 126 is left under each walker's starting cell.
		return this.tiles[x][y] == 3 || this.tiles[x][y] == 126;
	}

	public final boolean collectTarget(int x, int y)
	{
		// Tile 1 comes from 'B' in the level text, and parseLevel counts each one in totalTargets.
		if (this.tiles[x][y] == 1)
		{
			this.clearTile(x, y);
			this.collectedCount++;
			this.puffs.addElement(new Puff(this, x, y));
			if (this.collectedCount == this.totalTargets)
			{
				this.cursor.activate();
				// The cursor's pixel position divided by 16 gives its cell; for example, posX 48
				// is column 3.
				int exitX = this.cursor.posX / 16;
				int exitY = this.cursor.posY / 16;
				// clearTile repaints the cell as floor in the buffer, and setTile then stores 125
				// without any repaint.
				this.clearTile(exitX, exitY);
				this.setTile((byte) 125, exitX, exitY);
				this.game.audio.onExitOpened();
			}
			else
			{
				this.game.audio.playCollectSfx();
			}
			// Every target scores 15, and bit 16 refreshes the collected count on the HUD.
			this.score += 15;
			this.dirtyFlags |= 16;
			return true;
		}
		return false;
	}

	/**
	 * Checks the cells around the emptied (x, y) in a fixed order: a loose cell directly above
	 * falls as type 6; otherwise a loose left neighbour makes a type 5 block; otherwise a loose
	 * right neighbour makes a type 2 block. A side neighbour moves only if the tile above or below
	 * x is open and the matching diagonal cell is loose. At most one block is added per call.
	 */
	public void startFall(final int x, final int y)
	{
		int above = y - 1;
		if ((above > 0) && this.isLoose(x, above))
		{
			this.addBlock(x, above, 6);
			return;
		}
		int left = x - 1;
		if ((above >= 0) && (left >= 0) && this.isLoose(left, y))
		{
			byte tile = this.tiles[x][above];
			if (((tile == 3) || (tile == 126)) && this.isLoose(left, above))
			{
				this.addBlock(left, above, 5);
				return;
			}
			if (y < (this.mapHeight - 1))
			{
				tile = this.tiles[x][y + 1];
				if (((tile == 3) || (tile == 126)) && this.isLoose(left, y + 1))
				{
					this.addBlock(left, y, 5);
					return;
				}
			}
		}
		int right = x + 1;
		if ((above >= 0) && (right < this.mapWidth) && this.isLoose(right, y))
		{
			byte tile = this.tiles[x][above];
			if (((tile != 3) && (tile != 126)) || !this.isLoose(right, above))
			{
				if (y < (this.mapHeight - 1))
				{
					tile = this.tiles[x][y + 1];
					if (((tile == 3) || (tile == 126)) && this.isLoose(right, y + 1))
						this.addBlock(right, y, 2);
				}
			}
			else
				this.addBlock(right, above, 2);
		}
	}

	public final void movePlayer(int fromX, int fromY, int toX, int toY)
	{
		// Tile 4, parsed from '.', is just cleared; any other destination goes through
		// collectTarget, which does nothing unless it holds a target.
		if (this.tiles[toX][toY] == 4)
			this.clearTile(toX, toY);
		else
			this.collectTarget(toX, toY);
		this.clearTile(fromX, fromY);
		// 127 marks the player's cell, the same value parseLevel writes for 'P'.
		this.setTile((byte) 127, toX, toY);
		// The vacated cell may now let a neighbouring loose tile fall.
		this.startFall(fromX, fromY);
	}

	public final void panLeft(int dx)
	{
		this.focusX -= dx;
		// Scrolls only while the map is not at its left edge and the focus is more than half the
		// 132-pixel view width from the right edge.
		if (this.offsetX < 0 && this.mapPixelWidth - this.focusX > 66)
		{
			this.offsetX += dx;
			if (this.offsetX > 0)
				this.offsetX = 0;
			// Once the view's left edge passes viewX, the column before it is drawn into its
			// buffer slot. For example, with viewX 48, offsetX moving from -48 to -46 redraws
			// column 2 at px (48 + 144) % 160 = 32 and sets viewX to 32.
			if (Math.abs(this.offsetX) < this.viewX)
			{
				this.redrawColumn(this.viewX / 16 - 1);
				this.viewX -= 16;
			}
		}
	}

	public final void panRight(int dx)
	{
		this.focusX += dx;
		if (this.offsetX + this.mapPixelWidth > 132 && this.focusX > 66)
		{
			this.offsetX -= dx;
			if (this.offsetX + this.mapPixelWidth < 132)
				this.offsetX = 132 - this.mapPixelWidth;
			if (Math.abs(this.offsetX) > this.viewX + 16)
			{
				// viewX advances first, so that redrawColumn's slot (viewX + 144) % 160 matches
				// the new column's 16x mod 160. With viewX going from 0 to 16, column 10 goes to
				// px 0.
				int column = this.viewX / 16 + 10;
				this.viewX += 16;
				this.redrawColumn(column);
			}
		}
	}

	public final void panUp(int dy)
	{
		this.focusY -= dy;
		// Same as panLeft vertically, with 80 being half of the 160-pixel map area.
		if (this.offsetY < 0 && this.mapPixelHeight - this.focusY > 80)
		{
			this.offsetY += dy;
			if (this.offsetY > 0)
				this.offsetY = 0;
			if (Math.abs(this.offsetY) < this.viewY)
			{
				this.redrawRow(this.viewY / 16 - 1);
				this.viewY -= 16;
			}
		}
	}

	public final void panDown(int dy)
	{
		this.focusY += dy;
		if (this.offsetY + this.mapPixelHeight > 160 && this.focusY > 80)
		{
			this.offsetY -= dy;
			if (this.offsetY + this.mapPixelHeight < 160)
				this.offsetY = 160 - this.mapPixelHeight;
			if (Math.abs(this.offsetY) > this.viewY + 16)
			{
				// viewY advances first for the same slot match; with viewY going from 0 to 16, row
				// 11 lands at py (16 + 160) % 176 = 0.
				int row = this.viewY / 16 + 11;
				this.viewY += 16;
				this.redrawRow(row);
			}
		}
	}

	/**
	 * Draws up to 10 tiles of one row into the buffer, starting at the first held column and
	 * wrapping px at 160. Rows outside the map and columns past its right edge are skipped.
	 */
	private final void redrawRow(int rowIndex)
	{
		int tileX = this.viewX / 16;
		int px = this.viewX % 160;
		int py = (this.viewY + 160) % 176;
		if (rowIndex < 0 || rowIndex >= this.mapHeight)
			return;
		int n = 0;
		while (n < 10)
		{
			this.drawTile(this.tiles[tileX][rowIndex], px, py);
			px = (px + 16) % 160;
			++tileX;
			if (tileX >= this.mapWidth)
				break;
			++n;
		}
	}

	/**
	 * The column counterpart of redrawRow, drawing up to 11 tiles and wrapping py at 176.
	 */
	private final void redrawColumn(int columnIndex)
	{
		int tileY = this.viewY / 16;
		int px = (this.viewX + 144) % 160;
		int py = this.viewY % 176;
		if (columnIndex < 0 || columnIndex >= this.mapWidth)
			return;
		int n = 0;
		while (n < 11)
		{
			this.drawTile(this.tiles[columnIndex][tileY], px, py);
			py = (py + 16) % 176;
			++tileY;
			if (tileY >= this.mapHeight)
				break;
			++n;
		}
	}

	private final void onPlayerDamaged()
	{
		// Only the start of the death is guarded by isActive; the hit sound plays on every call.
		if (this.player.isActive())
			this.player.startDeath();
		this.game.audio.onPlayerHit();
	}

	private final void startWinSequence()
	{
		this.won = true;
		this.state = 9;
		this.setMessage(this.game.resources.resourceNames[41]);
	}

	public void onLifeLost()
	{
		// Starting from 3, losses take it to 2, 1 and 0, each restarting the level; the fourth
		// loss gives -1 and the game-over message.
		--this.livesLeft;
		if (this.livesLeft >= 0)
		{
			this.state = 7;
		}
		else
		{
			this.won = false;
			this.state = 9;
			this.setMessage(this.game.resources.resourceNames[42]);
		}
	}

	private final void setMessage(String text)
	{
		// Wraps to 122 pixels, inside the 132-pixel screen width.
		this.messageLines = this.game.textRenderer.wrapText(text, 122, (byte) 0);
	}

	/**
	 * Only tiles 0, 1 and 2, the boulder, target and egg, are loose. Border tiles never count, so
	 * callers one cell inside the map stay in range.
	 */
	public final boolean isLoose(int x, int y)
	{
		return (this.tiles[x][y] == 0 || this.tiles[x][y] == 2 || this.tiles[x][y] == 1);
	}

	public final void clearTile(int x, int y)
	{
		this.tiles[x][y] = 3;
		this.repaintTile(x, y);
	}

	public final void repaintTile(int x, int y)
	{
		int firstCol = this.viewX / 16;
		int firstRow = this.viewY / 16;
		// Only cells inside the buffer's 10x11 window are redrawn now; the others are drawn by
		// redrawRow or redrawColumn when they scroll in.
		if (x < firstCol || x >= firstCol + 10 || y < firstRow || y >= firstRow + 11)
			return;
		int px = 16 * x % 160;
		int py = 16 * y % 176;
		this.drawTile(this.tiles[x][y], px, py);
	}

	private final void drawTile(byte tile, int px, int py)
	{
		// The clip keeps each image inside its 16x16 cell.
		this.bufferGraphics.setClip(px, py, 16, 16);
		switch (tile)
		{
		// Tiles 0, 1 and 2 are drawn as floor with a sprite image on top.
		case 0:
			this.bufferGraphics.drawImage(this.tileImages[0], px, py, Graphics.TOP | Graphics.LEFT);
			this.bufferGraphics.drawImage(this.spriteImages[7], px, py, Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			this.bufferGraphics.drawImage(this.tileImages[0], px, py, Graphics.TOP | Graphics.LEFT);
			this.bufferGraphics.drawImage(this.spriteImages[0], px, py, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			this.bufferGraphics.drawImage(this.tileImages[0], px, py, Graphics.TOP | Graphics.LEFT);
			this.bufferGraphics.drawImage(this.spriteImages[3], px, py, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			// Tiles 3 to 13 map to tileImages[0] to [10], and higher values such as 125, 126 and
			// 127 show plain floor.
			if (tile <= 13)
			{
				this.bufferGraphics.drawImage(this.tileImages[tile - 3], px, py, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				this.bufferGraphics.drawImage(this.tileImages[0], px, py, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Marks the buffer changed so that paintMap copies it to the screen.
		this.dirtyFlags |= 2;
	}

	public final void startLevel()
	{
		this.prepareLevel();
		this.fadeRows = 23;
		// On a restart the state is left unchanged and the player is damaged instead of the fade
		// starting.
		if (this.restarting)
		{
			this.onPlayerDamaged();
		}
		else
		{
			this.state = 1;
			this.game.audio.onRoundStart();
		}
		// Replaces every earlier bit with full, map and sprite redraws.
		this.dirtyFlags = 7;
	}

	public final void reset(boolean restarting)
	{
		this.restarting = restarting;
		// Lives are refilled only on a fresh start, not on a restart after a lost life (state 7)
		// and not when restarting is true.
		if (this.state != 7 && !restarting)
			this.livesLeft = 3;
		this.tick = 0;
		this.player.reset();
		this.cursor.reset();
		this.puffs.removeAllElements();
		this.walkers.removeAllElements();
		this.blocks.removeAllElements();
		// A null grid makes prepareLevel parse the level again.
		this.tiles = null;
		this.fadeRows = 0;
		this.lastTick = 0;
		this.paused = false;
		this.score = 0;
		this.timer = 0;
		this.blinkOn = true;
		this.lastBlinkTick = 0;
		this.totalTargets = 0;
		this.collectedCount = 0;
		this.won = false;
		this.bufferGraphics = null;
		this.buffer = null;
		this.messageLines = null;
	}

	private final void prepareLevel()
	{
		if (this.tiles == null)
		{
			// The level index is SaveData.round. A level is parsed only after reset has
			// cleared tiles.
			this.parseLevel(this.game.resources.getLevelStrings(SaveData.round));
			this.score = 0;
		}
		this.computeViewport();
		this.player.startPlaying();
	}

	private final void computeViewport()
	{
		this.focusX = this.player.posX + 8;
		this.focusY = this.player.posY + 8;
		this.mapPixelWidth = 16 * this.mapWidth;
		this.mapPixelHeight = 16 * this.mapHeight;
		// A narrow map is centred. Otherwise the view clamps when the focus is within 66 pixels of
		// either edge, and centres on the focus in between. For example, a 320-pixel map with
		// focusX 200 gives offsetX -134.
		if (this.mapPixelWidth <= 132)
			this.offsetX = (132 - this.mapPixelWidth) / 2;
		else if (this.focusX <= 66)
			this.offsetX = 0;
		else if (this.focusX >= this.mapPixelWidth - 66)
			this.offsetX = 132 - this.mapPixelWidth;
		else
			this.offsetX = 66 - this.focusX;
		if (this.mapPixelHeight <= 160)
			this.offsetY = (160 - this.mapPixelHeight) / 2;
		else if (this.focusY <= 80)
			this.offsetY = 0;
		else if (this.focusY >= this.mapPixelHeight - 80)
			this.offsetY = 160 - this.mapPixelHeight;
		else
			this.offsetY = 80 - this.focusY;
		// For offsetX -134 this gives column 134 / 16 = 8 and viewX 128; a positive, centred
		// offset gives 0.
		int firstCol = Math.max(0, -this.offsetX / 16);
		int firstRow = Math.max(0, -this.offsetY / 16);
		this.viewX = firstCol * 16;
		this.viewY = firstRow * 16;
		// Releases the old buffer and asks for collection before allocating the new 160x176 image.
		this.buffer = null;
		this.bufferGraphics = null;
		System.gc();
		this.buffer = Image.createImage(160, 176);
		this.bufferGraphics = this.buffer.getGraphics();
		// The buffer holds at most 11 rows and 10 columns, clipped to the map's size.
		int lastRow = firstRow + 11;
		if (lastRow > this.mapHeight)
			lastRow = this.mapHeight;
		int lastCol = firstCol + 10;
		if (lastCol > this.mapWidth)
			lastCol = this.mapWidth;
		int py = this.viewY % 176;
		for (int row = firstRow; row < lastRow; ++row)
		{
			int px = this.viewX % 160;
			for (int col = firstCol; col < lastCol; ++col)
			{
				this.drawTile(this.tiles[col][row], px, py);
				px = (px + 16) % 160;
			}
			py = (py + 16) % 176;
		}
	}

	private void parseLevel(String[] lines)
	{
		int col = 1;
		int tile = -1;
		int i = 0;
		// the first line holds the time limit, the rest the map rows
		this.mapWidth = (short) (byte) lines[1].length();
		this.mapHeight = (short) (byte) (lines.length - 1);
		this.mapWidth += 2;
		this.mapHeight += 2;
		this.tiles = new byte[this.mapWidth][this.mapHeight];
		this.timer = Integer.parseInt(lines[0]);
		Walker walker;
		for (int lineIndex = 1; lineIndex < this.mapHeight - 1; ++lineIndex)
		{
			col = 1;
			// i moves with lineIndex, so a tile's row equals its line index.
			++i;
			for (int charIndex = 0; charIndex < this.mapWidth - 2; ++charIndex)
			{
				tile = -1;
				switch (lines[lineIndex].charAt(charIndex))
				{
				case '$':
					tile = 0;
					break;
				case 'B':
					tile = 1;
					++this.totalTargets;
					break;
				case '@':
					tile = 2;
					break;
				case '_':
					tile = 3;
					break;
				case '.':
					tile = 4;
					break;
				case '%':
					tile = 5;
					break;
				case '+':
					// Walkers get tile coordinates, while the player and cursor below get pixel
					// coordinates of col * 16.
					walker = new Walker(col, i, this);
					this.addWalker(walker);
					tile = 126;
					break;
				case 's':
					walker = new Hero(col, i, this);
					this.addWalker(walker);
					tile = 126;
					break;
				case 'P':
					tile = 127;
					this.player.posX = col * 16;
					this.player.posY = i * 16;
					break;
				// The exit is stored as floor; collectTarget marks it with tile 125 once every
				// target is taken.
				case 'E':
					tile = 3;
					this.cursor.posX = col * 16;
					this.cursor.posY = i * 16;
					break;
				default:
					tile = 3;
					break;
				}
				// Every character sets a tile, since the default case gives 3, so col advances
				// once per character.
				if (tile != -1)
					this.tiles[col++][i] = (byte) tile;
			}
		}
		// surround the map with border tiles
		for (byte x = 0; x < this.mapWidth; ++x)
		{
			this.tiles[x][0] = 6;
			this.tiles[x][this.mapHeight - 1] = 8;
		}
		for (byte y = 0; y < this.mapHeight; ++y)
		{
			this.tiles[0][y] = 10;
			this.tiles[this.mapWidth - 1][y] = 11;
		}
		// The corners overwrite the edge values written above.
		this.tiles[0][0] = 12;
		this.tiles[this.mapWidth - 1][0] = 13;
		this.tiles[0][this.mapHeight - 1] = 7;
		this.tiles[this.mapWidth - 1][this.mapHeight - 1] = 9;
	}
}
