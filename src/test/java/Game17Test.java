import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.LinkedList;

import org.junit.Test;

// State 17, the rotating maze: turn the maze (left/right) until the ball rolls onto the treasure.
// The game has no wrong answer: a maze is only ever won (no fail path in the code).
public class Game17Test {

	// Fire past the tip (sub-state 0) into the 3-2-1 countdown (sub-state 2), then wait for a maze at rest.
	static void start()
	{
		Phone.enterGame(17, 2);
		Phone.waitSub(9);
		settle();
	}

	// A turn is taken only when the last one has ended and the view rests on the ball.
	static void settle()
	{
		for (int i = 0; i < 400 && GameCanvas.subState == 9 && (GameCanvas.inputDigits[9] == 0 || GameCanvas.inputDigits[11] == 0); i++) Phone.frames(1);
	}

	// The ball rolls "down" for facing o until a wall or the treasure stops it (stepPlayer's rule).
	static int roll(byte[][] w, int x, int y, int o)
	{
		while ((w[x][y] & 4) == 0)
		{
			if (o == 0 && y < w[0].length - 1 && (w[x][y + 1] & 1) == 0) y++;
			else if (o == 1 && x > 0 && (w[x][y] & 2) == 0) x--;
			else if (o == 2 && y > 0 && (w[x][y] & 1) == 0) y--;
			else if (o == 3 && x < w.length - 1 && (w[x + 1][y] & 2) == 0) x++;
			else break;
		}
		return (x << 8 | y) << 2 | o;
	}

	// The fewest turns to the treasure: 'L' (left key, facing + 1) and 'R' (right key, facing - 1).
	static String solve() throws Exception
	{
		byte[][] w = (byte[][]) Phone.get("mazeWalls");
		int[] p = (int[]) Phone.get("playerPos");
		int first = roll(w, p[0], p[1], GameCanvas.inputDigits[8]);
		HashMap<Integer, String> seen = new HashMap<Integer, String>();
		LinkedList<Integer> queue = new LinkedList<Integer>();
		seen.put(first, "");
		queue.add(first);
		while (!queue.isEmpty())
		{
			int s = queue.removeFirst(), x = s >> 10, y = s >> 2 & 255, o = s & 3;
			if ((w[x][y] & 4) != 0) return seen.get(s);
			for (int turn = 1; turn <= 3; turn += 2)
			{
				int next = roll(w, x, y, (o + turn) % 4);
				if (seen.containsKey(next)) continue;
				seen.put(next, seen.get(s) + (turn == 1 ? "L" : "R"));
				queue.add(next);
			}
		}
		throw new AssertionError("no way to the treasure");
	}

	@Test
	public void aSolvedMazeScoresPauseThenTimeUpSavesAndLeaves() throws Exception
	{
		Phone.toTitle();
		start();
		int level = GameCanvas.level;
		for (char turn : solve().toCharArray())
		{
			Phone.press(turn == 'L' ? Phone.LEFT : Phone.RIGHT);
			settle();
		}
		Phone.waitSub(7);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > 0);

		Phone.waitSub(9);
		settle();
		Object maze = Phone.get("mazeWalls");
		Phone.pauseAndResume(17);
		assertEquals(9, GameCanvas.subState);
		assertSame(maze, Phone.get("mazeWalls"));

		Phone.timeUp();
		assertEquals(1, GameCanvas.totalAnswers);
		assertNull(Phone.get("mazeWalls"));

		start();
		assertEquals(0, GameCanvas.correctCount);
		assertEquals(GameCanvas.level, GameCanvas.inputDigits[22]); // the maze counter starts again
	}
}
