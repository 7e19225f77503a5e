/*
 * Picks the main menu's exit entry (label 7), answers its question (4/47) with the right soft key,
 * then leaves the closing screen (4/48).
 */
package dalvizo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksThenShowsTheClosingScreenAndEndsTheGame() throws Exception {
		GameRun game = GameRun.get();
		game.mainMenu();
		game.choose(7);
		assertTrue("exit question", game.waitFor(4, 47, 5));
		game.press(GameRun.RIGHT_SOFT);
		assertTrue("closing screen", game.waitFor(4, 48, 5));
		game.press(GameRun.RIGHT_SOFT);
		// exitRequested is read as a static field of GameCanvas.
		assertTrue("the loop ends", ((Boolean) game.staticField("dalvizo.GameCanvas", "exitRequested")).booleanValue());
	}
}
