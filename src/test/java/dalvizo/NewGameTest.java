/*
 * Starting a game with no save plays the intro story, and '0' goes on to play. The test then
 * checks that the player exists, the stage is the village (index 0), the sound volume is above
 * zero, and the area's music reaches STARTED.
 */
package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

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
		// its music plays, at the volume the sound question's yes set
		assertTrue("volume", ((byte[][]) game.staticField("game.Util", "soundTable"))[0][1] > 0);
		int track = ((byte[]) game.staticField("dalvizo.GameWorld", "areaMusicIndex"))[0];
		Player music = null;
		// The track's slot in soundPlayers can be null at first. The loop polls up to 50 times at
		// 100 ms until a player exists and has started.
		for (int i = 0; i < 50 && ((music = (Player) ((Object[]) GameRun.field(game.state(), "soundPlayers"))[track]) == null || music.getState() != Player.STARTED); i++)
			Thread.sleep(100);
		assertEquals("the village music started", Player.STARTED, music.getState());
	}
}
