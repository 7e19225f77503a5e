/*
 * Drives one shared GameRun through a new game's opening, asserting on screen numbers, cursor
 * values and fields read from the game. Only the first test calls newGame, and name-ascending
 * order runs it first, so the second test picks up the state it leaves behind.
 */
package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The village on a new game: the chief's dialogue, then his task board with a locked star level, and setting out to the training task's lessons. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest {
	@Test
	public void theChiefsDialogueOpensHisBoardWhereStarLevelOneIsLockedAndTheTrainingTaskSetsOut() throws Exception {
		GameRun game = GameRun.get();
		game.newGame();
		// the tutorial (phase 1) walks the player to the chief, whose dialogue opens by itself
		assertTrue("the chief's dialogue", game.waitFor(7, 40, 60));
		assertEquals(1, game.var(43));
		assertEquals(56, game.intField("activeNpcIndex"));
		game.press(GameRun.RIGHT_SOFT);
		assertEquals("back does not close it in the tutorial", 40, game.sub());
		// Capped at ten presses so a dialogue that never advances fails the next assertion instead
		// of looping forever.
		for (int i = 0; i < 10 && game.sub() == 40; i++)
			game.press(GameRun.FIRE);
		assertEquals("then his task board", 19, game.sub());
		assertEquals("on the training task", 100, game.cursor()[0]);
		game.press(GameRun.DOWN);
		assertEquals("star level 1", 0, game.cursor()[0]);
		game.press(GameRun.FIRE);
		assertEquals("is locked until its emergency task is done", 1, game.intField("popupState"));
		assertEquals(19, game.sub());
		game.press(GameRun.FIRE);
		// UP undoes the earlier DOWN, returning the cursor to the training task before the FIRE
		// presses.
		game.press(GameRun.UP);
		// FIRE is pressed until stageIndex leaves 0, at most ten times, for the same reason as
		// above.
		for (int i = 0; i < 10 && game.intField("stageIndex") == 0; i++)
			game.press(GameRun.FIRE);
		assertTrue("sets out to the task", game.waitFor(7, 41, 30) && game.intField("stageIndex") > 0);
	}

	@Test
	public void theTrainingAreasLessonsShowTheirPagesGiveTheGiftAndOpenTheExitsWhenDone() throws Exception {
		GameRun game = GameRun.get();
		assertEquals("the training task's area", 3, game.intField("stageIndex"));
		assertEquals("the lessons' pages", 41, game.sub());
		int[] counts = (int[]) GameRun.field(game.state(), "chargeLevels");
		assertEquals("potions", 10, counts[0]);
		assertEquals("antidotes", 10, counts[1]);
		assertEquals("map", 1, counts[2]);
		assertEquals("exits closed", 0, game.var(44));
		game.lessons();
		assertEquals("exits open", 1, game.var(44));
		// Holding RIGHT walks through the opened exit, and the lessons' screen must come back with
		// mapLayer at 1.
		game.hold(GameRun.RIGHT, 2500);
		assertTrue(game.waitFor(7, 41, 20));
		assertEquals("the next room", 1, game.intField("mapLayer"));
	}
}
