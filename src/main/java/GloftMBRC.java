/*
 * Runs the game as a MIDlet. The first startApp builds one GameCanvas, shows it and runs it on its
 * own thread, and later calls only show it again. openUrl hands links to the platform through the
 * static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMBRC extends MIDlet {

	public static GloftMBRC instance = null;
	public static GameCanvas gameScreen = null;
	private static Display display = null;

	public GloftMBRC()
	{
		System.gc();
		instance = this;
		return;
	}

	public final void startApp()
	{
		if(display == null) display = Display.getDisplay(instance);
		if(gameScreen == null) 
		{
			gameScreen = new GameCanvas();
			display.setCurrent(gameScreen);
			new Thread(gameScreen).start();
		}
		else display.setCurrent(gameScreen);
		return;
	}

	public final void pauseApp()
	{
		return;
	}

	public final void destroyApp(boolean unconditional)
	{
		if(gameScreen != null)
		{
			gameScreen = null;
		}
		notifyDestroyed();
		return;
	}

	public static void openUrl(String url)
	{
		try{
			if(url==null || url.length()<1)return;

			String hurl = url;
			// Any exception from the platform request is swallowed, so callers get no signal that
			// it failed.
			instance.platformRequest(hurl);
		}
		catch(Exception e)
		{
		}
		return;
	}
}
