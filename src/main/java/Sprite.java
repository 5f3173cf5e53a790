/**
 * Models every game actor in one class: the kind field picks the behaviour, positions are
 * fixed-point values (pixel times 256), the ground height targetY is kept apart from the drawn
 * posY, and fifteen per-kind byte registers come from level data. load or setKind fills an
 * instance and decide sets it up once per kind. After that, each tick update clears the actor's
 * map cell, runs the kind's routine, integrates velocities and re-marks the cell so other actors
 * find it through actorAt. setState saves the old state and runs the kind's entry routine, and
 * tryCollide applies the hits that findTarget passes in. Static fields hold the shared play state:
 * the controlled player, pending spawn tiles, the params bit sets, the tool mode, the stack level
 * and the three ghosts slots. setDirection and advanceFrame drive the Frame animation, whose
 * motion table also supplies velocities.
 */
public class Sprite {

	/**
	 * Set true when a jump takes a ledge drop, cleared on every kind 0 state entry; while it is
	 * set, a jump only lands once accelerationY is positive, so it cannot end on the way up.
	 */
	static boolean falling;
	/**
	 * Three slots indexed by kind 0, 1 and 2 that carry a tile column into the next decide; a
	 * nonzero entry makes decide place the actor there and then zero the slot, so each value is
	 * used once.
	 */
	static int[] pendingX;
	static int[] pendingY;
	/**
	 * Horizontal position in fixed point; the pixel is posX >> 8, so 5632 is 22 pixels.
	 */
	int posX;
	int posY;
	/**
	 * Ground height under the actor, in the same fixed point as posY; the tile is computed from
	 * targetY, so jumping (posY above targetY) never changes tileCol or tileRow.
	 */
	int targetY;
	int goalX;
	int goalY;
	/**
	 * Map cell of the actor, refreshed by updateTile; update clears the cell it marked here last
	 * tick before moving, so these must still hold the old cell when update starts.
	 */
	int tileCol;
	int tileRow;
	int velocityX;
	/**
	 * Per-tick change of the height offset: each update adds accelerationX to it and it to posY
	 * but not to targetY, which makes posY rise and fall around the ground.
	 */
	int accelerationY;
	int velocityY;
	int accelerationX;
	/**
	 * Hit points; tryCollide and pursue subtract from it and most kinds release or end play at
	 * zero or below.
	 */
	byte energy;
	public static byte maxEnergy;
	/**
	 * Ticks of hit protection, counted down once per update; findTarget, pursue and projectiles
	 * skip any actor whose cooldown is above zero.
	 */
	byte cooldown;
	/**
	 * Shared progress bits: chest rewards in enterState set bits of params[0], bits 2 to 5 of
	 * params[0] unlock the tools cycleTool can pick, and params[1] and params[2] are set by
	 * message triggers in updateIntersection.
	 */
	static byte[] params;
	/**
	 * flags[0] mirrors the actor (drawing flip, negated velocityX, left or right spawn side) and
	 * flags[1] and flags[3] are the pair set by setMode; load and save pack all four as bits 1, 2,
	 * 4 and 8.
	 */
	boolean[] flags;
	/**
	 * Kind-specific parameters from the level record, also used as on/off switches through hasFlag
	 * and setFlag, where any value above zero counts as on; reset fills them with -1, which reads
	 * as off.
	 */
	byte[] registers;
	int kind;
	int frameIndex;
	/**
	 * Animation row; most logic tests heading & 0xFE, so the low bit only selects the mirrored
	 * variant chosen by setDirection.
	 */
	int heading;
	int frameStep;
	byte frameTick;
	boolean animationDone;
	Frame animation;
	/**
	 * Four-bit direction mask: 1 or 4 picks the horizontal side and 8 or 2 the vertical side, so
	 * the four facings in use are 3, 6, 9 and 12, and 15 - facing gives the opposite one (6 and 9,
	 * 3 and 12).
	 */
	byte facing;
	/**
	 * Facing seen on the previous tick; setDirection restarts the animation when it differs from
	 * facing, and updateMovement counts ticks where it did not change.
	 */
	byte previousFlags;
	/**
	 * Ticks since the last setDirection restart, which setDirection resets to 0.
	 */
	int stateTicks;
	int state;
	int previousState;
	/**
	 * Ticks since the last setState, which setState resets to 0.
	 */
	int stateTimer;
	int spawnIndex;
	short poolIndex;
	int pathStep;
	/**
	 * When true, update and release clear and mark this actor's cell (or area, for kind 16) in the
	 * map so that tile keys point back to it.
	 */
	boolean marksCell;
	int subState;
	boolean activated;
	/**
	 * Off-screen rule checked first in update: 0 disables it, 1 tests posX with the ground
	 * targetY, any other positive value tests posX with posY, and an actor outside the range is
	 * released without saving.
	 */
	int pendingSteps;
	byte powerUp;
	/**
	 * Link to a partner actor; the meaning depends on kind (carrier, stack below, chain leader,
	 * owner of a shot), and several routines drop the link when the partner no longer points back.
	 */
	Sprite linked;

	static Sprite carriedObject;
	Sprite sourceActor;
	Sprite effect;
	static boolean burstPending;
	static Sprite chestItem;
	static Sprite player;
	static byte pendingMode;
	static int idleCount;
	public static int eatCount;
	static int level;
	public static boolean escaping;
	static int lastTileKey;
	static int targetColumn;
	static int targetRow;
	static byte mode;
	static int stuckCount;
	static boolean bonusAwarded;
	static byte healingItems;
	/**
	 * Height offsets in pixels for the state 24 drop, indexed by frameIndex - 73 for this table
	 * and frameIndex - 60 for upScreenLift, so each table covers five animation frames.
	 */
	public static final int downScreenLift[] = { -28, -12, 0, -9, -30 };
	public static final int upScreenLift[] = { -28, -9, 15, 9, -6 };
	static WorldMap game;
	int distance;
	static byte releaseCounter;
	static Sprite[] ghosts;
	static boolean playerDead;

	static {
		// Shared defaults; maxEnergy starts at 12 and chest rewards raise it, and mode -1 means no
		// tool is selected.
		maxEnergy = 12;
		burstPending = false;
		pendingMode = 0;
		idleCount = 0;
		eatCount = 0;
		level = 0;
		escaping = false;
		lastTileKey = 0;
		mode = -1;
		stuckCount = 0;
		bonusAwarded = false;
		healingItems = 0;
		releaseCounter = 0;
		// One slot for each kind 44 actor, indexed by its registers[0]; a slot is set to null when
		// that actor is defeated, and all three null ends the encounter.
		ghosts = new Sprite[3];
		playerDead = false;
	}

	/**
	 * Allocates the register and flag arrays once; reset reuses them for pooled actors without
	 * reallocating.
	 */
	public Sprite() {
		distance = 0;
		registers = new byte[15];
		flags = new boolean[4];
	}

	/**
	 * Binds the kind to its animation table, clears the heading, activates the actor through
	 * setMode and places it at the origin; decide or later code has to set the real position.
	 */
	void setKind(final int i) {
		kind = i;
		animation = Sprite.game.frames[i];
		heading = 0;
		setMode(true);
		posY = 0;
		posX = 0;
	}

	/**
	 * Reads one level record: kind at byte 2, heading at 3, flag bits at 4, register count at 5,
	 * 16-bit pixel x at 6 and y at 8, and registers from byte 18 onward (off reaches 8 after x,
	 * then skips 10).
	 */
	void load(final byte[] array, int off) {
		off += 2;
		kind = array[off++];
		animation = Sprite.game.frames[kind];
		heading = (array[off++]);
		final byte flagBits = array[off++];
		flags[0] = ((flagBits & 0x01) != 0x0);
		flags[1] = ((flagBits & 0x02) != 0x0);
		flags[2] = ((flagBits & 0x04) != 0x0);
		flags[3] = ((flagBits & 0x08) != 0x0);
		// Builds the starting facing from the record: flags[0] selects side 4 (else 1), and an
		// even heading adds 8 while an odd one adds 2, so an unflipped actor with heading 3 faces
		// 1|2 = 3.
		if (flags[0]) {
			facing = 4;
		} else {
			facing = 1;
		}
		if ((heading & 0x1) == 0x0) {
			facing |= 0x8;
		} else {
			facing |= 0x2;
		}
		// flags[3] is always true after loading, whatever the record held.
		if (!flags[3]) {
			flags[3] = true;
		}
		final byte registerCount = array[off++];
		// Coordinates are stored as whole pixels and shifted into fixed point here; save shifts
		// them back.
		posX = Sprite.game.readUInt16(array, off) << 8;
		off += 2;
		posY = Sprite.game.readUInt16(array, off) << 8;
		off += 10;
		if (registerCount > 0) {
			System.arraycopy(array, off, registers, 0, registerCount);
		}
	}

	/**
	 * Writes the mutable part back into the same record layout used by load: heading at byte 3,
	 * flag bits at 4, x at 6 and y at 8, leaving kind, register count and registers untouched.
	 */
	void save(final byte[] array, int off) {
		off += 3;
		array[off++] = (byte) heading;
		byte flagBits = 0;
		if (flags[0]) {
			++flagBits;
		}
		if (flags[1]) {
			flagBits += 2;
		}
		if (flags[2]) {
			flagBits += 4;
		}
		if (flags[3]) {
			flagBits += 8;
		}
		array[off++] = flagBits;
		++off;
		// posY goes out, not targetY, so a record saved mid-jump holds the raised height.
		int value = posX >> 8;
		array[off++] = (byte) (value >> 8);
		array[off++] = (byte) value;
		value = posY >> 8;
		array[off++] = (byte) (value >> 8);
		array[off++] = (byte) value;
	}

	/**
	 * Changes the animation row; when facing has bit 2 set the odd mirrored row is used, so facing
	 * 6 with heading 4 plays row 5. It only restarts when the row, the forced flag or the facing
	 * since previousFlags changed, which keeps a walk from resetting every tick.
	 */
	void setDirection(int heading, final boolean force) {
		if ((facing & 0x2) != 0x0) {
			heading |= 0x1;
		}
		if (heading != this.heading || force || previousFlags != facing) {
			// Kind 11 keeps its own flip; every other kind takes flags[0] from facing bit 4, so
			// facings 6 and 12 draw mirrored.
			if (kind != 11) {
				flags[0] = ((facing & 0x4) != 0x0);
			}
			stateTicks = 0;
			animationDone = false;
			this.heading = heading;
			frameStep = 0;
			frameTick = 0;
			// Resets the step counters and applies the row's motion at once, so velocities change
			// on the same tick as the animation.
			frameIndex = animation.getFrameIndex(this.heading, frameStep);
			applyFrameOffsets();
		}
	}

	/**
	 * The motion table holds four values per row, in order velocityX, velocityY, accelerationY and
	 * accelerationX; each bit of motionFlags says which to overwrite, so rows can leave some
	 * values as they were. For heading 3 the entries are motion[12] to motion[15].
	 */
	void applyFrameOffsets() {
		final byte motionFlags = animation.motionFlags[heading];
		if ((motionFlags & 0x1) != 0x0) {
			velocityX = animation.motion[heading << 2];
			if (flags[0]) {
				// Motion is authored for the unflipped side, so a mirrored actor negates its
				// horizontal speed.
				velocityX = -velocityX;
			}
		}
		if ((motionFlags & 0x2) != 0x0) {
			velocityY = animation.motion[(heading << 2) + 1];
		}
		if ((motionFlags & 0x4) != 0x0) {
			accelerationY = animation.motion[(heading << 2) + 2];
		}
		if ((motionFlags & 0x8) != 0x0) {
			accelerationX = animation.motion[(heading << 2) + 3];
		}
	}

	/**
	 * Draws the current frame relative to the camera origin and then advances timing; steps holds
	 * pairs per row and the second of each pair is how many ticks that step lasts.
	 */
	void advanceFrame(final int originX, final int originY) {
		try {
			final int x = (posX >> 8) - originX;
			final int y = (posY >> 8) - originY;
			animation.draw(x, y, flags[0], frameIndex);
			// While the canvas is busy the frame is drawn but the animation stays paused.
			if (!GameCanvas.busy) {
				++frameTick;
				if (frameTick >= animation.steps[heading][(frameStep << 1) + 1]) {
					++frameStep;
					// Wrapping past the last step sets animationDone, which many state machines
					// poll to finish an action; it stays true until the next setDirection restart.
					if (frameStep > animation.stepCounts[heading] - 1) {
						frameStep = 0;
						animationDone = true;
					}
					frameIndex = animation.getFrameIndex(heading, frameStep);
					frameTick = 0;
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Turns to face another actor using posX and ground targetY: an actor further right and lower
	 * yields 1|8 = 9, one further left and higher yields 4|2 = 6. A null target leaves facing as
	 * it is.
	 */
	void faceToward(final Sprite sprite) {
		if (sprite == null) {
			return;
		}
		if (posX > sprite.posX) {
			facing = 1;
		} else {
			facing = 4;
		}
		if (targetY > sprite.targetY) {
			facing |= 0x8;
		} else {
			facing |= 0x2;
		}
	}

	/**
	 * Uses the animation's bounds as a hit box rotated into this actor's facing; kind 0 on rows 46
	 * and 47 uses a square box of plus or minus bounds[2] on both axes instead.
	 */
	boolean hitsTarget(final Sprite sprite) {
		if (kind == 0 && (heading & 0xFE) == 0x2E) {
			return isInRange(sprite, -animation.bounds[2], animation.bounds[2], -animation.bounds[2], animation.bounds[2]);
		}
		return isInRange(sprite, animation.bounds[0], animation.bounds[1], animation.bounds[3], animation.bounds[2]);
	}

	/**
	 * One-time setup after loading or allocation: forces the current row, puts the ground at the
	 * current height and computes the tile, then applies per-kind starting state, energy,
	 * off-screen rule and map marking.
	 */
	void decide() {
		setDirection(heading, true);
		targetY = posY;
		updateTile();
		switch (kind) {
		case 1: {
			marksCell = true;
			energy = 12;
			// A pending tile from a previous scene wins over the stored position; posY is set to
			// the new ground so the actor does not appear in mid-air, and the slot is cleared so
			// only this decide uses it.
			if (pendingX[1] != 0) {
				tileCol = pendingX[1];
				tileRow = pendingY[1];
				setPositionFromTile(tileCol, tileRow);
				posY = targetY;
				pendingX[1] = 0;
			}
			// Kinds 0, 1 and 2 get a kind 22 companion actor that syncEffect keeps one pixel above
			// the ground each tick.
			effect = spawn(22, 0);
			setFlag(10, false);
			state = 0;
			setState(0);
			subState = 0;
			break;
		}
		case 2: {
			marksCell = true;
			energy = 12;
			if (pendingX[2] != 0) {
				tileCol = pendingX[2];
				tileRow = pendingY[2];
				setPositionFromTile(tileCol, tileRow);
				posY = targetY;
				pendingX[2] = 0;
			}
			setFlag(10, false);
			effect = spawn(22, 0);
			setState(0);
			break;
		}
		case 3: {
			marksCell = true;
			// registers[2] picks the starting state (2 when zero, else 3), and registers[0] flag
			// raises energy from 3 to 5.
			if (registers[2] == 0) {
				setState(2);
			} else {
				setState(3);
			}
			if (hasFlag(0)) {
				energy = 5;
				break;
			}
			energy = 3;
			break;
		}
		case 4: {
			marksCell = true;
			if (hasFlag(0)) {
				energy = 4;
				setState(2);
				break;
			}
			setState(4);
			energy = 2;
			break;
		}
		case 5: {
			marksCell = true;
			subState = 0;
			registers[1] = 0;
			registers[2] = facing;
			setState(2);
			energy = 5;
			break;
		}
		case 6: {
			marksCell = true;
			energy = 6;
			setState(0);
			break;
		}
		case 7: {
			marksCell = true;
			subState = 0;
			energy = registers[0];
			setState(1);
			break;
		}
		case 18: {
			marksCell = true;
			pendingSteps = 2;
			// Rows 4 and 5 start on the path in registers at once with heading 4 and no off-screen
			// release; other rows use pendingSteps 2.
			if ((heading & 0xFE) == 0x4) {
				pendingSteps = 0;
				turnTowards(0, heading & 0xFE);
				break;
			}
			break;
		}
		case 16: {
			marksCell = true;
			// registers[6] holds half the heading, used later as the row base in updateDeath and
			// to select the area shape (value 3) in clearArea and markArea.
			registers[6] = (byte) (heading >> 1);
			// Once the spawn point is recorded as visited, the actor starts in state -1 instead of
			// registers[0].
			if (game.isVisited(spawnIndex)) {
				setState(-1);
				break;
			}
			setState(registers[0]);
			break;
		}
		case 33: {
			targetY = -1;
			pendingSteps = 2;
			break;
		}
		case 34: {
			marksCell = true;
			// subState groups headings in fours: rows 0 to 3 give 0, 8 to 11 give 8 and 12 to 15
			// give 12; group 0 gets targetY -1 and no map marking.
			subState = heading & 0xFC;
			if (subState == 0) {
				targetY = -1;
				marksCell = false;
			} else if (subState == 8) {
				// Group 8 with heading low bits 2 or 3 starts powered; a registers[0] of zero or
				// more sets the shared bonusAwarded flag until some tryCollide clears it.
				if ((heading & 0x3) > 1) {
					powerUp = 1;
				}
				if (registers[0] >= 0) {
					Sprite.bonusAwarded = true;
				}
			} else if (subState == 12) {
				if (game.isVisited(spawnIndex)) {
					powerUp = 1;
					setDirection(14, true);
				} else if (registers[0] >= 0) {
					Sprite.bonusAwarded = true;
				}
			}
			pendingSteps = 2;
			break;
		}
		case 35: {
			targetY = -1;
			pendingSteps = 2;
			break;
		}
		case 26: {
			previousFlags = facing;
			if ((heading & 0xFE) == 0x0) {
				// The ground sits 48 pixels lower for rows 0 and 1 (12288 >> 8) and 72 pixels
				// lower otherwise (18432 >> 8).
				targetY += 12288;
			} else {
				targetY += 18432;
			}
			pendingSteps = 2;
			break;
		}
		case 30: {
			marksCell = true;
			facing = 0;
			// A kind 30 whose spawn was already used is released at once, saving its state, so it
			// does not appear twice.
			if (spawnIndex >= 0 && game.isVisited(spawnIndex)) {
				release(true);
				break;
			}
			break;
		}
		case 40: {
			marksCell = true;
			break;
		}
		case 0: {
			marksCell = true;
			// A pending tile for the player means a scene change: energy carries over through
			// pendingMode instead of refilling to maxEnergy.
			if (Sprite.pendingX[0] != 0) {
				tileCol = Sprite.pendingX[0];
				tileRow = Sprite.pendingY[0];
				setPositionFromTile(tileCol, tileRow);
				posY = targetY;
				Sprite.pendingX[0] = 0;
				energy = Sprite.pendingMode;
			} else {
				energy = Sprite.maxEnergy;
			}
			effect = spawn(22, 0);
			// This actor becomes the camera target and the shared player used by every pursue and
			// range check.
			WorldMap.setFocusActor(this);
			Sprite.player = this;
			setState(0);
			GameCanvas.needsRedraw = true;
			break;
		}
		case 25: {
			pendingSteps = 1;
			marksCell = true;
			break;
		}
		// Kinds 38 and 24 set marksCell and then fall through into the 21 and 32 case for
		// pendingSteps 1.
		case 38:
		case 24: {
			marksCell = true;
		}
		case 21:
		case 32: {
			pendingSteps = 1;
			break;
		}
		case 13: {
			setDirection(2, false);
			pendingSteps = 1;
			break;
		}
		case 12: {
			marksCell = true;
			// A visited kind 12 is released; otherwise its spawn is recorded as visited now, so it
			// appears only once.
			if (game.isVisited(spawnIndex)) {
				release(true);
				break;
			}
			game.markVisited(spawnIndex, -1);
			break;
		}
		case 15: {
			marksCell = true;
			if (game.isVisited(spawnIndex)) {
				setState(1);
				break;
			}
			setState(0);
			break;
		}
		case 31: {
			// registers[7] on for any heading except 2; updateLaunch releases the actor after
			// firing when this flag is set instead of waiting in state 1.
			setFlag(7, heading != 2);
			setState(0);
			setDirection(6, true);
			pendingSteps = 2;
			break;
		}
		case 17: {
			marksCell = true;
			subState = 8;
			if ((heading & 0xFE) == 0x0 || (heading & 0xFE) == 0x2) {
				turnTowards(2, heading & 0xFE);
			}
			pendingSteps = 2;
			break;
		}
		case 23: {
			setDirection(4, true);
			if (game.isVisited(spawnIndex)) {
				release(true);
				break;
			}
			break;
		}
		case 27: {
			// A used spawn is released for spawn 37 on level 1, and for any used spawn whose row
			// group is 34, 44 or a heading up to 3.
			if (WorldMap.currentLevel == 1 && spawnIndex == 37 && game.isVisited(spawnIndex)) {
				release(true);
				break;
			}
			if (game.isVisited(spawnIndex) && ((heading & 0xFE) == 34 || (heading & 0xFE) == 44 || heading <= 3)) {
				release(true);
				break;
			}
			targetY = 268369920;
			// The original heading is kept in subState because updateIntersection branches on it,
			// while the visible row is set to 2.
			subState = heading;
			setDirection(2, true);
			pendingSteps = 2;
			if ((subState & 0xFE) == 0xC) {
				pendingSteps = 0;
				break;
			}
			break;
		}
		case 10: {
			// Starts 25 pixels above the ground (6400 >> 8).
			posY -= 6400;
			energy = registers[0];
			setState(0);
			break;
		}
		case 29: {
			powerUp = 1;
			break;
		}
		case 20: {
			setDirection(2, true);
			break;
		}
		case 44: {
			Sprite.releaseCounter = 0;
			// Registers the actor in its ghosts slot; every slot except 0 starts with the ground
			// 264 pixels lower (67584 >> 8).
			Sprite.ghosts[registers[0]] = this;
			if (registers[0] != 0) {
				Sprite.ghosts[registers[0]].targetY += 67584;
			}
			setState(0);
			energy = 4;
			break;
		}
		case 11: {
			marksCell = true;
			// Kind 11 keeps its load-time heading in registers[0] as the base for every row chosen
			// in updateFollow.
			registers[0] = (byte) heading;
			setState(0);
			subState = 0;
			pendingSteps = 1;
			break;
		}
		}
	}

	/**
	 * Releases the companion effect first, then clears the cell or area this actor marked,
	 * deactivates it and hands it back to the map pool; saveState is passed through to
	 * releaseActor.
	 */
	void release(final boolean saveState) {
		if (effect != null) {
			effect.release(true);
			effect = null;
		}
		if (marksCell) {
			// The clearing must match what update marked: kind 16 covers an area whose shape comes
			// from registers[6], every other kind a single cell.
			if (kind != 16) {
				WorldMap.clearCell(tileCol, tileRow);
			} else if (registers[6] == 3) {
				WorldMap.clearArea(tileCol, tileRow, 1, facing);
			} else {
				WorldMap.clearArea(tileCol, tileRow, 0, facing);
			}
		}
		setMode(false);
		game.releaseActor(this, saveState);
	}

	/**
	 * Any positive register counts as on, so values left at -1 by reset read as off.
	 */
	boolean hasFlag(final int index) {
		return registers[index] > 0;
	}

	void setFlag(final int index, final boolean on) {
		if (on) {
			registers[index] = 1;
		} else {
			registers[index] = 0;
		}
	}

	/**
	 * flags[1] and flags[3] are always set as opposites.
	 */
	void setMode(final boolean active) {
		flags[1] = !active;
		flags[3] = active;
	}

	/**
	 * Optionally plays sound 2, takes the text from WorldMap.messages or WorldMap.hints by index
	 * and passes mode, dir and text to GameCanvas.showDialog.
	 */
	void showMessage(final boolean withSound, final int mode, final int dir, final int textIndex, final boolean fromMessages) {
		if (withSound) {
			GameCanvas.playMusic(2);
		}
		String text;
		if (fromMessages) {
			text = WorldMap.messages[textIndex];
		} else {
			text = WorldMap.hints[textIndex];
		}
		if (text == "") {
			return;
		}
		GameCanvas.showDialog(mode, dir, text);
	}

	/**
	 * Per-tick driver for every actor: off-screen check, timers, unmark, kind routine plus
	 * movement integration, then re-mark at the new tile.
	 */
	void update() {
		// pendingSteps 1 tests the ground position and 2 the drawn position, so a jumping actor
		// with pendingSteps 2 can leave the range through its height.
		if (pendingSteps > 0 && !WorldMap.isInRange(posX, (pendingSteps == 1) ? targetY : posY, 70)) {
			release(false);
			return;
		}
		++stateTicks;
		++stateTimer;
		// Cooldown only counts down here, so an actor that is not updated keeps its protection.
		if (cooldown > 0) {
			--cooldown;
		}
		// Unmarking before any movement means a routine that calls tileKeyHere or actorAt does not
		// see this actor in its own cell.
		if (marksCell) {
			if (kind != 16) {
				WorldMap.clearCell(tileCol, tileRow);
			} else if (registers[6] == 3) {
				WorldMap.clearArea(tileCol, tileRow, 1, facing);
			} else {
				WorldMap.clearArea(tileCol, tileRow, 0, facing);
			}
		}
		switch (kind) {
		case 1: {
			updateAnimation();
			// Kind 1 moves without acceleration: posY and targetY move together, so its height
			// offset stays fixed.
			posX += velocityX;
			posY += velocityY;
			targetY += velocityY;
			// A kind 27 or 26 attached to this actor is carried along 18 pixels (4608 >> 8) above
			// it, with the ground ten fixed-point units lower so it draws over it.
			if (linked != null && (linked.kind == 27 || linked.kind == 26)) {
				linked.copyPosition(this);
				linked.posY = posY - 4608;
				linked.targetY = targetY + 10;
				linked.facing = facing;
				linked.setDirection(0, false);
			}
			if (effect != null) {
				syncEffect();
			}
			break;
		}
		case 0: {
			updateMovement();
			// Vertical arc: accelerationX bends accelerationY every tick and only posY takes it,
			// so with accelerationY -1024 and accelerationX 256 the actor rises 4, 3, 2 and 1
			// pixels, then stops climbing on the fifth tick.
			accelerationY += accelerationX;
			posX += velocityX;
			posY += accelerationY + velocityY;
			targetY += velocityY;
			// Lands by clamping posY to the ground except on rows 40 and 41, where the player may
			// stay below targetY.
			if ((heading & 0xFE) != 0x28 && posY > targetY) {
				posY = targetY;
			}
			if (effect != null) {
				syncEffect();
				break;
			}
			break;
		}
		case 17: {
			steer();
			accelerationY += accelerationX;
			posX += velocityX;
			posY += accelerationY + velocityY;
			targetY += velocityY;
			break;
		}
		case 26: {
			updateKnock();
			break;
		}
		case 38: {
			updateFear();
			posX += velocityX;
			targetY += velocityY;
			if ((heading & 0xFE) == 0x2) {
				posY = targetY - 6656;
				break;
			}
			posY = targetY;
			break;
		}
		case 33: {
			updateAim();
			break;
		}
		case 25: {
			updatePower();
			accelerationY += accelerationX;
			posX += velocityX;
			posY += accelerationY + velocityY;
			targetY += velocityY;
			break;
		}
		case 10: {
			updateHome();
			accelerationY += accelerationX;
			posX += velocityX;
			posY += accelerationY + velocityY;
			targetY += velocityY;
			break;
		}
		case 2: {
			updateIdle();
			accelerationY += accelerationX;
			posX += velocityX;
			posY += accelerationY + velocityY;
			targetY += velocityY;
			if (posY > targetY) {
				posY = targetY;
			}
			if (effect != null) {
				syncEffect();
				break;
			}
			break;
		}
		case 44: {
			updateBurst();
			posX += velocityX;
			posY += velocityY;
			targetY += velocityY;
			// On rows 30 to 49 the tile is taken from a point 48 pixels ahead on the facing side
			// and 48 pixels lower, not from the actor's own position.
			if (heading >= 30 && heading <= 49) {
				final int offsetX = (flags[0] ? 48 : -48);
				final int cell = game.pixelToCell((posX >> 8) + offsetX, (targetY >> 8) + 48);
				// Cells are packed with the column in the high 16 bits and the row in the low 16.
				tileCol = cell >> 16;
				tileRow = (cell & 0xFFFF);
				break;
			}
			updateTile();
			break;
		}
		case 15: {
			checkRelease();
			break;
		}
		case 7: {
			updatePatrol();
			posX += velocityX;
			targetY += velocityY;
			posY = targetY;
			break;
		}
		case 32: {
			updateWalk();
			posX += velocityX;
			targetY += velocityY;
			posY = targetY;
			break;
		}
		case 41: {
			finishRound();
			break;
		}
		case 13: {
			checkCollision();
			break;
		}
		case 29: {
			updateCarry();
			break;
		}
		case 27: {
			updateIntersection();
			break;
		}
		case 28: {
			updateWaiting();
			posX += velocityX;
			targetY += velocityY;
			posY = targetY;
			break;
		}
		case 20: {
			updateTimer();
			break;
		}
		case 4: {
			updateWait();
			posX += velocityX;
			targetY += velocityY;
			posY = targetY;
			break;
		}
		case 36: {
			applyTeleport();
			break;
		}
		case 16: {
			checkAlarm();
			break;
		}
		case 24: {
			updateExit();
			break;
		}
		case 9: {
			updateStalk();
			posX += velocityX;
			targetY += velocityY;
			posY = targetY;
			break;
		}
		case 39: {
			updateStay();
			posX += velocityX;
			targetY += velocityY;
			posY = targetY;
			break;
		}
		case 6: {
			updateSplit();
			posX += velocityX;
			targetY += velocityY;
			posY = targetY;
			break;
		}
		case 40: {
			updateRetreat();
			accelerationY += accelerationX;
			posX += velocityX;
			posY += accelerationY + velocityY;
			targetY += velocityY;
			break;
		}
		case 14: {
			if (animationDone) {
				release(true);
				break;
			}
			break;
		}
		case 34: {
			updateBlink();
			break;
		}
		case 21: {
			updateRelease();
			posX += velocityX;
			targetY += velocityY;
			posY = targetY;
			break;
		}
		case 5: {
			updateBehavior();
			posX += velocityX;
			targetY += velocityY;
			posY = targetY;
			break;
		}
		case 3: {
			updateSwitch();
			posX += velocityX;
			targetY += velocityY;
			posY = targetY;
			break;
		}
		case 31: {
			updateLaunch();
			break;
		}
		case 18: {
			trackTarget();
			posX += velocityX;
			targetY += velocityY;
			posY = targetY;
			if (linked != null && (linked.kind == 16 || linked.kind == 9 || linked.kind == 5)) {
				if ((heading & 0xFE) < 8) {
					linked.copyPosition(this);
				}
				linked.targetY = targetY + 10;
				break;
			}
			break;
		}
		// Kind 45 is a free-flying shot: released off-screen, and on touching an unprotected
		// player it costs 1 energy, gives 30 ticks of protection and blames its linked owner.
		case 45: {
			posX += velocityX;
			posY += velocityY;
			targetY += velocityY;
			updateTile();
			if (!WorldMap.isInRange(posX, posY, 0)) {
				release(true);
				return;
			}
			if (hitsTarget(Sprite.player) && Sprite.player.cooldown <= 0) {
				Sprite.player.sourceActor = linked;
				final Sprite player = Sprite.player;
				--player.energy;
				Sprite.player.cooldown = 30;
				Sprite.player.setState(1);
				GameCanvas.needsRedraw = true;
				release(true);
			}
			// A shot without registers[0] flag also hits other actors; findTarget with damage 0
			// only triggers their hit reactions, and the shot is released once one reacts.
			if (!hasFlag(0) && findTarget(0) != null) {
				release(true);
				break;
			}
			break;
		}
		case 23: {
			tryUseItem();
			break;
		}
		case 11: {
			updateHunt();
			posX += velocityX;
			accelerationY += accelerationX;
			posY += accelerationY + velocityY;
			targetY += velocityY;
			break;
		}
		}
		// Marks are only restored while the canvas is in state 2, so in any other canvas state
		// this tick's unmark is not undone.
		if (marksCell && GameCanvas.state == 2) {
			updateTile();
			if (kind != 16) {
				WorldMap.markCell(tileCol, tileRow, spawnIndex);
			} else if (registers[6] == 3) {
				WorldMap.markArea(tileCol, tileRow, spawnIndex, 1, facing);
			} else {
				WorldMap.markArea(tileCol, tileRow, spawnIndex, 0, facing);
			}
		}
		// A player standing on a stack (state 23) stops marking its cell after this tick;
		// enterState turns marking back on on the next state entry.
		if (kind == 0 && state == 23) {
			marksCell = false;
		}
	}

	/**
	 * Resets stateTimer, keeps the old state in previousState (used by many "return to previous"
	 * steps) and runs the kind's entry routine; kinds without an entry routine only record the
	 * number.
	 */
	void setState(final int state) {
		stateTimer = 0;
		previousState = this.state;
		this.state = state;
		switch (kind) {
		case 16: {
			updateDeath();
			break;
		}
		case 5: {
			runActivity();
			break;
		}
		case 0: {
			enterState();
			break;
		}
		case 1: {
			applyAllyState();
			break;
		}
		case 2: {
			updateSpawn();
			break;
		}
		case 4: {
			enterWaitState();
			break;
		}
		case 3: {
			enterSwitchState();
			break;
		}
		case 7: {
			updateSeek();
			break;
		}
		case 6: {
			updateFeed();
			break;
		}
		case 10: {
			updateDefault();
			break;
		}
		case 11: {
			updateFollow();
			break;
		}
		case 15: {
			updateBonus();
			break;
		}
		case 44: {
			dispatchState();
			break;
		}
		}
	}

	/**
	 * Delivers a hit from sourceActor; returns whether it counted. Kinds 7, 3 and 10 apply damage
	 * themselves and return early, and the others only flag hit so that the common step at the end
	 * subtracts damage and sets cooldown 10.
	 */
	boolean tryCollide(int damage, final Sprite sourceActor) {
		boolean hit = false;
		this.sourceActor = sourceActor;
		switch (kind) {
		case 7: {
			// Kind 7 ignores hits from kind 21 and while in states 1, 2 or 7; a kind 41 source
			// removes it at once, spawning a kind 40 and releasing its linked actor.
			if (this.sourceActor.kind == 21) {
				return false;
			}
			if (state == 1) {
				return false;
			}
			if (state == 2) {
				return false;
			}
			if (this.sourceActor.kind == 41) {
				GameCanvas.playMusic(11);
				spawn(40, 0);
				if (linked != null) {
					linked.release(true);
				}
				release(true);
				return false;
			}
			if (state == 7) {
				return false;
			}
			hit = true;
			energy -= damage;
			cooldown = 10;
			// subState counts hits taken; updatePatrol uses its parity to choose which state
			// follows the hurt animation.
			++subState;
			if (!hasFlag(1)) {
				GameCanvas.playMusic(11);
			}
			if (energy > 0) {
				setState(0);
			} else {
				spawn(14, 0);
				if (linked != null) {
					linked.release(true);
					linked = null;
				}
				// registers[1] flag makes the defeat release unsaved, so the actor can return when
				// the scene reloads.
				if (!hasFlag(1)) {
					release(true);
				} else {
					release(false);
				}
			}
			return hit;
		}
		case 4: {
			if (this.sourceActor.kind == 38) {
				setState(0);
				hit = true;
			}
			break;
		}
		case 6: {
			hit = tryScatter();
			break;
		}
		case 3: {
			// Kinds 21 and 29 do no damage to kind 3 but put it into state 8 once; any other
			// source except kind 41 damages it unless it is in states 9 to 11. Every path that
			// gets past those checks returns true.
			if (this.sourceActor.kind != 21 && this.sourceActor.kind != 29) {
				if (state == 9) {
					return false;
				}
				if (state == 10) {
					return false;
				}
				if (state == 11) {
					return false;
				}
				if (this.sourceActor.kind == 41) {
					return false;
				}
				setState(0);
				energy -= damage;
				cooldown = 10;
			} else if (state != 8) {
				setState(8);
				return true;
			}
			return true;
		}
		case 10: {
			if (this.sourceActor.kind == 21) {
				return false;
			}
			hit = true;
			energy -= damage;
			cooldown = 10;
			if (energy > 0) {
				setState(5);
			} else {
				spawn(14, 0);
				release(true);
			}
			GameCanvas.playMusic(11);
			return hit;
		}
		case 5: {
			if (state == 2) {
				setState(1);
				hit = false;
				break;
			}
			if (state == 1 && this.sourceActor.kind != 41) {
				setState(0);
				hit = true;
			}
			break;
		}
		case 16: {
			cooldown = 10;
			// Kind 16 only reacts and never takes damage: the result is forced to false whatever
			// the state.
			switch (state) {
			case 0: {
				showMessage(false, 0, 0, 7, false);
				break;
			}
			case 1: {
				int opens = 1;
				// In state 1 it opens (state 5) unless its row group is 10 and the source is not
				// kind 29, or registers[6] is 6 and the source is not kind 41.
				if ((heading & 0xFE) == 0xA && this.sourceActor.kind != 29) {
					opens = 0;
				}
				if (registers[6] == 6 && this.sourceActor.kind != 41) {
					opens = 0;
				}
				if (opens != 0) {
					setState(5);
				}
				break;
			}
			case 2: {
				// params[0] bit 0x40 is used up by one opening in state 2, shown with message 9;
				// without it, only the player gets message 8.
				if ((params[0] & 0x40) != 0x0) {
					showMessage(false, 1, 6, 9, false);
					setState(5);
					params[0] &= ~0x40;
					break;
				}
				if (this.sourceActor == Sprite.player) {
					showMessage(false, 0, 0, 8, false);
				}
				break;
			}
			default: {
				break;
			}
			}
			hit = false;
			break;
		}
		case 34: {
			// Group 4 switches on once on any hit; groups 8 and 12 only switch on when the source
			// carries powerUp bit 1, which clears bonusAwarded and for group 12 records the spawn
			// as visited.
			if (subState == 4 && !activated) {
				if (!activated) {
					activated = true;
					GameCanvas.playMusic(5);
				}
				setDirection(4, true);
				break;
			}
			if (subState == 8 || (subState == 12 && !activated)) {
				if ((this.sourceActor.powerUp & 0x1) != 0x0) {
					powerUp = 1;
					if (!activated) {
						activated = true;
						GameCanvas.playMusic(5);
					}
					Sprite.bonusAwarded = false;
					if (subState == 8) {
						setDirection(10, true);
					} else {
						setDirection(14, true);
						game.markVisited(spawnIndex, -1);
					}
				}
				break;
			}
			break;
		}
		case 38: {
			if (this.sourceActor == null || this.sourceActor.kind == 0 || this.sourceActor.kind == 32) {
				// Opposite facings sum to 15 (for example 6 and 9), so a row 2 kind 38 struck
				// head-on takes the source's facing and sets registers[0] flag.
				if ((heading & 0xFE) == 0x2 && facing + this.sourceActor.facing == 15) {
					facing = this.sourceActor.facing;
					setDirection(2, true);
					setFlag(0, true);
				}
				hit = true;
			}
			break;
		}
		case 24: {
			if ((heading & 0xFE) == 0x0) {
				setDirection(2, false);
			}
			break;
		}
		case 40: {
			if (this.sourceActor.kind == 21) {
				hit = true;
				facing = this.sourceActor.facing;
				setFlag(1, true);
				final int tileKeyHere = tileKeyHere();
				if (!game.isLedge(tileKeyHere)) {
					// Kind 40 hit by kind 21 is thrown (row 6) only if the cell ahead is not a
					// ledge and is neither empty nor an occupied cell less than 20 pixels up.
					if ((tileKeyHere & 0x80) != 0x0 && verticalGap() < 20 || tileKeyHere == 0) {
						break;
					}
					setDirection(6, true);
				}
			}
			break;
		}
		case 1: {
			hit = shouldStepAside();
			break;
		}
		case 36: {
			// A chain segment passes the hit on to the actor it links to and removes itself, for a
			// kind 41 source on row 2 or a kind 36 source on row 0.
			if ((heading & 0xFE) == 0x2 && this.sourceActor.kind == 41) {
				linked.tryCollide(damage, this);
				hit = false;
				release(true);
			} else if ((heading & 0xFE) == 0x0 && this.sourceActor.kind == 36) {
				linked.tryCollide(damage, this);
				hit = false;
				release(true);
			}
			break;
		}
		case 44: {
			// Kind 44 always takes exactly 1 damage when handleQueue accepts the hit.
			damage = 1;
			hit = handleQueue();
			break;
		}
		case 25: {
			if (this.sourceActor.kind == 29 && 0x2 == (heading & 0xFE)) {
				setDirection(4, true);
				break;
			}
			if (this.sourceActor.kind == 32) {
				spawn(29, 0);
				release(true);
			}
			break;
		}
		case 45: {
			if ((heading & 0xFE) == 0x0 && this.sourceActor.kind == 21) {
				velocityX = -velocityX;
				velocityY = -velocityY;
				setFlag(0, false);
				hit = true;
			}
			break;
		}
		default: {
			break;
		}
		}
		if (hit) {
			energy -= damage;
			cooldown = 10;
		}
		return hit;
	}

	/**
	 * Scans all actors for the first one inside this actor's hit box that is not protected, not
	 * the player kind, not kind 1 unless the attacker is kind 21, and that accepts tryCollide.
	 * tryCollide runs before the kind 29 test, so a kind 29 attacker still hits but always gets
	 * null.
	 */
	Sprite findTarget(final int damage) {
		for (int i = 0; i < WorldMap.actorCount; ++i) {
			final Sprite sprite = WorldMap.sprites[i];
			if (sprite != this && hitsTarget(sprite) && sprite.cooldown <= 0 && sprite.kind != 0 && (sprite.kind != 1 || kind == 21) && sprite.tryCollide(damage, this) && kind != 29) {
				return sprite;
			}
		}
		return null;
	}

	/**
	 * Hits the shared player for one energy point; force skips the hit-box test. It does nothing
	 * while the player is protected or in states 14 or 28, and it sets 30 ticks of protection and
	 * the hurt state 1.
	 */
	boolean pursue(final boolean force) {
		if (Sprite.player.cooldown > 0 || Sprite.player.state == 14 || Sprite.player.state == 28) {
			return false;
		}
		if (force || hitsTarget(Sprite.player)) {
			Sprite.player.sourceActor = this;
			--Sprite.player.energy;
			Sprite.player.cooldown = 30;
			if (Sprite.player.kind == 0 && Sprite.player.state == 24) {
				// A player hurt during state 24 is first put back on its own tile.
				Sprite.player.setPositionFromTile(Sprite.player.tileCol, Sprite.player.tileRow);
			}
			Sprite.player.setState(1);
			GameCanvas.needsRedraw = true;
			return true;
		}
		return false;
	}

	/**
	 * Copies ground and drawn height together, so the copy keeps the source's height above ground.
	 */
	void copyPosition(final Sprite sprite) {
		posX = sprite.posX;
		targetY = sprite.targetY;
		posY = sprite.posY;
	}

	/**
	 * Inclusive range: (0, 3) takes the absolute random value modulo 4 and yields 0 to 3.
	 */
	public static int randomInRange(final int min, final int max) {
		return Math.abs(GameCanvas.random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Returns a pooled actor to blank values: registers and energy -1, state and heading -1, no
	 * links, no motion and no marks.
	 */
	void reset() {
		for (int i = 0; i < 4; ++i) {
			flags[i] = false;
		}
		for (int j = 0; j < 15; ++j) {
			registers[j] = -1;
		}
		velocityX = (velocityY = (accelerationY = (accelerationX = 0)));
		linked = null;
		energy = -1;
		stateTimer = 0;
		heading = -1;
		stateTicks = 0;
		facing = 0;
		poolIndex = -1;
		marksCell = false;
		previousState = (state = -1);
		effect = null;
		powerUp = 0;
		activated = false;
		pathStep = 0;
		sourceActor = null;
		subState = 0;
		pendingSteps = 0;
		cooldown = 0;
	}

	/**
	 * Height above ground in pixels, counting the accelerationY still to be applied; subtraction
	 * binds before the shift, so targetY 10240 with posY 0 and accelerationY 0 gives 40.
	 */
	int verticalGap() {
		return targetY - posY - accelerationY >> 8;
	}

	/**
	 * Reads the direction keys (low four bits of prevKeys) into a facing and returns false when
	 * none is held. Key bit 1 gives 9, 2 gives 6, 4 gives 12 and 8 gives 3. The row only changes
	 * when registers[12] flag, set by trySlope, is off.
	 */
	boolean syncFlags(final int newHeading) {
		if ((GameCanvas.prevKeys & 0xF) == 0x0) {
			return false;
		}
		if ((GameCanvas.prevKeys & 0x9) != 0x0) {
			facing = 1;
		} else {
			facing = 4;
		}
		if ((GameCanvas.prevKeys & 0x5) != 0x0) {
			facing |= 0x8;
		} else {
			facing |= 0x2;
		}
		if (!hasFlag(12)) {
			setDirection(newHeading, false);
		}
		return true;
	}

	/**
	 * Compares this tile with the goal on the two diagonal axes, (col - row) / 2 and (col + row) /
	 * 2; tile (10, 4) against goal (12, 4) gives 1 and 1, which is near for reach 1.
	 */
	boolean isNear(final int reach) {
		final int dx = Math.abs(tileCol - tileRow - (goalX - goalY) >> 1);
		final int dy = Math.abs(goalX + goalY - (tileCol + tileRow) >> 1);
		return dx <= reach && dy <= reach;
	}

	/**
	 * Walks the linked chain to its last actor, the base of a kind 11 stack in the callers here.
	 */
	Sprite rootOf(Sprite sprite) {
		while (sprite.linked != null) {
			sprite = sprite.linked;
		}
		return sprite;
	}

	/**
	 * New actor of the given kind at this actor's position and facing; kinds 30 and 22 always face
	 * 0. The forced row also loads its motion.
	 */
	Sprite spawn(final int spawnKind, final int spawnHeading) {
		final Sprite sprite = game.allocateActor(spawnKind, false);
		sprite.copyPosition(this);
		sprite.facing = facing;
		if (spawnKind == 30 || spawnKind == 22) {
			sprite.facing = 0;
		}
		sprite.setDirection(spawnHeading, true);
		return sprite;
	}

	/**
	 * A tile key with bit 0x80 holds an actor slot in bits 8 and up; other keys have no actor.
	 */
	Sprite actorAt(final int tileKey) {
		if ((tileKey & 0x80) == 0x0) {
			return null;
		}
		return game.findActorBySlot(tileKey >> 8);
	}

	/**
	 * True when the cell one offset step along facing holds an actor or is not floor.
	 */
	boolean hasOpenPath() {
		final int tileKeyHere = tileKeyHere();
		return (tileKeyHere & 0x80) != 0x0 || !game.isFloor(tileKeyHere);
	}

	/**
	 * Same test as hasOpenPath, also applied to the cell two offset steps along facing.
	 */
	boolean isTrapped() {
		final int tileKeyHere = tileKeyHere();
		if ((tileKeyHere & 0x80) != 0x0 || !game.isFloor(tileKeyHere)) {
			return true;
		}
		final int tileKeyAhead = secondTileKey();
		return (tileKeyAhead & 0x80) != 0x0 || !game.isFloor(tileKeyAhead);
	}

	/**
	 * Cell one offset step along facing, with the row moved by six times the ledge depth when that
	 * cell is a ledge, downward unless facing has bit 8; depth 2 with facing 6 moves the row by
	 * +12.
	 */
	int landingCell() {
		final int stepCell = game.offsetCell(tileCol, tileRow, facing);
		final int col = stepCell >> 16;
		final int row = stepCell & 0xFFFF;
		final int collision = game.getCollision(col, row);
		int depth = 0;
		if (game.isLedge(collision)) {
			depth = game.ledgeDepth(collision);
			if ((facing & 0x8) != 0x0) {
				depth = -depth;
			}
		}
		return (col << 16) + (row + depth * 6);
	}

	Sprite findByKind(final int wantedKind) {
		for (int i = 0; i < WorldMap.actorCount; ++i) {
			if (WorldMap.sprites[i].kind == wantedKind) {
				return WorldMap.sprites[i];
			}
		}
		return null;
	}

	/**
	 * Follows a path stored in registers: registers[pathIndex] is the leg count and the legs start
	 * at pathIndex + 1. Each byte has the magnitude in its low six bits (doubled), bit 0x80 for a
	 * negative column and bit 0x40 for a negative row. Byte 0x83 gives column -6, row +6 and
	 * facing 1|2 = 3.
	 */
	void turnTowards(final int pathIndex, final int newHeading) {
		final byte step = registers[pathIndex + 1 + pathStep];
		int rowStep = (step & 0x3F) << 1;
		int colStep = rowStep;
		if ((step & 0x80) != 0x0) {
			facing = 1;
			colStep = -colStep;
		} else {
			facing = 4;
		}
		if ((step & 0x40) != 0x0) {
			facing |= 0x8;
			rowStep = -rowStep;
		} else {
			facing |= 0x2;
		}
		goalY = rowStep + tileRow;
		goalX = colStep + tileCol;
		++pathStep;
		// pathStep wraps with the leg count, so the path repeats.
		pathStep %= registers[pathIndex];
		setDirection(newHeading, true);
	}

	/**
	 * Other actor minus this one along the (col - row) / 2 axis.
	 */
	int deltaXTo(final Sprite sprite) {
		return sprite.tileCol - sprite.tileRow - (tileCol - tileRow) >> 1;
	}

	/**
	 * This actor minus the other along the (col + row) / 2 axis, the reverse order of deltaXTo.
	 */
	int deltaYTo(final Sprite sprite) {
		return tileCol + tileRow - (sprite.tileCol + sprite.tileRow) >> 1;
	}

	/**
	 * Picks a facing toward another actor and returns false if it had to give up. Signs of the two
	 * deltas give a diagonal facing, and turnBits is the XOR that swaps it for the other facing on
	 * the same side (12 ^ 5 = 9, 3 ^ 10 = 9). An axis within tolerance gives a straight facing
	 * instead.
	 */
	boolean chooseTurn(final int tolerance, final int newHeading, final Sprite sprite) {
		final byte oldFacing = this.facing;
		boolean aligned = false;
		final int deltaXTo = deltaXTo(sprite);
		final int deltaYTo = deltaYTo(sprite);
		goalX = sprite.tileCol;
		goalY = sprite.tileRow;
		byte turnBits = 0;
		if (deltaYTo > 0) {
			if (deltaXTo > 0) {
				turnBits = 5;
				this.facing = 12;
			} else {
				turnBits = 10;
				this.facing = 3;
			}
		} else if (deltaXTo > 0) {
			turnBits = 10;
			this.facing = 12;
		} else {
			turnBits = 5;
			this.facing = 3;
		}
		// Example: deltaXTo 5, deltaYTo 3 and tolerance 1 give facing 12 with turnBits 5 and no
		// alignment; goal becomes (tileCol + 5, tileRow - 5).
		if (Math.abs(deltaXTo) <= tolerance) {
			this.facing = ((deltaYTo > 0) ? ((byte) 9) : ((byte) 6));
			aligned = true;
		} else if (Math.abs(deltaYTo) <= tolerance) {
			this.facing = ((deltaXTo > 0) ? ((byte) 12) : ((byte) 3));
			aligned = true;
		}
		// Kinds other than 10 and 0 try the alternate facing when blocked, and restore the old
		// facing and fail if that is blocked too or the move was aligned; kinds 10 and 0 swap only
		// when the offset-step cell's key is 30.
		if (kind != 10 && kind != 0) {
			if (isTrapped()) {
				this.facing ^= turnBits;
				if (isTrapped() || aligned) {
					this.facing = oldFacing;
					return false;
				}
			}
		} else if (tileKeyHere() == 30) {
			this.facing ^= turnBits;
		}
		if (this.facing != 9 && this.facing != 6) {
			if (this.facing == 12 || this.facing == 3) {
				goalX = tileCol + deltaXTo;
				goalY = tileRow - deltaXTo;
			}
		} else {
			goalX = tileCol - deltaYTo;
			goalY = tileRow - deltaYTo;
		}
		// distance keeps the grid distance at the time of turning; updateHome turns again once the
		// player is further than this.
		distance = Math.abs(deltaXTo) + Math.abs(deltaYTo);
		if (this.facing != oldFacing) {
			previousFlags = oldFacing;
		}
		setDirection(newHeading, false);
		return true;
	}

	/**
	 * Rotates the offset to another actor into this actor's facing: facings 12 and 3 swap the
	 * axes, bit 2 flips one axis and bit 4 the other, then both are checked against the box.
	 */
	boolean isInRange(final Sprite sprite, final int minX, final int maxX, final int minY, final int maxY) {
		int deltaXTo = deltaXTo(sprite);
		int deltaYTo = deltaYTo(sprite);
		if (facing == 12 || facing == 3) {
			final int swap = deltaXTo;
			deltaXTo = deltaYTo;
			deltaYTo = swap;
		}
		if ((facing & 0x2) != 0x0) {
			deltaYTo = -deltaYTo;
		}
		if ((facing & 0x4) != 0x0) {
			deltaXTo = -deltaXTo;
		}
		return deltaYTo >= minY && deltaYTo <= maxY && deltaXTo >= minX && deltaXTo <= maxX;
	}

	/**
	 * The box comes from four consecutive registers starting at index, in the order minX, maxX,
	 * minY, maxY.
	 */
	boolean inRangeOfIndex(final int index) {
		return isInRange(Sprite.player, registers[index], registers[index + 1], registers[index + 2], registers[index + 3]);
	}

	void showEffect(final int effectHeading) {
		effect = spawn(22, effectHeading);
	}

	/**
	 * Keeps the effect at this actor's x and one pixel above its ground, whatever the actor's
	 * height.
	 */
	void syncEffect() {
		effect.posX = posX;
		effect.targetY = (effect.posY = (targetY - 256));
	}

	/**
	 * Collision key of the stepCell neighbour along facing.
	 */
	int tileKeyAhead() {
		final int stepCell = game.stepCell(tileCol, tileRow, facing);
		return game.getCollision(stepCell >> 16, stepCell & 0xFFFF);
	}

	/**
	 * Collision key of the offsetCell neighbour along facing.
	 */
	int tileKeyHere() {
		final int stepCell = game.offsetCell(tileCol, tileRow, facing);
		return game.getCollision(stepCell >> 16, stepCell & 0xFFFF);
	}

	int secondTileKey() {
		final int stepCell = game.offsetCell(tileCol, tileRow, facing);
		final int stepCell2 = game.offsetCell(stepCell >> 16, stepCell & 0xFFFF, facing);
		return game.getCollision(stepCell2 >> 16, stepCell2 & 0xFFFF);
	}

	/**
	 * Sets posX and ground targetY from the cell's pixel; posY is left alone, so callers set it
	 * when the actor must stand on the ground.
	 */
	void setPositionFromTile(final int col, final int row) {
		final int cellToPixel = WorldMap.cellToPixel(col, row);
		posX = (cellToPixel >> 16) << 8;
		targetY = (cellToPixel & 0xFFFF) << 8;
	}

	/**
	 * Looks at the opposite side and stops motion if that side is blocked, then restores facing;
	 * hurt states use it so knockback does not push into walls.
	 */
	void toggleFacing() {
		facing = ((byte) (15 - facing));
		if (hasOpenPath()) {
			velocityX = (velocityY = 0);
		}
		facing = ((byte) (15 - facing));
	}

	/**
	 * Tile from posX and ground, so height never moves the actor to another cell.
	 */
	void updateTile() {
		final int pixelToCell = game.pixelToCell(posX >> 8, targetY >> 8);
		tileCol = pixelToCell >> 16;
		tileRow = (pixelToCell & 0xFFFF);
	}

	/**
	 * When the own cell holds no actor, turns through the four neighbours; facing goes 9 to 12 to
	 * 6 to 3 to 9 by the rotate formula ((9 << 4) + 9) >> 1 & 0xF = 12. Any free kind 11 found
	 * there is pulled onto this position at ground level, and facing ends back at 9.
	 */
	void scanNeighbors() {
		final int collision = game.getCollision(tileCol, tileRow);
		if ((collision & 0x80) == 0x0) {
			facing = 9;
			for (int i = 0; i < 4; ++i) {
				facing = (byte) ((facing << 4) + facing >> 1 & 0xF);
				final int tileKeyHere = tileKeyHere();
				if ((tileKeyHere & 0x80) != 0x0) {
					final Sprite actorBySlot = WorldMap.findActorBySlot(tileKeyHere >> 8);
					if (actorBySlot != null && actorBySlot.kind == 11 && actorBySlot.linked == null) {
						actorBySlot.copyPosition(this);
						actorBySlot.targetY = actorBySlot.posY;
					}
				}
			}
		}
	}

	/**
	 * Picks a random cell around the player: near and across offsets are applied in one of four
	 * diagonal orientations, then packed as column in the high half and row in the low half.
	 */
	int computeScatter(final int minNear, final int maxNear, final int minAcross, final int maxAcross) {
		final int near = randomInRange(minNear, maxNear);
		final int across = randomInRange(minAcross, maxAcross);
		final int side = randomInRange(0, 3);
		int col;
		int row;
		if (side == 0) {
			col = Sprite.player.tileCol - near + across;
			row = Sprite.player.tileRow - near - across;
		} else if (side == 1) {
			col = Sprite.player.tileCol + near + across;
			row = Sprite.player.tileRow - near + across;
		} else if (side == 2) {
			col = Sprite.player.tileCol - near - across;
			row = Sprite.player.tileRow + near - across;
		} else {
			col = Sprite.player.tileCol + near - across;
			row = Sprite.player.tileRow + near + across;
		}
		return (col << 16) + (row & 0xFFFF);
	}

	/**
	 * Hands control to the first actor of newKind. It refuses on player tile 23, succeeds without
	 * change when that kind is already in control, and fails if no such actor exists. Returns true
	 * after switching.
	 */
	boolean tryChangeTo(final int newKind) {
		if (WorldMap.getCollision(Sprite.player.tileCol, Sprite.player.tileRow) == 23) {
			return false;
		}
		if (newKind == Sprite.player.kind) {
			return true;
		}
		final Sprite byKind = findByKind(newKind);
		if (byKind == null) {
			return false;
		}
		GameCanvas.clearKeys();
		// The outgoing actor is parked: kind 0 enters state 26, the others drop to their idle row
		// and lose registers[10] flag, which is what lets kinds 1 and 2 read keys.
		if (Sprite.player.kind == 0) {
			Sprite.player.setState(26);
		} else if (Sprite.player.kind == 1) {
			Sprite.player.setDirection(0 + Sprite.player.subState, true);
			Sprite.player.setFlag(10, false);
		} else {
			Sprite.player.setDirection(0, true);
			Sprite.player.setFlag(10, false);
		}
		Sprite.player = byKind;
		WorldMap.setFocusActor(Sprite.player);
		GameCanvas.needsRedraw = true;
		if (byKind.kind == 0) {
			// A kind 0 taking control resumes its previous state, except that state 5 or a carry
			// flag with nothing linked falls back to 0.
			if (Sprite.player.previousState == 5 || (Sprite.player.hasFlag(11) && Sprite.player.linked == null)) {
				Sprite.player.previousState = 0;
			}
			Sprite.player.setState(Sprite.player.previousState);
		} else {
			Sprite.player.setFlag(10, true);
		}
		GameCanvas.showDialog = false;
		GameCanvas.speechTimer = 0;
		GameCanvas.speechText = null;
		return true;
	}

	/**
	 * Kind 17 routine: hurts the player when within registers[0] cells on both axes and within 18
	 * pixels of height (4608 >> 8), and only marks its cell while on the ground.
	 */
	void steer() {
		if (Math.abs(posY - Sprite.player.posY) < 4608 && isInRange(Sprite.player, -registers[0], registers[0], -registers[0], registers[0])) {
			pursue(true);
		}
		updateTile();
		marksCell = (posY >= targetY);
		switch (heading & 0xFE) {
		case 0: {
			if (isNear(1)) {
				turnTowards(2, heading & 0xFE);
			}
			return;
		}
		case 2: {
			if (isNear(1)) {
				turnTowards(2, heading & 0xFE);
			}
			return;
		}
		// Rows run 4 to 8 to subState (6) to 10, each after a tick count from registers[1] or 8
		// ticks; row 6 lands the actor before moving to 10.
		case 4: {
			if (stateTicks == registers[1]) {
				setDirection(8, true);
				subState = 6;
			}
			return;
		}
		case 8: {
			if (stateTicks > 8) {
				setDirection(subState, true);
			}
			return;
		}
		case 6: {
			if (stateTicks == registers[1]) {
				posY = targetY;
				setDirection(10, true);
			}
			return;
		}
		default: {}
		}
	}

	/**
	 * Kind 18 routine, a carrier: drops a link that is no longer mutual, picks up a player in jump
	 * state 13 who is close above it, then steps through its row cycle.
	 */
	void trackTarget() {
		updateTile();
		if (linked != null && linked.linked != this) {
			linked = null;
		}
		final int baseHeading = heading & 0xFE;
		if (baseHeading != 6 && Sprite.player.isInRange(this, -6, 6, 1, 6) && verticalGap() <= Sprite.player.verticalGap() && linked == null && Sprite.player.state == 13) {
			if (baseHeading == 2 && Sprite.player.kind != 0) {
				return;
			}
			linked = Sprite.player;
			Sprite.player.linked = this;
			// On row 2 the player pushes it (flag 13, state 9), and only kind 0 can; on other rows
			// the player rides it in state 16.
			if (baseHeading != 2) {
				Sprite.player.setState(16);
			} else {
				Sprite.player.setFlag(13, true);
				Sprite.player.setState(9);
			}
		}
		switch (baseHeading) {
		case 2: {
			if (Sprite.player.state == 1) {
				velocityX = (velocityY = 0);
			}
			// A carrier pushed into a non-empty key stops and snaps to the normalized cell.
			if (tileKeyHere() != 0) {
				velocityX = (velocityY = 0);
				final int normalizeCell = game.normalizeCell(tileCol, tileRow);
				tileCol = normalizeCell >> 16;
				tileRow = (normalizeCell & 0xFFFF);
				setPositionFromTile(tileCol, tileRow);
				return;
			}
			break;
		}
		case 4: {
			if (isNear(0)) {
				setDirection(0, true);
				return;
			}
			break;
		}
		case 0: {
			if (stateTicks > 20) {
				turnTowards(0, 4);
				return;
			}
			break;
		}
		case 10: {
			if (stateTicks > 20) {
				setDirection(12, true);
				return;
			}
			break;
		}
		// Rows 10, 12, 6 and 8 run in a loop, each timed or gated on a rider; leaving row 12 while
		// carrying a rider in state 16 sets pendingMode -1, adds 50 ticks and sets the canvas
		// state 16.
		case 12: {
			if (stateTicks > 20) {
				setDirection(6, true);
				if (linked != null && linked.state == 16) {
					Sprite.pendingMode = -1;
					stateTicks += 50;
					GameCanvas.instance.setState(16);
				}
				linked = null;
				return;
			}
			break;
		}
		case 6: {
			if (stateTicks > 50) {
				setDirection(8, true);
				return;
			}
			break;
		}
		case 8: {
			if (linked != null) {
				setDirection(10, true);
				return;
			}
			break;
		}
		}
	}

	/**
	 * Kind 5 state entry: state 0 turns away from the attacker and saves that facing in
	 * registers[3], state 1 saves facing in registers[2], state 2 restores it and spawns the
	 * chain, and state 3 restores registers[3].
	 */
	void runActivity() {
		switch (state) {
		case 0: {
			facing = (byte) (15 - sourceActor.facing);
			goalX = tileCol;
			goalY = tileRow;
			registers[3] = facing;
			setDirection(6, true);
			GameCanvas.playMusic(11);
			return;
		}
		case 1: {
			registers[2] = facing;
			facing = 6;
			setDirection(0, true);
			return;
		}
		case 2: {
			facing = registers[2];
			setDirection(2, false);
			spawnChain();
			return;
		}
		case 3: {
			facing = registers[3];
			setDirection(4, false);
			return;
		}
		default: {}
		}
	}

	/**
	 * Kind 5 routine; cooldown is held at 10 so only state 1, which clears it, can be hit. State 0
	 * ends in release or state 3, state 1 waits 100 ticks and state 3 ends near the goal.
	 */
	void updateBehavior() {
		updateTile();
		cooldown = 10;
		switch (state) {
		case 0: {
			toggleFacing();
			if (stateTimer > 10) {
				if (energy <= 0) {
					spawn(14, 0);
					release(true);
					return;
				}
				setState(3);
				return;
			}
			break;
		}
		case 1: {
			cooldown = 0;
			if (stateTimer >= 100) {
				setState(2);
				return;
			}
			break;
		}
		// Every 15 ticks the turn counter in registers[1] advances through 0 to 7; turns 3 and 7
		// skip the rotation and turns 4 to 6 flip to the opposite facing, so from 9 turn 1 gives
		// 12 and turn 4 gives 15 - 12 = 3.
		case 2: {
			pursue(false);
			++subState;
			if (subState == 15) {
				subState = 0;
				int turn = registers[1];
				if (++turn == 8) {
					turn = 0;
				}
				// rotate the facing bits one step
				if (turn % 4 != 3) {
					facing = (byte) ((facing << 4) + facing >> 1 & 0xF);
				}
				if (turn > 3 && turn != 7) {
					facing = (byte) (15 - facing);
				}
				setDirection(2, true);
				registers[1] = (byte) turn;
				return;
			}
			break;
		}
		case 3: {
			if (isNear(1)) {
				setState(2);
				return;
			}
			break;
		}
		}
	}

	/**
	 * Builds four kind 36 segments, each linked to the one before and set 6 pixels (1536 >> 8)
	 * further along that one's diagonal; only the last one uses row 2 and marks its cell. Three
	 * copyTrail calls fill each trail with its start position, and 40 ticks of cooldown keep new
	 * segments from being hit.
	 */
	void spawnChain() {
		Sprite linked = this;
		for (int i = 0; i < 4; ++i) {
			Sprite sprite;
			if (i == 3) {
				sprite = linked.spawn(36, 2);
				sprite.marksCell = true;
			} else {
				sprite = linked.spawn(36, 0);
				sprite.marksCell = false;
			}
			sprite.linked = linked;
			sprite.registers[0] = (byte) spawnIndex;
			if ((linked.facing & 0x8) != 0x0) {
				sprite.targetY += 1536;
			} else {
				sprite.targetY -= 1536;
			}
			if ((linked.facing & 0x1) != 0x0) {
				sprite.posX += 1536;
			} else {
				sprite.posX -= 1536;
			}
			sprite.copyTrail(sprite);
			sprite.copyTrail(sprite);
			sprite.copyTrail(sprite);
			sprite.cooldown = 40;
			linked = sprite;
		}
	}

	/**
	 * Kind 36 routine: hurts the player on contact and disappears when the object in registers[0]
	 * is solid, then moves to the oldest position in its trail and records its leader's current
	 * position.
	 */
	void applyTeleport() {
		updateTile();
		pursue(false);
		if (game.isSolidObject(registers[0])) {
			release(true);
			return;
		}
		// Trail entries hold 16-bit pixel coordinates split into high and low bytes; (1, 44) gives
		// 300 pixels.
		posX = ((registers[1] & 0xFF) << 8) + (registers[2] & 0xFF);
		posX <<= 8;
		targetY = ((registers[3] & 0xFF) << 8) + (registers[4] & 0xFF);
		targetY <<= 8;
		posY = targetY;
		copyTrail(linked);
	}

	/**
	 * Shifts the three four-byte trail entries down by one (registers 5 to 12 into 1 to 8) and
	 * writes the given actor's pixel position into 9 to 12, so the entry read before the shift was
	 * written three calls earlier.
	 */
	void copyTrail(final Sprite sprite) {
		System.arraycopy(registers, 5, registers, 1, 8);
		registers[9] = (byte) (sprite.posX >> 16);
		registers[10] = (byte) ((sprite.posX & 0xFF00) >> 8);
		registers[11] = (byte) (sprite.targetY >> 16);
		registers[12] = (byte) ((sprite.targetY & 0xFF00) >> 8);
	}

	/**
	 * Kind 11 state entry; marking stays off except in state 0 at stack height zero. State 2 rides
	 * 40 pixels above the carrier, and state 4 drops onto a cell and may stack onto another kind
	 * 11.
	 */
	void updateFollow() {
		marksCell = false;
		switch (state) {
		case 0: {
			setDirection(0 + registers[0], false);
			marksCell = (subState <= 0);
			return;
		}
		case 1: {
			facing = linked.facing;
			setDirection(6 + registers[0], false);
			if (hasFlag(1)) {
				WorldMap.findActorBySlot(registers[1]).linked = null;
				registers[1] = -1;
			}
			return;
		}
		case 2: {
			copyPosition(linked);
			targetY += 256;
			posY -= 10240;
			setDirection(0 + registers[0], false);
			return;
		}
		case 4: {
			int cell;
			// registers[1] flag means a stack member was lost: drop onto the carrier's own cell
			// instead of the landing cell ahead.
			if (hasFlag(1)) {
				cell = (linked.tileCol << 16) + linked.tileRow;
				registers[1] = -1;
			} else {
				cell = linked.landingCell();
			}
			final int col = cell >> 16;
			final int row = cell & 0xFFFF;
			setPositionFromTile(col, row);
			// The drop starts 12 pixels per shared stack level (3072 >> 8) plus 40 pixels (10240
			// >> 8) above the ground.
			posY = targetY - Sprite.level * 3072 - 10240;
			goalY = targetY;
			subState = 0;
			final Sprite actorAt = actorAt(game.getCollision(col, row));
			// Landing on a stack adds one to its height: the goal is raised 12 pixels per level,
			// the ground copies the base's ground plus 128, the base links to this and
			// registers[1] stores the base's spawn index.
			if (actorAt != null && actorAt.kind == 11) {
				final Sprite rootOf = rootOf(actorAt);
				subState = rootOf.subState + 1;
				goalY -= subState * 12 << 8;
				targetY = rootOf.targetY + 128;
				rootOf.linked = this;
				registers[1] = (byte) rootOf.spawnIndex;
			}
			facing = linked.facing;
			linked = null;
			setDirection(12 + registers[0], false);
			break;
		}
		}
	}

	/**
	 * Kind 11 routine; state 0 watches for a player to land on it, state 1 waits for the carrier's
	 * pick-up animation, state 2 rides 40 pixels above and state 4 falls to goalY.
	 */
	void updateHunt() {
		updateTile();
		switch (state) {
		case 0: {
			if (linked == null) {
				// A falling player (accelerationY > 0) less than 12 pixels up on the same
				// normalized cell stands on it and enters state 23.
				if (Sprite.player.kind == 0 && Sprite.player.accelerationY > 0 && Sprite.player.verticalGap() < 12) {
					final int normalizeCell = game.normalizeCell(tileCol, tileRow);
					if (normalizeCell == game.normalizeCell(Sprite.player.tileCol, Sprite.player.tileRow)) {
						Sprite.player.linked = this;
						Sprite.player.setState(23);
					}
				}
				return;
			}
			if (linked.kind == 0) {
				if (linked.state == 6) {
					setState(1);
					return;
				}
				// registers[14] flag on the linked player, set by tryMountStack, makes the player
				// stand here; the player's cell is cleared first because it now stands on this
				// actor.
				if (linked.hasFlag(14) && linked.accelerationY >= 0) {
					linked.linked = this;
					WorldMap.clearCell(linked.tileCol, linked.tileRow);
					setFlag(14, false);
					linked.setState(23);
					linked = null;
				}
			}
			return;
		}
		case 1: {
			if (linked.state == 6 || linked.state == 8) {
				if (animationDone) {
					setState(2);
				}
				return;
			}
			setState(4);
			return;
		}
		case 2: {
			copyPosition(linked);
			targetY += 256;
			posY -= 10240;
			if (linked.state == 7 || linked.state == 1) {
				if (linked.state == 1) {
					setFlag(1, true);
				}
				setState(4);
			}
			return;
		}
		case 4: {
			if (posY >= goalY) {
				posY = goalY;
				setState(0);
			}
			return;
		}
		default: {}
		}
	}

	/**
	 * Kind 15 routine: after the opening animation in state 2, moves on to state 1.
	 */
	void checkRelease() {
		if (state == 2 && animationDone) {
			setState(1);
		}
	}

	/**
	 * Kind 15 state entry; state 2 gives the content of registers[0] as a kind 30 item lifted 40
	 * pixels over the player, puts the player in state 14 (which reads the item's heading) and
	 * records the spawn as visited.
	 */
	void updateBonus() {
		switch (state) {
		case 0: {
			setDirection(2, true);
			pendingSteps = 1;
			return;
		}
		case 1: {
			activated = true;
			setDirection(4, false);
			return;
		}
		case 2: {
			Sprite.chestItem = Sprite.player.spawn(30, registers[0]);
			Sprite.chestItem.targetY += 256;
			Sprite.chestItem.posY -= 10240;
			setDirection(0, true);
			Sprite.player.setState(14);
			game.markVisited(spawnIndex, -1);
			if (registers[0] != 1 && registers[0] != 0 && registers[0] != 6) {
				GameCanvas.needsRedraw = true;
			}
			return;
		}
		}
	}

	/**
	 * Kind 16 state entry; state -1 is the rest pose, 5 opens and 3 closes, with rows based on 2 *
	 * registers[6].
	 */
	void updateDeath() {
		marksCell = true;
		pendingSteps = 1;
		switch (state) {
		case -1: {
			if (hasFlag(5)) {
				setDirection(30, true);
			} else {
				setDirection(28, true);
			}
			activated = true;
			marksCell = false;
			// registers[0] below 3 records the spawn as visited, otherwise registers[1] of zero
			// removes it; registers[4] names another spawn, recorded with registers[1] - 1.
			if (registers[0] < 3) {
				game.markVisited(spawnIndex, -1);
			} else if (registers[1] == 0) {
				release(true);
			}
			if (registers[4] != -1) {
				game.markVisited(registers[4], registers[1] - 1);
			}
			pendingSteps = 0;
			return;
		}
		case 5: {
			setDirection(14 + (registers[6] << 1), true);
			pendingSteps = 0;
			return;
		}
		case 3: {
			setDirection(0 + (registers[6] << 1), true);
			return;
		}
		}
	}

	/**
	 * Kind 16 routine: in state -1 a player within 4 cells starts a scene jump when registers[1]
	 * is positive, state 5 closes back after 6 ticks, and registers[6] value 6 hurts the player on
	 * contact.
	 */
	void checkAlarm() {
		if (state == -1) {
			if (registers[1] > 0 && isInRange(Sprite.player, -4, 4, -4, 4)) {
				setTargetFromIndices(1, 2, 3);
			}
		} else if (state == 5) {
			if (stateTicks > 6) {
				setState(-1);
			}
		} else if (registers[6] == 6) {
			pursue(false);
		}
	}

	/**
	 * Kind 23 routine, triggered when the player is in the registers 1 to 4 box and on the ground
	 * outside state 24. Negative registers[0] values are actions (-1 save, -2, -3, -4 hand control
	 * to kind 1, 0, 2); any other value is a level to load.
	 */
	void tryUseItem() {
		if (!inRangeOfIndex(1)) {
			return;
		}
		if (Sprite.player.posY >= Sprite.player.targetY && Sprite.player.state != 24) {
			if (registers[0] == -1) {
				if (Sprite.player.energy > 0) {
					// Saves the kind 0 energy so decide can restore it after loading.
					Sprite.pendingMode = findByKind(0).energy;
					game.markVisited(spawnIndex, -1);
					game.saveGame();
					release(true);
				}
				return;
			}
			if (registers[0] == -2) {
				if (tryChangeTo(1)) {
					game.markVisited(spawnIndex, -1);
					release(true);
				}
				return;
			}
			if (registers[0] == -3) {
				if (tryChangeTo(0)) {
					game.markVisited(spawnIndex, -1);
					release(true);
				}
				return;
			}
			if (registers[0] == -4) {
				if (tryChangeTo(2)) {
					game.markVisited(spawnIndex, -1);
					release(true);
				}
				return;
			}
			// flags[0] clears the pending actor and ends with canvas state 16; otherwise only kind
			// 0 may use it, it becomes the pending actor and the canvas goes to state 9. Neither
			// state change happens when loadLevel switched the level.
			if (flags[0]) {
				WorldMap.pendingActor = null;
			} else {
				if (Sprite.player.kind != 0) {
					return;
				}
				WorldMap.pendingActor = this;
			}
			Sprite.player.goalX = posX;
			Sprite.player.goalY = posY;
			game.markVisited(spawnIndex, -1);
			WorldMap.clearCell(Sprite.player.tileCol, Sprite.player.tileRow);
			game.loadLevel(registers[0]);
			if (!WorldMap.levelChanged) {
				if (flags[0]) {
					GameCanvas.instance.setState(16);
					return;
				}
				GameCanvas.instance.setState(9);
			}
		}
	}

	/**
	 * Kind 2 routine for the controlled actor: key 0x2000 hands control back to kind 0, and keys
	 * are read only while registers[10] flag is on.
	 */
	void updateIdle() {
		if ((GameCanvas.prevKeys & 0x2000) != 0x0 && Sprite.player == this && !GameCanvas.overlayActive && state == 0 && tryChangeTo(0)) {
			return;
		}
		previousFlags = facing;
		updateTile();
		switch (state) {
		case 0: {
			posY = targetY;
			if (hasFlag(10)) {
				if (WorldMap.getCollision(tileCol, tileRow) == 23) {
					Sprite.pendingMode = -1;
					setDirection(24, true);
					GameCanvas.instance.setState(16);
					break;
				}
				// A held direction walks with row 2; if no speed came from the row and the cell
				// ahead is free, the row's motion is applied again to get moving.
				if (syncFlags(2)) {
					if (0 == velocityX && !hasOpenPath()) {
						applyFrameOffsets();
					}
				} else if ((GameCanvas.prevKeys & 0x100) != 0x0) {
					setState(3);
				} else if ((GameCanvas.prevKeys & 0x10) != 0x0) {
					setState(13);
				} else {
					setDirection(0, false);
				}
				final int tileKeyAhead = tileKeyAhead();
				final Sprite actorAt = actorAt(tileKeyAhead);
				setFlag(12, false);
				// Any actor ahead stops it; a kind 18 on row 8 or higher becomes a carrier and
				// this actor rides it in state 16.
				if (actorAt != null) {
					velocityX = 0;
					velocityY = 0;
					if (actorAt.kind == 18 && (actorAt.heading & 0xFE) >= 8) {
						linked = actorAt;
						actorAt.linked = this;
						setState(16);
					}
					break;
				}
				// Keys 1 to 8 ahead are drops: with facing bit 2 the actor steps down (state 4),
				// otherwise it stops; keys 9 to 20 are walkable, and the rest go to trySlope
				// before stopping.
				if (tileKeyAhead != 0 && tileKeyAhead < 21) {
					if (tileKeyAhead < 9 && (facing & 0x2) != 0x0) {
						setState(4);
						break;
					}
					if (tileKeyAhead < 9 && (facing & 0x2) == 0x0) {
						velocityY = 0;
						velocityX = 0;
					}
					break;
				}
				if (trySlope(tileKeyAhead, 6, 4, 12)) {
					break;
				}
				velocityY = 0;
				velocityX = 0;
			}
			break;
		}
		case 1: {
			toggleFacing();
			if (energy <= 0) {
				GameCanvas.instance.setState(16);
				return;
			}
			if (animationDone) {
				setState(0);
			}
			break;
		}
		case 3: {
			// The attack releases a kind 32 shot on its fifth tick, one fixed-point pixel below or
			// above depending on facing, then returns to the previous state when the animation
			// ends.
			if (stateTicks == 5) {
				final Sprite spawn = spawn(32, 0);
				spawn.linked = this;
				if ((facing & 0x2) != 0x0) {
					spawn.targetY += 256;
				} else {
					spawn.targetY -= 256;
				}
				GameCanvas.playMusic(10);
			}
			if (animationDone) {
				setState(previousState);
			}
			break;
		}
		case 4: {
			if (tileKeyAhead() == 0) {
				velocityX = 0;
				velocityY = 0;
			}
			if (posY >= targetY) {
				setState(0);
			}
			break;
		}
		case 13: {
			// Jump sequence by row: 8 is take-off, 10 or 12 is in the air and 16 is landing, which
			// resets subState and returns to state 0.
			switch (heading & 0xFE) {
			case 8: {
				if (animationDone) {
					if (subState == 0) {
						setDirection(10, false);
					} else {
						setDirection(12, false);
					}
					linked = null;
					final int tileKeyAhead = tileKeyAhead();
					// Keys whose low seven bits are 24 or more, empty keys (0) and key 21 stop the
					// take-off, drops with facing bit 2 move the actor to the landing cell, and
					// the same drops without bit 2 stop it.
					if ((tileKeyAhead & 0x7F) >= 24) {
						velocityY = 0;
						velocityX = 0;
					}
					if (tileKeyAhead < 9 && tileKeyAhead > 0 && (facing & 0x2) == 0x0) {
						velocityX = 0;
						velocityY = 0;
					} else if (tileKeyAhead < 9 && tileKeyAhead > 0 && (facing & 0x2) != 0x0) {
						final int next = landingCell();
						setPositionFromTile(next >> 16, next & 0xFFFF);
					} else if ((tileKeyAhead & 0x7F) == 0 || (tileKeyAhead & 0x7F) == 21) {
						velocityX = 0;
						velocityY = 0;
					}
					Sprite actorAt = actorAt(tileKeyAhead);
					if (actorAt != null) {
						if (actorAt.kind == 11) {
							actorAt = rootOf(actorAt);
							// A kind 11 stack ahead does not block if the actor is already higher
							// than the stack's top, 12 pixels per level.
							if (verticalGap() > (actorAt.subState + 1) * 12) {
								break;
							}
						}
						if (actorAt.kind != 18) {
							velocityY = 0;
							velocityX = 0;
						}
					}
				}
				break;
			}
			case 10:
			case 12: {
				// A second jump is allowed once in the air when params[2] bit 1 is set; subState 1
				// marks that it was used.
				if ((GameCanvas.pressedKeys & 0x10) != 0x0 && subState == 0 && (params[2] & 0x1) != 0x0) {
					subState = 1;
					setState(13);
					break;
				}
				final int tileKeyAhead = tileKeyAhead();
				if (tileKeyAhead < 9 && tileKeyAhead > 0 && (facing & 0x2) == 0x0) {
					final int next = landingCell();
					final int collision = game.getCollision(next >> 16, next & 0xFFFF);
					if (game.isFloor(collision)) {
						if ((collision & 0x80) == 0x0) {
							// Jumps off a ledge only when higher than 12 pixels per ledge key: the
							// speeds become 4 pixels across (1024) and 2 vertically (512) toward
							// the facing, so facing 12 gives +1024 and -512.
							if (verticalGap() > tileKeyAhead * 12) {
								if (facing == 9) {
									velocityX = -1024;
									velocityY = -512;
								} else if (facing == 12) {
									velocityX = 1024;
									velocityY = -512;
								} else if (facing == 6) {
									velocityX = 1024;
									velocityY = 512;
								} else if (facing == 3) {
									velocityX = -1024;
									velocityY = 512;
								}
								final int landing = landingCell();
								setPositionFromTile(landing >> 16, landing & 0xFFFF);
								falling = true;
							} else {
								velocityX = 0;
								velocityY = 0;
							}
						} else {
							velocityX = 0;
							velocityY = 0;
						}
					} else {
						velocityX = 0;
						velocityY = 0;
					}
				} else if (tileKeyAhead < 9 && tileKeyAhead > 0 && (facing & 0x2) != 0x0) {
					final int next = landingCell();
					setPositionFromTile(next >> 16, next & 0xFFFF);
				} else if ((tileKeyAhead & 0x7F) != 0 && (tileKeyAhead & 0x7F) != 21) {
					if ((tileKeyAhead & 0x7F) >= 24) {
						velocityY = 0;
						velocityX = 0;
					}
				} else {
					velocityX = 0;
					velocityY = 0;
				}
				final int tileKeyHere = tileKeyHere();
				int slope;
				if (game.isLedge(tileKeyHere)) {
					slope = game.ledgeDepth(tileKeyHere);
					if ((facing & 0x8) != 0x0) {
						slope = -slope;
					}
				} else {
					slope = 0;
				}
				// tileRow is shifted by the ledge depth only for this lookup so actorAt checks the
				// raised cell, then restored.
				tileRow += slope * 6;
				final Sprite actorAt = actorAt(tileKeyHere());
				tileRow -= slope * 6;
				if (actorAt != null) {
					velocityY = 0;
					velocityX = 0;
					if (actorAt.kind == 18 && (actorAt.heading & 0xFE) != 2 && (actorAt.heading & 0xFE) != 6 && actorAt.verticalGap() <= verticalGap() && actorAt.linked == null) {
						actorAt.linked = this;
						linked = actorAt;
						setState(16);
					}
				}
				// After a ledge drop, landing waits until accelerationY is positive so the arc
				// finishes first.
				if (falling) {
					if (accelerationY > 0 && posY >= targetY) {
						setDirection(16, false);
					}
					break;
				}
				if (posY >= targetY) {
					setDirection(16, false);
				}
				break;
			}
			case 16: {
				subState = 0;
				setState(0);
				break;
			}
			default: {
				break;
			}
			}
			break;
		}
		// Riding a kind 18: row 18 fires a shot when its animation ends, the keys choose walk
		// rows, key 0x10 jumps off and key 0x100 starts the attack row.
		case 16: {
			marksCell = false;
			subState = 0;
			if ((heading & 0xFE) == 18) {
				if (animationDone) {
					final Sprite spawn = spawn(32, 0);
					spawn.linked = this;
					if ((facing & 0x2) != 0x0) {
						spawn.targetY += 256;
					} else {
						spawn.targetY -= 256;
					}
					setDirection(0, true);
					GameCanvas.playMusic(10);
				}
				break;
			}
			// The carrier's row picks which walk row the keys use: below 8 it is row 0, otherwise
			// row 2.
			if (((linked.heading & 0xFE) >= 8 || !syncFlags(0)) && ((linked.heading & 0xFE) < 8 || !syncFlags(2))) {
				if ((GameCanvas.pressedKeys & 0x10) != 0x0) {
					setPositionFromTile(tileCol, tileRow);
					linked.linked = null;
					setState(13);
					break;
				}
				if ((GameCanvas.prevKeys & 0x100) != 0x0) {
					setDirection(18, true);
					break;
				}
				setDirection(0, false);
			}
			// Moving off the carrier: the cell one step beyond the next position must have key 9
			// or more and not 23, and the actor only leaves when that cell's normalized tile
			// differs from the carrier's, landing one offset step from it.
			goalX = posX + velocityX;
			goalY = posY + velocityY;
			final int cell = game.pixelToCell(goalX >> 8, goalY >> 8);
			final int step = game.stepCell(cell >> 16, cell & 0xFFFF, facing);
			final int collision = game.getCollision(step >> 16, step & 0xFFFF);
			final Sprite actorAt = actorAt(collision);
			if (collision >= 9 && collision != 23) {
				tileCol = cell >> 16;
				tileRow = cell & 0xFFFF;
				if (game.normalizeCell(tileCol, tileRow) == game.normalizeCell(linked.tileCol, linked.tileRow)) {
					break;
				}
				if (actorAt != null) {
					if (actorAt.kind == 18 && (actorAt.heading & 0xFE) >= 8) {
						linked.linked = null;
						linked = actorAt;
						actorAt.linked = this;
						break;
					}
					velocityY = 0;
					velocityX = 0;
					break;
				}
				if (velocityX != 0) {
					final int cellAhead = game.offsetCell(linked.tileCol, linked.tileRow, facing);
					final int pixel = WorldMap.cellToPixel(cellAhead >> 16, cellAhead & 0xFFFF);
					posX = pixel >> 16 << 8;
					targetY = (pixel & 0xFFFF) << 8;
					linked.linked = null;
					linked = null;
					setState(0);
				}
				break;
			}
			velocityY = 0;
			velocityX = 0;
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Kind 2 state entry, mapping each state to its row; state 0 snaps to the tile centre, 4 steps
	 * down a drop and 13 records the take-off cell in lastTileKey when it is floor.
	 */
	void updateSpawn() {
		marksCell = true;
		switch (state) {
		case 0: {
			updateTile();
			setDirection(0, true);
			setPositionFromTile(tileCol, tileRow);
			break;
		}
		case 1: {
			faceToward(sourceActor);
			sourceActor = null;
			setDirection(20, false);
			GameCanvas.playMusic(8);
			break;
		}
		case 3: {
			setDirection(18, true);
			break;
		}
		case 4: {
			setDirection(14, false);
			final int tileKeyAhead = tileKeyAhead();
			if (tileKeyAhead > 0 && tileKeyAhead < 9 && (facing & 0x2) != 0x0) {
				final int next = landingCell();
				setPositionFromTile(next >> 16, next & 0xFFFF);
			}
			break;
		}
		case 13: {
			if (game.isFloor(game.getCollision(tileCol, tileRow))) {
				Sprite.lastTileKey = (tileCol << 16) + tileRow;
			}
			setDirection(8, false);
			break;
		}
		case 16: {
			copyPosition(linked);
			setDirection(0, false);
			break;
		}
		case 28: {
			setDirection(22, false);
			break;
		}
		}
	}

	/**
	 * Kind 32 routine, a shot: after a hit or block, registers[1] flag is set and the shot is
	 * released two ticks later.
	 */
	void updateWalk() {
		if (hasFlag(1)) {
			if (stateTimer == 2) {
				release(true);
			}
			return;
		}
		updateTile();
		final Sprite target = findTarget(1);
		// Hits on its owner (linked) do not count.
		if (target != null && target != linked) {
			setFlag(1, true);
			stateTimer = 0;
		}
		final Sprite actorAt = actorAt(tileKeyHere());
		if (actorAt != null) {
			// Passing over a powered actor powers the shot once and switches it to row 6.
			if ((actorAt.powerUp & 0x1) != 0x0 && (powerUp & 0x1) == 0x0) {
				powerUp |= 0x1;
				setDirection(6, true);
			}
			if (actorAt.kind == 16 && actorAt.registers[6] < 2) {
				setFlag(1, true);
				stateTimer = 0;
			}
		}
		// A ledge two steps ahead while facing has bit 8 ends the shot at once.
		if (game.isLedge(secondTileKey()) && (facing & 0x8) != 0x0) {
			setFlag(1, true);
			velocityY = 0;
			velocityX = 0;
			stateTimer = 0;
		}
	}

	/**
	 * Kind 6 routine: state 0 waits, state 3 roams toward the player, state 2 spawns one kind 9 in
	 * front when the player is near, and state 1 is the hit reaction.
	 */
	void updateSplit() {
		switch (state) {
		case 0: {
			if (stateTimer > 10) {
				setState(3);
				return;
			}
			break;
		}
		case 1: {
			if (animationDone) {
				// When the player's own attack hits, it splits: four kind 9 actors 17.5 pixels
				// (4480 >> 8) to each side and 8.75 pixels (2240 >> 8) up and down, facing
				// outward, each linked back to it.
				if (sourceActor.kind == 0) {
					setDirection(4, true);
					Sprite linked = spawn(9, 2);
					linked.posX -= 4480;
					linked.facing = 6;
					linked.setDirection(2, true);
					linked.linked = this;
					linked = spawn(9, 2);
					linked.posX += 4480;
					linked.facing = 9;
					linked.setDirection(2, true);
					linked.linked = this;
					linked = spawn(9, 2);
					linked.posY -= 2240;
					linked.targetY = linked.posY;
					linked.facing = 3;
					linked.setDirection(2, true);
					linked.linked = this;
					linked = spawn(9, 2);
					linked.posY += 2240;
					linked.targetY = linked.posY;
					linked.facing = 12;
					linked.setDirection(2, true);
					linked.linked = this;
					setState(6);
				} else {
					setState(0);
				}
			}
			toggleFacing();
			break;
		}
		case 2: {
			if (animationDone) {
				final Sprite spawn = spawn(9, 0);
				spawn.linked = this;
				// The spawned kind 9 starts 10 pixels across (2560 >> 8) and 5 pixels vertically
				// (1280 >> 8) away from the facing side.
				spawn.posX += (((facing & 0x1) != 0x0) ? -2560 : 2560);
				spawn.targetY += (((facing & 0x8) != 0x0) ? -1280 : 1280);
				spawn.posY = spawn.targetY;
				setState(4);
				return;
			}
			break;
		}
		case 3: {
			if (isInRange(Sprite.player, -6, 6, -18, 18)) {
				setState(2);
				return;
			}
			if (hasOpenPath()) {
				setState(0);
				return;
			}
			if (isNear(1)) {
				chooseTurn(1, 0, Sprite.player);
				return;
			}
			break;
		}
		case 4: {
			if (stateTimer > 20) {
				setState(5);
				return;
			}
			break;
		}
		case 5: {
			if (animationDone) {
				setState(0);
				return;
			}
			break;
		}
		}
	}

	/**
	 * Row groups 4 and 5 only react to kind 29 sources; other rows react to anything except kinds
	 * 29, 21 and 41. A reaction enters state 1 and counts as a hit.
	 */
	boolean tryScatter() {
		if ((heading & 0xFE) == 0x4) {
			if (sourceActor.kind == 29) {
				setState(1);
				return true;
			}
		} else if (sourceActor.kind != 29 && sourceActor.kind != 21 && sourceActor.kind != 41) {
			setState(1);
			return true;
		}
		return false;
	}

	/**
	 * Kind 6 state entry; always keeps the actor on the ground. State 1 turns toward the attacker
	 * and is released at zero energy, and state 3 turns toward the player, reversing to state 0
	 * when boxed in.
	 */
	void updateFeed() {
		posY = targetY;
		switch (state) {
		case 0:
		case 4: {
			setDirection(8, true);
			return;
		}
		case 1: {
			faceToward(sourceActor);
			if (energy <= 0) {
				spawn(14, 0);
				release(true);
				return;
			}
			if (sourceActor.kind == 0) {
				setDirection(10, true);
			} else {
				setDirection(6, true);
			}
			GameCanvas.playMusic(11);
			return;
		}
		case 2: {
			faceToward(Sprite.player);
			setDirection(2, true);
			return;
		}
		case 3: {
			chooseTurn(1, 0, Sprite.player);
			if (isTrapped()) {
				facing = (byte) (15 - facing);
				setState(0);
				return;
			}
			break;
		}
		}
	}

	/**
	 * Kind 9 routine; row 0 catches the player (spawning a kind 40 holder and putting the player
	 * in state 28) or expires after 20 ticks.
	 */
	void updateStalk() {
		updateTile();
		if ((heading & 0xFE) == 0x0) {
			if (hitsTarget(Sprite.player) && Sprite.player.cooldown <= 0) {
				final Sprite spawn = spawn(40, 0);
				spawn.setFlag(2, true);
				spawn.linked = linked;
				Sprite.player.posY = Sprite.player.targetY;
				spawn.copyPosition(Sprite.player);
				Sprite.player.setState(28);
				release(true);
			} else if (stateTicks > 20) {
				release(true);
			} else {
				final Sprite actorAt = actorAt(tileKeyHere());
				if (actorAt != null && actorAt.kind == 40) {
					release(true);
				}
			}
		} else {
			if (stateTicks > 20) {
				pursue(false);
			}
			// Every 20 ticks it turns 6 to 12 to 9 to 3; stateTicks is carried over the row
			// restart until 80, then starts again from 0, so the pursue gate after 20 ticks stays
			// open.
			if (stateTicks % 20 == 0) {
				if (facing == 6) {
					facing = 12;
				} else if (facing == 12) {
					facing = 9;
				} else if (facing == 9) {
					facing = 3;
				} else if (facing == 3) {
					facing = 6;
				}
				int ticks = 0;
				if (stateTicks < 80) {
					ticks = stateTicks;
				}
				setDirection(2, true);
				stateTicks = ticks;
			}
			// The actor goes away with its linked actor once that one leaves row group 4.
			if ((linked.heading & 0xFE) != 0x4) {
				linked.linked = null;
				release(true);
			}
		}
	}

	/**
	 * Kind 40 routine, a carryable holder: row 0 rides the carrier, row 2 rises, row 4 falls back,
	 * row 6 is thrown and row 10 vanishes.
	 */
	void updateRetreat() {
		updateTile();
		switch (heading & 0xFE) {
		case 0: {
			if (hasFlag(0)) {
				marksCell = false;
				copyPosition(linked);
				targetY += 256;
				posY -= 10240;
				facing = linked.facing;
				// When the carrier enters put-down state 7 it drops one offset step ahead, and in
				// hurt state 1 it drops at the carrier's feet; goalY is where the fall ends.
				if (linked.state == 7 || linked.state == 1) {
					if (linked.state == 1) {
						setPositionFromTile(linked.tileCol, linked.tileRow);
					} else {
						final int offsetCell = game.offsetCell(linked.tileCol, linked.tileRow, linked.facing);
						setPositionFromTile(offsetCell >> 16, offsetCell & 0xFFFF);
					}
					setDirection(4, true);
					setFlag(0, false);
					goalY = targetY;
				}
				return;
			}
			// A holder made by a capture (registers[2] flag) lets the player go after 30 ticks and
			// hurts it through its owner.
			if (hasFlag(2)) {
				if (stateTicks > 30) {
					setDirection(10, true);
					Sprite.player.setState(0);
					linked.pursue(true);
				}
				return;
			}
			break;
		}
		case 2: {
			if (linked.state == 1) {
				setPositionFromTile(linked.tileCol, linked.tileRow);
				setDirection(4, true);
				setFlag(0, false);
				goalY = targetY;
				return;
			}
			if (posY <= goalY) {
				posY = goalY;
				setDirection(0, true);
				setFlag(0, true);
				return;
			}
			break;
		}
		case 4: {
			if (posY >= goalY) {
				posY = targetY;
				marksCell = true;
				setDirection(0, true);
				return;
			}
			break;
		}
		case 6: {
			final int tileKeyHere = tileKeyHere();
			// A thrown holder keeps flying only for its first 3 ticks and only over non-ledge keys
			// from 1 to 20 or 24 whose actor, if any, is at least 20 pixels below; otherwise it
			// lands on row 0.
			if (!game.isLedge(tileKeyHere) && (((tileKeyHere & 0x80) == 0x0 || verticalGap() >= 20) && stateTicks <= 3 && tileKeyHere != 0 && (tileKeyHere <= 20 || tileKeyHere == 24))) {
				break;
			}
			setDirection(0, true);
			return;
		}
		case 10: {
			if (animationDone) {
				release(true);
				return;
			}
			break;
		}
		}
	}

	/**
	 * Kind 25 routine. Row 0 becomes a kind 29 when it touches a marked actor no more than 5
	 * pixels up that is not kind 21, row 10 falls and hits the player in its last 40 pixels, rows
	 * 8 and 4 are carried, and rows 14 and 16 are free shots.
	 */
	void updatePower() {
		updateTile();
		marksCell = true;
		switch (heading & 0xFE) {
		case 0: {
			for (int i = 0; i < WorldMap.actorCount; ++i) {
				final Sprite sprite = WorldMap.sprites[i];
				if (sprite != this && sprite.marksCell && hitsTarget(sprite)) {
					if (sprite.verticalGap() <= 5 && sprite.kind != 21) {
						spawn(29, 0);
						release(true);
						return;
					}
					return;
				}
			}
			return;
		}
		case 10: {
			marksCell = false;
			if (verticalGap() < 40) {
				pursue(false);
				marksCell = true;
			}
			if (posY >= targetY) {
				spawn(29, 0).setFlag(11, true);
				release(true);
			}
			break;
		}
		case 8: {
			// While the carrier is not hurt it rises to goalY and then rides on row 4; a hurt
			// carrier turns it into a kind 29 on the spot.
			if (linked.state != 1) {
				if (posY <= goalY) {
					posY = goalY;
					setDirection(4, true);
					setFlag(0, true);
					return;
				}
				break;
			} else {
				spawn(29, 0);
				release(false);
				return;
			}
		}
		case 4: {
			if (hasFlag(0)) {
				marksCell = false;
				copyPosition(linked);
				facing = linked.facing;
				targetY += 256;
				posY -= 10240;
				if (linked.state == 1) {
					spawn(29, 0);
					release(false);
				}
				return;
			}
			break;
		}
		case 14: {
			if (!WorldMap.isInRange(posX, posY, 0)) {
				release(true);
				return;
			}
			if (hitsTarget(Sprite.player) && Sprite.player.cooldown <= 0) {
				final Sprite capture = spawn(40, 0);
				capture.setFlag(2, true);
				capture.linked = linked;
				Sprite.player.posY = Sprite.player.targetY;
				capture.copyPosition(Sprite.player);
				Sprite.player.setState(28);
				release(true);
				return;
			}
			break;
		}
		case 16: {
			if (!WorldMap.isInRange(posX, posY, 0)) {
				release(true);
				return;
			}
			if (hitsTarget(Sprite.player) && Sprite.player.cooldown <= 0) {
				Sprite.player.sourceActor = linked;
				final Sprite player = Sprite.player;
				--player.energy;
				Sprite.player.cooldown = 30;
				Sprite.player.setState(1);
				GameCanvas.needsRedraw = true;
				release(true);
				break;
			}
			break;
		}
		case 6: {
			final int tileKeyHere = tileKeyHere();
			// A thrown one keeps flying while in the air unless it hits a ledge facing without bit
			// 2 or an actor less than 20 pixels below; then it becomes a kind 29 with
			// registers[10] flag.
			if ((!game.isLedge(tileKeyHere) || (facing & 0x2) != 0x0) && ((tileKeyHere & 0x80) == 0x0 || verticalGap() >= 20) && posY < targetY) {
				break;
			}
			spawn(29, 0).setFlag(10, true);
			release(false);
			return;
		}
		}
	}

	/**
	 * Moves the camera focus between x offsets 27 and 37 on alternate ticks of stateTimer.
	 */
	void shakeScreen() {
		if (stateTimer % 2 == 0) {
			WorldMap.setFocusOffset((byte) 27, (byte) 32);
		} else {
			WorldMap.setFocusOffset((byte) 37, (byte) 32);
		}
	}

	/**
	 * Collision key of the cell steps along a diagonal; 3 lowers both, 12 raises both, 6 and 9
	 * mix, and any other direction returns key 30.
	 */
	public int collisionAt(final int col, final int row, final int direction, final int steps) {
		switch (direction) {
		case 3: {
			return game.getCollision(col - steps, row - steps);
		}
		case 6: {
			return game.getCollision(col - steps, row + steps);
		}
		case 9: {
			return game.getCollision(col + steps, row - steps);
		}
		case 12: {
			return game.getCollision(col + steps, row + steps);
		}
		default: {
			return 30;
		}
		}
	}

	/**
	 * Stands on a kind 11 stack when the current height in pixels equals its top: subState 2 needs
	 * exactly 24 pixels. The stack's base links to this actor, and registers[14] flag tells
	 * updateHunt to finish the landing.
	 */
	public boolean tryMountStack(final int tileKey) {
		if ((tileKey & 0x80) != 0x0) {
			final Sprite actorAt = actorAt(tileKey);
			if (actorAt.kind == 11) {
				final Sprite rootOf = rootOf(actorAt);
				if (rootOf.subState * 12 == targetY - posY >> 8) {
					rootOf.linked = this;
					setFlag(14, true);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Finds an actor next to the floor cell along facing, checking three cells 6 apart in an order
	 * set by the facing, and interacts with the first one found.
	 */
	boolean tryInteract() {
		final int tileKeyHere = tileKeyHere();
		if (!game.isFloor(tileKeyHere)) {
			return false;
		}
		if (0 == (tileKeyHere & 0x80)) {
			Sprite sprite = null;
			switch (facing) {
			case 3: {
				sprite = actorAt(game.getCollision(tileCol - 6, tileRow));
				if (sprite == null) {
					sprite = actorAt(game.getCollision(tileCol, tileRow + 6));
					if (sprite == null) {
						sprite = actorAt(game.getCollision(tileCol - 6, tileRow + 6));
					}
				}
				break;
			}
			case 6: {
				sprite = actorAt(game.getCollision(tileCol + 6, tileRow));
				if (sprite == null) {
					sprite = actorAt(game.getCollision(tileCol, tileRow + 6));
					if (sprite == null) {
						sprite = actorAt(game.getCollision(tileCol + 6, tileRow + 6));
					}
				}
				break;
			}
			case 9: {
				sprite = actorAt(game.getCollision(tileCol - 6, tileRow));
				if (sprite == null) {
					sprite = actorAt(game.getCollision(tileCol, tileRow - 6));
					if (sprite == null) {
						sprite = actorAt(game.getCollision(tileCol - 6, tileRow - 6));
					}
				}
				break;
			}
			case 12: {
				sprite = actorAt(game.getCollision(tileCol, tileRow - 6));
				if (sprite == null) {
					sprite = actorAt(game.getCollision(tileCol + 6, tileRow));
					if (sprite == null) {
						sprite = actorAt(game.getCollision(tileCol + 6, tileRow - 6));
					}
				}
				break;
			}
			default: {
				break;
			}
			}
			if (sprite != null) {
				return interactWith(sprite);
			}
		}
		return false;
	}

	/**
	 * Starts a pick-up or use on another actor: kind 11 stacks and kinds 25 or 40 on their idle
	 * rows are carried (state 6), a closed kind 15 opens and a kind 30 on row 0 is collected
	 * (state 14).
	 */
	boolean interactWith(final Sprite target) {
		switch (target.kind) {
		case 11: {
			final Sprite rootOf = rootOf(target);
			setState(6);
			rootOf.linked = this;
			Sprite.carriedObject = rootOf;
			return true;
		}
		case 15: {
			if (target.state == 0) {
				target.setState(2);
				return true;
			}
			break;
		}
		case 25: {
			if ((target.heading & 0xFE) == 0x4) {
				setState(6);
				target.linked = this;
				target.setDirection(8, true);
				target.goalY = targetY - 10240;
				Sprite.carriedObject = target;
				return true;
			}
			break;
		}
		case 30: {
			if (target.heading == 0) {
				game.markVisited(target.spawnIndex, -1);
				Sprite.chestItem = target;
				Sprite.chestItem.targetY += 256;
				Sprite.chestItem.posY -= 10240;
				setState(14);
				return true;
			}
			break;
		}
		case 40: {
			if ((target.heading & 0xFE) == 0x0) {
				setState(6);
				target.linked = this;
				target.setDirection(2, true);
				target.goalY = targetY - 10240;
				Sprite.carriedObject = target;
				return true;
			}
			break;
		}
		default: {
			break;
		}
		}
		return false;
	}

	// slope tiles 26..29 let the sprite climb diagonally when the next cell is free
	boolean trySlope(final int tileKey, final int evenSlopeHeading, final int oddSlopeHeading, final int flagIndex) {
		// Moving only. Example: key 26 with facing 9 checks cell (col - 1, row + 1), and if that
		// is floor without an actor it switches to the even slope row and sets the flag that
		// syncFlags reads, so held keys do not reset the row.
		if (velocityX == 0) {
			return false;
		}
		int key = 0;
		switch (tileKey) {
		case 26: {
			if (facing != 3 && facing != 12) {
				key = game.getCollision(tileCol - 1, tileRow + 1);
				break;
			}
			return false;
		}
		case 27: {
			if (facing != 9 && facing != 6) {
				key = game.getCollision(tileCol - 1, tileRow - 1);
				break;
			}
			return false;
		}
		case 28: {
			if (facing != 9 && facing != 6) {
				key = game.getCollision(tileCol + 1, tileRow + 1);
				break;
			}
			return false;
		}
		case 29: {
			if (facing != 3 && facing != 12) {
				key = game.getCollision(tileCol + 1, tileRow - 1);
				break;
			}
			return false;
		}
		default: {
			break;
		}
		}
		if (game.isFloor(key) && null == actorAt(key)) {
			if (tileKey == 26 || tileKey == 28) {
				setDirection(evenSlopeHeading, false);
				setFlag(flagIndex, true);
				return true;
			}
			if (tileKey == 27 || tileKey == 29) {
				setDirection(oddSlopeHeading, false);
				setFlag(flagIndex, true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Kind 0 routine for the main player: updates the shared key counters, allows switching to
	 * kind 2 then kind 1 with key 0x2000, and runs the large state machine.
	 */
	void updateMovement() {
		// idleCount counts consecutive ticks with key 0x100 held; tryCharge needs more than 6.
		if ((GameCanvas.prevKeys & 0x100) != 0x0) {
			++Sprite.idleCount;
		} else {
			Sprite.idleCount = 0;
		}
		if ((GameCanvas.prevKeys & 0x2000) != 0x0 && (state == 0 || state == 27)) {
			if (tryChangeTo(2)) {
				return;
			}
			if (tryChangeTo(1)) {
				return;
			}
		}
		// stuckCount grows while facing stays the same and resets on any turn; state 9 steps off a
		// pushed carrier after more than 10 such ticks.
		if (previousFlags == facing) {
			++Sprite.stuckCount;
		} else {
			Sprite.stuckCount = 0;
		}
		previousFlags = facing;
		updateTile();
		switch (state) {
		case 0: {
			// Tile key 23 under the player ends play: pendingMode -1, row 56 and canvas state 16.
			if (game.getCollision(tileCol, tileRow) == 23) {
				Sprite.pendingMode = -1;
				setDirection(56, true);
				GameCanvas.instance.setState(16);
				break;
			}
			posY = targetY;
			if (syncFlags(4)) {
				if (0 == velocityX && !hasOpenPath()) {
					applyFrameOffsets();
				}
			} else if ((GameCanvas.prevKeys & 0x100) != 0x0) {
				setDirection(0, false);
				if (tryCharge()) {
					++Sprite.eatCount;
					break;
				}
				if (tryInteract()) {
					break;
				}
				if (!Sprite.escaping) {
					setState(12);
				}
			} else {
				if ((GameCanvas.pressedKeys & 0x10) != 0x0) {
					setState(13);
					break;
				}
				if ((GameCanvas.pressedKeys & 0x20) != 0x0) {
					cycleTool(true);
					break;
				}
				if ((GameCanvas.pressedKeys & 0x80) != 0x0) {
					cycleTool(false);
					break;
				}
				if ((GameCanvas.pressedKeys & 0x40) != 0x0) {
					// With tool mode 5 a key press heals 6 energy up to maxEnergy (9 of 12 becomes
					// 12) and uses one item; using the last one clears params bit 0x20 and selects
					// mode 2 if bit 0x4 is held, else no tool.
					if (Sprite.mode == 5) {
						energy += 6;
						if (energy > Sprite.maxEnergy) {
							energy = Sprite.maxEnergy;
						}
						--Sprite.healingItems;
						if (Sprite.healingItems == 0) {
							params[0] &= ~0x20;
							if ((params[0] & 0x4) != 0x0) {
								Sprite.mode = 2;
							} else {
								Sprite.mode = -1;
							}
						}
						GameCanvas.needsRedraw = true;
						break;
					}
					if (useTool()) {
						setState(5);
						break;
					}
				} else {
					setDirection(0, false);
				}
			}
			final int tileKeyAhead = tileKeyAhead();
			setFlag(12, false);
			if ((tileKeyAhead & 0x80) == 0x0) {
				// Movement continues onto keys 1 to 22 except drops without facing bit 2 and key
				// 21 without params bit 0x2; a drop while moving with bit 2 steps down in state 4,
				// and anything else goes to trySlope before stopping.
				if (tileKeyAhead != 0 && (tileKeyAhead >= 9 || (facing & 0x2) != 0x0) && tileKeyAhead < 23 && ((params[0] & 0x2) != 0x0 || tileKeyAhead != 21)) {
					if (tileKeyAhead < 9 && (facing & 0x2) != 0x0 && velocityX != 0) {
						setState(4);
					}
				} else {
					if (trySlope(tileKeyAhead, 8, 6, 12)) {
						break;
					}
					velocityY = 0;
					velocityX = 0;
				}
				// prevKeys equal to 256 means key 0x100 alone, which interacts with the actor in
				// the offset-step cell.
				if (GameCanvas.prevKeys == 256) {
					final int tileKeyHere = tileKeyHere();
					if ((tileKeyHere & 0x80) != 0x0) {
						interactWith(WorldMap.findActorBySlot(tileKeyHere >> 8));
					}
				}
				break;
			}
			final Sprite actorBySlot = WorldMap.findActorBySlot(tileKeyAhead >> 8);
			velocityX = 0;
			velocityY = 0;
			// A kind 18 on row 2 ahead is pushed (flag 13, state 9); one on row 8 or above at
			// ground level is ridden (state 16).
			if (actorBySlot.kind == 18) {
				if ((actorBySlot.heading & 0xFE) == 0x2) {
					setFlag(13, true);
					setState(9);
					linked = actorBySlot;
					actorBySlot.linked = this;
					break;
				}
				if ((actorBySlot.heading & 0xFE) >= 8 && actorBySlot.verticalGap() == 0) {
					linked = actorBySlot;
					actorBySlot.linked = this;
					setState(16);
				}
				break;
			}
			if (GameCanvas.prevKeys == 256) {
				interactWith(actorBySlot);
			}
			break;
		}
		case 1: {
			sourceActor = null;
			if (energy <= 0) {
				GameCanvas.instance.setState(16);
				return;
			}
			setDirection(12, false);
			// Hurt while standing on a stack keeps the player in place; afterwards it returns to
			// pushing, to riding kind 1, to the stack or to state 0.
			if (Sprite.level > 0) {
				velocityY = 0;
				velocityX = 0;
			}
			if (animationDone) {
				if (hasFlag(13)) {
					setState(9);
				} else if (previousState == 27) {
					setState(27);
				} else if (Sprite.level > 0 && linked != null) {
					setState(23);
				} else {
					setState(0);
				}
			}
			toggleFacing();
			break;
		}
		case 2: {
			if (!GameCanvas.actionHeld) {
				setState(0);
			}
			break;
		}
		case 4: {
			if (tileKeyAhead() == 0) {
				velocityX = 0;
				velocityY = 0;
			}
			if (posY >= targetY) {
				if (!hasFlag(11)) {
					setState(0);
					break;
				}
				setState(8);
				setDirection(28, false);
			}
			break;
		}
		case 5: {
			if (animationDone) {
				// After using a tool while pushing, the pushed carrier is stopped before
				// returning.
				if (previousState == 9) {
					linked.velocityY = 0;
					linked.velocityX = 0;
				}
				setState(previousState);
			}
			break;
		}
		case 6: {
			setDirection(24, false);
			if (animationDone) {
				// A pick-up made on a stack goes back to the stack with carry flag 11; otherwise
				// it goes to carrying state 8.
				if (Sprite.level > 0) {
					setFlag(11, true);
					setState(23);
					break;
				}
				setState(8);
			}
			break;
		}
		case 7: {
			if (animationDone) {
				Sprite.carriedObject = null;
				if (Sprite.level > 0) {
					setState(23);
				} else {
					setState(0);
				}
				setDirection(0, false);
			}
			break;
		}
		// Carrying: the keys walk with row 30 and key 0x100 puts the load down. A kind 25 load is
		// thrown instead, and dropping is refused onto an actor unless it is a kind 11 stack at
		// height zero and the load is not kind 40.
		case 8: {
			posY = targetY;
			if (syncFlags(30)) {
				if (0 == velocityX && !hasOpenPath()) {
					applyFrameOffsets();
				}
			} else if ((GameCanvas.pressedKeys & 0x100) != 0x0) {
				velocityY = 0;
				velocityX = 0;
				if (Sprite.carriedObject.kind == 25) {
					Sprite.carriedObject.setDirection(6, true);
					setState(7);
					break;
				}
				final int tileKeyHere = tileKeyHere();
				final Sprite actorAt = actorAt(tileKeyHere);
				if (actorAt != null && (Sprite.carriedObject.kind == 40 || actorAt.kind != 11 || rootOf(actorAt).subState > 0)) {
					break;
				}
				final int tile = tileKeyHere & 0x7F;
				if (tile == 24 && Sprite.carriedObject.kind == 40) {
					setState(7);
					break;
				}
				if (!game.isFloor(tile)) {
					break;
				}
				setState(7);
			} else {
				setDirection(28, false);
			}
			final int tileKeyAhead = tileKeyAhead();
			if (actorAt(tileKeyAhead) != null) {
				velocityX = 0;
				velocityY = 0;
				break;
			}
			// While carrying, movement stops on drops, keys 23 and up, and key 21 without params
			// bit 0x2, unless trySlope takes it.
			if (tileKeyAhead < 9 || tileKeyAhead >= 23 || tileKeyAhead == 21 && (params[0] & 0x2) == 0x0) {
				if (trySlope(tileKeyAhead, 34, 32, 12)) {
					break;
				}
				velocityY = 0;
				velocityX = 0;
			}
			setFlag(12, false);
			break;
		}
		case 9: {
			// Pushing: the player stands on the stepCell neighbour of the carrier and stops on
			// walkable keys ahead; after more than 10 ticks of the same facing it lets go and
			// steps one cell further.
			if (syncFlags(4)) {
				final int stepCell = game.stepCell(linked.tileCol, linked.tileRow, facing);
				tileCol = stepCell >> 16;
				tileRow = stepCell & 0xFFFF;
				if (previousFlags == facing) {
					final int tileKeyAhead = tileKeyAhead();
					if (tileKeyAhead >= 9 && tileKeyAhead < 21) {
						if (Sprite.stuckCount > 10) {
							linked.linked = null;
							linked = null;
							final int next = game.stepCell(tileCol, tileRow, facing);
							tileCol = next >> 16;
							tileRow = next & 0xFFFF;
							setPositionFromTile(tileCol, tileRow);
							setState(0);
							break;
						}
						velocityY = 0;
						velocityX = 0;
						break;
					}
					velocityY = 0;
					velocityX = 0;
				}
				break;
			}
			if (GameCanvas.pressedKeys == 64) {
				if (Sprite.mode == 5) {
					energy += 6;
					if (energy > Sprite.maxEnergy) {
						energy = Sprite.maxEnergy;
					}
					--Sprite.healingItems;
					if (Sprite.healingItems == 0) {
						params[0] &= ~0x20;
						if ((params[0] & 0x4) != 0x0) {
							Sprite.mode = 2;
						} else {
							Sprite.mode = -1;
						}
					}
					GameCanvas.needsRedraw = true;
					break;
				}
				if (useTool()) {
					setState(5);
					// Tool mode 2 while pushing also throws the carrier: 4 pixels across and 2
					// vertically per tick away from the player, facing away.
					if (Sprite.mode == 2) {
						if ((facing & 0x1) == 0x0) {
							linked.velocityX = -1024;
						} else {
							linked.velocityX = 1024;
						}
						if ((facing & 0x8) == 0x0) {
							linked.velocityY = -512;
						} else {
							linked.velocityY = 512;
						}
						linked.facing = (byte) (15 - facing);
					}
				}
				break;
			}
			if ((GameCanvas.pressedKeys & 0x20) != 0x0) {
				cycleTool(true);
				break;
			}
			if ((GameCanvas.pressedKeys & 0x80) != 0x0) {
				cycleTool(false);
				break;
			}
			setDirection(0, false);
			break;
		}
		case 12: {
			// The tenth eat gives the special row 46 on the first attack tick and restarts the
			// count.
			if (stateTimer == 1) {
				if (Sprite.eatCount == 10) {
					setDirection(46, false);
					Sprite.eatCount = 0;
					GameCanvas.needsRedraw = true;
					GameCanvas.specialActive = true;
					break;
				}
				setDirection(10, false);
			}
			// From the third tick the attack hits everything in range, for 1 damage on row 10 and
			// 2 on any other row.
			if (stateTimer > 2) {
				if ((heading & 0xFE) == 10) {
					findTarget(1);
				} else {
					findTarget(2);
				}
			}
			if (animationDone) {
				GameCanvas.attackTimer = 0;
				if (Sprite.level > 0) {
					setState(23);
					break;
				}
				setState(0);
			}
			break;
		}
		case 13: {
			switch (heading & 0xFE) {
			// Jump take-off; on a stack the ground moves 12 pixels per level, and leaving a kind 1
			// mount uses its ground.
			case 18: {
				if (animationDone) {
					if (Sprite.level > 0) {
						targetY = posY + Sprite.level * 3072;
					} else if (previousState == 27) {
						targetY = linked.targetY;
					}
					updateTile();
					setDirection(20, false);
					linked = null;
					final int tileKeyAhead = tileKeyAhead();
					if ((tileKeyAhead & 0x7F) >= 24) {
						velocityY = 0;
						velocityX = 0;
					} else if ((tileKeyAhead & 0x7F) == 21 && (params[0] & 0x2) == 0x0) {
						velocityY = 0;
						velocityX = 0;
					}
					if (tileKeyAhead < 9 && tileKeyAhead > 0 && (facing & 0x2) == 0x0) {
						velocityX = 0;
						velocityY = 0;
					} else if (tileKeyAhead < 9 && tileKeyAhead > 0 && (facing & 0x2) != 0x0) {
						final int next = landingCell();
						setPositionFromTile(next >> 16, next & 0xFFFF);
					} else if (tileKeyAhead == 0) {
						velocityX = 0;
						velocityY = 0;
					}
					Sprite actorAt = actorAt(tileKeyAhead);
					if (actorAt != null) {
						if (actorAt.kind == 11) {
							actorAt = rootOf(actorAt);
							if (verticalGap() > (actorAt.subState + 1) * 12) {
								break;
							}
						}
						if (actorAt.kind != 18) {
							velocityY = 0;
							velocityX = 0;
						}
					}
					final int tileKeyHere = tileKeyHere();
					if ((tileKeyHere & 0x80) == 0x0) {
						final int offsetCell = game.offsetCell(tileCol, tileRow, facing);
						final int col = offsetCell >> 16;
						final int row = offsetCell & 0xFFFF;
						final int collision = game.getCollision(col, row);
						// Tries mounting a stack at the cell ahead, 3 back along the diagonal, 3
						// forward, and finally one more offset step when the cell ahead is neither
						// a ledge nor occupied.
						if (!tryMountStack(collision) && !tryMountStack(collisionAt(col, row, facing, -3)) && !tryMountStack(collisionAt(col, row, facing, 3))) {
							if (!game.isLedge(collision) && (collision & 0x80) == 0x0) {
								final int next = game.offsetCell(col, row, facing);
								tryMountStack(game.getCollision(next >> 16, next & 0xFFFF));
							}
						}
					}
				}
				break;
			}
			case 20: {
				final int tileKeyAhead = tileKeyAhead();
				// Jumps down a ledge when high enough, using the same speeds as the kind 2 jump;
				// an occupied landing cell stops it.
				if (game.isLedge(tileKeyAhead) && (facing & 0x2) == 0x0) {
					final int next = landingCell();
					final int collision = game.getCollision(next >> 16, next & 0xFFFF);
					if ((collision & 0x80) != 0x0) {
						velocityX = 0;
						velocityY = 0;
					} else if (verticalGap() > tileKeyAhead * 12) {
						if (facing == 9) {
							velocityX = -1024;
							velocityY = -512;
						} else if (facing == 12) {
							velocityX = 1024;
							velocityY = -512;
						} else if (facing == 6) {
							velocityX = 1024;
							velocityY = 512;
						} else if (facing == 3) {
							velocityX = -1024;
							velocityY = 512;
						}
						final int landing = landingCell();
						setPositionFromTile(landing >> 16, landing & 0xFFFF);
						falling = true;
					} else {
						velocityX = 0;
						velocityY = 0;
					}
				} else if (tileKeyAhead < 9 && tileKeyAhead > 0 && (facing & 0x2) != 0x0) {
					final int next = landingCell();
					setPositionFromTile(next >> 16, next & 0xFFFF);
				} else if (tileKeyAhead == 0) {
					velocityX = 0;
					velocityY = 0;
				} else if ((tileKeyAhead & 0x7F) >= 24) {
					velocityY = 0;
					velocityX = 0;
				} else if ((tileKeyAhead & 0x7F) == 21 && (params[0] & 0x2) == 0x0) {
					velocityY = 0;
					velocityX = 0;
				}
				final Sprite below = actorAt(game.getCollision(tileCol, tileRow));
				// Falling onto the stack below on the same normalized cell lands on its top at 12
				// pixels per level and enters state 23; a lower stack not under the player blocks
				// it.
				if (below != null && below.kind == 11 && below.linked != this && verticalGap() < (below.subState + 1) * 12) {
					if (game.normalizeCell(tileCol, tileRow) == game.normalizeCell(below.tileCol, below.tileRow) && accelerationY > 0) {
						linked = below;
						posY = targetY - ((below.subState + 1) * 12 << 8);
						goalY = targetY;
						setState(23);
						break;
					}
					velocityY = 0;
					velocityX = 0;
				}
				Sprite front = actorAt(tileKeyAhead);
				if (front != null) {
					if (front.kind == 11) {
						front = rootOf(front);
						final int gap = verticalGap();
						final int height = front.subState + 1;
						int slope;
						if (game.isLedge(tileKeyAhead)) {
							slope = game.ledgeDepth(tileKeyAhead);
						} else {
							slope = 0;
						}
						// A stack ahead can be jumped onto when the player is higher than its top
						// plus the ledge depth (12 pixels per step); otherwise it blocks.
						if (gap > (height + slope) * 12) {
							if (game.normalizeCell(tileCol, tileRow) == game.normalizeCell(front.tileCol, front.tileRow) && accelerationY >= 0) {
								linked = front;
								posY = targetY - ((front.subState + 1) * 12 << 8);
								goalY = targetY;
								setState(23);
							}
							break;
						}
						velocityY = 0;
						velocityX = 0;
					}
					if (front.kind != 18) {
						velocityY = 0;
						velocityX = 0;
					} else if ((front.heading & 0xFE) != 6 && front.verticalGap() <= verticalGap() && front.linked == null) {
						front.linked = this;
						linked = front;
						setState(16);
					}
				}
				if (falling) {
					if (accelerationY > 0 && posY >= targetY) {
						setDirection(22, false);
					}
					break;
				}
				if (posY >= targetY) {
					setDirection(22, false);
				}
				break;
			}
			case 22: {
				setState(0);
				break;
			}
			default: {
				break;
			}
			}
			break;
		}
		case 14: {
			// Shows the collected item for 3 ticks before releasing it.
			if (stateTimer > 3) {
				setState(0);
				Sprite.chestItem.release(true);
			}
			break;
		}
		case 16: {
			marksCell = false;
			// The special row 46 and attack row 10 keep hitting while riding; other rows end the
			// special.
			if ((heading & 0xFE) != 10 && (heading & 0xFE) != 46) {
				GameCanvas.specialActive = false;
			} else {
				findTarget(1);
			}
			if (((linked.heading & 0xFE) >= 8 || !syncFlags(0)) && ((linked.heading & 0xFE) < 8 || !syncFlags(4))) {
				if ((GameCanvas.pressedKeys & 0x10) != 0x0) {
					setPositionFromTile(tileCol, tileRow);
					linked.linked = null;
					setState(13);
					break;
				}
				if ((GameCanvas.prevKeys & 0x100) != 0x0) {
					if (tryCharge()) {
						++Sprite.eatCount;
						break;
					}
					if (!Sprite.escaping && (heading & 0xFE) != 10 && (heading & 0xFE) != 46) {
						if (Sprite.eatCount == 10) {
							setDirection(46, false);
							Sprite.eatCount = 0;
							GameCanvas.needsRedraw = true;
							GameCanvas.specialActive = true;
							break;
						}
						setDirection(10, false);
					}
					break;
				}
				if ((heading & 0xFE) != 10 || animationDone) {
					setDirection(0, false);
				}
			}
			goalX = posX + velocityX;
			goalY = posY + velocityY;
			final int cell = game.pixelToCell(goalX >> 8, goalY >> 8);
			final int step = game.stepCell(cell >> 16, cell & 0xFFFF, facing);
			final int collision = game.getCollision(step >> 16, step & 0xFFFF);
			final Sprite actorAt = actorAt(collision);
			if (collision >= 9 && collision != 23) {
				tileCol = cell >> 16;
				tileRow = cell & 0xFFFF;
				if (game.normalizeCell(tileCol, tileRow) == game.normalizeCell(linked.tileCol, linked.tileRow)) {
					break;
				}
				if (actorAt != null) {
					if (actorAt.kind == 18 && (actorAt.heading & 0xFE) >= 8) {
						linked.linked = null;
						linked = actorAt;
						actorAt.linked = this;
						break;
					}
					velocityY = 0;
					velocityX = 0;
					break;
				}
				if (velocityX != 0) {
					final int cellAhead = game.offsetCell(linked.tileCol, linked.tileRow, facing);
					final int pixel = WorldMap.cellToPixel(cellAhead >> 16, cellAhead & 0xFFFF);
					posX = pixel >> 16 << 8;
					targetY = (pixel & 0xFFFF) << 8;
					linked.linked = null;
					linked = null;
					setState(0);
				}
				break;
			}
			velocityY = 0;
			velocityX = 0;
			break;
		}
		case 18: {
			switch (heading & 0xFE) {
			case 18: {
				if (animationDone) {
					setDirection(20, false);
					// Climbing onto a stack or kind 1 mount: each tick covers a quarter of the
					// remaining horizontal gap and the height gap to 12 pixels above the target.
					velocityX = linked.posX - posX >> 2;
					accelerationY = linked.posY - 3072 - posY >> 2;
					accelerationX = 0;
					velocityY = 0;
				}
				break;
			}
			case 20: {
				if (stateTicks == 4) {
					setDirection(22, false);
					break;
				}
				if (stateTicks == 2) {
					targetY = linked.targetY + 10;
				}
				break;
			}
			case 22: {
				if (animationDone) {
					// Ends on the stack (state 23) or on the kind 1 mount (state 27).
					if (0 == Sprite.level) {
						targetY = posY;
					}
					if (linked.kind != 1) {
						setState(23);
					} else {
						setState(27);
					}
				}
				break;
			}
			default: {
				break;
			}
			}
			break;
		}
		case 19: {
			facing = 9;
			setDirection(12, false);
			if (animationDone) {
				if (hasFlag(11)) {
					setState(8);
					break;
				}
				setState(0);
				break;
			}
			toggleFacing();
			break;
		}
		case 21: {
			// Stepping down from a stack: with facing bit 2 the step ends at the ground, otherwise
			// once above it; then carrying or idle resumes at the tile centre.
			if ((facing & 0x2) == 0x0) {
				if (posY < targetY) {
					if (hasFlag(11)) {
						setState(8);
					} else {
						setState(0);
					}
					linked = null;
					setPositionFromTile(tileCol, tileRow);
				}
				break;
			}
			if (posY >= targetY) {
				if (hasFlag(11)) {
					setState(8);
				} else {
					setState(0);
				}
				linked = null;
				setPositionFromTile(tileCol, tileRow);
			}
			break;
		}
		// Standing on a stack, with the ground kept 128 fixed-point units below the base's ground;
		// level counts stack layers of 12 pixels each.
		case 23: {
			marksCell = false;
			targetY = linked.targetY + 128;
			if (syncFlags(hasFlag(11) ? 30 : 4)) {
				if (0 == velocityX && !hasOpenPath()) {
					applyFrameOffsets();
				}
			} else if ((GameCanvas.prevKeys & 0x100) != 0x0) {
				velocityY = 0;
				velocityX = 0;
				goalX = posX + velocityX;
				goalY = posY + velocityY + Sprite.level * 3072;
				final int cell = game.pixelToCell(goalX >> 8, goalY >> 8);
				final int front = game.offsetCell(cell >> 16, cell & 0xFFFF, facing);
				final int collision = game.getCollision(front >> 16, front & 0xFFFF);
				final Sprite actorAt = actorAt(collision);
				if (hasFlag(11)) {
					// Dropping a load from a stack needs a walkable key 9 to 20 ahead and no
					// actor, or a kind 11 stack no taller than the current level.
					if (actorAt != null && (actorAt.kind != 11 || rootOf(actorAt).subState > Sprite.level) || collision < 9 || (collision & 0x7F) > 20) {
						break;
					}
					Sprite.carriedObject = null;
					setState(7);
				} else {
					// A stack of the same height is picked up (state 6); a taller one blocks the
					// attack.
					if (actorAt != null && actorAt.kind == 11) {
						final Sprite rootOf = rootOf(actorAt);
						if (rootOf.subState > Sprite.level) {
							break;
						}
						if (rootOf.subState == Sprite.level) {
							rootOf.linked = this;
							Sprite.carriedObject = rootOf;
							setState(6);
							break;
						}
					}
					if (tryCharge()) {
						++Sprite.eatCount;
					} else if (!Sprite.escaping) {
						setState(12);
					}
				}
			} else {
				if ((GameCanvas.pressedKeys & 0x10) != 0x0 && !hasFlag(11)) {
					setState(13);
					break;
				}
				if ((GameCanvas.pressedKeys & 0x20) != 0x0) {
					cycleTool(true);
					break;
				}
				if ((GameCanvas.pressedKeys & 0x80) != 0x0) {
					cycleTool(false);
					break;
				}
				if (hasFlag(11)) {
					setDirection(28, false);
				} else {
					setDirection(0, false);
				}
			}
			goalX = posX + velocityX;
			goalY = posY + velocityY + Sprite.level * 3072;
			final int cell = game.pixelToCell(goalX >> 8, goalY >> 8);
			final int front = game.offsetCell(tileCol, tileRow, facing);
			final int collision = game.getCollision(front >> 16, front & 0xFFFF);
			final Sprite actorAt = actorAt(collision);
			// Walking off a stack onto walkable keys, or onto an actor ahead, whose cell differs
			// from the base: a lower kind 11 stack is stepped onto, another actor blocks, and open
			// ground starts the step down in state 21.
			if (collision >= 9 && collision <= 20 || collision == 21 && 0 != (params[0] & 0x2) || actorAt != null) {
				tileCol = cell >> 16;
				tileRow = cell & 0xFFFF;
				if (game.normalizeCell(tileCol, tileRow) == game.normalizeCell(linked.tileCol, linked.tileRow)) {
					break;
				}
				if (actorAt != null) {
					final Sprite rootOf = rootOf(actorAt);
					if (rootOf.kind == 11 && rootOf.subState < Sprite.level) {
						linked = rootOf;
						setState(23);
						break;
					}
					velocityY = 0;
					velocityX = 0;
					break;
				}
				if (velocityX != 0) {
					final int cellAhead = game.offsetCell(linked.tileCol, linked.tileRow, facing);
					final int pixel = WorldMap.cellToPixel(cellAhead >> 16, cellAhead & 0xFFFF);
					posX = pixel >> 16 << 8;
					targetY = (pixel & 0xFFFF) << 8;
					setState(21);
				}
				break;
			}
			velocityY = 0;
			velocityX = 0;
			break;
		}
		case 24: {
			switch (heading & 0xFE) {
			case 38: {
				if (animationDone) {
					linked = null;
					setState(0);
				}
				break;
			}
			case 40: {
				int cell = game.offsetCell(Sprite.targetColumn, Sprite.targetRow, facing);
				int steps;
				int lift;
				// Frames from 73 use downScreenLift and lower ones upScreenLift; the index also
				// counts how many cells ahead of the target cell the player lands, so frame 75
				// moves 2 cells and lifts -28... wait, index 2 of downScreenLift gives 0.
				if (frameIndex >= 73) {
					steps = frameIndex - 73;
					lift = downScreenLift[steps];
				} else {
					steps = frameIndex - 60;
					lift = upScreenLift[steps];
				}
				for (int i = 0; i < steps; ++i) {
					cell = game.offsetCell(cell >> 16, cell & 0xFFFF, facing);
				}
				tileCol = cell >> 16;
				tileRow = cell & 0xFFFF;
				if ((GameCanvas.pressedKeys & 0x10) != 0x0) {
					setPositionFromTile(cell >> 16, cell & 0xFFFF);
					posY = targetY + (lift << 8);
					setState(13);
				}
				break;
			}
			case 48: {
				// Moves the camera focus vertically 4 units per tick until the animation ends,
				// then puts the player on the cell ahead of the linked actor.
				WorldMap.setFocusOffset((byte) 32, (byte) (32 - stateTicks << 2));
				if (animationDone) {
					final int cell = game.offsetCell(linked.tileCol, linked.tileRow, facing);
					tileCol = cell >> 16;
					tileRow = cell & 0xFFFF;
					setPositionFromTile(tileCol, tileRow);
					posY = targetY;
					setState(0);
					linked = null;
				}
				break;
			}
			default: {
				break;
			}
			}
			break;
		}
		case 27: {
			// Riding kind 1 needs its subState 6; otherwise the player looks around at the four
			// neighbours for a walkable cell, and with none it loses all energy and play ends.
			if (linked.subState != 6) {
				for (int i = 0; i < 4; ++i) {
					facing = (byte) ((facing << 4) + facing >> 1 & 0xF);
					final int cell = game.offsetCell(tileCol, tileRow, facing);
					final int collision = game.getCollision(cell >> 16, cell & 0xFFFF);
					if (collision <= 20 && collision >= 9) {
						tileCol = cell >> 16;
						tileRow = cell & 0xFFFF;
						setPositionFromTile(tileCol, tileRow);
						posY = targetY;
						setState(0);
						return;
					}
				}
				energy = -1;
				GameCanvas.instance.setState(16);
				return;
			}
			if ((heading & 0xFE) == 42) {
				break;
			}
			if ((GameCanvas.pressedKeys & 0x10) != 0x0) {
				linked.linked = null;
				setState(13);
				break;
			}
			if ((GameCanvas.pressedKeys & 0x20) != 0x0) {
				cycleTool(true);
				break;
			}
			if ((GameCanvas.pressedKeys & 0x80) != 0x0) {
				cycleTool(false);
				break;
			}
			if ((GameCanvas.pressedKeys & 0x40) != 0x0) {
				if (Sprite.mode == 5) {
					energy += 6;
					if (energy > Sprite.maxEnergy) {
						energy = Sprite.maxEnergy;
					}
					--Sprite.healingItems;
					if (Sprite.healingItems == 0) {
						params[0] &= ~0x20;
						if ((params[0] & 0x4) != 0x0) {
							Sprite.mode = 2;
						} else {
							Sprite.mode = -1;
						}
					}
					GameCanvas.needsRedraw = true;
					break;
				}
				useTool();
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * With key 0x100 held for more than 6 ticks and fewer than 10 eats, starts the charge row 44
	 * and sets the shared escaping flag, which blocks attacks.
	 */
	boolean tryCharge() {
		if (Sprite.idleCount > 6 && Sprite.eatCount < 10) {
			setDirection(44, false);
			GameCanvas.needsRedraw = true;
			Sprite.escaping = true;
			return true;
		}
		return false;
	}

	/**
	 * Fires the tool selected by mode: 2 gives a kind 21 in the next cell at the player's height,
	 * 3 a kind 29 five steps ahead and 32 pixels up (8192 >> 8), 4 a kind 41 one offset plus four
	 * steps ahead and 24 pixels up. Returns false without a tool.
	 */
	boolean useTool() {
		Sprite sprite = null;
		if (Sprite.mode == 2) {
			sprite = spawn(21, 0);
		} else if (Sprite.mode == 3) {
			sprite = spawn(29, 0);
		} else if (Sprite.mode == 4) {
			sprite = spawn(41, 0);
		}
		if (sprite != null) {
			if (sprite.kind == 21) {
				final int cell = game.offsetCell(tileCol, tileRow, facing);
				sprite.setPositionFromTile(cell >> 16, cell & 0xFFFF);
				sprite.setState(0);
				sprite.posY += posY - targetY;
			} else if (sprite.kind == 29) {
				sprite.setFlag(10, true);
				int cell = game.stepCell(tileCol, tileRow, facing);
				for (int i = 0; i < 4; ++i) {
					cell = game.stepCell(cell >> 16, cell & 0xFFFF, facing);
				}
				sprite.setPositionFromTile(cell >> 16, cell & 0xFFFF);
				sprite.updateTile();
				sprite.posY = sprite.targetY - 8192;
			} else if (sprite.kind == 41) {
				int cell = game.offsetCell(tileCol, tileRow, facing);
				for (int i = 0; i < 4; ++i) {
					cell = game.stepCell(cell >> 16, cell & 0xFFFF, facing);
				}
				sprite.setPositionFromTile(cell >> 16, cell & 0xFFFF);
				sprite.updateTile();
				sprite.posY = sprite.targetY - 6144;
			}
			setDirection(42, false);
			return true;
		}
		return false;
	}

	/**
	 * Kind 0 state entry; first resets the camera focus, falling and marking and shows the
	 * effect's first row, then sets up the state. An exception in any step ends the routine
	 * silently.
	 */
	void enterState() {
		try {
			WorldMap.setFocusOffset(WorldMap.DEFAULT_FOCUS_OFFSET_X, WorldMap.DEFAULT_FOCUS_OFFSET_Y);
			falling = false;
			marksCell = true;
			effect.setDirection(0, true);
			GameCanvas.specialActive = false;
			switch (state) {
			case 0: {
				Sprite.carriedObject = null;
				Sprite.level = 0;
				updateTile();
				setPositionFromTile(tileCol, tileRow);
				setFlag(11, false);
				setFlag(13, false);
				setDirection(0, false);
				return;
			}
			case 1: {
				// Hurt drops a link other than a carrier or kind 1 mount when not on a stack,
				// faces the attacker and plays sound 9.
				if (linked != null && linked.kind != 18 && 0 == Sprite.level && linked.kind != 1) {
					linked = null;
				}
				faceToward(sourceActor);
				GameCanvas.playMusic(9);
				return;
			}
			case 2:
			case 26: {
				setDirection(0, false);
				return;
			}
			case 4: {
				setDirection(36, false);
				final int tileKeyAhead = tileKeyAhead();
				if (tileKeyAhead > 0 && tileKeyAhead < 9 && (facing & 0x2) != 0x0) {
					final int next = landingCell();
					setPositionFromTile(next >> 16, next & 0xFFFF);
				}
				return;
			}
			case 7: {
				setFlag(11, false);
				setDirection(26, false);
				return;
			}
			case 8: {
				setDirection(28, false);
				Sprite.level = 0;
				setFlag(11, true);
				return;
			}
			// Jump start: records the take-off cell when it is floor or key 21, and with params
			// bit 0x1 looks for a kind 26 to use instead (state 24).
			case 13: {
				final int here = game.getCollision(tileCol, tileRow);
				if (game.isFloor(here) || here == 21) {
					Sprite.lastTileKey = (tileCol << 16) + tileRow;
				}
				if ((params[0] & 0x1) != 0x0) {
					for (int i = 0; i < WorldMap.actorCount; ++i) {
						final Sprite sprite = WorldMap.sprites[i];
						if (sprite.kind == 26 && (sprite.heading & 0xFE) != 0 && sprite != linked
								&& ((sprite.heading & 0xFE) != 2 || (facing != 3 || !sprite.flags[0]) && (facing != 6 || sprite.flags[0]))) {
							// The kind 26 tile is moved 24 rows only while its range is tested and
							// restored on both paths; the facing tests make sure the player
							// approaches from the side that matches its flip.
							sprite.tileRow += 24;
							if (isInRange(sprite, (sprite.heading & 0xFE) == 2 ? -9 : -6, (sprite.heading & 0xFE) == 2 ? 9 : 6,
									(sprite.heading & 0xFE) == 2 ? -6 : -2, 12) && ((sprite.heading & 0xFE) == 2
									|| !sprite.flags[0] && (facing == 9 || facing == 6)
									|| sprite.flags[0] && (facing == 12 || facing == 3))) {
								if (linked != null) {
									linked.linked = null;
									linked = null;
								}
								linked = sprite;
								setState(24);
								sprite.tileRow -= 24;
								return;
							}
							sprite.tileRow -= 24;
						}
					}
				}
				setDirection(18, false);
				final Sprite sprite = actorAt(tileKeyHere());
				if (sprite != null) {
					if (sprite.kind == 11) {
						final Sprite rootOf = rootOf(sprite);
						// A stack under the player is climbed only when its height equals the
						// current level; a kind 1 with subState 6 is mounted instead.
						if (rootOf.subState < Sprite.level || rootOf.subState != Sprite.level) {
							return;
						}
						setState(18);
						linked = rootOf;
						return;
					}
					if (sprite.kind == 1 && sprite.subState == 6) {
						setState(18);
						linked = sprite;
						sprite.linked = this;
						return;
					}
				}
				return;
			}
			case 14: {
				cooldown = 5;
				// The collected item's heading picks the reward: 0 and 1 set params bits 0x1 and
				// 0x2, 2 to 4 select a tool and set its bit, 5 adds a healing item, 6 sets bit
				// 0x40 and 8 raises maxEnergy by 2 and refills.
				switch (Sprite.chestItem.heading) {
				case 0: {
					params[0] |= 0x1;
					showMessage(true, 0, 0, 0, true);
					break;
				}
				case 1: {
					params[0] |= 0x2;
					showMessage(true, 0, 0, 0, true);
					break;
				}
				case 2: {
					Sprite.mode = 2;
					params[0] |= 0x4;
					showMessage(true, 0, 0, 0, true);
					break;
				}
				case 3: {
					Sprite.mode = 3;
					params[0] |= 0x8;
					showMessage(true, 0, 0, 0, true);
					break;
				}
				case 4: {
					Sprite.mode = 4;
					params[0] |= 0x10;
					showMessage(true, 0, 0, 0, true);
					break;
				}
				case 5: {
					if ((params[0] & 0x20) == 0x0) {
						Sprite.mode = 5;
					}
					params[0] |= 0x20;
					++Sprite.healingItems;
					showMessage(true, 0, kind, 5, false);
					break;
				}
				case 6: {
					params[0] |= 0x40;
					showMessage(true, 0, kind, 4, false);
					break;
				}
				case 8: {
					showMessage(true, 0, 0, 35, false);
					// From the starting 12, maxEnergy goes to 14 and then 16 and stays there.
					if (Sprite.maxEnergy < 16) {
						Sprite.maxEnergy += 2;
					}
					energy = Sprite.maxEnergy;
					GameCanvas.needsRedraw = true;
					break;
				}
				default: {
					break;
				}
				}
				setDirection(28, false);
				return;
			}
			case 16: {
				copyPosition(linked);
				setDirection(0, false);
				return;
			}
			case 21: {
				setDirection(36, false);
				if ((facing & 0x2) == 0x0) {
					accelerationY = -256;
					accelerationX = 0;
					return;
				}
				accelerationY = 256;
				accelerationX = 256;
				return;
			}
			case 23: {
				// The stack level is one more than the base's height; coming from a pick-up or
				// put-down keeps the current height, any other entry snaps onto the top at 12
				// pixels per level.
				Sprite.level = linked.subState + 1;
				tileCol = linked.tileCol;
				tileRow = linked.tileRow;
				if (previousState != 6 && previousState != 7) {
					setPositionFromTile(tileCol, tileRow);
					posY = targetY - Sprite.level * 3072;
				}
				targetY = linked.targetY + 128;
				if (hasFlag(11)) {
					setDirection(28, true);
				} else {
					setDirection(0, true);
				}
				effect.setDirection(1, true);
				return;
			}
			case 24: {
				// Sets up the drop past a kind 26: the landing column and row are set off from
				// that actor by 5 or 9 columns and 9, 11 or 12 rows, depending on its row and the
				// facing side, and the player moves there.
				marksCell = false;
				effect.setDirection(1, true);
				if ((linked.heading & 0xFE) == 0x2) {
					facing = linked.flags[0] ? (byte) 12 : (byte) 9;
				}
				setDirection(38, true);
				if ((facing & 0x1) == 0x0) {
					if ((linked.heading & 0xFE) == 0x2) {
						Sprite.targetColumn = linked.tileCol - 5;
					} else {
						Sprite.targetColumn = linked.tileCol - 9;
					}
				} else if ((linked.heading & 0xFE) == 0x2) {
					Sprite.targetColumn = linked.tileCol + 5;
				} else {
					Sprite.targetColumn = linked.tileCol + 9;
				}
				if ((facing & 0x8) == 0x0) {
					if ((linked.heading & 0xFE) == 0x2) {
						Sprite.targetRow = linked.tileRow - 12;
					} else {
						Sprite.targetRow = linked.tileRow - 9;
					}
				} else if ((linked.heading & 0xFE) == 0x2) {
					Sprite.targetRow = linked.tileRow + 11;
				} else {
					Sprite.targetRow = linked.tileRow + 9;
				}
				tileCol = Sprite.targetColumn;
				tileRow = Sprite.targetRow;
				setPositionFromTile(Sprite.targetColumn, Sprite.targetRow);
				posY = targetY;
				return;
			}
			case 27: {
				setDirection(0, true);
				return;
			}
			case 28: {
				setDirection(54, false);
				return;
			}
			default: {
				return;
			}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Hits everything in range once per tick and disappears when its animation ends.
	 */
	void finishRound() {
		findTarget(1);
		if (animationDone) {
			release(true);
		}
	}

	/**
	 * Selects the next or previous unlocked tool among modes 2 to 5, wrapping around; a tool is
	 * unlocked when params[0] bit (1 << tool) is set. With mode 2, going forward and bits 3 and 5
	 * set, it picks 3; after 8 tries without a match the mode is left unchanged.
	 */
	public void cycleTool(final boolean backwards) {
		byte count = 0;
		byte tool;
		if (Sprite.mode == -1) {
			tool = 4;
		} else {
			tool = Sprite.mode;
		}
		while (true) {
			if (backwards) {
				--tool;
			} else {
				++tool;
			}
			++count;
			if (count > 8) {
				break;
			}
			if (backwards) {
				if (tool < 2) {
					tool = 5;
				}
			} else if (tool > 5) {
				tool = 2;
			}
			if ((params[0] >> tool & 0x1) != 0x0) {
				Sprite.mode = tool;
				break;
			}
		}
		GameCanvas.needsRedraw = true;
	}

	/**
	 * Kind 1 routine for the controlled actor, with four forms in subState (0, 2, 4, 6) that
	 * offset every row; form keys only work while registers[10] flag is on.
	 */
	void updateAnimation() {
		if ((GameCanvas.prevKeys & 0x2000) != 0x0 && Sprite.player == this && !GameCanvas.overlayActive && tryChangeTo(0)) {
			return;
		}
		previousFlags = facing;
		updateTile();
		switch (state) {
		case 0: {
			posY = targetY;
			final int here = game.getCollision(tileCol, tileRow);
			// Tile 21 costs 4 energy unless in form 2 or protected.
			if (here == 21 && subState != 2 && cooldown <= 0) {
				energy -= 4;
				setState(1);
			}
			if (hasFlag(10)) {
				if (syncFlags(8 + subState)) {
					if (0 == velocityX) {
						final int keyHere = tileKeyHere();
						// Form 6 with no speed reapplies the row's motion unless the cell ahead is
						// floor with bits 0x18 set or holds an actor.
						if (subState == 6) {
							if ((keyHere & 0x80) == 0x0) {
								if (game.isFloor(keyHere)) {
									if ((keyHere & 0x18) == 0x0) {
										applyFrameOffsets();
									}
								} else {
									applyFrameOffsets();
								}
							} else {
								applyFrameOffsets();
							}
						}
					}
				} else if ((GameCanvas.prevKeys & 0x100) != 0x0 && subState == 0) {
					setState(2);
				} else if ((GameCanvas.prevKeys & 0x10) != 0x0) {
					// Each form key needs a condition: form 0 needs a walkable tile from 9 to 23,
					// forms 2, 4 and 6 need params[1] bits 1, 2 and 4, and all but form 6 need no
					// rider.
					if (subState != 0 && linked == null && here >= 9 && here <= 23) {
						subState = 0;
						setState(4);
					}
				} else if ((GameCanvas.prevKeys & 0x40) != 0x0) {
					if (subState != 2 && (params[1] & 0x1) != 0x0 && linked == null) {
						subState = 2;
						setState(4);
					}
				} else if ((GameCanvas.prevKeys & 0x20) != 0x0) {
					if (subState != 4 && (params[1] & 0x2) != 0x0 && linked == null) {
						subState = 4;
						setState(4);
					}
				} else if ((GameCanvas.prevKeys & 0x80) != 0x0) {
					if (subState != 6 && (params[1] & 0x4) != 0x0) {
						subState = 6;
						setState(4);
					}
				} else {
					setDirection(0 + subState, false);
				}
				// Blocked tiles differ by form: form 2 also crosses keys 21 to 24 and form 6
				// crosses key 24.
				final int key = tileKeyHere();
				if ((key < 9 || key >= 21) && (subState != 2 || key < 21 || key == 25 || key >= 26)
						&& (subState != 6 || key != 24)) {
					velocityY = 0;
					velocityX = 0;
				}
				if (actorAt(key) != null) {
					velocityY = 0;
					velocityX = 0;
				}
				break;
			}
			// In form 6 it picks up a player in jump state 13 who is close above it on floor, as a
			// mount (state 27).
			if (Sprite.player.isInRange(this, -6, 6, 1, 6) && subState == 6) {
				if (game.isFloor(Sprite.player.tileKeyHere()) && verticalGap() <= Sprite.player.verticalGap() && linked == null && Sprite.player.state == 13) {
					linked = Sprite.player;
					Sprite.player.linked = this;
					Sprite.player.setState(27);
				}
			}
			break;
		}
		case 1: {
			sourceActor = null;
			toggleFacing();
			if (energy <= 0) {
				GameCanvas.instance.setState(16);
				return;
			}
			if (animationDone) {
				if (subState == 4) {
					setState(5);
					break;
				}
				setState(0);
			}
			break;
		}
		case 2: {
			if (hasFlag(10)) {
				findTarget(1);
			} else {
				pursue(false);
			}
			if (animationDone) {
				setState(previousState);
			}
			break;
		}
		case 4: {
			setDirection(0 + subState, true);
			// Form 4 goes on to state 5 instead of idle.
			if (subState == 4) {
				setState(5);
				break;
			}
			setState(0);
			break;
		}
		case 5: {
			if (hasFlag(10)) {
				final int here = game.getCollision(tileCol, tileRow);
				if ((GameCanvas.prevKeys & 0x10) != 0x0) {
					if (subState != 0 && here >= 9 && here <= 23) {
						subState = 0;
						setState(4);
					}
				} else if ((GameCanvas.prevKeys & 0x40) != 0x0) {
					if (subState != 2) {
						subState = 2;
						setState(4);
					}
				} else if ((GameCanvas.prevKeys & 0x80) != 0x0 && subState != 6 && (params[1] & 0x4) != 0x0) {
					subState = 6;
					setState(4);
				}
			}
			final int tileKeyAhead = tileKeyAhead();
			final Sprite actorAt = actorAt(tileKeyAhead);
			if (actorAt != null && actorAt.kind == 16 && actorAt.heading < 4) {
				velocityY = 0;
				velocityX = 0;
			}
			// In form 4 it stops before keys below 9 or above 23, and before a kind 16 on rows 0
			// to 3.
			if (tileKeyAhead < 9 || (tileKeyAhead & 0x7F) > 23) {
				velocityY = 0;
				velocityX = 0;
			}
			if ((heading & 0xFE) == 12 && stateTicks > 9) {
				setDirection(4, true);
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Kind 1 hit reaction: kind 21 shots never count (on row 4 in state 5 they are sent back out
	 * and released), kind 29 with registers[10] flag and form 4 ignore hits, and anything else
	 * hurts.
	 */
	boolean shouldStepAside() {
		if (sourceActor.kind == 21) {
			if (state == 5 && (heading & 0xFE) == 0x4) {
				facing = sourceActor.facing;
				setDirection(12, true);
				sourceActor.release(true);
				sourceActor = null;
				return false;
			}
			return false;
		}
		if (sourceActor.kind == 29 && sourceActor.hasFlag(10)) {
			return false;
		}
		if (subState == 4) {
			return false;
		}
		setState(1);
		return true;
	}

	/**
	 * Kind 1 state entry: rows 0, 16 and 24 plus the form offset for idle, hurt and attack, and
	 * row 4 for state 5.
	 */
	void applyAllyState() {
		switch (state) {
		case 0: {
			setDirection(0 + subState, true);
			break;
		}
		case 1: {
			setDirection(16 + subState, true);
			GameCanvas.playMusic(9);
			break;
		}
		case 2: {
			setDirection(24 + subState, true);
			break;
		}
		case 5: {
			setDirection(4, true);
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Kind 4 state entry: state 0 recoils away from the attacker (staying put without registers[0]
	 * flag), state 1 faces the player when flagged, and state 4 always faces the player.
	 */
	void enterWaitState() {
		switch (state) {
		case 0: {
			facing = (byte) (15 - sourceActor.facing);
			setDirection(10, false);
			if (!hasFlag(0)) {
				velocityY = 0;
				velocityX = 0;
			}
			GameCanvas.playMusic(11);
			break;
		}
		case 1: {
			if (hasFlag(0)) {
				faceToward(Sprite.player);
			}
			setDirection(4, false);
			break;
		}
		case 2: {
			setDirection(6, false);
			break;
		}
		case 4: {
			faceToward(Sprite.player);
			setDirection(0, true);
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Kind 4 routine; after recoiling it is released at zero energy or returns to states 2 or 4.
	 */
	void updateWait() {
		updateTile();
		switch (state) {
		case 0: {
			toggleFacing();
			if (animationDone) {
				if (energy <= 0) {
					spawn(14, 0);
					release(true);
					break;
				}
				if (hasFlag(0)) {
					setState(2);
					break;
				}
				setState(4);
			}
			break;
		}
		case 1: {
			if (animationDone) {
				// One time in three (the value 2 out of 0 to 2) with the player within 30 cells,
				// the kind 38 appears at the player instead of at this actor.
				if (randomInRange(0, 2) >= 2 && isInRange(Sprite.player, -30, 30, -30, 30)) {
					Sprite.player.spawn(38, 0);
				} else {
					spawn(38, 2);
				}
				setState(4);
			}
			break;
		}
		case 2: {
			switch (heading & 0xFE) {
			case 6: {
				if (animationDone) {
					setDirection(12, false);
				}
				return;
			}
			case 8: {
				if (animationDone) {
					setState(1);
				}
				return;
			}
			// After 10 ticks on row 12 it picks a random cell 15 to 25 cells across from the
			// player and moves there if that cell is floor.
			case 12: {
				if (stateTicks > 10) {
					final int cell = computeScatter(-4, 4, 15, 25);
					final int row = cell & 0xFFFF;
					final int col = cell >> 16;
					if (game.isFloor(game.getCollision(col, row))) {
						setPositionFromTile(col, row);
						posY = targetY;
						setDirection(8, true);
					}
				}
				return;
			}
			default: {
				return;
			}
			}
		}
		case 4: {
			if (stateTicks >= 12) {
				if (hasFlag(0)) {
					setState(2);
					break;
				}
				setState(1);
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Kind 38 routine: row 0 switches to row 4 after 25 ticks; row 2 hurts the player (unless
	 * attacking) or, when sent back, other actors; row 4 expires after 20 ticks. Every hit
	 * releases it.
	 */
	void updateFear() {
		updateTile();
		switch (heading & 0xFE) {
		case 0: {
			marksCell = false;
			if (stateTicks > 25) {
				setDirection(4, true);
			}
			break;
		}
		case 2: {
			if (!hasFlag(0)) {
				if (Sprite.player.state != 12 && pursue(false)) {
					release(true);
				}
				break;
			}
			if (findTarget(1) != null) {
				release(true);
			}
			break;
		}
		case 4: {
			marksCell = false;
			if (stateTicks > 20) {
				release(true);
				break;
			}
			if (pursue(false)) {
				release(true);
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Kind 3 state entry; states 4 and 10 turn toward the player and fall back to 1 or 11 when
	 * chooseTurn gives up.
	 */
	void enterSwitchState() {
		switch (state) {
		case 0: {
			facing = (byte) (15 - sourceActor.facing);
			setDirection(4, false);
			GameCanvas.playMusic(11);
			break;
		}
		case 1: {
			setDirection(0, true);
			break;
		}
		case 2: {
			setDirection(6, false);
			velocityY = 0;
			velocityX = 0;
			break;
		}
		case 3: {
			turnTowards(1, 2);
			break;
		}
		case 4: {
			if (!chooseTurn(4, 2, Sprite.player)) {
				facing = (byte) (15 - facing);
				setState(1);
			}
			break;
		}
		case 7: {
			spawn(14, 0);
			release(true);
			break;
		}
		case 8: {
			setDirection(8, true);
			break;
		}
		case 9: {
			setDirection(10, true);
			break;
		}
		case 10: {
			if (!chooseTurn(4, 6, Sprite.player)) {
				setState(11);
			}
			break;
		}
		case 11: {
			velocityY = 0;
			velocityX = 0;
			setDirection(15, true);
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Kind 3 routine: state 1 waits 6 ticks and then reacts to the player at 12 or 24 cells, state
	 * 3 follows its path and watches a box that registers[1] value 2 narrows, and states 9 to 11
	 * chase and hit.
	 */
	void updateSwitch() {
		updateTile();
		previousFlags = facing;
		switch (state) {
		case 0: {
			if (animationDone) {
				if (energy <= 0) {
					setState(7);
					break;
				}
				setState(4);
				break;
			}
			toggleFacing();
			break;
		}
		case 1: {
			if (stateTimer < 6) {
				break;
			}
			if (isInRange(Sprite.player, -12, 12, -20, 18)) {
				setState(11);
				break;
			}
			if (isInRange(Sprite.player, -24, 24, -20, 36)) {
				setState(4);
			}
			break;
		}
		case 2: {
			// Turning to the player resets the row and stops movement before it bumps.
			previousFlags = facing;
			faceToward(Sprite.player);
			if (previousFlags != facing) {
				setDirection(6, true);
				velocityY = 0;
				velocityX = 0;
			}
			pursue(false);
			break;
		}
		case 3: {
			int range = 24;
			int far = 36;
			int near = -20;
			if (registers[1] == 2) {
				range = 12;
				far = 24;
				near = -32;
			}
			if (isInRange(Sprite.player, -range, range, near, far)) {
				setState(4);
				break;
			}
			if (isNear(0)) {
				setState(3);
			}
			break;
		}
		case 4: {
			final int tileKeyHere = tileKeyHere();
			if (isInRange(Sprite.player, -12, 12, -20, 18)) {
				setState(9);
				break;
			}
			if (!hasOpenPath() && tileKeyHere <= 20) {
				if (isNear(4)) {
					chooseTurn(4, 2, Sprite.player);
				}
				break;
			}
			setState(1);
			break;
		}
		case 8: {
			if (stateTimer > 50) {
				setState(previousState);
			}
			break;
		}
		case 9: {
			if (animationDone) {
				setState(10);
			}
			break;
		}
		case 10: {
			pursue(false);
			final int tileKeyHere = tileKeyHere();
			// A blocked path or key above 20 ends the chase, and so do 100 ticks.
			if (hasOpenPath() || tileKeyHere > 20) {
				setState(1);
			}
			if (stateTimer > 100) {
				setState(1);
				break;
			}
			if (isNear(4)) {
				chooseTurn(4, 6, Sprite.player);
			}
			break;
		}
		case 11: {
			pursue(false);
			if (stateTimer > 30) {
				setState(4);
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Kind 24 routine: on row 2, when the animation ends, plays sound 11 and is released.
	 */
	void updateExit() {
		if ((heading & 0xFE) == 0x2 && animationDone) {
			GameCanvas.playMusic(11);
			release(true);
		}
	}

	/**
	 * Kind 29 routine: without registers[11] flag it hits others; without registers[10] flag it
	 * hurts a player no more than 5 pixels up and goes when the animation ends, and with that flag
	 * it goes after 10 ticks.
	 */
	void updateCarry() {
		updateTile();
		if (!hasFlag(11)) {
			findTarget(1);
		}
		if (!hasFlag(10)) {
			if (Sprite.player.verticalGap() <= 5) {
				pursue(false);
			}
			if (animationDone) {
				release(true);
			}
		} else if (stateTicks > 10) {
			release(true);
		}
	}

	/**
	 * Kind 13 routine: a player within 3 cells starts the scene jump stored in registers 0 to 2.
	 */
	void checkCollision() {
		if (isInRange(Sprite.player, -3, 3, -3, 3)) {
			setTargetFromIndices(0, 1, 2);
		}
	}

	/**
	 * Queues a scene jump and asks the canvas for state 1: registers 5, 10, 7 give level 4 and
	 * player tile (20, 14), and the slots for kinds 1 and 2 are cleared so decide only places the
	 * player.
	 */
	void setTargetFromIndices(final int levelIndex, final int colIndex, final int rowIndex) {
		WorldMap.currentLevel = registers[levelIndex] - 1;
		Sprite.pendingMode = maxEnergy;
		Sprite.pendingX[0] = (registers[colIndex] & 0xFF) << 1;
		Sprite.pendingY[0] = (registers[rowIndex] & 0xFF) << 1;
		Sprite.pendingX[2] = 0;
		Sprite.pendingY[2] = 0;
		Sprite.pendingX[1] = 0;
		Sprite.pendingY[1] = 0;
		GameCanvas.instance.setState(1);
	}

	/**
	 * Kind 20 routine: spawns a kind 21 in state 1 when stateTicks reaches registers[1], and at
	 * registers[0] sets stateTicks to -1 so the next update counts from 0.
	 */
	void updateTimer() {
		if (stateTicks == registers[1]) {
			spawn(21, 0).setState(1);
		} else if (stateTicks == registers[0]) {
			stateTicks = -1;
		}
	}

	/**
	 * Kind 27 routine, chosen by the group stored in subState: group 12 floats 50 pixels above one
	 * of kinds 0 to 2 that is not the player, group 34 follows the player with a row offset by
	 * keyLayout, and any other group shows a message when the player enters the box in registers 1
	 * to 4.
	 */
	void updateIntersection() {
		previousFlags = facing;
		if ((subState & 0xFE) == 0xC) {
			if (linked == Sprite.player || linked == null) {
				for (int i = 0; i < 3; ++i) {
					final Sprite byKind = Sprite.player.findByKind(i);
					if (byKind != null && byKind != Sprite.player) {
						linked = byKind;
						break;
					}
				}
			}
			if (linked == null) {
				setDirection(2, false);
				return;
			}
			setDirection(subState, false);
			posX = linked.posX;
			posY = linked.posY - 12800;
		} else if ((subState & 0xFE) == 0x22) {
			linked = Sprite.player;
			setDirection(subState + GameCanvas.keyLayout, false);
			posX = linked.posX;
			posY = linked.posY;
			if (inRangeOfIndex(1)) {
				game.markVisited(spawnIndex, -1);
				release(true);
			}
		} else if (inRangeOfIndex(1)) {
			if ((subState & 0xFE) == 0x2C) {
				GameCanvas.instance.setState(25);
				game.markVisited(spawnIndex, -1);
				release(true);
				return;
			}
			// Groups up to 3 trigger only once per spawn; registers[5] flag uses showMessage,
			// otherwise a speech bubble from messages is shown for 40 ticks. Some levels also
			// unlock kind 1 forms or the second jump here.
			if ((subState <= 3 && !game.isVisited(spawnIndex)) || subState > 3) {
				if (hasFlag(5)) {
					if (!hasFlag(10)) {
						showMessage(false, 0, Sprite.player.kind, registers[0], true);
					}
				} else {
					GameCanvas.showDialog = true;
					GameCanvas.speechTimer = 40;
					GameCanvas.speechText = WorldMap.messages[registers[0]];
				}
				setFlag(10, true);
				if (WorldMap.currentLevel == 6) {
					if (registers[0] == 0) {
						params[1] |= 0x1;
					} else if (registers[0] == 1) {
						params[1] |= 0x2;
					}
				} else if (WorldMap.currentLevel == 9 && registers[0] == 0) {
					params[1] |= 0x4;
				}
				if (WorldMap.currentLevel == 11 && registers[0] == 2) {
					params[2] |= 0x1;
				}
				if (subState <= 3) {
					game.markVisited(spawnIndex, -1);
					release(true);
				} else {
					setDirection(subState, false);
					game.markVisited(spawnIndex, -1);
				}
			}
		} else if (hasFlag(10)) {
			setDirection(2, false);
			GameCanvas.speechTimer = 0;
			setFlag(10, false);
		}
	}

	/**
	 * Kind 28 routine, a camera mover: in state 1 it arrives when stateTimer equals registers[2].
	 * 32 means it reached the target, which is activated through getOrCreate; then after 20 ticks
	 * it heads back over 16 ticks, and on return it is released and control goes back to the
	 * player.
	 */
	void updateWaiting() {
		if (state == 1) {
			if (stateTimer == registers[2]) {
				if (stateTimer == 32) {
					final Sprite orCreate = getOrCreate(subState);
					if (orCreate.kind != 16) {
						orCreate.spawn(14, 0);
					}
					velocityY = (velocityX = 0);
					setState(0);
				} else {
					release(true);
					GameCanvas.overlayActive = false;
					if (Sprite.player.kind == 0 && Sprite.player.hasFlag(11)) {
						Sprite.player.setState(8);
					} else {
						Sprite.player.setState(0);
					}
					if (Sprite.player.kind == 2 || Sprite.player.kind == 1) {
						Sprite.player.setFlag(10, true);
					}
					WorldMap.setFocusActor(Sprite.player);
				}
			}
		} else if (state == 0 && stateTimer > 20) {
			// Each tick covers a sixteenth of the distance to the player, matching the 16 ticks
			// stored in registers[2].
			velocityX = (Sprite.player.posX - posX) / 16;
			velocityY = (Sprite.player.posY - posY) / 16;
			registers[2] = 16;
			setState(1);
		}
	}

	/**
	 * Kind 26 routine. Row 2 tells a player on row 38 to use row 48. Other rows open (row 4) while
	 * the player is in the box on the matching side, and a linked player on row 38 is placed
	 * beside it on row 40 with the camera focus moved.
	 */
	void updateKnock() {
		if ((heading & 0xFE) == 0x2) {
			if ((Sprite.player.heading & 0xFE) == 0x26) {
				tileRow += 24;
				if (Sprite.player.isInRange(this, -6, 6, -2, 12)) {
					Sprite.player.setDirection(48, true);
				}
				tileRow -= 24;
			}
		} else {
			tileRow += 24;
			if (Sprite.player.isInRange(this, -6, 6, -2, 12)) {
				if (flags[0] && (Sprite.player.facing == 12 || Sprite.player.facing == 3)) {
					setDirection(4, false);
				} else if (!flags[0] && (Sprite.player.facing == 9 || Sprite.player.facing == 6)) {
					setDirection(4, false);
				}
			} else {
				setDirection(0, false);
			}
			tileRow -= 24;
			if (Sprite.player.linked == this && (Sprite.player.heading & 0xFE) == 0x26) {
				Sprite.player.setDirection(40, true);
				if ((Sprite.player.facing & 0x1) != 0x0) {
					Sprite.player.posX = posX + 5632;
				} else {
					Sprite.player.posX = posX - 5632;
				}
				if ((Sprite.player.facing & 0x8) != 0x0) {
					Sprite.player.posY = posY + 18432;
				} else {
					Sprite.player.posY = posY + 13312;
				}
				WorldMap.setFocusOffset((byte) (32 - (posX - Sprite.player.posX >> 10)), (byte) (32 - (posY - Sprite.player.posY >> 10)));
			}
		}
	}

	/**
	 * Kind 7 state entry; state 7 faces the player and spawns a kind 8 as its linked actor, and
	 * state 4 turns to the player, falling back to path state 3.
	 */
	void updateSeek() {
		marksCell = true;
		switch (state) {
		case 0: {
			facing = (byte) (15 - sourceActor.facing);
			setDirection(10, true);
			return;
		}
		case 6: {
			setDirection(4, true);
			return;
		}
		case 1: {
			marksCell = false;
			setDirection(8, true);
			return;
		}
		case 2: {
			setDirection(6, true);
			return;
		}
		case 3: {
			setDirection(0, true);
			return;
		}
		case 7: {
			faceToward(Sprite.player);
			setDirection(12, true);
			linked = spawn(8, 0);
			return;
		}
		case 4: {
			if (!chooseTurn(1, 2, Sprite.player)) {
				setState(3);
				return;
			}
			break;
		}
		}
	}

	/**
	 * Kind 7 routine: after recoiling, an even hit count goes to state 7 and an odd one to 4;
	 * state 4 meets the player at 6 cells or turns again on arrival or when blocked.
	 */
	void updatePatrol() {
		updateTile();
		switch (state) {
		case 0: {
			facing = (byte) (15 - facing);
			if (isTrapped()) {
				velocityX = (velocityY = 0);
			}
			facing = (byte) (15 - facing);
			if (animationDone) {
				if (subState % 2 == 0) {
					setState(7);
					return;
				}
				setState(4);
				return;
			}
			break;
		}
		case 1: {
			if (inRangeOfIndex(2)) {
				setState(6);
				return;
			}
			break;
		}
		case 4: {
			tileKeyHere();
			if (isInRange(Sprite.player, -6, 6, -9, 9)) {
				setState(3);
				return;
			}
			if (isNear(1)) {
				setState(4);
				return;
			}
			if (isTrapped()) {
				setState(4);
				return;
			}
			break;
		}
		case 3: {
			if (stateTimer > 15) {
				setState(7);
				return;
			}
			break;
		}
		case 2: {
			if (animationDone) {
				setDirection(8, false);
			}
			if (stateTimer > 20) {
				setState(6);
				return;
			}
			break;
		}
		case 6: {
			if (animationDone) {
				setState(4);
				return;
			}
			break;
		}
		case 7: {
			if (animationDone) {
				// On row 12 the attack also switches the linked kind 8 to row 2 and spawns a kind
				// 39; otherwise the kind 8 is released.
				if ((heading & 0xFE) == 0xC) {
					setDirection(14, true);
					linked.setDirection(2, true);
					spawn(39, 0);
					return;
				}
				linked.release(true);
				linked = null;
				setState(4);
				return;
			} else {
				break;
			}
		}
		}
	}

	/**
	 * Kind 39 routine: hurts the player on contact for 20 ticks, then disappears.
	 */
	void updateStay() {
		updateTile();
		pursue(false);
		if (stateTicks > 20) {
			release(true);
		}
	}

	/**
	 * Kind 10 state entry, mapping states to rows; state 2 turns toward the player.
	 */
	void updateDefault() {
		switch (state) {
		case 0: {
			setDirection(2, true);
			return;
		}
		case 1: {
			setDirection(6, true);
			return;
		}
		case 3: {
			setDirection(4, true);
			return;
		}
		case 4: {
			setDirection(0, true);
			return;
		}
		case 5: {
			setDirection(8, true);
			return;
		}
		case 2: {
			chooseTurn(1, 0, Sprite.player);
			return;
		}
		}
	}

	/**
	 * Kind 10 routine: waits for the player in the box at registers 1 to 4, then chases, attacks
	 * within 4 cells and falls back; key 30 ahead stops it or nudges it 2 pixels.
	 */
	void updateHome() {
		updateTile();
		switch (state) {
		case 0: {
			if (inRangeOfIndex(1)) {
				if (hasFlag(5)) {
					setState(1);
					return;
				}
				setState(2);
				return;
			}
			return;
		}
		case 5: {
			facing = (byte) (15 - facing);
			if (tileKeyHere() == 30) {
				velocityX = (velocityY = 0);
				posX += 512;
				posY += 512;
				targetY += 512;
			}
			facing = (byte) (15 - facing);
			if (stateTimer > 6) {
				setState(1);
				return;
			}
			break;
		}
		case 2: {
			if (isInRange(Sprite.player, -4, 4, -4, 4)) {
				setState(3);
				return;
			}
			if (tileKeyHere() == 30) {
				velocityX = (velocityY = 0);
				chooseTurn(1, 0, Sprite.player);
				return;
			}
			if (isNear(1)) {
				chooseTurn(1, 0, Sprite.player);
				return;
			}
			// It only turns again when the player has moved further away than the distance stored
			// at the last turn.
			if (Math.abs(deltaXTo(Sprite.player)) + Math.abs(deltaYTo(Sprite.player)) <= distance) {
				break;
			}
			chooseTurn(1, 0, Sprite.player);
			return;
		}
		case 1: {
			if (stateTimer > 20) {
				setState(2);
				return;
			}
			break;
		}
		case 3: {
			pursue(false);
			if (animationDone) {
				posY = targetY - 6400;
				setState(4);
			}
			if (tileKeyHere() == 30) {
				velocityX = (velocityY = 0);
				return;
			}
			break;
		}
		case 4: {
			if (tileKeyHere() == 30 || stateTimer > 15) {
				setState(1);
				return;
			}
			break;
		}
		}
	}

	/**
	 * Returns the actor in a slot, allocating it if missing; an existing kind 26 is released. A
	 * kind 16 is opened, or returned to registers[0] from state -1, and a kind 17 on row 10 moves
	 * to row 4.
	 */
	Sprite getOrCreate(final int slot) {
		Sprite sprite = WorldMap.findActorBySlot(slot);
		if (sprite == null) {
			sprite = game.allocateActor(slot, true);
		} else if (sprite.kind == 26) {
			sprite.release(true);
		}
		if (sprite.kind == 16) {
			if (sprite.state == -1) {
				sprite.setState(sprite.registers[0]);
			} else {
				sprite.setState(5);
			}
		} else if (sprite.kind == 17 && sprite.heading == 10) {
			sprite.setDirection(4, true);
		}
		return sprite;
	}

	/**
	 * Kind 31 routine: ready when every slot listed in registers 0 to 2, up to the first -1, is
	 * solid or holds an activated actor. When ready it activates the slots in registers 3 to 5,
	 * and later closes kind 16 targets again once no longer ready.
	 */
	void updateLaunch() {
		boolean ready = true;
		for (int i = 0; i <= 2; ++i) {
			final byte slot = registers[i];
			if (slot == -1) {
				break;
			}
			if (!WorldMap.isSolidObject(slot)) {
				final Sprite actorBySlot = game.findActorBySlot(slot);
				if (actorBySlot == null) {
					ready = false;
					break;
				}
				if (!actorBySlot.activated) {
					ready = false;
					break;
				}
			}
		}
		if (state == 0) {
			if (ready) {
				for (int j = 3; j <= 5 && registers[j] != -1; ++j) {
					if (flags[0]) {
						GameCanvas.playMusic(3);
					}
					// With registers[6] flag, the first target is shown by a kind 28 camera mover
					// sent to that spawn's position over 32 ticks while the player waits.
					if (hasFlag(6) && j == 3) {
						int offset = WorldMap.offsets[registers[3]] + 6;
						final int posXTarget = game.readUInt16(WorldMap.sceneData, offset) << 8;
						offset += 2;
						final int posYTarget = game.readUInt16(WorldMap.sceneData, offset) << 8;
						final Sprite spawn = Sprite.player.spawn(28, 2);
						spawn.velocityX = (posXTarget - Sprite.player.posX) / 32;
						spawn.velocityY = (posYTarget - Sprite.player.posY) / 32;
						spawn.registers[2] = 32;
						spawn.subState = registers[3];
						spawn.setState(1);
						if (Sprite.player.kind == 0) {
							Sprite.player.setState(26);
						} else {
							Sprite.player.setFlag(10, false);
							Sprite.player.setState(0);
						}
						WorldMap.setFocusActor(spawn);
						GameCanvas.overlayActive = true;
					} else {
						getOrCreate(registers[j]);
					}
				}
				if (hasFlag(7)) {
					release(true);
				} else {
					setState(1);
				}
			}
		} else if (state == 1 && !ready) {
			for (int k = 3; k <= 5 && registers[k] != -1; ++k) {
				final Sprite actorBySlot = WorldMap.findActorBySlot(registers[k]);
				if (actorBySlot != null && actorBySlot.kind == 16) {
					actorBySlot.setState(3);
				}
			}
			setState(0);
		}
	}

	/**
	 * Kind 21 routine: in state 0 a hit sets registers[11] and the shot goes 4 ticks later; in
	 * state 1 it hurts kind 0 standing on it (state 19) and is released once a kind 11 has landed
	 * on it.
	 */
	void updateRelease() {
		updateTile();
		switch (state) {
		case 0: {
			if (findTarget(1) != null) {
				registers[11] = 1;
				stateTimer = 0;
			}
			if (hasFlag(11) && stateTimer > 4) {
				release(true);
				return;
			}
			break;
		}
		case 1: {
			final Sprite actorAt = actorAt(tileKeyHere());
			if (actorAt == null) {
				return;
			}
			if (actorAt.kind == 0) {
				actorAt.setState(19);
				return;
			}
			if (actorAt.kind == 11 && actorAt.posY >= actorAt.targetY) {
				release(true);
			}
			break;
		}
		}
	}

	/**
	 * Kind 34 routine, a switch: row 2 checks for a standing actor each tick and plays sound 5
	 * while one is there, and rows 0 and 4 reset after registers[0] ticks when positive.
	 */
	void updateBlink() {
		switch (heading & 0xFE) {
		case 2: {
			checkArrival();
			if (activated) {
				GameCanvas.playMusic(5);
				return;
			}
			break;
		}
		case 0: {
			if (registers[0] > 0 && stateTicks >= registers[0]) {
				activated = false;
				checkArrival();
				if (!activated) {
					setDirection(2, false);
					return;
				}
			}
			break;
		}
		case 4: {
			if (registers[0] > 0 && stateTicks >= registers[0]) {
				activated = false;
				setDirection(6, false);
				return;
			}
			break;
		}
		}
	}

	/**
	 * Activates the switch when a kind 0, 11, 40 or 2, or a kind 1 in form 0 or 6, stands on its
	 * cell at ground level; stateTicks restarts so the timer counts from then.
	 */
	void checkArrival() {
		scanNeighbors();
		final Sprite actorAt = actorAt(game.getCollision(tileCol, tileRow));
		if (actorAt != null && (actorAt.kind == 0 || actorAt.kind == 11 || actorAt.kind == 40 || actorAt.kind == 2 || (actorAt.kind == 1 && (actorAt.subState == 0 || actorAt.subState == 6))) && actorAt.verticalGap() == 0) {
			setDirection(0, false);
			activated = true;
			stateTicks = 0;
		}
	}

	/**
	 * Kind 33 routine: active only while the actor in slot registers[0] rests on ground exactly on
	 * this cell.
	 */
	void updateAim() {
		activated = false;
		linked = WorldMap.findActorBySlot(registers[0]);
		scanNeighbors();
		if (linked != null && linked.posY >= linked.targetY && linked.tileCol == tileCol && linked.tileRow == tileRow) {
			activated = true;
		}
	}

	/**
	 * Kind 44 routine; burstPending makes one actor scatter six kind 25s on floor cells near the
	 * player, each falling from 264 to 284 pixels up.
	 */
	void updateBurst() {
		if (Sprite.burstPending) {
			for (int i = 0; i < 6; ++i) {
				final int computeScatter = computeScatter(-18, 18, -12, 12);
				final int row = computeScatter & 0xFFFF;
				final int col = computeScatter >> 16;
				if (game.isFloor(game.getCollision(col, row))) {
					final Sprite spawn = spawn(25, 10);
					spawn.setPositionFromTile(col, row);
					spawn.posY = spawn.targetY - (264 + randomInRange(0, 20) << 8);
					spawn.showEffect(0);
					spawn.effect.posY = spawn.effect.targetY;
				}
			}
			Sprite.burstPending = false;
			return;
		}
		switch (state) {
		case 1: {
			pursue(false);
			if (hasFlag(11)) {
				if (stateTimer % 30 == 0) {
					setFlag(11, false);
					velocityX = goalX;
					velocityY = goalY;
				}
				return;
			}
			// Moves between column limits 30 to 58 when flipped and 60 to 86 otherwise, reversing
			// at the edges.
			if ((tileCol < (flags[0] ? 30 : 60) && velocityX < 0) || (tileCol > (flags[0] ? 58 : 86) && velocityX > 0)) {
				velocityX = -velocityX;
				velocityY = -velocityY;
			}
			// registers[0] picks the attack: 0 drops one kind 25 every 10 ticks, 1 drops three
			// every 20 ticks spread 16 pixels across, 2 fires a shot with a follower every 15
			// ticks and pauses.
			if (registers[0] == 0) {
				if (stateTimer % 10 == 0) {
					spawnAt(25, 14);
				}
				return;
			}
			if (registers[0] == 1) {
				if (stateTimer % 20 == 0) {
					spawnAt(25, 16);
					final Sprite rightShot = spawnAt(25, 16);
					rightShot.posX += 4096;
					rightShot.targetY = rightShot.posY += flags[0] ? -2048 : 2048;
					final Sprite leftShot = spawnAt(25, 16);
					leftShot.posX -= 4096;
					leftShot.targetY = leftShot.posY += flags[0] ? 2048 : -2048;
				}
				return;
			}
			if (hasFlag(10)) {
				if ((flags[0] && Math.abs(deltaXTo(Sprite.player)) < 3) || (!flags[0] && Math.abs(deltaYTo(Sprite.player)) < 3)) {
					setState(2);
				}
				return;
			}
			if (stateTimer % 15 == 0) {
				final Sprite shot = spawnAt(45, 0);
				shot.setFlag(0, true);
				final Sprite follower = spawnAt(39, 0);
				follower.setFlag(10, true);
				follower.velocityX = shot.velocityX;
				follower.velocityY = shot.velocityY;
				setFlag(11, true);
				goalX = velocityX;
				goalY = velocityY;
				velocityX = (velocityY = 0);
				stateTimer = 0;
			}
			return;
		}
		case 2: {
			pursue(false);
			if ((heading & 0xFE) == 0x24) {
				if (stateTicks > 15) {
					setDirection(38, true);
					animation.bounds[2] += 8;
				}
				return;
			}
			if ((heading & 0xFE) == 0x26 && animationDone) {
				setState(4);
				return;
			}
			break;
		}
		case 3: {
			if (animationDone) {
				++Sprite.releaseCounter;
				if (energy <= 0) {
					Sprite.ghosts[registers[0]] = null;
					// Defeated: its slot is cleared; when all three slots are empty it goes to
					// state 10 and ends, otherwise it is released and every remaining actor goes
					// to state 8.
					boolean allGone = true;
					for (int i = 0; i < 3; ++i) {
						if (Sprite.ghosts[i] != null) {
							allGone = false;
						}
					}
					if (allGone) {
						setState(10);
						return;
					}
					release(true);
				} else {
					setFlag(10, false);
				}
				for (int i = 0; i < 3; ++i) {
					if (Sprite.ghosts[i] != null) {
						Sprite.ghosts[i].setState(8);
					}
				}
				return;
			}
			break;
		}
		case 4: {
			pursue(false);
			if (stateTimer > 40) {
				if (registers[0] == 2) {
					animation.bounds[2] -= 8;
				}
				setState(1);
			}
			break;
		}
		case 10: {
			if (stateTimer > 12) {
				release(true);
				return;
			}
			break;
		}
		case 8: {
			if (animationDone) {
				// State 8 rotates the group: the actor whose index equals releaseCounter starts in
				// front at a fixed place, the following ones are placed further back with the
				// ground 264 pixels lower, and an empty front slot moves the counter on.
				if (Sprite.releaseCounter > 2) {
					Sprite.releaseCounter = 0;
				}
				boolean placedFirst = false;
				for (int j = 0; j < 3; ++j) {
					if (Sprite.releaseCounter == j) {
						if (Sprite.ghosts[j] == null) {
							++Sprite.releaseCounter;
						} else {
							Sprite.ghosts[j].facing = Sprite.ghosts[j].flags[0] ? ((byte) 3) : ((byte) 6);
							Sprite.ghosts[j].setState(9);
							Sprite.ghosts[j].posX = (Sprite.ghosts[j].flags[0] ? 30720 : 90624);
							Sprite.ghosts[j].posY = Sprite.ghosts[j].targetY = Sprite.ghosts[j].flags[0] ? 4352 : 4096;
						}
					} else if (placedFirst) {
						if (Sprite.ghosts[j] != null) {
							Sprite.ghosts[j].facing = Sprite.ghosts[j].flags[0] ? ((byte) 3) : ((byte) 6);
							Sprite.ghosts[j].setState(9);
							Sprite.ghosts[j].posX = (Sprite.ghosts[j].flags[0] ? 39936 : 98304);
							Sprite.ghosts[j].posY = Sprite.ghosts[j].targetY = Sprite.ghosts[j].flags[0] ? -256 : 6656;
							Sprite.ghosts[j].targetY += 67584;
						}
					} else {
						if (Sprite.ghosts[j] != null) {
							Sprite.ghosts[j].facing = Sprite.ghosts[j].flags[0] ? ((byte) 3) : ((byte) 6);
							Sprite.ghosts[j].setState(9);
							Sprite.ghosts[j].posX = (Sprite.ghosts[j].flags[0] ? 21504 : 76800);
							Sprite.ghosts[j].posY = Sprite.ghosts[j].targetY = Sprite.ghosts[j].flags[0] ? 4608 : 0;
							Sprite.ghosts[j].targetY += 67584;
						}
						placedFirst = true;
					}
				}
				return;
			}
			break;
		}
		// Shakes the camera, then calls a new burst once no kind 25 or live kind 29 remains, or
		// returns to state 0 after 90 ticks.
		case 6: {
			pursue(false);
			shakeScreen();
			if (stateTicks > 90) {
				setState(0);
				return;
			}
			for (int k = 0; k < WorldMap.actorCount; ++k) {
				final Sprite sprite = WorldMap.sprites[k];
				if (sprite.kind == 25 || (sprite.kind == 29 && !sprite.hasFlag(10))) {
					return;
				}
			}
			Sprite.burstPending = true;
			return;
		}
		case 0: {
			if (Sprite.releaseCounter == registers[0]) {
				setState(7);
				return;
			}
			break;
		}
		case 7: {
			if (animationDone) {
				setState(1);
				return;
			}
			break;
		}
		case 9: {
			// After 6 ticks, a counter back at 0 calls a burst and every remaining actor enters
			// state 6, otherwise state 0.
			if (stateTimer > 6) {
				if (Sprite.releaseCounter == 0) {
					Sprite.burstPending = true;
				}
				for (int l = 0; l < 3; ++l) {
					if (Sprite.ghosts[l] != null) {
						if (Sprite.burstPending) {
							Sprite.ghosts[l].setState(6);
						} else {
							Sprite.ghosts[l].setState(0);
						}
					}
				}
				return;
			}
			break;
		}
		}
	}

	/**
	 * Spawns an actor 56 pixels to the flipped side and 56 pixels below (14336 >> 8), on the
	 * ground, facing the same way and linked back.
	 */
	Sprite spawnAt(final int spawnKind, final int spawnHeading) {
		final int offsetX = flags[0] ? 56 : -56;
		final Sprite sprite = game.allocateActor(spawnKind, false);
		sprite.posX = (posX + (offsetX << 8));
		sprite.targetY = (targetY + 14336);
		sprite.posY = sprite.targetY;
		sprite.facing = facing;
		sprite.setDirection(spawnHeading, true);
		sprite.linked = this;
		return sprite;
	}

	/**
	 * Kind 44 hit rules: in state 1 the right tool (kind 29 for registers[0] 0, kind 41 for 1)
	 * opens it to state 4 and kind 45 marks registers[10]; in state 4 only the player's hit
	 * counts.
	 */
	boolean handleQueue() {
		if (state == 1) {
			if (registers[0] == 0) {
				if (sourceActor.kind == 29) {
					setState(4);
				}
			} else if (registers[0] == 1) {
				if (sourceActor.kind == 41) {
					setState(4);
				}
			} else if (sourceActor.kind == 45) {
				setFlag(10, true);
			}
		} else if (state == 4 && sourceActor.kind == 0) {
			setState(3);
			return true;
		}
		return false;
	}

	/**
	 * Kind 44 state entry: each state picks a base row plus twice registers[0], so state 1 with
	 * registers[0] 1 uses row 32; state 3 also plays sound 11 and state 10 spawns a kind 29.
	 */
	void dispatchState() {
		switch (state) {
		case 0: {
			setDirection(12 + (registers[0] << 1), true);
			return;
		}
		case 3: {
			if (registers[0] == 2) {
				animation.bounds[2] -= 8;
			}
			setDirection(24 + (registers[0] << 1), true);
			GameCanvas.playMusic(11);
			return;
		}
		case 10: {
			spawn(29, 4);
			return;
		}
		case 2: {
			setDirection(36, true);
			return;
		}
		case 9: {
			setDirection(6 + (registers[0] << 1), true);
			return;
		}
		case 1: {
			setDirection(30 + (registers[0] << 1), true);
			return;
		}
		case 4: {
			setDirection(40 + (registers[0] << 1), true);
			return;
		}
		case 8: {
			setDirection(0 + (registers[0] << 1), true);
			return;
		}
		case 6: {
			setDirection(46 + (registers[0] << 1), true);
			return;
		}
		case 7: {
			setDirection(18 + (registers[0] << 1), true);
			return;
		}
		}
	}
}
