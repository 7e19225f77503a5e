/*
 * Each test reaches the main menu (screen 4, sub-screen 0) from wherever the shared game stands.
 * It picks an entry by its label id, checks the sub-screen that opens, then expects the right soft
 * key to bring back the menu.
 */
package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's settings, help and about entries, chosen with the keys from the running game. */
public class MainMenuTest {
	@Test
	public void settingsChangeTheMusicVolume() throws Exception {
		GameRun game = GameRun.get();
		game.mainMenu();
		game.choose(6);
		assertTrue(game.waitFor(4, 2, 5));
		int before = volume(game);
		// The step always stays in range: below 4 it goes up, else down, so 2 becomes 3 and 4
		// becomes 3.
		game.press(before < 4 ? GameRun.RIGHT : GameRun.LEFT);
		assertEquals(before < 4 ? before + 1 : before - 1, volume(game));
		game.press(GameRun.RIGHT_SOFT);
		assertTrue(game.waitFor(4, 0, 5));
	}

	@Test
	public void helpScrollsItsTextAndReturns() throws Exception {
		GameRun game = GameRun.get();
		game.mainMenu();
		game.choose(2);
		assertTrue(game.waitFor(4, 3, 5));
		// Game variable 24 is the help text's top line, which DOWN must raise.
		int top = game.var(24);
		game.press(GameRun.DOWN);
		assertTrue(game.var(24) > top);
		game.press(GameRun.RIGHT_SOFT);
		assertTrue(game.waitFor(4, 0, 5));
	}

	@Test
	public void aboutShowsAndReturns() throws Exception {
		GameRun game = GameRun.get();
		game.mainMenu();
		game.choose(3);
		assertTrue(game.waitFor(4, 4, 5));
		game.press(GameRun.RIGHT_SOFT);
		assertTrue(game.waitFor(4, 0, 5));
	}

	@Test
	public void webLinkAsksFirstAndBackReturns() throws Exception {
		GameRun game = GameRun.get();
		game.mainMenu();
		game.choose(35);
		assertTrue(game.waitFor(4, 44, 5));
		game.press(GameRun.RIGHT_SOFT);
		assertTrue(game.waitFor(4, 0, 5));
	}

	private static int volume(GameRun game) throws Exception {
		// Entry [0][1] of game.Util's static soundTable, which the settings' left and right keys
		// change.
		return ((byte[][]) game.staticField("game.Util", "soundTable"))[0][1];
	}
}
