/*
 * A MIDlet whose startApp, pauseApp and destroyApp bodies are empty, so its only effect is filling
 * the shared static palNum.
 */
package dalvizo;

import javax.microedition.midlet.MIDlet;

// ==============================================
// 类名：GMidlet
// 描述：游戏入口类，读取palnum应用属性
// ==============================================
public class GMidlet extends MIDlet
{
	public static String palNum = null;

	public GMidlet()
	{
		// Set in the constructor, so it is ready before startApp; it stays null if the descriptor
		// lacks the property.
		palNum = getAppProperty("palnum");
	}

	public void startApp()
	{

	}

	public void pauseApp()
	{

	}

	public void destroyApp(boolean flag)
	{

	}

	
}
