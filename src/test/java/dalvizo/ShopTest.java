package dalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The merchant's shop, the technician, selling and changing equipment, at the merchant's and at home, in one game played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	static GameRun game;
	static Object player;

	static int money() throws Exception {
		return ((int[]) GameRun.field(player, "money"))[0];
	}

	static int x() throws Exception {
		return ((Integer) GameRun.field(player, "x")).intValue();
	}

	/** The player's attack (counters 0 + 1), defence (2 + 3), ... as computeStats writes them. */
	static int[] stats() throws Exception {
		Field f = Class.forName("game.Animation", true, player.getClass().getClassLoader()).getDeclaredField("counters");
		f.setAccessible(true);
		return (int[]) f.get(player);
	}

	/** Walks to the NPC standing at x and talks to it until the sub-screen opens. */
	static void talkTo(int x, int sub) throws Exception {
		for (int i = 0; i < 60 && x() > x; i++)
			game.hold(GameRun.LEFT, 100);
		for (int i = 0; i < 60 && x() < x; i++)
			game.hold(GameRun.RIGHT, 100);
		for (int i = 0; i < 8 && game.sub() != sub; i++)
			game.press(GameRun.FIRE);
		assertEquals(sub, game.sub());
	}

	/** Leaves the technician, buys one of each item at the merchant's and talks to the technician again. */
	static void buy(int... ids) throws Exception {
		for (int i = 0; i < 5 && game.sub() != 18; i++)
			game.press(GameRun.RIGHT_SOFT);
		talkTo(210, 32);
		for (int id : ids) {
			int[] shop = (int[]) GameRun.field(game.state(), "shopGoods");
			for (int i = 0; i < 8 && shop[game.cursor()[2] * 2] != id; i++)
				game.press(GameRun.DOWN);
			game.press(GameRun.FIRE);
			game.press(GameRun.FIRE); // one
			game.press(GameRun.FIRE);
		}
		game.press(GameRun.RIGHT_SOFT);
		assertTrue(game.waitFor(7, 18, 5));
		talkTo(100, 33);
	}

	/** Closes the technician's message and goes back to its menu (33), which saves. */
	static void back() throws Exception {
		for (int i = 0; i < 4 && game.sub() != 33; i++)
			game.press(GameRun.RIGHT_SOFT);
		assertEquals(33, game.sub());
	}

	@Test
	public void a_changingEquipmentBeforeATaskSwapsTheBow() throws Exception {
		game = GameRun.get();
		game.mainMenu();
		game.choose(0);
		game.press('0');
		assertTrue(game.waitFor(7, 18, 60));
		player = game.staticField("dalvizo.GameWorld", "player");
		short[] gear = (short[]) GameRun.field(game.state(), "gearBag");
		gear[0] = 5; // a spare bow in the equipment bag, as a drop would give
		gear[1] = 1;
		for (int i = 0; i < 12 && game.sub() != 27; i++)
			game.press(GameRun.FIRE);
		game.press(GameRun.FIRE); // set out? yes
		game.press(GameRun.FIRE); // change equipment first? (no)
		game.press(GameRun.LEFT); // yes
		game.press(GameRun.FIRE);
		// the spare bow's two sockets as the list shows them: the first enchanted, the second
		// empty, which draws the empty icon and no enchant name ("无") to its right
		short[] shown = (short[]) GameRun.field(game.state(), "gearChoices");
		shown[3] = 101;
		Thread.sleep(300);
		int panel = game.pixel(150, 192);
		for (int x = 91; x < 111; x++)
			for (int y = 185; y < 201; y++)
				assertEquals("no text beside the empty socket", panel, game.pixel(x, y));
		shown[3] = 0;
		game.press(GameRun.FIRE); // the spare bow, "是否更换?" yes
		game.press(GameRun.FIRE);
		short[] bow = ((short[][]) GameRun.field(player, "equippedGear"))[0];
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
		int[] vars = (int[]) GameRun.field(game.state(), "gameVars");
		vars[43] = 0;
		game.press(GameRun.LEFT_SOFT);
		assertTrue(game.waitFor(4, 1, 5));
		game.choose(5); // back to the village
		assertTrue(game.waitFor(7, 18, 30));
		assertEquals(0, game.intField("stageIndex"));
		((int[]) GameRun.field(game.state(), "gameVars"))[43] = 0;
		talkTo(215, 32);
		int before = money(), potions = game.count(41);
		game.press(GameRun.DOWN); // past the strength card
		game.press(GameRun.FIRE); // the potion, 50
		game.press(GameRun.FIRE); // one
		assertEquals(before - 50, money());
		assertEquals(potions + 1, game.count(41));
		game.press(GameRun.FIRE);
	}

	@Test
	public void c_tooLittleMoneyRefuses() throws Exception {
		int[] money = (int[]) GameRun.field(player, "money");
		int kept = money[0];
		money[0] = 20;
		game.press(GameRun.FIRE);
		assertEquals("too little money", 1, game.intField("popupState"));
		assertEquals("no quantity step", 0, ((int[]) GameRun.field(game.state(), "tabDepths"))[0]);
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
		short[] bow = ((short[][]) GameRun.field(player, "equippedGear"))[0];
		int before = money(), level = bow[2];
		game.press(GameRun.FIRE);
		assertEquals(level + 1, bow[2]);
		assertEquals(before - 200, money());
		assertEquals("the material is used", 0, game.count(110));
	}

	@Test
	public void e_theBowEvolvesAtLevel10() throws Exception {
		buy(110);
		game.choose(29); // weapon processing
		assertTrue(game.waitFor(7, 34, 5));
		short[] bow = ((short[][]) GameRun.field(player, "equippedGear"))[0];
		bow[2] = 10; // the nine more level-ups to 10, each as d_'s, would take nine trips to the merchant
		int before = money(), kind = bow[0];
		game.press(GameRun.FIRE);
		assertEquals("the next bow", kind + 1, bow[0]);
		assertEquals(0, bow[2]);
		assertEquals(before - 200, money());
		assertEquals(0, game.count(110));
		back();
		assertEquals("its attack", 800, stats()[0]);
	}

	@Test
	public void f_theNecklaceIsUpgraded() throws Exception {
		buy(115);
		game.choose(30);
		assertTrue(game.waitFor(7, 35, 5));
		short[] necklace = ((short[][]) GameRun.field(player, "equippedGear"))[2];
		int before = money(), level = necklace[2], defence = stats()[2];
		game.press(GameRun.FIRE);
		assertEquals(level + 1, necklace[2]);
		assertEquals(before - 200, money());
		assertEquals(0, game.count(115));
		assertEquals("2 defence a level", defence + 2, stats()[2]);
	}

	@Test
	public void g_theBowsSocketIsEnchanted() throws Exception {
		buy(125);
		// the enchant tab opens with the story (the chief's reward after the tasks sets it)
		((int[]) GameRun.field(game.state(), "gameVars"))[87] = 1;
		game.choose(29);
		assertTrue(game.waitFor(7, 34, 5));
		game.holdUntil(GameRun.RIGHT, "menuTab", 1); // the enchant tab
		short[] bow = ((short[][]) GameRun.field(player, "equippedGear"))[0];
		int before = money(), attack = stats()[1];
		// each OK again until it is taken, as the lists read keys only every other frame
		int[] depth = (int[]) GameRun.field(game.state(), "tabDepths");
		for (int i = 0; i < 3 && depth[1] < 1; i++)
			game.press(GameRun.FIRE); // the bow
		for (int i = 0; i < 3 && depth[1] < 2; i++)
			game.press(GameRun.FIRE); // its first socket, empty
		for (int i = 0; i < 3 && game.intField("popupState") != 99; i++)
			game.press(GameRun.FIRE); // attack enchant, level 1: sure?
		for (int i = 0; i < 3 && bow[3] == 0; i++)
			game.press(GameRun.FIRE); // yes
		assertEquals(1, bow[3]);
		assertEquals(before - 100, money());
		assertEquals(0, game.count(125));
		assertEquals("10% of the bow's 800", attack + 80, stats()[1]);
	}

	@Test
	public void h_theStrengthCardIsUpgraded() throws Exception {
		buy(5, 135);
		game.choose(31);
		assertTrue(game.waitFor(7, 36, 5));
		short[] bag = (short[]) GameRun.field(game.state(), "bagItems");
		int at = 0;
		while (bag[at] != 5)
			at += 3;
		int before = money(), attack = stats()[1];
		game.press(GameRun.FIRE);
		assertEquals("level 2", 2, bag[at + 2]);
		assertEquals(before - 300, money());
		assertEquals(0, game.count(135));
		back();
		assertEquals("10 attack a level", attack + 10, stats()[1]);
	}

	@Test
	public void i_sellingThroughTheMerchantsMenuPaysHalfThePrice() throws Exception {
		for (int i = 0; i < 5 && game.sub() != 18; i++)
			game.press(GameRun.RIGHT_SOFT);
		talkTo(215, 45);
		game.choose(36); // " 出售"
		assertTrue(game.waitFor(4, 46, 5));
		sellTwoPotions();
	}

	/** On a sell screen, sells two potions for half their price each; back returns to play. */
	static void sellTwoPotions() throws Exception {
		short[] bag = (short[]) GameRun.field(game.state(), "bagItems");
		for (int i = 0; i < 9 && bag[game.cursor()[2] * 3] != 41; i++)
			game.press(GameRun.RIGHT);
		int before = money(), potions = game.count(41);
		game.press(GameRun.FIRE); // the potion
		// a held arrow raises the amount every other frame: short taps until it reads two
		for (int i = 0; i < 30 && game.cursor()[0] < 2; i++)
			game.tap(GameRun.RIGHT);
		assertEquals(2, game.cursor()[0]);
		game.press(GameRun.FIRE);
		game.press(GameRun.FIRE); // yes
		assertEquals("half of 50, twice", before + 50, money());
		assertEquals(potions - 2, game.count(41));
		game.press(GameRun.RIGHT_SOFT);
		assertTrue("back returns to play", game.waitFor(7, 18, 5));
	}

	@Test
	public void j_theHomeMenuChangesTheBowForOneInTheBox() throws Exception {
		talkTo(176, 28); // object 66, the home, at x 180
		game.choose(26); // 更换装备
		assertTrue(game.waitFor(7, 30, 5));
		short[] bow = ((short[][]) GameRun.field(player, "equippedGear"))[0];
		short[] gear = (short[]) GameRun.field(game.state(), "gearBag");
		int held = gear[0], equipped = bow[0];
		game.press(GameRun.FIRE);
		game.press(GameRun.FIRE); // "是否更换?" yes
		assertEquals("the bow from the box is equipped", held, bow[0]);
		assertEquals("the old one goes to the box", equipped, gear[0]);
		game.press(GameRun.RIGHT_SOFT);
		assertTrue("back returns to play", game.waitFor(7, 18, 5));
	}

	@Test
	public void k_theHomeMenuSellsItems() throws Exception {
		talkTo(176, 28);
		game.choose(27); // 出售物品
		assertTrue(game.waitFor(7, 31, 5));
		sellTwoPotions();
	}

	@Test
	public void l_theHomeMenuSellsEquipmentForHalfItsValue() throws Exception {
		talkTo(176, 28);
		game.choose(32); // 出售装备
		assertTrue(game.waitFor(7, 37, 5));
		short[] gear = (short[]) GameRun.field(game.state(), "gearBag");
		int piece = gear[0], before = money();
		int value = ((Integer) game.state().getClass().getMethod("getItemValue", int.class).invoke(game.state(), piece)).intValue();
		game.press(GameRun.FIRE);
		assertEquals("sell it?", 1, game.intField("popupState"));
		if (game.intField("confirmChoice") != 1)
			game.press(GameRun.LEFT); // the answer before stays: to yes
		game.press(GameRun.FIRE);
		assertEquals("half its value", before + (value >> 1), money());
		assertTrue("it leaves the box", gear[1] == 0 || gear[0] != piece);
		game.press(GameRun.RIGHT_SOFT);
		assertTrue("back returns to the menu", game.waitFor(7, 28, 5));
		assertEquals(32, game.cursor()[0]);
		game.press(GameRun.RIGHT_SOFT);
		assertTrue(game.waitFor(7, 18, 5));
	}
}
