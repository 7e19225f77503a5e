package dalvizo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In play, the left soft key opens the in-game menu and the right soft key the status screen. */
public class InGameMenuTest {
	@Test
	public void softKeysOpenTheMenusAndReturnToPlay() throws Exception {
		GameRun game = GameRun.get();
		game.intoTaskArea();
		assertTrue(game.waitFor(7, 18, 5));
		game.press(GameRun.LEFT_SOFT);
		assertTrue("in-game menu", game.waitFor(4, 1, 5));
		game.press(GameRun.FIRE);
		assertTrue("back to the game", game.waitFor(7, 18, 5));
		game.press(GameRun.RIGHT_SOFT);
		assertTrue("status screen", game.waitFor(7, 39, 5) || game.waitFor(4, 39, 1));
		game.press(GameRun.RIGHT_SOFT);
		assertTrue("back to play", game.waitFor(7, 18, 5));
	}
}
