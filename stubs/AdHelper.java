/**
 * Stand-in for the phone's ad service, which is not rebuilt here. The ad screen (state 56) hands it the
 * pointer events and tells it when the canvas is hidden; it only records them, so the game's code runs.
 */
public final class AdHelper {

	static boolean active;
	static int lastX;
	static int lastY;
	static boolean pressed;
	static boolean released;

	static void pointerPressed(int x, int y)
	{
		lastX = x;
		lastY = y;
		pressed = true;
	}

	static void pointerDragged(int x, int y)
	{
		lastX = x;
		lastY = y;
	}

	static void pointerReleased(int x, int y)
	{
		lastX = x;
		lastY = y;
		pressed = false;
		released = true;
	}

	static void setActive(boolean value)
	{
		active = value;
	}
}
