package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The training area's boss flees to the other room of its route. */
public class BossTest {
	@Test
	public void theBossWaitingLongInThePlayersRoomFleesToTheOtherRoomOfItsRoute() throws Exception {
		GameRun game = GameRun.get();
		game.intoTaskArea();
		game.hold(GameRun.RIGHT, 4000);
		assertTrue("the tutorial's page on the target found", game.waitFor(7, 41, 20));
		game.press(GameRun.FIRE);
		assertTrue(game.waitFor(7, 18, 5));
		Object boss = ((Object[]) game.staticField("dalvizo.GameWorld", "actors"))[0];
		assertEquals("boss kind", 13, ((Integer) GameRun.field(boss, "bonus")).intValue());
		int[] slots = (int[]) GameRun.field(boss, "slots");
		Object player = game.staticField("dalvizo.GameWorld", "player");
		Field x = Class.forName("game.Unit", true, boss.getClass().getClassLoader()).getDeclaredField("x");
		x.setAccessible(true);
		if (slots[7] != game.intField("mapLayer")) {
			// it started in its other room, 2, beyond this one's right end; the player is put there
			// by reflection, as an enemy's touch on the way knocks the player back
			x.setInt(player, game.intField("mapWidth") - 30);
			game.hold(GameRun.RIGHT, 1000);
			assertTrue(game.waitFor(7, 18, 20));
		}
		int room = game.intField("mapLayer");
		assertEquals("in the boss's room", slots[7], room);
		short[] wait = (short[]) GameRun.field(boss, "itemIds");
		// it waits 2250 ticks (some three minutes) in the player's room before it flees: shortened
		wait[2] = 2249;
		for (int i = 0; i < 50 && slots[7] == room; i++)
			Thread.sleep(100);
		assertEquals("fled to the other room of its route, 1 or 2", 3 - room, slots[7]);
		// at that room's spot of the stage's route (tile x, +-100 px)
		int spot = ((int[][][]) GameRun.field(game.state(), "itemRecipes"))[3][2][(slots[7] - 1) * 2] * 20;
		assertTrue("at its spot: " + x.getInt(boss), Math.abs(x.getInt(boss) - spot) <= 100);
		assertEquals("out of sight here", 0, game.var(80));
	}
}
