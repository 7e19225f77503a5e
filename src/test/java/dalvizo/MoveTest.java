/*
 * Checks movement in the task area's first room by driving keys and reading the player's fields
 * through reflection: the camera is kept inside the room, a double tap dashes, two jumps rise
 * higher than one, 1 and 3 jump diagonally, and a fall catches the ledge. The game and player are
 * fetched once in the class setup and shared by every test. Each test first calls walkPast to
 * reach a known x and stand on the ground, so it does not depend on where the test before it
 * stopped.
 */
package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Moving in the task area's first room (280 wide, ground top y 60, a ledge at x 40..79, y 140; y grows upward). */
public class MoveTest {
	private static GameRun game;
	private static Object player;

	@BeforeClass
	public static void intoTheTaskArea() throws Exception {
		game = GameRun.get();
		game.intoTaskArea();
		player = game.staticField("dalvizo.GameWorld", "player");
	}

	private static int get(String name) throws Exception {
		return ((Integer) GameRun.field(player, name)).intValue();
	}

	private static boolean hanging() throws Exception {
		// The code reads index 9 of the player's flags as the hanging state, and the ledge test
		// waits on it.
		return ((boolean[]) GameRun.field(player, "flags"))[9];
	}

	/** Walks with 4 or 6 until x has passed the mark, then waits for the player to stand. */
	private static void walkPast(int key, int x) throws Exception {
		game.key(key, true);
		// For '6' this waits while x is still below the mark; for any other key it waits while x
		// is still above it. There are at most 100 polls of 20 ms, so a blocked walk ends after
		// about two seconds.
		for (int i = 0; i < 100 && (key == '6' ? get("x") < x : get("x") > x); i++)
			Thread.sleep(20);
		game.key(key, false);
		// Waits up to 50 polls of 50 ms for y to return to the ground top (60). The extra 300 ms
		// then lets the player come to a stand.
		for (int i = 0; i < 50 && get("y") != 60; i++)
			Thread.sleep(50);
		Thread.sleep(300);
	}

	/** The highest y reached within the time. */
	private static int peak(int millis) throws Exception {
		int top = get("y");
		// Samples y every 20 ms until the deadline. top starts at the current y, so a jump that
		// never rises still returns a value.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			top = Math.max(top, get("y"));
		return top;
	}

	@Test
	public void theCameraFollowsButStaysInsideTheRoom() throws Exception {
		walkPast('6', 210);
		int[] camera = ((int[][]) GameRun.field(game.state(), "cameraOffset"))[0];
		// With the room 280 wide, the clamped offset is 280 - 240 = 40, since the view is 240
		// wide.
		assertEquals("right edge: mapWidth - 240", 280 - 240, camera[0]);
		walkPast('4', 60);
		assertEquals("left edge", 0, camera[0]);
	}

	@Test
	public void aQuickDoubleTapDashes() throws Exception {
		walkPast('6', 120);
		game.tap('4');
		game.tap('4');
		boolean dashed = false;
		for (int i = 0; i < 20 && !dashed; i++, Thread.sleep(20))
			dashed = ((byte[]) GameRun.field(player, "directionBytes"))[0] == 18;
		assertTrue("dash action", dashed);
	}

	@Test
	public void twoJumpsInTheAirRiseHigherThanOne() throws Exception {
		walkPast('6', 150);
		game.hold('2', 100);
		int single = peak(1500);
		game.hold('2', 100);
		game.hold('2', 100);
		// The second jump is pressed while still in the air, and its peak must clear the single
		// jump's peak by more than 30.
		assertTrue("double jump", peak(2000) > single + 30);
	}

	@Test
	public void oneAndThreeJumpDiagonally() throws Exception {
		walkPast('6', 150);
		int x = get("x");
		game.hold('3', 100);
		assertTrue("up", get("y") > 60);
		assertTrue("right", get("x") > x);
		// Waiting 1500 ms lets the first jump land before x is read again for the left jump.
		Thread.sleep(1500);
		x = get("x");
		game.hold('1', 100);
		assertTrue("up", get("y") > 60);
		assertTrue("left", get("x") < x);
		Thread.sleep(1500);
	}

	@Test
	public void theFallingPlayerHangsFromTheLedgeAndEightDrops() throws Exception {
		// Stopping just past x 60 puts the player under the ledge at x 40..79, so the jump can
		// catch it while falling.
		walkPast('4', 60);
		game.hold('2', 100);
		for (int i = 0; i < 40 && !hanging(); i++)
			Thread.sleep(50);
		assertTrue("hangs", hanging());
		int y = get("y");
		Thread.sleep(500);
		assertEquals("holds on", y, get("y"));
		game.press('8');
		assertTrue("lets go", !hanging());
		Thread.sleep(1000);
		assertEquals("down on the ground", 60, get("y"));
	}
}
