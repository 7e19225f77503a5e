package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Status effects in the first task's area, one game in name order: room 0 has burning ground
 * against its left wall (x 0..19), room 1 enemies of kind 9, whose touch may paralyse.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusTest {
	private static GameRun game;
	private static Object player;
	private static int[] hp;

	@BeforeClass
	public static void intoTheTaskArea() throws Exception {
		game = GameRun.get();
		game.intoTaskArea();
		player = game.staticField("dalvizo.GameWorld", "player");
		hp = (int[]) GameRun.field(player, "hp");
	}

	private static boolean burning() throws Exception {
		return ((boolean[]) GameRun.field(player, "flags"))[11];
	}

	private static int get(String name) throws Exception {
		return ((Integer) GameRun.field(player, name)).intValue();
	}

	/** Walks with the key until x passes the mark (or 10 seconds), then waits a second. */
	private static void walkPast(int key, int x) throws Exception {
		game.key(key, true);
		for (int i = 0; i < 200 && (key == '6' ? get("x") < x : get("x") > x); i++)
			Thread.sleep(50);
		game.key(key, false);
		Thread.sleep(1000);
	}

	/** Walks out to the room (0 left, 1 right), past the tutorial's page on the target that room 1 shows once. */
	private static void toRoom(int room) throws Exception {
		for (int i = 0; i < 5 && game.intField("mapLayer") != room; i++) {
			game.hold(room == 1 ? GameRun.RIGHT : GameRun.LEFT, 1500);
			// the tutorial step that shows the page once a target is found
			for (int j = 0; j < 200 && room == 1 && game.var(41) == 5; j++)
				Thread.sleep(100);
			if (game.sub() == 41)
				game.press(GameRun.FIRE);
			game.waitFor(7, 18, 10);
		}
		assertEquals("room, screen " + game.screen() + "/" + game.sub() + " step " + game.var(41), room, game.intField("mapLayer"));
	}

	@Test
	public void burningGroundHurtsThePlayerStandingOnItUntilHeStepsOff() throws Exception {
		walkPast('4', 19);
		assertTrue("burning", burning());
		// 3 a frame, while standing (the regeneration before it heals it back, so it stays 3 short)
		assertTrue("hurt: " + hp[0], hp[0] < hp[1]);
		walkPast('6', 60);
		assertFalse("off the burning ground", burning());
		Thread.sleep(500);
		assertEquals("healed again", hp[1], hp[0]);
	}

	@Test
	public void hitPointsRegenerateOnlyWhileThePlayerStandsIdle() throws Exception {
		game.key('6', true);
		Thread.sleep(300);
		hp[0] = hp[1] - 100; // hurt by reflection
		Thread.sleep(500);
		assertEquals("walking", 2, ((byte[]) GameRun.field(player, "directionBytes"))[0]);
		assertEquals("no regeneration on the move", hp[1] - 100, hp[0]);
		game.key('6', false);
		for (int i = 0; i < 60 && hp[0] < hp[1]; i++)
			Thread.sleep(50);
		assertEquals("back to full standing", hp[1], hp[0]);
	}

	@Test
	public void kindNinesTouchParalysesAtHalfSpeedUntilItWearsOff() throws Exception {
		int[] stats = (int[]) GameRun.field(player, "stats");
		int[] speed = (int[]) GameRun.field(player, "velocity");
		toRoom(1);
		java.lang.reflect.Method place = Class.forName("game.Animation", true, player.getClass().getClassLoader())
				.getMethod("placeUnit", Class.forName("game.Unit", true, player.getClass().getClassLoader()), int.class, int.class, int.class);
		for (int i = 0; i < 40 && stats[5] == 0; i++) {
			// A kind 9 spawns at random: out and in again until one does. It is brought onto the
			// player by reflection (the flying enemies come down to him slowly), and hit points are
			// topped up (a touch paralyses 3 times in 10).
			Object nine = null;
			for (Object a : (Object[]) game.staticField("dalvizo.GameWorld", "actors"))
				if (a != null && ((Integer) GameRun.field(a, "unitType")).intValue() == 9)
					nine = a;
			if (nine == null) {
				toRoom(0);
				toRoom(1);
				continue;
			}
			hp[0] = hp[1];
			place.invoke(null, nine, get("x"), get("y"), 0);
			Thread.sleep(400);
		}
		assertEquals("paralysed", 1, stats[5]);
		int[] counters = (int[]) GameRun.field(player, "counters");
		assertTrue("for a while: " + counters[16], counters[16] > 0);
		// off to the quiet room 0, walking at half the top speed
		game.key(GameRun.LEFT, true);
		Thread.sleep(300);
		assertEquals("half the top speed", 4, speed[1]);
		for (int i = 0; i < 60 && game.intField("mapLayer") != 0; i++)
			Thread.sleep(50);
		game.key(GameRun.LEFT, false);
		toRoom(0);
		for (int i = 0; i < 200 && stats[5] != 0; i++)
			Thread.sleep(50);
		assertEquals("worn off", 0, stats[5]);
		game.key(GameRun.LEFT, true);
		Thread.sleep(300);
		game.key(GameRun.LEFT, false);
		assertEquals("full speed again", 8, speed[1]);
	}

	@Test
	public void necklaceOfTheFireproofSetKeepsTheBurningGroundHarmless() throws Exception {
		// Necklace 201 put on by reflection: earning one and equipping it in the village takes
		// long. Its set bonus counts from the next room loaded.
		((short[][]) GameRun.field(player, "equippedGear"))[2][0] = 201;
		toRoom(1);
		toRoom(0);
		assertEquals("immune", 100, ((int[]) GameRun.field(player, "itemCounts"))[3]);
		walkPast('4', 19);
		for (int i = 0; i < 100 && hp[0] < hp[1]; i++)
			Thread.sleep(50);
		assertFalse("not burning", burning());
		assertEquals("unhurt", hp[1], hp[0]);
	}
}
