/*
 * Waits for the sound question, goes on to the main menu, and checks that DOWN moves the menu
 * cursor.
 */
package dalvizo;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void logoAndSoundQuestionLeadToTheMainMenuWhoseCursorMoves() throws Exception {
		GameRun game = GameRun.get();
		assertTrue("sound question", game.waitFor(21, -1, 20));
		game.mainMenu();
		int before = game.cursor()[2];
		game.press(GameRun.DOWN);
		assertNotEquals(before, game.cursor()[2]);
	}
}
