/*
 * Sets the player to one hit point in room 1 so the enemies' touch kills him. Waits for the
 * failure notice (sub-screen 42), then presses OK until stageIndex is 0, the village.
 */
package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightDeathTest {
	@Test
	public void enemiesHurtThePlayerAndHisDeathShowsTheFailureNoticeThenOkReturnsToTheVillage() throws Exception {
		GameRun game = GameRun.get();
		game.intoTaskArea();
		game.intoRoomOne();
		// one hit point left, set by reflection: wearing down 1000 takes long
		Object player = game.staticField("dalvizo.GameWorld", "player");
		((int[]) GameRun.field(player, "hp"))[0] = 1;
		assertTrue("the enemies' touch kills, the death plays, the notice shows", game.waitFor(7, 42, 40));
		// Lets the death and the notice play on for some seconds before OK is pressed.
		Thread.sleep(4000);
		// Stops at five presses, or as soon as the village is loaded.
		for (int i = 0; i < 5 && game.intField("stageIndex") != 0; i++)
			game.press(GameRun.FIRE);
		assertTrue(game.waitFor(7, 18, 10));
		assertEquals("the village", 0, game.intField("stageIndex"));
	}
}
