/*
 * Holds one unit's animation and gameplay state as public fields on top of Unit, which other code
 * reads and writes directly, plus static helpers that change any Unit in place. setQuad fills a
 * four-slot array, clampSpeed limits velocity[0] by a given maximum, placeUnit writes position and
 * goal fields together, and resetState sets a new facing value and zeroes the frame counters. The
 * helpers keep no state of their own.
 */
package game;

public class Animation extends Unit
{
	public byte[] pendingBytes = {0, 0};
	public static byte stateA = 2;
	public static byte stateB = 5;
	public static byte stateC = 7;
	public static byte stateD = 10;
	public static byte stateE = 15;
	public int frameX = 0;
	public int frameY = 0;
	public int animTimer = 0;
	public boolean facingLeft = false;
	public boolean grounded = false;
	public boolean jumping = false;
	public int speedIndex = 0;
	public int gravityScale = 1;
	public boolean inPlay = true;
	public boolean awake = false;
	public byte hitCount = 0;
	public byte comboIndex = 0;
	public byte attackPhase = 0;
	public byte mode = 0;
	public short targetId = -1;
	public int[] velocity2 = new int[2];
	public int[] hp = {115, 115};
	public int delayTimer = 0;
	public int cooldown = 0;
	public int health = 0;
	public byte lives = 0;
	public int lastHitId = -1;
	public int score = 0;
	public int level = 0;
	public int screenWidthFixed = 2176;
	public int screenHeightFixed = 384;
	public int gridSize = 6;
	public boolean paused = false;
	public int[] hitBox = new int[4];
	public int[] hurtBox = new int[4];
	public boolean locked = false;
	public boolean flags[];
	public short itemIds[];
	public int stageIndex = 0;
	public int stageTimer = 0;
	public int pointsEarned = 0;
	public int pickups = 0;
	public Animation[] children = new Animation[0];
	public Animation[] neighbors = new Animation[0];
	public Animation parent;
	public int soundId = 0;
	public int[][] matrix = new int[2][2];
	public short[] shortBuffer = new short[4];
	public int[][] tileMap = new int[25][15];
	public int[] counters = new int[6];
	public int stepIndex = 0;
	public byte[] directionBytes = {-1, -1};
	public int lastAction = 0;
	public int lastTick = 0;
	public boolean stateChanged = false;
	public int[][][] spriteSize;
	public byte[] rawData;
	public int[] pairInts = new int[2];
	public int moveSegment[] = new int[4];
	/**
	 * Effect spawned at the aim point on a frame whose duration is -1: [1] skin (none while
	 * negative), [2] action, [3] loop count.
	 */
	public int[] attackEffect = {-1, -1, -1, -1};

	/**
	 * Needs at least four slots; hitBox, hurtBox, moveSegment and attackEffect are all sized to
	 * fit.
	 */
	public static void setQuad(int[] quad, int a, int b, int c, int d)
	{
		quad[0] = a;
		quad[1] = b;
		quad[2] = c;
		quad[3] = d;
	}

	/**
	 * Store maxSpeed in vel[1] and clamp vel[0] to +/-maxSpeed.
	 */
	public static void clampSpeed(Unit o, int maxSpeed) {
		// vel[1] is overwritten even when vel[0] is already in range. For maxSpeed 5: 8 becomes 5,
		// -8 becomes -5, and 3 stays 3.
		o.velocity[1] = maxSpeed;
		if (o.velocity[0] > 0 && o.velocity[0] > o.velocity[1])
			o.velocity[0] = o.velocity[1];
		else if (o.velocity[0] < 0 && o.velocity[0] < -o.velocity[1])
			o.velocity[0] = -o.velocity[1];
	}

	/**
	 * Places the unit: sets its x fields and/or y fields. dim: 0=both, 1=x only, 2=y only.
	 */
	public static void placeUnit(Unit o, int newX, int newY, int dim) {
		// x, ox and goalX (and on the y side y, oy, goalY and depth) all end up equal to the new
		// value. Any dim other than 0, 1 or 2 changes nothing.
		if (dim == 0 || dim == 1) {
			o.goalX = newX;
			o.x = newX;
			o.ox = newX;
			o.goalX = newX;
		}
		if (dim == 0 || dim == 2) {
			o.goalY = newY;
			o.y = newY;
			o.oy = newY;
			o.depth = newY;
		}
	}

	/**
	 * Reset common animation state fields.
	 */
	public static void resetState(Unit o, byte newState) {
		// facing[1] is copied after facing[0] is set, so both slots hold newState.
		o.facing[0] = newState;
		o.facing[1] = o.facing[0];
		o.active = false;
		o.frameRepeat = 0;
		o.frame = 0;
		o.tick[0] = 0;
		o.loops = 0;
	}

}
