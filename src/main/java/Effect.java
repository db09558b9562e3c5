/**
 * Runs a fixed pool of up to 30 short-lived visual effects held in Main.activeSprites, where the
 * first Main.activeSpriteCount entries are live. The static spawn methods fill the next free entry
 * through allocate or, when the pool is full, overwrite an expendable effect with a non-expendable
 * one. advance then updates each effect by its type, and draw renders it. One int packs the type,
 * the pool slot and an elapsed counter, and release keeps the live entries contiguous by swapping
 * a finished effect with the last live one. Types 2, 3 and 4 emit type 1 particles over time, and
 * type 9 lays a trail of child effects through spawnLine.
 */
public final class Effect {

	/**
	 * Leaves flags at 0 (type 0, slot 0, counter 0), and setActive(false) sets toX to 0.
	 */
	public Effect() {
		toY = -1;
		lifetime = 0;
		x = 0;
		y = 0;
		flags = 0;

		setActive(false);
		fromTime = -1;
		lastUpdate = -1;
	}

	/**
	 * Sets only the slot bits; every other field keeps Java's default of 0.
	 */
	public Effect(int slot) {
		setSlot(slot);
	}

	/**
	 * Resets the counter and type but keeps the slot bits, so an entry keeps the index that
	 * release or the constructor gave it.
	 */
	private void init(int type, int x, int y, int lifetime, int toX, int toY, int fromTime,
			int lastUpdate) {
		setCounter(0);
		setType(type);
		this.x = x;
		this.y = y;
		this.lifetime = lifetime;
		this.toX = toX;
		this.toY = toY;
		this.fromTime = fromTime;
		this.lastUpdate = lastUpdate;
	}

	private static int allocate(int type, int x, int y, int lifetime, int toX, int toY,
			int fromTime, int lastUpdate) {
		// The next entry past the live count must already hold an Effect object, since it is
		// reinitialised rather than created.
		if (Main.activeSpriteCount < 30) {
			int i = Main.activeSpriteCount;
			Main.activeSprites[i].init(type, x, y, lifetime, toX, toY, fromTime, lastUpdate);
			Main.activeSpriteCount++;
			return i;
		}

		// With the pool full, only non-expendable effects may take over an expendable slot.
		if (isExpendable(type)) {
			return -1;
		}

		// Scans from the last live entry backwards and overwrites the first expendable effect it
		// finds.
		for (int i = Main.activeSpriteCount; --i >= 0;) {
			Effect effect = Main.activeSprites[i];
			if (effect.canReuse()) {
				effect.init(type, x, y, lifetime, toX, toY, fromTime, lastUpdate);
				return i;
			}
		}

		return -1;
	}

	// flags: bits 0-7 type, bits 8-15 slot index, bits 16 and up elapsed counter.
	private void setType(int type) {
		// type must lie in 0-255, because it is ORed in unmasked and larger values would corrupt
		// the slot bits.
		flags = flags & ~0xff | type;
	}

	private int getType() {
		return flags & 0xff;
	}

	private void setCounter(int counter) {
		// Example: counter 3 gives bits 0x30000 while the low 16 bits are kept.
		flags = flags & 0xffff | counter << 16;
	}

	private int getCounter() {
		// The arithmetic shift keeps the counter's sign.
		return flags >> 16;
	}

	public final void setSlot(int slot) {
		// slot must lie in 0-255 for the same reason as type.
		flags = flags & ~0xff00 | slot << 8;
	}

	private int getSlot() {
		return flags >> 8 & 0xff;
	}

	public final void advance(int elapsed) {
		int counter = getCounter() + elapsed;
		// release only reorders the pool, so a released effect still runs its update below for
		// this call and still stores its counter.
		if (isTimed() && counter > getDuration()) {
			release();
		}
		setCounter(counter);
		int type = getType();
		switch (type) {
		case 15: {
			int bullet = toX;
			// World x to column: 81920 * 6 >> 12 = 120, and 120 / 12 = 10, clamped to the valid
			// object range.
			int column = Main.clamp((Main.unitX[bullet] * 6 >> 12) / 12, 0,
					Main.objectCount - 1);
			int noteIndex;
			// Checks whether the point in front of the bullet lies inside a type 7 column.
			if (Main.buffer[column] == 7) {
				int offset = Main.divFixedInt(-3, 10);
				int degrees = Main.angle[bullet] * 57 >> 12;
				int baseY = Main.unitY[bullet]
						+ (int) ((long) Main.sinLookup((degrees + 90) * 5825 >> 12) * 0 >> 16);
				int pointY = baseY
						+ (int) ((long) Main.sinLookup(degrees * 5825 >> 12) * offset >> 16);
				// Both sides are screen y values, using the same transform as draw. The effect
				// counts as inside only when the point lies past noteData[column] relative to
				// world y 109226.
				if ((54613 + Main.viewY - pointY) * 6 >> 12 > Main.noteData[column]
						+ ((54613 + Main.viewY - 109226) * 6 >> 12)) {
					noteIndex = column;
				} else {
					noteIndex = -1;
				}
			} else {
				noteIndex = -1;
			}
			if (noteIndex != -1)
				release();
			return;
		}
		case 8: {
			// fromTime decays by 250/256 per update. For example 1000 becomes 976, which is below
			// 1000, so the effect is released.
			fromTime = fromTime * 250 >> 8;
			if (fromTime < 1000) {
				release();
			} else {
				// Steers toY toward signOf(fromTime) << 8 by 20/256 of the remaining gap on each
				// update.
				toY += ((Main.signOf(fromTime) << 8) - toY) * 20 >> 8;
				x += (Main.sinLookup(toY) * fromTime >> 16) * 150 >> 8;
				y += Main.sinLookup(toY + 128) * fromTime >> 16;
				int surfaceY;
				int segStart;
				if ((segStart = Main.findSegment(x)) == -1)
					surfaceY = Main.curveY[Main.curveCount - 1];
				else {
					int fracX;
					// fracX is the 12-bit fixed-point position of x within its curve segment, used
					// to interpolate the surface height between the two end points.
					fracX = Main.divFixed(x - Main.curveX[segStart],
							Main.curveX[segStart + 1] - Main.curveX[segStart]);
					surfaceY = (int) ((long) Main.curveY[segStart] * (4096 - fracX)
							+ (long) Main.curveY[segStart + 1] * fracX >> 12);
				}
				if (y < surfaceY) {
					// Reflects the heading off the surface: toY 30 becomes 90 and toY -20 becomes
					// 110. The speed in fromTime then drops to 220/256.
					if (toY > 0)
						toY += 90 - toY;
					else
						toY = 90 - toY;
					fromTime = fromTime * 220 >> 8;
				}
			}
			return;
		}
		case 9: {
			// The low 4 bits of toX pick the unit and the high bits give the child type. The next
			// position is extrapolated one 60/1000 step from the unit's velocity.
			int nextX = Main.unitX[toX & 0xf] + Main.mulFixed(
					Main.unitVelocityX[toX & 0xf],
					Main.divFixedInt(60, 1000));
			int nextY = Main.unitY[toX & 0xf]
					+ Main.mulFixed(
							Main.unitVelocityY[toX & 0xf]
									- Main.mulFixed(10 << 12, Main
											.divFixedInt(60, 1000)),
							Main.divFixedInt(60, 1000));
			int bar = Main.playerRearWheel;
			int column = Main.clamp((Main.unitX[bar] * 6 >> 12) / 12, 0,
					Main.objectCount - 1);
			int noteIndex;
			if (Main.buffer[column] == 7) {
				int offset = Main.divFixedInt(-3, 10);
				int degrees = Main.angle[bar] * 57 >> 12;
				int baseY = Main.unitY[bar]
						+ (int) ((long) Main.sinLookup((degrees + 90) * 5825 >> 12) * 0 >> 16);
				int pointY = baseY
						+ (int) ((long) Main.sinLookup(degrees * 5825 >> 12) * offset >> 16);
				if ((54613 + Main.viewY - pointY) * 6 >> 12 > Main.noteData[column]
						+ ((54613 + Main.viewY - 109226) * 6 >> 12)) {
					noteIndex = column;
				} else {
					noteIndex = -1;
				}
			} else {
				noteIndex = -1;
			}
			// The trail segment is drawn only while the rear wheel is not inside a type 7 column,
			// but the effect moves either way.
			if (noteIndex == -1) {
				spawnLine(toX >> 4, x, y, nextX, nextY, lifetime, 0, toY,
						fromTime, lastUpdate, 0);
			}
			x = nextX;
			y = nextY;
			return;
		}
		case 2:
		case 3:
		case 4: {
			// For emitters, toX is the remaining particle count, fromTime the emission interval
			// and lastUpdate the time of the last emission.
			if (0 >= toX) {
				release();
				return;
			}
			if (lastUpdate + fromTime < Main.getTime()) {
				lastUpdate = Main.getTime();
				toX--;
				if (type == 2) {
					// A random index in 0-511 and that index plus 128 give the two components of a
					// random offset of radius toY. The << 12 / 6 step turns the offset back into
					// world units.
					int offsetX = Main.sinLookup(RandomSource.next() & 0x1ff) * toY >> 16;
					int spawnX = x + (offsetX << 12) / 6;
					int offsetY = Main.sinLookup((RandomSource.next() & 0x1ff) + 128) * toY >> 16;
					// Pre-decrementing lifetime means each later particle gets a lifetime one
					// lower than the one before.
					spawnAt(spawnX, y + (offsetY << 12) / 6, --lifetime, 3);
					return;
				}
				if (type == 3) {
					// toY packs base angle (bits 0-8), angle range (bits 9-17) and distance (bits 18 and up).
					int angle = (toY & 0x1ff) + RandomSource.next() % (toY >> 9 & 0x1ff);
					int distance = RandomSource.next() % (toY >> 18);
					distance = distance < 0 ? -distance : distance;
					int spawnX = x + (Main.sinLookup(angle) * distance >> 16);
					spawnAt(spawnX, y + (Main.sinLookup(angle + 128) * distance >> 16),
							--lifetime, 3);
					// After each emission the emitter itself steps the packed distance along the
					// base angle.
					int stepX = Main.sinLookup(toY & 0x1ff) * (toY >> 18) >> 16;
					x += (stepX << 12) / 6;
					int stepY = Main.sinLookup((toY & 0x1ff) + 128) * (toY >> 18) >> 16;
					y += (stepY << 12) / 6;
					return;
				}
				// Type 4 emits around a point offset from the player body by the -3/10 divFixedInt
				// value along the body's angle.
				int angle = RandomSource.next() & 0x1ff;
				int offsetX = ((Main.sinLookup(angle) * toY >> 16) << 12) / 6;
				int offsetY = ((Main.sinLookup(angle + 128) * toY >> 16) << 12) / 6;
				int bar = Main.playerBody;
				int offset = Main.divFixedInt(-3, 10);
				int degrees = Main.angle[bar] * 57 >> 12;
				int muzzleX = Main.unitX[bar]
						+ (int) ((long) Main.sinLookup((degrees + 90) * 5825 >> 12) * offset >> 16);
				int spawnX = offsetX
						+ (muzzleX - (int) ((long) Main.sinLookup(degrees * 5825 >> 12) * 0 >> 16));
				bar = Main.playerBody;
				offset = Main.divFixedInt(-3, 10);
				degrees = Main.angle[bar] * 57 >> 12;
				int muzzleY = Main.unitY[bar]
						+ (int) ((long) Main.sinLookup((degrees + 90) * 5825 >> 12) * 0 >> 16);
				spawnAt(spawnX, offsetY
						+ (muzzleY + (int) ((long) Main.sinLookup(degrees * 5825 >> 12) * offset >> 16)),
						--lifetime, 3);
				return;
			}
			// Reached when the interval has not yet passed, so nothing is emitted.
			break;
		}
		case 10:
		case 11:
		case 12:
		case 13:
			// Types 14 and 16 have no case here and get no per-type update.
			lifetime--;
			return;
		case 6:
			x = Main.unitX[Main.playerBody];
			return;
		case 1:
		case 5:
		case 7:
			return;
		}
	}

	public final void draw() {
		int type = getType();
		switch (type) {
		case 15: {
			// The tip lies fromTime away from unit toX & 0xf, at angle offset toY from the unit's
			// angle. Its world position is kept in x and y, so the next draw joins the old tip to
			// the new one.
			int tipX = Main.unitX[toX & 0xf]
					+ (int) ((long) Main.sinLookup((-(Main.angle[toX & 0xf] * 57 >> 12)
							+ toY) * 5825 >> 12) * fromTime >> 16);
			int tipY = Main.unitY[toX & 0xf]
					+ (int) ((long) Main.sinLookup((-(Main.angle[toX & 0xf] * 57 >> 12)
							+ toY + 90) * 5825 >> 12) * fromTime >> 16);
			if (x != -1 && y != -1)
				Main.drawDottedLine(
						(tipX - Main.viewX + 43690) * 6 >> 12,
						(54613 + Main.viewY - tipY) * 6 >> 12,
						((x - Main.viewX + 43690) * 6 >> 12) - 2,
						((54613 + Main.viewY - y) * 6 >> 12) - 2, 12,
						16750848);
			x = tipX;
			y = tipY;
			return;
		}
		case 16: {
			int tipX = Main.unitX[toX & 0xf]
					+ (int) ((long) Main.sinLookup((-(Main.angle[toX & 0xf] * 57 >> 12)
							+ toY) * 5825 >> 12) * fromTime >> 16);
			// Here x and y hold screen coordinates, overwriting the values that spawnBurst stored.
			x = (tipX - Main.viewX + 43690) * 6 >> 12;
			int tipY = Main.unitY[toX & 0xf]
					+ (int) ((long) Main.sinLookup((-(Main.angle[toX & 0xf] * 57 >> 12)
							+ toY + 90) * 5825 >> 12) * fromTime >> 16);
			y = (54613 + Main.viewY - tipY) * 6 >> 12;
			if (x != -1 && y != -1 && Main.accelerating) {
				int bar = Main.playerRearWheel;
				int column = Main.clamp((Main.unitX[bar] * 6 >> 12) / 12, 0,
						Main.objectCount - 1);
				int noteIndex;
				if (Main.buffer[column] == 7) {
					int offset = Main.divFixedInt(-3, 10);
					int degrees = Main.angle[bar] * 57 >> 12;
					int baseY = Main.unitY[bar]
							+ (int) ((long) Main.sinLookup((degrees + 90) * 5825 >> 12) * 0 >> 16);
					int pointY = baseY
							+ (int) ((long) Main.sinLookup(degrees * 5825 >> 12) * offset >> 16);
					if ((54613 + Main.viewY - pointY) * 6 >> 12 > Main.noteData[column]
							+ ((54613 + Main.viewY - 109226) * 6 >> 12)) {
						noteIndex = column;
					} else {
						noteIndex = -1;
					}
				} else {
					noteIndex = -1;
				}
				if (noteIndex == -1 && !Main.takeEnded) {
					// Draws a length-12 line from the tip along the unit's angle plus 270.
					Main.drawDottedLine(x, y,
							x + (int) ((long) Main.sinLookup(((Main.angle[toX & 0xf]
									* 57 >> 12) + 270) * 5825 >> 12) * 12 >> 16),
							y + (int) ((long) Main.sinLookup(((Main.angle[toX & 0xf]
									* 57 >> 12) + 270 + 90) * 5825 >> 12) * 12 >> 16),
							20, 16729088);
				}
			}
			break;
		}
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			break;
		case 8:
			Main.drawSprite(this);
			break;
		case 1:
			Main.drawSpriteGlow(this);
			break;
		case 6:
		case 5:
		case 7:
		}
	}

	private static void spawnAt(int x, int y, int lifetime, int style) {
		int variant = RandomSource.next(), jitter = RandomSource.next();
		// Type 1 lasts for fromTime, so each particle lives 800 to 1055 counter units, depending
		// on jitter & 255.
		allocate(1, x, y, lifetime, variant, style, (jitter & 255) + 800, 0);
	}

	private static int spawnLine(int type, int startX, int startY, int endX,
			int endY, int lifetime, int target, int baseParam, int paramMask,
			int childTime, int counter) {
		int dx = ((endX - startX < 0) ? -(endX - startX) : (endX - startX));
		int dy = ((endY - startY < 0) ? -(endY - startY) : (endY - startY));
		int length = Main.larger(dx, dy);
		// Positions carry 8 fractional bits. For length 40960: steps = 60, the loop runs 61 times,
		// and delay = 900 / ((20 + 40) >> 1) = 30.
		int steps = length * 6 >> 12;
		if (steps == 0)
			steps = 1;
		int px = startX << 8;
		int py = startY << 8;
		int stepX = (endX - startX << 8) / steps;
		int stepY = (endY - startY << 8) / steps;
		int delay = 900
				/ Main.larger(1, (length >> 11) + (length >> 10) >> 1);
		// px advances at the end of the body and py in the update clause, so both move once per
		// point.
		for (/**/; steps-- >= 0; py += stepY) {
			// Every fourth point along the line gets a particle.
			if ((counter++ & 3) == 0) {
				int random;
				spawnDelayed(
						type,
						(px >> 8) + (random = RandomSource.next()) % 3,
						(py >> 8) + random % 3, lifetime, target, baseParam
								+ (random & paramMask), childTime, delay);
			}
			px += stepX;
		}
		// Returns the running counter so a caller could keep the one-in-four cadence across
		// segments; type 9 always starts it at 0.
		return counter;
	}

	private boolean isTimed() {
		int type = getType();
		switch (type) {
		case 9:
		case 15:
		case 16:
		case 2:
		case 4:
		case 3:
		case 8:
			return false;
		default:
			// Every type not listed above is released once its counter exceeds getDuration.
			return true;
		}
	}

	private int getDuration() {
		int type = getType();
		switch (type) {
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			return lastUpdate;
		case 5:
			return lastUpdate;
		case 7:
			return 500;
		case 1:
			return fromTime;
		case 6:
			return 400;
		// Any other timed type is released once its counter passes 1.
		default:
			return 1;
		}
	}

	private boolean canReuse() {
		return isExpendable(getType());
	}

	private static boolean isExpendable(int type) {
		switch (type) {
		case 14:
		case 10:
		case 11:
		case 12:
		case 13:
		case 7:
			return true;
		default:
			return false;
		}
	}

	// Swaps this effect with the last active one and shrinks the active count.
	private void release() {
		int slot;
		// getSlot masks to 0-255, so this test always passes. When slot is already the last live
		// index, the swap leaves the array unchanged.
		if ((slot = getSlot()) >= 0) {
			Main.activeSprites[slot] = Main.activeSprites[Main.activeSpriteCount - 1];
			Main.activeSprites[Main.activeSpriteCount - 1] = this;
			Main.activeSprites[slot].setSlot(slot);
			// The released object now sits just past the live entries, with slot bits matching
			// that index, ready for the next append in allocate.
			setSlot(Main.activeSpriteCount - 1);
			Main.activeSpriteCount--;
		}
	}

	private static void spawnDelayed(int type, int x, int y, int lifetime,
			int target, int param, int childTime, int duration) {
		// larger(1, ...) keeps lastUpdate at least 1. lastUpdate is the duration of types 5 and
		// 10-14, which getProgress divides by.
		allocate(type, x, y, lifetime, target, param, childTime, Main.larger(
				1, duration));
	}

	public final void setActive(boolean value) {
		toX = value ? 1 : 0;
	}

	public final int getProgress() {
		// Counter scaled to 0-255 of the duration: counter 250 with duration 500 gives 128.
		return Main.smaller(255, (flags >> 16 << 8) / getDuration());
	}

	public final static void spawnTimed(int x, int y, int lifetime,
			int count, int radius, int interval) {
		int i;
		if ((i = allocate(2, x, y, lifetime, count, radius, interval,
				0)) != -1) {
			// Calls advance at once, so the first particle appears on this call whenever getTime()
			// exceeds interval, since lastUpdate starts at 0.
			Main.activeSprites[i].advance(1);
		}
	}

	public final static void spawnPacked(int x, int y, int lifetime,
			int count, int baseAngle, int angleRange, int distance,
			int interval) {
		int i;
		if ((i = allocate(3, x, y, lifetime, count,
				baseAngle | (angleRange << 9) | (distance << 18), interval, 0)) != -1) {
			Main.activeSprites[i].advance(1);
		}
	}

	public final static void spawnScatter(int x, int y, int lifetime,
			int angle, int spread, int drawFlags) {
		// The mask makes the hash non-negative, so the spread offset falls in [-spread, spread).
		// For spread 10 and hash % 10 = 3, the result is angle - 4. spread must be nonzero.
		int hash = (x ^ 0xdeece66d) * -554899859 + 11 & 0x7fffffff;
		int scattered = angle + ((hash % spread << 1) - spread);
		int speed = 10;
		allocate(8, x, y, lifetime, 0, scattered,
				(speed << 12) / 6, drawFlags);
	}

	public final static void spawnBurst(int angle, int distance) {
		int screenX = (Main.unitX[Main.playerBody] - Main.viewX + 43690) * 6 >> 12;
		int screenY = (54613 + Main.viewY - Main.unitY[Main.playerBody]) * 6 >> 12;
		// The distance is converted to world units, so 12 becomes 8192. Type 16 is neither timed
		// nor expendable.
		allocate(16, screenX, screenY, 40, 0, angle,
				(distance << 12) / 6, 0);
	}

	public int flags;
	/**
	 * The meaning of toX, toY, fromTime, lastUpdate and lifetime depends on the type. For example,
	 * toX is a count for emitters and a unit index for types 15 and 16.
	 */
	public int toX;
	public int toY;
	public int fromTime;
	public int lastUpdate;
	public int x;
	public int y;
	public int lifetime;
}
