/*
 * Checks in play that key 0 opens the area map (sub-screen 16) and that the right soft key returns
 * to play (18).
 */
package dalvizo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AreaMapTest {
	@Test
	public void keyZeroOpensTheAreaMapAndBackReturnsToPlay() throws Exception {
		GameRun game = GameRun.get();
		game.intoTaskArea();
		assertTrue(game.waitFor(7, 18, 5));
		game.press('0');
		assertTrue("area map", game.waitFor(7, 16, 5));
		game.press(GameRun.RIGHT_SOFT);
		assertTrue("back to play", game.waitFor(7, 18, 5));
	}
}
