import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

// State 22, constellations: from the anchor star, move the cursor (arrows) to the next star of the
// shown path and fire to trace that link; a star off the path replays the path and loses the round.
public class Game22Test {

	static final int[] DIR_KEY = { Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN };
	static final String[] HINT = { "leftStar", "rightStar", "upStar", "downStar" };

	static Object get(String name) throws Exception
	{
		Field f = LevelScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static int num(String name) throws Exception
	{
		return (Integer) get(name);
	}

	static int[] path() throws Exception
	{
		return ((int[][]) get("constellationPaths"))[num("currentConstellation")];
	}

	static void until(int subState)
	{
		for (int i = 0; i < 3000 && GameCanvas.subState != subState; i++) Phone.frames(1);
		assertEquals(subState, GameCanvas.subState);
	}

	// The star joined to the anchor by a link not traced yet, or -1.
	static int nextStar() throws Exception
	{
		int[] p = path();
		boolean[] done = (boolean[]) get("linkDone");
		int anchor = num("anchorStar");
		for (int i = 0; i + 1 < p.length; i++)
			if (!done[i] && (p[i] == anchor || p[i + 1] == anchor)) return p[i] == anchor ? p[i + 1] : p[i];
		return -1;
	}

	// Moves the cursor along the key hints the game shows (4/6/2/8), nearest to the star first.
	static void moveTo(int star) throws Exception
	{
		byte[] col = ((byte[][]) get("starColumns"))[num("currentConstellation")];
		byte[] row = ((byte[][]) get("starRows"))[num("currentConstellation")];
		boolean[] seen = new boolean[col.length];
		for (int step = 0; step < 40 && num("cursorStar") != star; step++)
		{
			seen[num("cursorStar")] = true;
			int best = -1, bestScore = Integer.MAX_VALUE;
			for (int d = 0, h, score; d < 4; d++)
				if ((h = num(HINT[d])) >= 0 && (score = h == star ? -1 : Math.abs(col[h] - col[star]) + Math.abs(row[h] - row[star]) + (seen[h] ? 100 : 0)) < bestScore)
				{
					bestScore = score;
					best = d;
				}
			Phone.press(DIR_KEY[best]);
		}
		assertEquals(star, num("cursorStar"));
	}

	@Test(timeout = 120000)
	public void tracesRightAndWrongThenTimeUp() throws Exception
	{
		Phone.toTitle();
		Phone.playGame(22, 2);
		assertEquals(0, GameCanvas.subState);
		while (GameCanvas.subState == 0) Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.subState);
		until(9);
		int level = GameCanvas.level;
		for (int star = nextStar(); star >= 0; star = nextStar())
		{
			moveTo(star);
			Phone.press(Phone.FIRE);
			Phone.frames(4);
			assertTrue(GameCanvas.subState == 9 || GameCanvas.subState == 7);
		}
		assertEquals(7, GameCanvas.subState);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > 0);

		until(9);
		Object board = get("starVisible");
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(40);
		Phone.choose();
		Phone.until(22);
		assertEquals(9, GameCanvas.subState);
		assertSame(board, get("starVisible"));
		// a visible star that no link joins to the anchor
		boolean[] visible = (boolean[]) get("starVisible");
		int[] p = path();
		int anchor = num("anchorStar"), off = -1;
		for (int s = 0; s < visible.length && off < 0; s++)
		{
			off = s;
			for (int i = 0; i + 1 < p.length; i++)
				if (!visible[s] || s == anchor || p[i] == s && p[i + 1] == anchor || p[i] == anchor && p[i + 1] == s) off = -1;
		}
		moveTo(off);
		GloftMBRC.gameScreen.pointerPressed(125, 378);
		GloftMBRC.gameScreen.pointerReleased(125, 378);
		until(6);
		until(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		until(9);
		GameCanvas.timerElapsed = 89900;
		until(1);
		Phone.until(5);
		assertEquals(2, GameCanvas.getSaveInt(652));
		assertNull(get("constellationPaths"));

		Phone.playGame(22, 2);
		assertEquals(0, GameCanvas.subState);
		assertEquals(0, GameCanvas.correctCount + GameCanvas.wrongCount);
	}
}
