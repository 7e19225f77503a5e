/*
 * Entry point that creates a GameCanvas bound to this MIDlet and shows it from the constructor;
 * startApp and pauseApp do nothing.
 */
import javax.microedition.lcdui.Display;

import dalvizo.GMidlet;
import dalvizo.GameCanvas;

public class GameMIDlet extends GMidlet
{

	GameCanvas gameScreen;

	public GameMIDlet()
	{
		gameScreen = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(gameScreen);
	}

	public void startApp()
	{
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
