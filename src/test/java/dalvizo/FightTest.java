package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In the first task's area: shots kill enemies and the boss, their kills count, the reward's money and loot are paid. */
public class FightTest {
	@Test
	public void shotsKillEnemiesAndTheBossTheirKillsCountAndFinishingTheGoalsShowsTheRewardThenTheVillage() throws Exception {
		GameRun game = GameRun.get();
		game.intoTaskArea();
		// an empty slot past the fixed six, as spawnDrops leaves when a spawn point makes no unit
		// before one that does: the way to room 1 passes over it
		((Object[]) game.staticField("dalvizo.GameWorld", "actors"))[6] = null;
		GameRun.setInt(game.state(), "activeCount", 7);
		game.intoRoomOne();
		Thread.sleep(1000);
		// the enemies pick their scripts by their kind's weights: kind 5's {0, 20, 40, 20, 20}
		// give script 1 a fifth of the picks and script 0 none; out and back in brings new ones
		Object[] actors = (Object[]) game.staticField("dalvizo.GameWorld", "actors");
		boolean one = false, zero = false;
		for (int round = 0; round < 4 && !one; round++) {
			for (long end = System.currentTimeMillis() + 8000; !one && System.currentTimeMillis() < end; Thread.sleep(10))
				for (int i = 0; i < actors.length; i++)
					if (actors[i] != null && ((Integer) GameRun.field(actors[i], "unitType")).intValue() == 5
							&& ((byte[]) GameRun.field(actors[i], "pendingBytes"))[0] == 2) {
						byte script = ((byte[]) GameRun.field(actors[i], "directionBytes"))[0];
						one |= script == 1;
						zero |= script == 0;
					}
			if (!one) {
				game.hold(GameRun.LEFT, 1500);
				game.waitFor(7, 18, 10);
				game.hold(GameRun.RIGHT, 1500);
				game.waitFor(7, 18, 10);
			}
		}
		assertTrue("kind 5 picks script 1: " + one + ", and never script 0: " + !zero, one && !zero);
		// taskTargets: goal records (maxWeaponLevel long) of the target kind, count, -, kills
		int[] goal = (int[]) GameRun.field(game.state(), "taskTargets");
		shootUntil(game, goal, 0, 1);
		assertTrue("a kill of the task's kind counts", goal[3] >= 1);
		// the other kinds' goals too, here at room 1's entry, but the boss's
		Object boss = ((Object[]) game.staticField("dalvizo.GameWorld", "actors"))[0];
		int stride = game.intField("maxWeaponLevel");
		for (int at = stride; at < goal.length; at += stride)
			if (goal[at] != ((Integer) GameRun.field(boss, "unitType")).intValue())
				shootUntil(game, goal, at, goal[at + 1]);
		// the boss by shooting alone: it stands in room 1 or in room 2, its route's other room;
		// the player walks on, jumping over room 1's step, until it is near; its kill ends the task
		int[] hp = (int[]) GameRun.field(boss, "hp"), room = (int[]) GameRun.field(boss, "slots");
		Object player = game.staticField("dalvizo.GameWorld", "player");
		int money = ((int[]) GameRun.field(player, "money"))[0], potions = game.count(41);
		for (int i = 0; i < 60 && hp[0] > 0; i++) {
			if (game.sub() == 41) // a tutorial page, on kills of the task's kind
				game.press(GameRun.FIRE);
			int dx = ((Integer) GameRun.field(boss, "x")).intValue() - ((Integer) GameRun.field(player, "x")).intValue();
			if (room[7] != game.intField("mapLayer") || Math.abs(dx) > 100) {
				boolean right = room[7] > game.intField("mapLayer") || room[7] == game.intField("mapLayer") && dx > 0;
				game.hold(right ? '3' : '1', 100);
				game.hold(right ? GameRun.RIGHT : GameRun.LEFT, 600);
			}
			game.press(GameRun.FIRE);
		}
		assertTrue("the boss shot down: " + hp[0], hp[0] <= 0);
		assertTrue("the reward", game.waitFor(7, 38, 10));
		// OK on the reward screen alone: a press during the village's loading would talk there
		for (int i = 0; i < 10 && game.screen() == 7 && game.sub() == 38; i++)
			game.press(GameRun.FIRE);
		assertTrue("the village: " + game.screen() + "/" + game.sub(), game.waitFor(7, 18, 60));
		assertEquals("the village", 0, game.intField("stageIndex"));
		assertEquals("the reward's money", money + 100, ((int[]) GameRun.field(player, "money"))[0]);
		assertEquals("the reward's loot, a potion", potions + 1, game.count(41));
	}


	/** Shoots in room 1, going out and back in for new enemies, until the kills of the goal record at the index reach the number; OK also pages on past a tutorial page (41). */
	static void shootUntil(GameRun game, int[] goal, int at, int kills) throws Exception {
		for (int i = 0; i < 40 && goal[at + 3] < kills && (game.sub() == 18 || game.sub() == 41); i++) {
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
