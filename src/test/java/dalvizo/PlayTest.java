/*
 * Enters the first task's area (stage 3, room 0) and presses right to check that x grows. It
 * presses up and polls for y to rise, then calls intoRoomOne and expects mapLayer 1.
 */
package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game through the tutorial's first task: the chief's dialogue, accepting, setting out, walking. */
public class PlayTest {
	@Test
	public void theFirstTaskLeadsIntoItsAreaWhereThePlayerWalksJumpsAndWalkingOffTheEdgeLoadsTheNextRoom() throws Exception {
		GameRun game = GameRun.get();
		game.intoTaskArea();
		assertEquals("the training task's area", 3, game.intField("stageIndex"));
		assertEquals(0, game.intField("mapLayer"));
		Object player = game.staticField("dalvizo.GameWorld", "player");
		int x = ((Integer) GameRun.field(player, "x")).intValue();
		game.hold(GameRun.RIGHT, 300);
		assertTrue("walks", ((Integer) GameRun.field(player, "x")).intValue() > x);
		int y = ((Integer) GameRun.field(player, "y")).intValue();
		game.hold(GameRun.UP, 100);
		boolean rose = false;
		// y may rise a frame or more after the key, so it is polled up to 20 times at 50 ms.
		for (int i = 0; i < 20 && !rose; i++, Thread.sleep(50))
			rose = ((Integer) GameRun.field(player, "y")).intValue() > y;
		assertTrue("jumps", rose);
		game.intoRoomOne();
		assertEquals("the next room", 1, game.intField("mapLayer"));
	}
}
