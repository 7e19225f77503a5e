package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The travelling merchant (NPC 60): she greets the player in the star-1 task's area (stage 2) and sells at twice the village's price. */
public class MerchantTest {
	@Test
	public void theTravellingMerchantGreetsInStageTwoAndSellsAtDoublePrice() throws Exception {
		GameRun game = GameRun.get();
		game.newGame();
		assertTrue("the chief's dialogue", game.waitFor(7, 40, 60));
		// The tutorial (training task, emergency task, technician) takes long and is tested
		// elsewhere: leave what finishing it leaves. Both tasks cleared and marked, star level 1
		// open (openStarLevels[1]), the technician's step done (screenShake 3), no tutorial phase.
		Object s = game.state();
		byte[] keys = (byte[]) GameRun.field(s, "openStarLevels");
		keys[0] = keys[1] = 1;
		int[][][] emergency = (int[][][]) GameRun.field(s, "enemyBehaviors");
		emergency[0][0][0] = emergency[1][0][0] = 1;
		GameRun.setInt(s, "screenShake", 3);
		int[] vars = (int[]) GameRun.field(s, "gameVars");
		vars[43] = vars[41] = 0;

		// the chief's words, then his board: star level 1 is open, its task goes to stage 2
		for (int i = 0; i < 10 && game.sub() == 40; i++)
			game.press(GameRun.FIRE);
		assertEquals("the chief's board", 19, game.sub());
		game.press(GameRun.DOWN);
		assertEquals("star level 1", 0, game.cursor()[0]);
		for (int i = 0; i < 12 && game.intField("stageIndex") == 0; i++)
			game.press(GameRun.FIRE);
		// on arrival the travelling merchant calls out her hint about the area
		assertTrue("the merchant's hint", game.waitFor(7, 40, 30));
		assertEquals(2, game.intField("stageIndex"));
		assertEquals(60, game.intField("activeNpcIndex"));
		assertSame("her words on stage 2", ((String[][][][]) GameRun.field(s, "storyText"))[2][1], GameRun.field(s, "objectiveText"));
		game.press(GameRun.FIRE);
		assertTrue(game.waitFor(7, 18, 5));

		// she stands in the area's camp (room 0): talking to her opens her shop
		Object player = game.staticField("dalvizo.GameWorld", "player");
		for (int i = 0; i < 40 && ((Integer) GameRun.field(player, "x")).intValue() > 90; i++)
			game.hold(GameRun.LEFT, 100);
		for (int i = 0; i < 8 && game.sub() != 32; i++)
			game.press(GameRun.FIRE);
		assertEquals("her shop", 32, game.sub());
		int money = ((int[]) GameRun.field(player, "money"))[0];
		game.press(GameRun.DOWN); // past the strength card
		game.press(GameRun.FIRE); // the potion, 50 in the village
		game.press(GameRun.FIRE); // one
		assertEquals("twice the price", money - 100, ((int[]) GameRun.field(player, "money"))[0]);
	}
}
