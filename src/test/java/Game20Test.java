import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// State 20, four expressions in order: pick the lanes (0 left, 1 up, 2 right, 3 down of the pad) from
// the smallest value to the largest, or the other way round when the prompt says so.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game20Test {

	static final int[] LANE_KEY = { Phone.LEFT, Phone.UP, Phone.RIGHT, Phone.DOWN };

	// Left to right, as the player reads it: no expression mixes * or / with + or -.
	static int eval(String s)
	{
		int value = 0, term = 0;
		char op = '+';
		for (int i = 0; i <= s.length(); i++)
		{
			char c = i < s.length() ? s.charAt(i) : '=';
			if (c >= '0' && c <= '9') term = term * 10 + c - '0';
			else
			{
				value = op == '+' ? value + term : op == '-' ? value - term : op == '*' ? value * term : value / term;
				op = c;
				term = 0;
			}
		}
		return value;
	}

	// The lanes in the order the prompt asks for, worked out from the expressions shown.
	static int[] rightOrder() throws Exception
	{
		String[] shown = (String[]) Phone.get("expressions");
		int sign = (Boolean) Phone.get("descendingOrder") ? -1 : 1;
		Integer[] lanes = { 0, 1, 2, 3 };
		Arrays.sort(lanes, (a, b) -> sign * (eval(shown[a]) - eval(shown[b])));
		return new int[] { lanes[0], lanes[1], lanes[2], lanes[3] };
	}

	@BeforeClass
	public static void enter()
	{
		Phone.toTitle();
		Phone.playGame(20, 0);
	}

	// Rule: at every level, also with difficulty 2's bonus lane, the four expressions show four
	// different values, each the value the round is ordered by. Run while the instructions show
	// (sub-state 0), where the game touches no puzzle data.
	@Test(timeout = 60000)
	public void a_generatorShowsFourDifferentRightValues() throws Exception
	{
		assertEquals(0, GameCanvas.subState);
		Method build = LevelScreen.class.getDeclaredMethod("buildPuzzle");
		build.setAccessible(true);
		for (int n = 0; n < 2000; n++)
		{
			GameCanvas.difficulty = n % 2 * 2;
			GameCanvas.level = (byte) (n / 2 % 100);
			build.invoke(null);
			String[] shown = (String[]) Phone.get("expressions");
			int[] values = (int[]) Phone.get("operands");
			for (int i = 0; i < 4; i++)
			{
				assertEquals("level " + GameCanvas.level + ": " + shown[i], values[i], eval(shown[i]));
				for (int j = 0; j < i; j++) assertTrue(values[i] != values[j]);
			}
		}
		GameCanvas.difficulty = GameCanvas.level = 0;
	}

	@Test(timeout = 120000)
	public void b_playsRightAndWrongRoundsThenTimeUp() throws Exception
	{
		assertEquals(0, GameCanvas.subState);
		while (GameCanvas.subState == 0) Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.subState);
		Phone.waitSub(4);
		int[] order = rightOrder();
		for (int i = 0; i < 4; i++) Phone.press(LANE_KEY[order[i]]);
		assertEquals(5, GameCanvas.subState);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(1, GameCanvas.level);
		assertTrue(GameCanvas.points > 0);

		Phone.waitSub(4);
		Object shown = Phone.get("expressions");
		Phone.pauseAndResume(20);
		assertEquals(4, GameCanvas.subState);
		assertSame(shown, Phone.get("expressions"));
		// a tap on the lane that comes second
		int[][] tap = { { 40, 131 }, { 120, 50 }, { 200, 131 }, { 120, 200 } };
		int wrong = rightOrder()[1];
		GloftMBRC.gameScreen.pointerPressed(tap[wrong][0], tap[wrong][1]);
		GloftMBRC.gameScreen.pointerReleased(tap[wrong][0], tap[wrong][1]);
		Phone.waitSub(6);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(0, GameCanvas.level);

		Phone.waitSub(4);
		Phone.timeUp();
		assertEquals(2, GameCanvas.getSaveInt(652));
		assertNull(Phone.get("expressions"));

		Phone.playGame(20, 0);
		assertEquals(0, GameCanvas.subState);
		assertEquals(0, GameCanvas.correctCount + GameCanvas.wrongCount + GameCanvas.inputDigits[4]);
	}
}
