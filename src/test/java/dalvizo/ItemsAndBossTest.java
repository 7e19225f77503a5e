package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;


/** Quick items, a status effect and the boss, in the first task's area (the boss test walks on, so it runs last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsAndBossTest {
	private static GameRun play() throws Exception {
		GameRun game = GameRun.get();
		if (game.screen() != 7)
			game.intoTaskArea();
		assertTrue(game.waitFor(7, 18, 5));
		return game;
	}

	private static Object player(GameRun game) throws Exception {
		return game.staticField("dalvizo.GameWorld", "player");
	}

	/** The HUD counts of potions (41) and antidotes (58): the tutorial gives ten of each on arrival. */
	private static int[] stock(GameRun game) throws Exception {
		return (int[]) GameRun.field(game.state(), "chargeLevels");
	}

	@Test
	public void antidoteOnKeyNineCuresPoison() throws Exception {
		GameRun game = play();
		int[] counts = stock(game);
		int before = counts[1];
		int[] counters = (int[]) GameRun.field(player(game), "counters");
		int[] stats = (int[]) GameRun.field(player(game), "stats");
		// poisoned by reflection: no poisoning enemy or ground in the first area
		stats[4] = 1;
		counters[15] = 1000;
		game.press('9');
		assertEquals("antidote used", before - 1, counts[1]);
		assertEquals("poison cured", 0, counters[15]);
		assertEquals(0, stats[4]);
	}

	@Test
	public void poisonWearsOffAfterHurting() throws Exception {
		GameRun game = play();
		int[] hp = (int[]) GameRun.field(player(game), "hp");
		int[] counters = (int[]) GameRun.field(player(game), "counters");
		int[] stats = (int[]) GameRun.field(player(game), "stats");
		// HP and poison set by reflection (see above)
		hp[0] = 500;
		stats[4] = 1;
		counters[15] = 12;
		for (int i = 0; i < 100 && stats[4] != 0; i++)
			Thread.sleep(50);
		assertEquals("worn off", 0, stats[4]);
		assertTrue("hurt 3 a tick: " + hp[0], hp[0] < 500);
	}

	@Test
	public void potionOnKeySevenHealsAFifthOfMaxHp() throws Exception {
		GameRun game = play();
		int[] counts = stock(game);
		int before = counts[0];
		int[] hp = (int[]) GameRun.field(player(game), "hp");
		hp[0] = 100; // hurt by reflection
		// read in the frame the potion is used: standing still also regenerates a few a frame
		game.key('7', true);
		for (int i = 0; i < 100 && counts[0] == before; i++)
			Thread.sleep(10);
		Thread.sleep(20);
		int healed = hp[0];
		game.key('7', false);
		assertEquals("potion used", before - 1, counts[0]);
		assertTrue("healed: " + healed, healed >= 100 + hp[1] / 5 && healed < 100 + hp[1] / 5 + 20);
	}

	@Test
	public void theBossIsTargetedWithItsHpBarAndBattleMusic() throws Exception {
		GameRun game = play();
		game.intoRoomOne();
		// the task's boss stands in this room, beyond the step and the room's enemies, or in the
		// next, room 2 (its route's two rooms)
		Object boss = ((Object[]) game.staticField("dalvizo.GameWorld", "actors"))[0];
		assertEquals("boss kind", 13, ((Integer) GameRun.field(boss, "unitType")).intValue());
		// The player is put in front of it by reflection: the walk there, over room 1's step, is
		// FightTest's.
		game.toBossRoom(boss);
		GameRun.setInt(player(game), "x", ((Integer) GameRun.field(boss, "x")).intValue() - 60);
		for (int i = 0; i < 40 && GameRun.field(game.state(), "currentTarget") != boss; i++)
			Thread.sleep(50);
		assertTrue("the boss is the target", GameRun.field(game.state(), "currentTarget") == boss);
		int[] hp = (int[]) GameRun.field(boss, "hp");
		assertTrue("HP bar", hp[1] > 0 && hp[0] == hp[1]);
		int track = ((int[][]) GameRun.field(game.state(), "soundQueue"))[0][0];
		assertTrue("battle music: " + track, track == 4 || track == 5);
	}
}
