package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In the first task's area: shots kill enemies, kills of the task's kind count, the reward's money and loot are paid. */
public class FightTest {
	@Test
	public void shotsKillEnemiesKillsOfTheTaskKindCountAndFinishingTheGoalShowsTheRewardThenTheVillage() throws Exception {
		GameRun game = GameRun.get();
		game.intoTaskArea();
		game.intoRoomOne();
		Thread.sleep(1000);
		int enemies = game.intField("activeCount");
		game.press(GameRun.FIRE);
		Thread.sleep(1000);
		assertTrue("a shot kills", game.intField("activeCount") < enemies);
		// equipmentSlots: the task's target kind, count, -, kills
		int[] goal = (int[]) GameRun.field(game.state(), "equipmentSlots");
		shootUntil(game, goal, 1);
		assertTrue("a kill of the task's kind counts", goal[3] >= 1);
		// the other goals met by reflection, the boss's among them, as it takes long; every kill
		// checks all goals, so the next kill of any kind finishes the task
		int stride = game.intField("maxWeaponLevel"); // goal records: kind, count, -, kills
		for (int i = stride; i < goal.length; i += stride)
			goal[i + 3] = goal[i + 1];
		Object player = game.staticField("dalvizo.GameWorld", "player");
		int money = ((int[]) GameRun.field(player, "money"))[0], potions = game.count(41);
		shootUntil(game, goal, goal[1] + 1);
		assertTrue("the reward", game.waitFor(7, 38, 10));
		for (int i = 0; i < 10 && game.intField("stageIndex") != 0; i++)
			game.press(GameRun.FIRE);
		assertTrue(game.waitFor(7, 18, 10));
		assertEquals("the village", 0, game.intField("stageIndex"));
		assertEquals("the reward's money", money + 100, ((int[]) GameRun.field(player, "money"))[0]);
		assertEquals("the reward's loot, a potion", potions + 1, game.count(41));
	}


	/** Shoots in room 1, going out and back in for new enemies, until the kills reach the number. */
	static void shootUntil(GameRun game, int[] goal, int kills) throws Exception {
		for (int i = 0; i < 40 && goal[3] < kills && game.sub() == 18; i++) {
			game.press(GameRun.FIRE);
			if (i % 4 == 3) {
				game.hold(GameRun.LEFT, 1500);
				game.waitFor(7, 18, 10);
				Thread.sleep(1000);
				game.hold(GameRun.RIGHT, 1500);
				game.waitFor(7, 18, 10);
				Thread.sleep(1500);
			}
		}
	}
}
