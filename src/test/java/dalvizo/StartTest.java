package dalvizo;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void logoAndSoundQuestionLeadToTheMainMenuWhoseCursorMoves() throws Exception {
		GameRun game = GameRun.get();
		assertTrue("sound question", game.waitFor(21, -1, 20));
		game.press(GameRun.FIRE);
		assertTrue("main menu", game.waitFor(4, 0, 60));
		int[] cursor = menuCursor(game);
		int before = cursor[2];
		game.press(GameRun.DOWN);
		assertNotEquals(before, menuCursor(game)[2]);
	}

	static int[] menuCursor(GameRun game) throws Exception {
		Object s = game.state();
		int skill = ((Integer) GameRun.field(s, "selectedSkill")).intValue();
		int level = ((int[]) GameRun.field(s, "skillLevels"))[skill];
		return ((int[][][]) GameRun.field(s, "skillCooldownTable"))[skill][level];
	}
}
