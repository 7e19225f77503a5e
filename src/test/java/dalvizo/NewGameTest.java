package dalvizo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void startWithNoSavePlaysTheIntroThenLoadsThePlayerIntoTheVillage() throws Exception {
		GameRun game = GameRun.get();
		game.mainMenu();
		game.choose(0);
		assertTrue("intro story", game.waitFor(13, -1, 5));
		game.press('0');
		assertTrue("play", game.waitFor(7, -1, 60));
		assertNotNull(game.staticField("dalvizo.GameWorld", "player"));
		assertTrue("the village", ((Integer) GameRun.field(game.state(), "stageIndex")).intValue() == 0);
	}
}
