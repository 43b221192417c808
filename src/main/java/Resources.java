import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite or a font built from one pack entry. The art is not in the packs: a frame draws as a plain box of
 * its size in the current palette colour (edged in a darker shade, so that boxes drawn over each other stay
 * apart), and a font draws its text with the platform Font in that colour, outlined in a contrasting one.
 *
 * Entry format (big-endian): byte font size (Font.SIZE_*), byte line gap,
 * short frameCount, then per frame short width, short height, signed short x offset, signed short y offset
 * (where the frame's top left lies from the point it is drawn at); short animCount, then per animation
 * short length and per step short frame, short duration (in updates); short paletteCount, then per palette
 * three bytes red, green, blue.
 */
public final class Resources {

	public static int textWidth;
	public static int textHeight;
	public static int lineCount;
	// Every sprite whose frame images are built; resetCache() frees those not kept.
	static Vector sharedData = new Vector();

	public Object imageData;
	public boolean keepCache;
	public byte[] fontInfo;
	public int lineGap;

	private int cachePalette;
	private Font font;
	private int[] frameWidths;
	private int[] frameHeights;
	private int[] frameOffsets;
	private int[][] animFrames;
	private int[][] animDurations;
	private int[] palettes;
	private int palette;
	private int animation = -1;
	private int animStep;
	private int animTick;
	private boolean animLoop;
	private boolean animDone;

	public Resources(byte[] data, int offset)
	{
		int pos = offset;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, data[pos++]);
		lineGap = data[pos++];
		int count = readShort(data, pos);
		pos += 2;
		frameWidths = new int[count];
		frameHeights = new int[count];
		frameOffsets = new int[count << 1];
		for (int i = 0; i < count; i++, pos += 8)
		{
			frameWidths[i] = readShort(data, pos);
			frameHeights[i] = readShort(data, pos + 2);
			frameOffsets[i << 1] = (short) readShort(data, pos + 4);
			frameOffsets[(i << 1) + 1] = (short) readShort(data, pos + 6);
		}
		count = readShort(data, pos);
		pos += 2;
		animFrames = new int[count][];
		animDurations = new int[count][];
		for (int i = 0; i < count; i++)
		{
			int length = readShort(data, pos);
			pos += 2;
			animFrames[i] = new int[length];
			animDurations[i] = new int[length];
			for (int j = 0; j < length; j++, pos += 4)
			{
				animFrames[i][j] = readShort(data, pos);
				animDurations[i][j] = readShort(data, pos + 2);
			}
		}
		count = readShort(data, pos);
		pos += 2;
		palettes = new int[Math.max(count, 1)];
		for (int i = 0; i < count; i++, pos += 3) {
			palettes[i] = (data[pos] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8 | data[pos + 2] & 0xff;
		}
		fontInfo = new byte[] { (byte) font.getHeight() };
	}

	private static int readShort(byte[] data, int pos)
	{
		return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
	}

	public static void resetCache()
	{
		for (int i = sharedData.size() - 1; i >= 0; i--)
		{
			Resources sprite = (Resources) sharedData.elementAt(i);
			if (!sprite.keepCache)
			{
				sprite.imageData = null;
				sharedData.removeElementAt(i);
			}
		}
	}

	public static void onAllLoaded()
	{
		System.gc();
	}

	public static void releaseSounds()
	{
		System.gc();
	}

	// Makes sure at least count palettes exist; missing ones repeat the defined ones.
	public void buildPalettes(int count)
	{
		if (palettes.length >= count) return;
		int[] grown = new int[count];
		for (int i = 0; i < count; i++) grown[i] = palettes[i % palettes.length];
		palettes = grown;
	}

	public void buildCache(int paletteIndex, boolean all)
	{
		buildCache(paletteIndex, all, all ? frameWidths.length : 1);
	}

	// Builds the frame images (boxes in palette paletteIndex) for the first count frames.
	public void buildCache(int paletteIndex, boolean all, int count)
	{
		count = Math.min(count, frameWidths.length);
		Image[] images = new Image[frameWidths.length];
		for (int i = 0; i < count; i++)
		{
			if (frameWidths[i] <= 0 || frameHeights[i] <= 0) continue;
			images[i] = Image.createImage(frameWidths[i], frameHeights[i]);
			box(images[i].getGraphics(), palettes[paletteIndex % palettes.length], 0, 0, frameWidths[i], frameHeights[i]);
		}
		imageData = images;
		cachePalette = paletteIndex;
		if (!sharedData.contains(this)) sharedData.addElement(this);
	}

	public void setPalette(int index)
	{
		palette = index;
	}

	public int getPalette()
	{
		return palette;
	}

	private int color(int index)
	{
		return palettes[(index < 0 ? 0 : index) % palettes.length];
	}

	public int getFrameWidth(int frame)
	{
		return frame >= 0 && frame < frameWidths.length ? frameWidths[frame] : 0;
	}

	public int getFrameHeight(int frame)
	{
		return frame >= 0 && frame < frameHeights.length ? frameHeights[frame] : 0;
	}

	public int getFrameCount(int anim)
	{
		return anim >= 0 && anim < animFrames.length ? animFrames[anim].length : 0;
	}

	public int getFrameDuration(int anim, int step)
	{
		return animDurations[anim][step];
	}

	// flags bit 0 mirrors horizontally and bit 1 vertically: a box looks the same either way.
	public void paintFrame(Graphics g, int frame, int x, int y, int flags, int unused1, int unused2)
	{
		if (frame < 0 || frame >= frameWidths.length) return;
		Image[] images = (Image[]) imageData;
		if (images != null && images[frame] != null && palette == cachePalette)
		{
			g.drawImage(images[frame], x + frameOffsets[frame << 1], y + frameOffsets[(frame << 1) + 1], Graphics.TOP | Graphics.LEFT);
			return;
		}
		box(g, color(palette), x + frameOffsets[frame << 1], y + frameOffsets[(frame << 1) + 1], frameWidths[frame], frameHeights[frame]);
	}

	private static void box(Graphics g, int rgb, int x, int y, int w, int h)
	{
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
		g.setColor(rgb >> 1 & 0x7f7f7f);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public void paintAnimationFrame(Graphics g, int anim, int step, int x, int y, int flags, int unused1, int unused2)
	{
		if (anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0) return;
		paintFrame(g, animFrames[anim][step % animFrames[anim].length], x, y, flags, 0, 0);
	}

	public void setAnimation(int anim, boolean loop)
	{
		animation = anim;
		animLoop = loop;
		animStep = 0;
		animTick = 0;
		animDone = anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0;
	}

	public int getState()
	{
		return animation;
	}

	public boolean isAnimationDone()
	{
		return animDone;
	}

	// Draws the current step of the animation and moves it on by one update.
	public void paintAnimation(Graphics g, int x, int y, int flags, int unused1, int unused2)
	{
		drawSprite(g, animation, x, y, flags, 0, 0, true);
	}

	public void drawSprite(Graphics g, int anim, int x, int y, int flags, int unused1, int unused2, boolean advance)
	{
		if (anim != animation) setAnimation(anim, true);
		if (animDone && !animLoop || animation < 0 || animation >= animFrames.length || animFrames[animation].length == 0)
		{
			if (animation >= 0 && animation < animFrames.length && animFrames[animation].length > 0)
				paintFrame(g, animFrames[animation][animFrames[animation].length - 1], x, y, flags, 0, 0);
			return;
		}
		paintFrame(g, animFrames[animation][animStep], x, y, flags, 0, 0);
		if (advance && ++animTick >= animDurations[animation][animStep])
		{
			animTick = 0;
			if (++animStep >= animFrames[animation].length)
			{
				animDone = true;
				animStep = animLoop ? 0 : animFrames[animation].length - 1;
			}
		}
	}

	public void measureString(String text)
	{
		textWidth = 0;
		textHeight = 0;
		int start = 0;
		while (start <= text.length())
		{
			int end = text.indexOf('|', start);
			if (end < 0) end = text.length();
			textWidth = Math.max(textWidth, width(text.substring(start, end)));
			textHeight += lineHeight();
			start = end + 1;
		}
		textHeight -= lineGap;
	}

	private int lineHeight()
	{
		return (fontInfo[0] & 0xff) + lineGap;
	}

	public int extraLineHeight()
	{
		return lineGap;
	}

	// Width of one line, '^' and the hex digit after it (a palette change) taking no room.
	private int width(String line)
	{
		int w = 0;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (c == '^' && i + 1 < line.length()) i++;
			else w += font.charWidth(c);
		}
		return w;
	}

	public void drawNumber(Graphics g, int value, int x, int y, int anchor)
	{
		drawString(g, String.valueOf(value), x, y, anchor);
	}

	public void drawText(Graphics g, String text, int x, int y, int anchor, boolean highlight)
	{
		int saved = palette;
		if (highlight) palette = (palette + 1) % palettes.length;
		drawString(g, text, x, y, anchor);
		palette = saved;
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		int w = width(text);
		int h = fontInfo[0] & 0xff;
		if ((anchor & Graphics.HCENTER) != 0) x -= w / 2;
		else if ((anchor & Graphics.RIGHT) != 0) x -= w;
		if ((anchor & Graphics.VCENTER) != 0) y -= h / 2;
		else if ((anchor & Graphics.BOTTOM) != 0) y -= h;
		g.setFont(font);
		int current = palette;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '^' && i + 1 < text.length())
			{
				current = Character.digit(text.charAt(++i), 16);
				continue;
			}
			int rgb = color(current);
			// (r + g + b) over 384: a light colour, outlined in black; a dark one in white
			g.setColor(((rgb >> 16) + (rgb >> 8 & 0xff) + (rgb & 0xff)) > 384 ? 0 : 0xffffff);
			g.drawChar(c, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawChar(c, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawChar(c, x, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawChar(c, x, y + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(rgb);
			g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
			x += font.charWidth(c);
		}
	}

	public int drawWrapped(Graphics g, String text, int x, int y, int w, int h, int page, boolean wrap)
	{
		return drawWrapped(g, text, x, y, w, h, page, wrap, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Word-wraps text into lines of at most w pixels ('|' breaks a line) and draws one page of the lines
	 * that fit in h; page -1 draws every line. (x, y) is the box's centre, or its top left with anchor
	 * TOP|LEFT. Returns the number of pages that follow the one drawn.
	 */
	public int drawWrapped(Graphics g, String text, int x, int y, int w, int h, int page, boolean wrap, int anchor)
	{
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length())
		{
			int end = text.indexOf('|', start);
			if (end < 0) end = text.length();
			String paragraph = text.substring(start, end);
			while (wrap && width(paragraph) > w && paragraph.indexOf(' ') > 0)
			{
				int cut = paragraph.indexOf(' ');
				for (int next = cut; next > 0 && width(paragraph.substring(0, next)) <= w; next = paragraph.indexOf(' ', next + 1))
					cut = next;
				lines.addElement(paragraph.substring(0, cut));
				paragraph = paragraph.substring(cut + 1);
			}
			lines.addElement(paragraph);
			start = end + 1;
		}
		int perPage = page < 0 ? lines.size() : Math.max(1, (h + lineGap) / lineHeight());
		int pages = (lines.size() + perPage - 1) / perPage;
		if (page >= pages) page = pages - 1;
		if (page < 0) page = 0;
		int first = page * perPage;
		lineCount = Math.min(perPage, lines.size() - first);
		int top = y;
		if ((anchor & Graphics.VCENTER) != 0) top = y - (lineCount * lineHeight() - lineGap) / 2;
		int lineAnchor = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : Graphics.LEFT;
		for (int i = 0; i < lineCount; i++)
			drawString(g, (String) lines.elementAt(first + i), x, top + i * lineHeight(), lineAnchor | Graphics.TOP);
		return pages - page - 1;
	}
}
