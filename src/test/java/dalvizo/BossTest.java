package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The training area's boss flees to the other room of its route; the emergency task's scripted
 * lessons end on its boss near; the last task done shows the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one game: each test goes on from where the one before left it
public class BossTest {
	@Test
	public void a_theBossWaitingLongInThePlayersRoomFleesToTheOtherRoomOfItsRoute() throws Exception {
		GameRun game = GameRun.get();
		game.intoTaskArea();
		game.intoRoomOne();
		Object boss = ((Object[]) game.staticField("dalvizo.GameWorld", "actors"))[0];
		assertEquals("boss kind", 13, ((Integer) GameRun.field(boss, "unitType")).intValue());
		int[] slots = (int[]) GameRun.field(boss, "slots");
		game.toBossRoom(boss);
		int room = game.intField("mapLayer");
		assertEquals("in the boss's room", slots[7], room);
		// its battle music (track 4 or 5) plays on: started once, not made anew each frame
		int track = ((int[][]) GameRun.field(game.state(), "soundQueue"))[0][0];
		Player music = (Player) ((Object[]) GameRun.field(game.state(), "soundPlayers"))[track];
		Thread.sleep(1000);
		assertTrue("battle music: " + track, track == 4 || track == 5);
		assertSame(music, ((Object[]) GameRun.field(game.state(), "soundPlayers"))[track]);
		assertEquals(Player.STARTED, music.getState());
		short[] wait = (short[]) GameRun.field(boss, "itemIds");
		// it waits 2250 ticks (some three minutes) in the player's room before it flees: shortened
		wait[2] = 2249;
		for (int i = 0; i < 50 && slots[7] == room; i++)
			Thread.sleep(100);
		assertEquals("fled to the other room of its route, 1 or 2", 3 - room, slots[7]);
		// at that room's spot of the stage's route (tile x, +-100 px)
		int spot = ((int[][][]) GameRun.field(game.state(), "itemRecipes"))[3][2][(slots[7] - 1) * 2] * 20;
		int x = ((Integer) GameRun.field(boss, "x")).intValue();
		assertTrue("at its spot: " + x, Math.abs(x - spot) <= 100);
		assertEquals("out of sight here", 0, game.var(80));
	}

	@Test
	public void b_theEmergencyTasksLessonsShowTheirPagesTheLastOnItsBossNear() throws Exception {
		GameRun game = GameRun.get();
		if (game.screen() != 7)
			game.intoTaskArea();
		// The training task's fight is FightTest's: here it ends as its end does (its task
		// cleared), its tutorial phase cleared for the way back; the village sets the emergency
		// task's phase on arrival.
		((int[][][]) GameRun.field(game.state(), "enemyBehaviors"))[0][0][0] = 1;
		int[] vars = (int[]) GameRun.field(game.state(), "gameVars");
		vars[41] = 0;
		vars[43] = 0;
		game.press(GameRun.LEFT_SOFT);
		assertTrue(game.waitFor(4, 1, 5));
		game.choose(5); // back to the village
		assertTrue(game.waitFor(7, 18, 60));
		assertEquals("the emergency task's phase", 2, game.var(43));
		Object player = game.staticField("dalvizo.GameWorld", "player");
		for (int i = 0; i < 60 && ((Integer) GameRun.field(player, "x")).intValue() < 430; i++)
			game.hold(GameRun.RIGHT, 100);
		// the chief's words, his board, the task; in its area the phase's first page, with a new bow
		for (int i = 0; i < 20 && !(game.intField("stageIndex") == 1 && game.sub() == 41); i++)
			game.press(GameRun.FIRE);
		assertEquals("the emergency task's area", 1, game.intField("stageIndex"));
		assertEquals("the bow", 8, ((short[][]) GameRun.field(player, "equippedGear"))[0][0]);
		for (int i = 0; i < 10 && game.sub() == 41; i++)
			game.press(GameRun.FIRE);
		assertTrue(game.waitFor(7, 18, 5));
		game.hold(GameRun.RIGHT, 4000);
		assertTrue("the page on the next room", game.waitFor(7, 41, 20));
		assertEquals("exits closed until the map is seen", 0, game.var(44));
		for (int i = 0; i < 10 && game.sub() == 41; i++)
			game.press(GameRun.FIRE);
		game.press('0');
		assertTrue("the map", game.waitFor(7, 16, 5));
		game.press(GameRun.RIGHT_SOFT);
		assertTrue(game.waitFor(7, 18, 5));
		assertEquals("exits open", 1, game.var(44));
		Object boss = ((Object[]) game.staticField("dalvizo.GameWorld", "actors"))[0];
		if (((int[]) GameRun.field(boss, "slots"))[7] == 2) {
			// in its other room: the player is put at this one's right end (see the first test)
			GameRun.setInt(player, "x", game.intField("mapWidth") - 30);
			game.hold(GameRun.RIGHT, 1000);
		}
		// the boss comes near
		assertTrue("the page on the boss", game.waitFor(7, 41, 30));
		assertEquals(6, game.var(41));
		for (int i = 0; i < 10 && game.sub() == 41; i++)
			game.press(GameRun.FIRE);
	}

	@Test
	public void c_clearingTheLastTaskShowsTheEndingThenTheVillage() throws Exception {
		GameRun game = GameRun.get();
		if (game.screen() != 7)
			game.intoTaskArea();
		// Every task but the last (star level 8's) is marked done by reflection, as their ends do:
		// the tutorial's phases (vars 41, 43, screenShake), the emergency tasks 0..8 and star
		// levels 1..7 (cleared flags), the star levels opened (openStarLevels). Playing the sixteen
		// tasks takes far too long.
		int[] vars = (int[]) GameRun.field(game.state(), "gameVars");
		vars[41] = 0;
		vars[43] = 0;
		GameRun.setInt(game.state(), "screenShake", 3);
		byte[] open = (byte[]) GameRun.field(game.state(), "openStarLevels");
		int[][][] star = (int[][][]) GameRun.field(game.state(), "frameTables");
		int[][][] emergency = (int[][][]) GameRun.field(game.state(), "enemyBehaviors");
		for (int tier = 0; tier <= 8; tier++) {
			open[tier] = 1;
			emergency[tier][0][0] = 1;
			if (tier < 7)
				star[tier][0][0] = 1;
		}
		game.press(GameRun.LEFT_SOFT);
		assertTrue(game.waitFor(4, 1, 5));
		game.choose(5); // back to the village
		assertTrue(game.waitFor(7, 18, 60));
		assertEquals(0, game.intField("stageIndex"));
		// the chief's board, at his place
		Object player = game.staticField("dalvizo.GameWorld", "player");
		for (int i = 0; i < 60 && ((Integer) GameRun.field(player, "x")).intValue() < 430; i++)
			game.hold(GameRun.RIGHT, 100);
		for (int i = 0; i < 8 && game.sub() != 19; i++)
			game.press(GameRun.FIRE);
		assertEquals("the chief's board", 19, game.sub());
		for (int i = 0; i < 10 && game.cursor()[0] != 7; i++)
			game.press(GameRun.DOWN);
		assertEquals("star level 8", 7, game.cursor()[0]);
		for (int i = 0; i < 10 && game.intField("stageIndex") == 0; i++)
			game.press(GameRun.FIRE);
		assertTrue("sets out", game.waitFor(7, 18, 30) && game.intField("stageIndex") == 1);
		game.hold(GameRun.RIGHT, 4000);
		assertTrue(game.waitFor(7, 18, 20));
		assertEquals("the enemies' room", 1, game.intField("mapLayer"));
		// the goal met by reflection but for the last kill, whose kind room 1 still spawns
		int[] goal = (int[]) GameRun.field(game.state(), "taskTargets");
		int stride = game.intField("maxWeaponLevel");
		for (int i = stride; i < goal.length; i += stride)
			goal[i + 3] = goal[i + 1];
		goal[3] = goal[1] - 1;
		FightTest.shootUntil(game, goal, 0, goal[1]);
		assertTrue("the reward", game.waitFor(7, 38, 10));
		for (int i = 0; i < 10 && game.screen() != 15; i++)
			game.press(GameRun.FIRE);
		assertEquals("the ending", 15, game.screen());
		assertEquals("its pages (sequence 1)", 1, game.var(70));
		assertTrue("then the village", game.waitFor(7, 18, 120) && game.intField("stageIndex") == 0);
		assertEquals("seen, and saved so", 1, game.var(73));
	}
}
