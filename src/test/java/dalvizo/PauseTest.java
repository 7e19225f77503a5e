package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hiding and showing the game, the music of an area, and the in-game menu's way back to the village. */
public class PauseTest {
	@Test
	public void hidingPausesAndStopsTheMusicAndShowingOpensTheInGameMenu() throws Exception {
		GameRun game = GameRun.get();
		if (game.screen() != 7)
			game.intoTaskArea();
		assertTrue(game.waitFor(7, 18, 5));
		// the area's track gets its player (made even where there is no audio device to sound it)
		assertNotNull("area music", music(game, 10));
		game.canvas.getClass().getMethod("hideNotify").invoke(game.canvas);
		assertEquals(Boolean.TRUE, GameRun.field(game.state(), "paused"));
		assertNull("music stopped", music(game, 0));
		game.canvas.getClass().getMethod("showNotify").invoke(game.canvas);
		assertTrue("in-game menu", game.waitFor(4, 1, 5));
		assertEquals(Boolean.FALSE, GameRun.field(game.state(), "paused"));
		game.press(GameRun.FIRE);
		assertTrue("back to the game", game.waitFor(7, 18, 5));
		assertNotNull("music again", music(game, 10));
	}

	@Test
	public void backToTheVillageHealsFullyOnlyInsideATask() throws Exception {
		GameRun game = GameRun.get();
		if (game.screen() != 7)
			game.intoTaskArea();
		int[] hp = (int[]) GameRun.field(game.staticField("dalvizo.GameWorld", "player"), "hp");
		hp[0] = 1;
		villageEntry(game);
		assertTrue("not during the tutorial", game.waitFor(4, 1, 1));
		// the first task is the tutorial, which blocks the way back; fighting through it is impractical
		// here, so its vars are cleared as its end does
		((int[]) GameRun.field(game.state(), "gameVars"))[43] = 0;
		villageEntry(game);
		assertTrue("the village", game.waitFor(7, 18, 60) && game.intField("stageIndex") == 0);
		hp = (int[]) GameRun.field(game.staticField("dalvizo.GameWorld", "player"), "hp");
		assertEquals("full heal", hp[1], hp[0]);
	}

	private static void villageEntry(GameRun game) throws Exception {
		if (game.screen() == 7)
			game.press(GameRun.LEFT_SOFT);
		assertTrue(game.waitFor(4, 1, 5));
		for (int i = 0; i < 8 && game.cursor()[0] != 5; i++)
			game.press(GameRun.DOWN);
		game.press(GameRun.FIRE);
	}

	/** The player of the area's track, after waiting up to the given seconds for one. */
	private static Object music(GameRun game, int seconds) throws Exception {
		int track = ((byte[]) game.staticField("dalvizo.GameWorld", "areaMusicIndex"))[game.intField("stageIndex")];
		Object p = null;
		for (int i = 0; i <= seconds * 10 && (p = ((Object[]) GameRun.field(game.state(), "soundPlayers"))[track]) == null; i++)
			Thread.sleep(100);
		return p;
	}
}
