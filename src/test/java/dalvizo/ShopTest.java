package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The merchant's shop, the technician and changing equipment, in one game played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	static GameRun game;
	static Object player;

	static int money() throws Exception {
		return ((int[]) GameRun.field(player, "money"))[0];
	}

	/** How many of an item the bag (id, count, type records) holds. */
	static int count(int id) throws Exception {
		short[] bag = (short[]) GameRun.field(game.state(), "objectiveTextUnused");
		int n = 0;
		for (int i = 0; i < bag.length; i += 3)
			if (bag[i] == id)
				n += bag[i + 1];
		return n;
	}

	static int x() throws Exception {
		return ((Integer) GameRun.field(player, "x")).intValue();
	}

	/** Walks left to the NPC standing at x and talks to it until the sub-screen opens. */
	static void talkTo(int x, int sub) throws Exception {
		for (int i = 0; i < 60 && x() > x; i++)
			game.hold(GameRun.LEFT, 100);
		for (int i = 0; i < 8 && game.sub() != sub; i++)
			game.press(GameRun.FIRE);
		assertEquals(sub, game.sub());
	}

	@Test
	public void a_changingEquipmentBeforeATaskSwapsTheBow() throws Exception {
		game = GameRun.get();
		game.mainMenu();
		game.choose(0);
		game.press('0');
		assertTrue(game.waitFor(7, 18, 60));
		player = game.staticField("dalvizo.GameWorld", "player");
		short[] gear = (short[]) GameRun.field(game.state(), "paletteIndices");
		gear[0] = 5; // a spare bow in the equipment bag, as a drop would give
		gear[1] = 1;
		for (int i = 0; i < 12 && game.sub() != 27; i++)
			game.press(GameRun.FIRE);
		game.press(GameRun.FIRE); // set out? yes
		game.press(GameRun.FIRE); // change equipment first? (no)
		game.press(GameRun.LEFT); // yes
		game.press(GameRun.FIRE);
		game.press(GameRun.FIRE); // the spare bow, "是否更换?" yes
		game.press(GameRun.FIRE);
		short[] bow = ((short[][]) GameRun.field(player, "spawnTable"))[0];
		assertEquals("the spare bow is equipped", 5, bow[0]);
		assertEquals("the old bow goes to the bag", 3, gear[0]);
		game.press(GameRun.FIRE);
		game.lessons();
		assertTrue(game.waitFor(7, 18, 20));
	}

	@Test
	public void b_buyingSpendsTheMoneyAndAddsTheItem() throws Exception {
		// The tutorial (phase vars[43] > 0) takes several tasks to play; it keeps the player from
		// going back to the village and the merchant from trading, so its phase is skipped, also
		// after the village sets it again on arrival.
		int[] vars = (int[]) GameRun.field(game.state(), "tileMetadata");
		vars[43] = 0;
		game.press(GameRun.LEFT_SOFT);
		assertTrue(game.waitFor(4, 1, 5));
		game.choose(5); // back to the village
		assertTrue(game.waitFor(7, 18, 30));
		assertEquals(0, game.intField("stageIndex"));
		((int[]) GameRun.field(game.state(), "tileMetadata"))[43] = 0;
		talkTo(215, 32);
		int before = money(), potions = count(41);
		game.press(GameRun.FIRE); // the potion, 50
		game.press(GameRun.FIRE); // one
		assertEquals(before - 50, money());
		assertEquals(potions + 1, count(41));
		game.press(GameRun.FIRE);
	}

	@Test
	public void c_tooLittleMoneyRefuses() throws Exception {
		int[] money = (int[]) GameRun.field(player, "money");
		int kept = money[0];
		money[0] = 20;
		game.press(GameRun.FIRE);
		assertEquals("too little money", 1, game.intField("weaponIndex"));
		assertEquals("no quantity step", 0, ((int[]) GameRun.field(game.state(), "skillLevels"))[0]);
		game.press(GameRun.FIRE);
		money[0] = kept;
	}

	@Test
	public void d_theTechnicianUpgradesTheBowForMoneyAndMaterial() throws Exception {
		game.press(GameRun.DOWN);
		game.press(GameRun.DOWN);
		game.press(GameRun.FIRE); // the weapon material, 100
		game.press(GameRun.FIRE);
		game.press(GameRun.FIRE);
		game.press(GameRun.RIGHT_SOFT);
		assertTrue(game.waitFor(7, 18, 5));
		talkTo(100, 33);
		game.press(GameRun.FIRE); // weapon processing
		assertTrue(game.waitFor(7, 34, 5));
		short[] bow = ((short[][]) GameRun.field(player, "spawnTable"))[0];
		int before = money(), level = bow[2];
		game.press(GameRun.FIRE);
		assertEquals(level + 1, bow[2]);
		assertEquals(before - 200, money());
		assertEquals("the material is used", 0, count(110));
	}

}
