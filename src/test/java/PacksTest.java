/*
 * Hands the loader a batch built by hand (sprites 0 to 50 without 21 and 42, those two as data, 51
 * to 70 as extra data), runs it until it reports done and checks every result.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PacksTest {

	// Every entry the loader names, through the game's own load batch: sprites, strings, parameters, clips.
	@Test
	public void everyPackEntryLoadsAndBuilds()
	{
		Phone.start();
		Phone.until(65);
		GameCanvas.unloadLevel();
		GameCanvas.levelSpriteIds = new int[102];
		int count = 0;
		for (int id = 0; id <= 50; id++)
			if (id != 21 && id != 42) GameCanvas.levelSpriteIds[count++ << 1] = id;
		GameCanvas.levelSpriteCount = count;
		GameCanvas.dataIds = new int[] { 42, 21 };
		GameCanvas.dataCount = 2;
		GameCanvas.extraDataIds = new int[20];
		for (int i = 0; i < 20; i++) GameCanvas.extraDataIds[i] = 51 + i;
		GameCanvas.extraDataCount = 20;
		while (!GameCanvas.loadNextResource()) {}
		for (int i = 0; i < count; i++) assertNotNull(GameCanvas.levelSprites[i]);
		assertTrue(GameCanvas.strings.length > 586);
		assertEquals("Loading...", GameCanvas.strings[207]);
		for (int i = 0; i < 20; i++)
		{
			byte[] clip = (byte[]) GameCanvas.extraData[i];
			assertEquals("RIFF", new String(clip, 0, 4));
		}
	}
}
