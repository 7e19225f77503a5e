package dalvizo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The two saves: written on the way to the main menu, read back by continue (none during the tutorial); a new game over a save asks first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one game: each test goes on from where the one before left it
public class SaveTest {
	@Test
	public void continueResumesTheMoneyItemsAndProgressSavedByGoingToTheMainMenu() throws Exception {
		GameRun game = GameRun.get();
		short[] items = saveByMainMenu(game, 12345);
		game.choose(1);
		assertTrue("play", game.waitFor(7, 18, 60));
		assertEquals(12345, money(game));
		assertArrayEquals(items, (short[]) GameRun.field(game.state(), "bagItems"));
		assertEquals("the save marker", 1, ((byte[]) GameRun.field(game.state(), "openStarLevels"))[0]);
		// the whole village, as after a room load: right past the screen's width to the chief (x 450), whose OK opens his board
		Object player = game.staticField("dalvizo.GameWorld", "player");
		for (int i = 0; i < 60 && ((Integer) GameRun.field(player, "x")).intValue() < 430; i++)
			game.hold(GameRun.RIGHT, 100);
		int x = ((Integer) GameRun.field(player, "x")).intValue();
		assertTrue("beside the chief at x " + x, x > 320);
		for (int i = 0; i < 10 && game.sub() != 19; i++)
			game.press(GameRun.FIRE);
		assertEquals("the chief's board", 19, game.sub());
		// the tutorial's board is left by taking its task: out to that task's area, past its page
		for (int i = 0; i < 30 && game.intField("stageIndex") == 0; i++)
			game.press(GameRun.FIRE);
		game.waitFor(7, 41, 30);
		for (int i = 0; i < 10 && game.sub() == 41; i++)
			game.press(GameRun.FIRE);
		assertTrue("its task taken, play in the task's area", game.waitFor(7, 18, 5) && game.intField("stageIndex") > 0);
	}

	@Test
	public void newGameOverASaveAsksFirstWithNoPreselectedAndTheCursorDrawnOnTheChoice() throws Exception {
		GameRun game = GameRun.get();
		saveByMainMenu(game, 500);
		game.choose(0);
		assertEquals("popup", 1, game.intField("popupState"));
		assertEquals("no", 0, game.intField("confirmChoice"));
		assertEquals("the cursor drawn on no", 0, cursorDrawn(game));
		game.press('6');
		assertEquals("yes", 1, game.intField("confirmChoice"));
		assertEquals("the cursor drawn on yes", 1, cursorDrawn(game));
		game.press('4');
		assertEquals("the cursor drawn on no again", 0, cursorDrawn(game));
		game.press(GameRun.FIRE);
		assertEquals("no closes the popup", 0, game.intField("popupState"));
		assertTrue(game.waitFor(4, 0, 1));
		game.press(GameRun.FIRE);
		game.press('4');
		game.press(GameRun.FIRE);
		assertTrue("yes goes on to the intro story", game.waitFor(13, -1, 5));
	}

	@Test
	public void tutorialLeftForTheMainMenuIsNotSavedSoContinueStartsANewGame() throws Exception {
		GameRun game = GameRun.get();
		if (game.screen() == 13) { // the new game begun by the test before
			game.press('0');
			assertTrue(game.waitFor(7, -1, 60));
			for (int i = 0; i < 30 && !(game.screen() == 7 && game.intField("stageIndex") == 3); i++)
				game.press(GameRun.FIRE);
			game.lessons();
		} else
			game.intoTaskArea();
		toMainMenu(game);
		game.choose(1);
		assertTrue("a new game's intro story", game.waitFor(13, -1, 5));
	}

	/** Where the yes/no cursor (the ui placeholder colour) is drawn: 1 on 是 (x 60), 0 on 否 (x 123), -1 on neither. */
	private static int cursorDrawn(GameRun game) throws Exception {
		Thread.sleep(200); // a frame drawn
		return game.pixel(70, 165) == 0xc8be96 ? 1 : game.pixel(133, 165) == 0xc8be96 ? 0 : -1;
	}

	private static int money(GameRun game) throws Exception {
		return ((int[]) GameRun.field(game.staticField("dalvizo.GameWorld", "player"), "money"))[0];
	}

	/** From play (a new game's first task if not yet playing), with the money set, to the main menu through the in-game menu; returns the items saved. */
	private static short[] saveByMainMenu(GameRun game, int money) throws Exception {
		if (game.screen() != 7)
			game.intoTaskArea();
		// The first task is the tutorial (vars[41] > 0), whose steps are not saved; fighting through it
		// here is impractical, so it ends as its last step does: tutorial vars cleared, game data saved;
		// money and an item are set too.
		int[] vars = (int[]) GameRun.field(game.state(), "gameVars");
		vars[41] = 0;
		vars[43] = 0;
		Method save = game.state().getClass().getDeclaredMethod("saveGameData");
		save.setAccessible(true);
		save.invoke(game.state());
		((int[]) GameRun.field(game.staticField("dalvizo.GameWorld", "player"), "money"))[0] = money;
		short[] items = (short[]) GameRun.field(game.state(), "bagItems");
		items[0] = 41; // three of the item the tutorial hands out
		items[1] = 3;
		items = items.clone();
		toMainMenu(game);
		return items;
	}

	/** The in-game menu's main menu entry. */
	private static void toMainMenu(GameRun game) throws Exception {
		game.press(GameRun.LEFT_SOFT);
		assertTrue("in-game menu", game.waitFor(4, 1, 5));
		for (int i = 0; i < 8 && game.cursor()[0] != 16; i++)
			game.press(GameRun.DOWN);
		game.press(GameRun.FIRE);
		assertTrue("main menu", game.waitFor(4, 0, 20));
	}
}
