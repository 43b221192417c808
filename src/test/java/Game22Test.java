import static org.junit.Assert.*;

import org.junit.Test;

// State 22, constellations: from the anchor star, move the cursor (arrows) to the next star of the
// shown path and fire to trace that link; a star off the path replays the path and loses the round.
public class Game22Test {

	static final int[] DIR_KEY = { Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN };
	static final String[] HINT = { "leftStar", "rightStar", "upStar", "downStar" };

	static int[] path() throws Exception
	{
		return ((int[][]) Phone.get("constellationPaths"))[Phone.number("currentConstellation")];
	}

	// The star joined to the anchor by a link not traced yet, or -1.
	static int nextStar() throws Exception
	{
		int[] p = path();
		boolean[] done = (boolean[]) Phone.get("linkDone");
		int anchor = Phone.number("anchorStar");
		for (int i = 0; i + 1 < p.length; i++)
			if (!done[i] && (p[i] == anchor || p[i + 1] == anchor)) return p[i] == anchor ? p[i + 1] : p[i];
		return -1;
	}

	// Moves the cursor along the key hints the game shows (4/6/2/8), nearest to the star first.
	static void moveTo(int star) throws Exception
	{
		byte[] col = ((byte[][]) Phone.get("starColumns"))[Phone.number("currentConstellation")];
		byte[] row = ((byte[][]) Phone.get("starRows"))[Phone.number("currentConstellation")];
		boolean[] seen = new boolean[col.length];
		for (int step = 0; step < 40 && Phone.number("cursorStar") != star; step++)
		{
			seen[Phone.number("cursorStar")] = true;
			int best = -1, bestScore = Integer.MAX_VALUE;
			for (int d = 0, h, score; d < 4; d++)
				if ((h = Phone.number(HINT[d])) >= 0 && (score = h == star ? -1 : Math.abs(col[h] - col[star]) + Math.abs(row[h] - row[star]) + (seen[h] ? 100 : 0)) < bestScore)
				{
					bestScore = score;
					best = d;
				}
			Phone.press(DIR_KEY[best]);
		}
		assertEquals(star, Phone.number("cursorStar"));
	}

	@Test(timeout = 120000)
	public void tracesRightAndWrongThenTimeUp() throws Exception
	{
		Phone.toTitle();
		Phone.playGame(22, 2);
		assertEquals(0, GameCanvas.subState);
		while (GameCanvas.subState == 0) Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.subState);
		Phone.waitSub(9);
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

		Phone.waitSub(9);
		Object board = Phone.get("starVisible");
		Phone.pauseAndResume(22);
		assertEquals(9, GameCanvas.subState);
		assertSame(board, Phone.get("starVisible"));
		// a visible star that no link joins to the anchor
		boolean[] visible = (boolean[]) Phone.get("starVisible");
		int[] p = path();
		int anchor = Phone.number("anchorStar"), off = -1;
		for (int s = 0; s < visible.length && off < 0; s++)
		{
			off = s;
			for (int i = 0; i + 1 < p.length; i++)
				if (!visible[s] || s == anchor || p[i] == s && p[i + 1] == anchor || p[i] == anchor && p[i + 1] == s) off = -1;
		}
		moveTo(off);
		GloftMBRC.gameScreen.pointerPressed(125, 378);
		GloftMBRC.gameScreen.pointerReleased(125, 378);
		Phone.waitSub(6);
		Phone.waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		Phone.waitSub(9);
		Phone.timeUp();
		assertEquals(2, GameCanvas.getSaveInt(652));
		assertNull(Phone.get("constellationPaths"));

		Phone.playGame(22, 2);
		assertEquals(0, GameCanvas.subState);
		assertEquals(0, GameCanvas.correctCount + GameCanvas.wrongCount);
	}
}
