package dalvizo;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** In play, the left soft key opens the in-game menu and the right soft key the status screen, which draws the player with his bow. */
public class InGameMenuTest {
	@Test
	public void softKeysOpenTheMenusAndReturnToPlay() throws Exception {
		GameRun game = GameRun.get();
		game.intoTaskArea();
		assertTrue(game.waitFor(7, 18, 5));
		game.press(GameRun.LEFT_SOFT);
		assertTrue("in-game menu", game.waitFor(4, 1, 5));
		game.press(GameRun.FIRE);
		assertTrue("back to the game", game.waitFor(7, 18, 5));
		// the chief's 8号弓 put on by reflection: earning it takes the whole tutorial
		((short[][]) GameRun.field(game.staticField("dalvizo.GameWorld", "player"), "equippedGear"))[0][0] = 8;
		game.press(GameRun.RIGHT_SOFT);
		assertTrue("status screen", game.waitFor(7, 39, 5) || game.waitFor(4, 39, 1));
		java.lang.reflect.Method paint = game.canvas.getClass().getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(game.canvas, Image.createImage(240, 320).getGraphics());
		game.press(GameRun.RIGHT_SOFT);
		assertTrue("back to play", game.waitFor(7, 18, 5));
	}
}
