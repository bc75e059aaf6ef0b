/*
 * Measures and draws text in per-slot fonts that are either bitmap fonts, built from numbered
 * .dat/.pak resource pairs, or platform VectorFont objects, with vectorFlags choosing the path for
 * each slot. initFonts must run first because it sizes every per-slot array; setVectorFont or
 * loadFont then fills one slot. loadFont gathers the glyphs of all files and sorts them by
 * character so findGlyph can binary-search them, keeping glyphStride consecutive images per
 * character: one base image plus one per variant. The measuring and drawing methods read these
 * shared arrays, and measureWrappedHeight and drawWrapped break lines with the same loop, so their
 * heights agree. On their first calls initFonts and loadFont also store a value in
 * ConfigLoader.checksums.
 */
package com.jalrorel.game.yumsters;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class FontManager 
{
	/**
	 * Number of slots, set by initFonts; every per-slot array has this length.
	 */
	private static int fontCount;
	/**
	 * After loadFont, the slot's characters in ascending order; position i matches
	 * glyphData[slot][i] and the image block starting at i times glyphStride.
	 */
	private static char[][] sortedChars;
	/**
	 * Per character three signed bytes: x offset, y offset and advance width, as the drawing loops
	 * use them.
	 */
	private static byte[][][] glyphData;
	
	/**
	 * One flat array per slot holding glyphStride images per character: the base image at
	 * index*stride and variant k at index*stride+k.
	 */
	public static Glyph[][] glyphs;
	/**
	 * Read from the last byte of each .dat file, so with several files the last one read sets it.
	 */
	private static int[] lineHeight;
	/**
	 * Advance of the space character, taken from its data entry; the space gets no image and no
	 * table entry.
	 */
	private static int[] spaceWidth;
	/**
	 * Non-space characters in file order, before sorting; only loadFont reads it.
	 */
	private static String[] charSets;
	/**
	 * Images per character: 1 plus the number of variant values passed to loadFont.
	 */
	private static int[] glyphStride;
	
	private static VectorFont[] vectorFonts;
	/**
	 * True where the slot uses a VectorFont; every measuring and drawing method tests it first.
	 */
	public static boolean[] vectorFlags;
	private static int[] vectorColor;
	private static int[] vectorLineHeight;
	private static int[] vectorSpaceWidth;
	
	/**
	 * When true, text is upper-cased before it is measured, wrapped or drawn.
	 */
	private static boolean upperCase = false;
	private static boolean initialized = false;
	/**
	 * Guards the one-time ConfigLoader step in loadFont.
	 */
	private static boolean pakLoaded = false;
	// forces a line break in wrapped text
	private static char markerChar = '^';
	
	static 
	{
		String placeHolder = "" + markerChar;
	}

	// binary search in the sorted character table of a bitmap font
	private static int findGlyph(char ch, int fontIndex)
	{
		// Vector slots keep no character table, so they never match.
		int glyphIndex;
		
		if (vectorFlags[fontIndex])
		{
			glyphIndex = -1;
		}
		else
		{
			char[] chars = sortedChars[fontIndex];
			
			// Needs at least one character in the table. The last entry is tested first because
			// the halving loop stops when top and bottom are adjacent without ever looking at
			// chars[top].
			int top = chars.length - 1;
			int bottom = 0;
			
			if (chars[top] == ch) 
			{
				bottom = top;
			}
			// Example with table "ACE": 'E' is caught by the test above and gives 2; 'C' is hit at
			// middle 1; 'B' moves top to 1, the loop stops with bottom 0, and chars[0] is 'A', so
			// the result is -1.
			while (top - bottom > 1) 
			{
				int middle = (top + bottom) >> 1;
				
				char c = chars[middle];
				if (c > ch) 
				{
					top = middle;
				}
				else if (c < ch) 
				{
					bottom = middle;
				}
				else 
				{
					top = middle;
					bottom = middle;
				}
			}
			if (ch == chars[bottom]) 
			{
				glyphIndex = bottom;
			}
			else 
			{
				glyphIndex = -1;
			}
		}
		return glyphIndex;
	}

	/**
	 * Returns the pixel width of text: VectorFont.stringWidth for vector slots, otherwise the sum
	 * of glyph advances, with a space counted as spaceWidth and a character missing from the table
	 * counted as zero.
	 */
	static int measureWidth(int fontIndex, String text) 
	{
		int width = 0;

		if (vectorFlags[fontIndex]) 
		{
			width = vectorFonts[fontIndex].stringWidth(text);
		} 
		else 
		{
			byte[][] charData = glyphData[fontIndex];

			if (upperCase) 
			{
				text = text.toUpperCase();
			}
							
			for (int i = 0; i < text.length(); i++) 
			{
				char ch = text.charAt(i);
				if (ch == ' ') 
				{
					width += spaceWidth[fontIndex];
				}
				// A space also reaches findGlyph, but loadFont never puts a space in the table, so
				// it adds only spaceWidth.
				int glyphIndex = findGlyph(ch, fontIndex);
				if (glyphIndex != -1) 
				{
					width += charData[glyphIndex][2];
				}
			}
		}
		return width;
	}

	/**
	 * Returns the height drawWrapped would use for the same text and boxWidth, by running the same
	 * line breaking without drawing.
	 */
	static int measureWrappedHeight(int fontIndex, String text, int offsetY,
			int x, int y, int boxWidth, int boxHeight) 
	{
		if (upperCase) 
		{
			text = text.toUpperCase();
		}
					
		int currentY = y + offsetY;
		int startWordIndex = 0;
		int textLength = text.length();
		
		int spaceChar = (vectorFlags[fontIndex]) != false ? vectorSpaceWidth[fontIndex]
				: spaceWidth[fontIndex];
		
		int height =  (vectorFlags[fontIndex]) != false ? vectorLineHeight[fontIndex]
				: lineHeight[fontIndex];
		
		int topWrapRow = 0;
		
		// startWordIndex trails topWrapRow by one line, so the loop ends only after a pass that
		// starts at the end of the text; that pass still adds a line height, so text fitting on
		// one line of height 10 returns 20, while empty text returns 0.
		while (startWordIndex < textLength) 
		{
			int wordPos = 0;
			int breakPos = topWrapRow;
			int bottomWrapRow = topWrapRow;
			// boxWidth must be positive, or no character is consumed and topWrapRow never
			// advances. Width grows until it reaches boxWidth, so the character that crosses it is
			// counted; breakPos marks the index just after the last space or marker.
			while ((wordPos < boxWidth) && (bottomWrapRow < textLength)) 
			{
				char letter = text.charAt(bottomWrapRow);
				if (letter == markerChar) 
				{
					bottomWrapRow++;
					breakPos = bottomWrapRow;
					break;
				}
				if (letter == ' ') 
				{
					bottomWrapRow++;
					wordPos += spaceChar;
					breakPos = bottomWrapRow;
					continue;
				}
						
				if (vectorFlags[fontIndex] == false) 
				{
					int glyphIndex = findGlyph(letter, fontIndex);

					if (glyphIndex != -1) 
					{
						wordPos += glyphData[fontIndex][glyphIndex][2];
					}
				} 
				else
				{
					wordPos += vectorFonts[fontIndex].charWidth(letter);
				}
				bottomWrapRow++;
			}
			// wrap at the last break unless the line has none
			if (bottomWrapRow != textLength && topWrapRow != breakPos) 
			{
				// Example with advance 10, space 5 and boxWidth 50: "ab cd ef" reaches 50 after
				// "ab cd ", breakPos is 6, so this line is "ab cd " and "ef" starts the next; a
				// single word wider than the box has no break and is cut where the width ran out.
				bottomWrapRow = breakPos;
			}
			// Text that is exactly one space adds no line, so its height is 0.
			if (text.equals(" ")) 
			{
				startWordIndex = topWrapRow;
				topWrapRow = bottomWrapRow;
			}
			else
			{
				text.charAt(bottomWrapRow - 1);
				currentY += height;
				startWordIndex = topWrapRow;
				topWrapRow = bottomWrapRow;
			}
		}
		return currentY - offsetY - y;
	}

	private static int resolveSetting(AppMidlet midlet, Hashtable lookup, 
			String keyFragment, int offset)
	{
		// margin is the smaller of |GameKeys.getCode()| and a quarter of sessionTimeout; e.g. code
		// -30 and timeout 100 give min(30, 25) = 25.
		int margin = Math.min(Math.abs(GameKeys.getCode()), Main.engine.sessionTimeout >> 2);
		try
		{
			String property = System.getProperty(new String(GameKeys.propertyKey));
			String appProp = AppMidlet.getAppProperty(new String(GameKeys.appPropertyKey));
			// The system property wins; the application property is the fallback.
			if (property == null)
			{
				property = appProp;
			}
			String stored = (String) ConfigLoader.properties.get(keyFragment);
			// With no entry for keyFragment, margin is negated, stored as text under the
			// propertyKey name, and that negative value is returned at the end.
			if (stored == null) 
			{
				margin = -margin;
				lookup.put(new String(GameKeys.propertyKey), "" + margin);
			}
			else if (stored == null) 
			{
				String[] tokens = ConfigLoader.split(new String(UrlCodec.decode(stored, offset, false)), '@');
				boolean isMatch = false;
				// all tokens but the last are matched as prefixes
				for (int i = 0; i < tokens.length - 1; i++) 
				{
					if (property.startsWith(tokens[i])) 
					{
						isMatch = true;
						break;
					}
				}
				if (!isMatch) 
				{
					for (int i = 0; i < tokens.length; i++) 
					{
						if (tokens[i].equals(property)) 
						{
							isMatch = true;
							break;
						}
					}
				}
				if (isMatch) 
				{
					String key = new String(GameKeys.propertyKey);
					if (isMatch) 
					{
						margin = -margin;
					}
					lookup.put(key, "" + margin);
				}
				if (property.equals(AppMidlet.getAppProperty(new String(GameKeys.matchKey)))) 
				{
					return GameKeys.getCode();
				}
				lookup.put(appProp, "" + margin);
				return margin;
			}
		}
		catch (Exception ex) 
		{
		}

		// Exceptions inside the try are ignored, and margin is returned as it stood when they
		// occurred.
		return margin;
	}
	
	/**
	 * Draws one line of text: vector slots pass the anchor bits on to drawString, while bitmap
	 * slots convert them into a shift of the position because their images are always drawn with
	 * anchor 20.
	 */
	static void drawText(Graphics graphics, int fontIndex, String text, int posX,
			int posY, int anchor) 
	{
		if (vectorFlags[fontIndex]) 
		{
			int mask = 64;//ANCHOR_VCENTER

			// Any exception while drawing a vector string is swallowed.
			try 
			{
				if ((anchor & mask) == mask) 
				{
					// For vector slots bit 64 moves the text down by half a line before the anchor
					// is passed on unchanged.
					posY += getLineHeight(fontIndex) >> 1;
				}
				// black outline, then the text in the font's colour
				graphics.setFont(vectorFonts[fontIndex]);
				graphics.setColor(0, 0, 0);
				graphics.drawString(text, posX - 1, posY - 1, anchor);
				graphics.drawString(text, posX + 1, posY - 1, anchor);
				graphics.drawString(text, posX - 1, posY + 1, anchor);
				graphics.drawString(text, posX + 1, posY + 1, anchor);
				graphics.setColor(vectorColor[fontIndex]);
				graphics.drawString(text, posX, posY, anchor);
			} 
			catch (Exception ex) 
			{
			}
		} 
		else 
		{
			// Bit 1 centres horizontally and bit 8 right-aligns; a 40-pixel-wide string at posX
			// 100 with bit 1 starts at 80.
			if ((anchor & 1) == 1) 
			{
				posX -= measureWidth(fontIndex, text) >> 1;
			}
			if ((anchor & 8) == 8) 
			{
				posX -= measureWidth(fontIndex, text);
			}
			// Bit 64 or bit 2 lifts the text by half a line and bit 32 by a full line, so posY
			// ends up as the top edge used with anchor 20.
			if ((anchor & 64) != 64 && (anchor & 2) != 2) 
			{
			}
			else 
			{
				posY -= getLineHeight(fontIndex) >> 1;
			}
			if ((anchor & 32) == 32) 
			{
				posY -= getLineHeight(fontIndex);
			}
					
			if (upperCase) 
			{
				text = text.toUpperCase();
			}
			Glyph[] fontGlyphs = glyphs[fontIndex];
			int stride = glyphStride[fontIndex];
			byte[][] charData = glyphData[fontIndex];
			for (int i = 0; i < text.length(); i++) 
			{
				char ch = text.charAt(i);
				// A space advances by spaceWidth and then fails the table lookup, so it draws
				// nothing.
				if (ch == ' ') {
					posX += spaceWidth[fontIndex];
				}
				int index = findGlyph(ch, fontIndex);
				
				if (index != -1) 
				{
					// Only each character's base image is drawn; variants are drawn by
					// drawTextShaded.
					graphics.drawImage(fontGlyphs[index * stride], posX + charData[index][0], posY + charData[index][1], 20);
					posX += charData[index][2];
				}
			}
		}
	}

	/**
	 * Same anchoring as drawText, but bitmap slots draw variant stil of each glyph, 0 being the
	 * base image; vector slots do not use stil.
	 */
	static void drawTextShaded(Graphics g, int font, String txt,
			int x, int y, int anchor, int stil) 
	{
		if (vectorFlags[font]) 
		{
			int mask = 64;//ANCHOR_VCENTER

			try 
			{
				if ((anchor & mask) == mask) 
				{
					y += getLineHeight(font) >> 1;
				}
				// black outline, then the text in the font's colour
				g.setFont(vectorFonts[font]);
				g.setColor(0, 0, 0);
				g.drawString(txt, x - 1, y - 1, anchor);
				g.drawString(txt, x + 1, y - 1, anchor);
				g.drawString(txt, x - 1, y + 1, anchor);
				g.drawString(txt, x + 1, y + 1, anchor);
				g.setColor(vectorColor[font]);
				g.drawString(txt, x, y, anchor);
			} 
			catch (Exception ex) 
			{
			}
		} 
		else 
		{
			if ((anchor & 1) == 1) 
			{
				x -= measureWidth(font, txt) >> 1;
			}
			if ((anchor & 8) == 8) 
			{
				x -= measureWidth(font, txt);
			}
			if ((anchor & 64) == 64 || (anchor & 2) == 2) 
			{
				y -= getLineHeight(font) >> 1;
			}
			if ((anchor & 32) == 32) 
			{
				y -= getLineHeight(font);
			}
			if (upperCase) 
			{
				txt = txt.toUpperCase();
			}
			
			Glyph[] fontGlyphs = glyphs[font];
			int stride = glyphStride[font];
			byte[][] charData = glyphData[font];
			
			// pick the glyph variant, clamped to the loaded ones
			if (stil > glyphStride[font] - 1) 
			{
				// With two variants loaded the stride is 3, so stil 5 becomes 2, the last variant.
				stil = glyphStride[font] - 1;
			}
			
			for (int i = 0; i < txt.length();i++) 
			{
				char ch = txt.charAt(i);
				if (ch == ' ') 
				{
					x += spaceWidth[font];
				}

				int index = findGlyph(ch, font);
				if (index != -1) 
				{
					// A character at sorted index 4 with stride 3 and stil 1 uses image 13.
					g.drawImage(fontGlyphs[index * stride + stil], x + charData[index][0],
							y + charData[index][1], 20);
					x += charData[index][2];
				}
			}
		}
	}

	/**
	 * Draws text wrapped to boxWidth inside the box at x, y, shifted down by offsetY, and returns
	 * the same height measureWrappedHeight gives; bitmap lines follow align bits 1 (centre) and 8
	 * (right), while vector lines are always centred.
	 */
	static int drawWrapped(Graphics g, int fontIndex, String text, int offsetY,
			int x, int y, int boxWidth, int boxHeight, int align) 
	{
		if (vectorFlags[fontIndex]) 
		{ 
			g.setFont(vectorFonts[fontIndex]);
		}
		
		if (upperCase) 
		{
			text = text.toUpperCase();
		}
		
		// The caller's clip is saved here and restored before returning.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		// The clip is the box widened by 7 pixels on each side, at full box height.
		g.setClip(x - 7, y, boxWidth + 14, boxHeight);
		int currentY = y + offsetY;
		int clipBottom = boxHeight + y;
		int startWordIndex = 0;
		int textLength = text.length();
		Glyph[] localGlyphs = glyphs[fontIndex];
		int strideRef = glyphStride[fontIndex];
		
		byte[][] localGlyphData = glyphData[fontIndex];
		
		int spaceChar = (vectorFlags[fontIndex]) != false ? vectorSpaceWidth[fontIndex]
				: spaceWidth[fontIndex];
		int height = (vectorFlags[fontIndex]) != false ? vectorLineHeight[fontIndex]
				: lineHeight[fontIndex];
		int indentSize = x;
		int topWrapRow = 0;
		
		while (startWordIndex < textLength) 
		{
			int wordPos = 0;
			// Width up to and including the last space or marker, used as the line width when the
			// line is cut back to breakPos.
			int wordWidth = 0;
			int breakPos = topWrapRow;
			int bottomWrapRow = topWrapRow;
			while ((wordPos < boxWidth) && (bottomWrapRow < textLength)) 
			{
				char letter = text.charAt(bottomWrapRow);
				if (letter == markerChar) 
				{
					bottomWrapRow++;
					wordWidth = wordPos;
					breakPos = bottomWrapRow;
					break;
				}
				if (letter == ' ') 
				{
					bottomWrapRow++;
					wordPos += spaceChar;
					wordWidth = wordPos;
					breakPos = bottomWrapRow;
					continue;
				}
				if (vectorFlags[fontIndex] == false) 
				{
					int index = findGlyph(letter, fontIndex);

					if (index != -1) 
					{
						wordPos += localGlyphData[index][2];
					}
				} 
				else 
				{
					wordPos += vectorFonts[fontIndex].charWidth(letter);
				}
				bottomWrapRow++;
			}
			// wrap at the last break unless the line has none
			if (bottomWrapRow != textLength && topWrapRow != breakPos) 
			{
				// Cutting back drops the partial word, so its width must leave the line width too.
				wordPos = wordWidth;
				bottomWrapRow = breakPos;
			}
			if (text.equals(" ")) 
			{
				startWordIndex = topWrapRow;
				topWrapRow = bottomWrapRow;
			}
			else
			{
				if (vectorFlags[fontIndex] == false) 
				{
					// A trailing space is removed from the width before aligning; e.g. "ab " with
					// advances 10 and space 5 measures 25, drops to 20, and centred in a 50-wide
					// box starts at x + 15.
					if (text.charAt(bottomWrapRow - 1) == ' ') 
					{
						wordPos -= spaceChar;
					}
					if ((align & 1) == 1) 
					{
						indentSize = ((boxWidth - wordPos) >> 1) + x;
					}
					else if ((align & 8) == 8) 
					{
						indentSize = (boxWidth - wordPos) + x;
					}
					else 
					{
						indentSize = x;
					}					
				}
				// draw only lines that fall inside the box
				if (height + currentY > y
						&& currentY < clipBottom - 1) 
				{
					// Example with y 100, boxHeight 50 and line height 10: a line at currentY 92
					// is drawn because it reaches 102, one at 148 is drawn, and one at 149 is not.
					if (vectorFlags[fontIndex] == false) 
					{
						// A marker ends the line's drawing; a space only advances the pen.
						for (int li = topWrapRow; li < bottomWrapRow; li++) 
						{
							char ch = text.charAt(li);

							if (ch == markerChar) 
							{
								break;
							}
							if (ch == ' ') 
							{
								indentSize += spaceChar;
							}

							int index = findGlyph(ch, fontIndex);
							if (index != -1) 
							{
								g.drawImage(localGlyphs[index * strideRef], indentSize
										+ localGlyphData[index][0], currentY
										+ localGlyphData[index][1], 20);
								indentSize += localGlyphData[index][2];
							}
						}
					}
					else
					{
		            	// a line that ends at the marker is drawn without it
		            	String str = text.substring(topWrapRow, text.charAt(bottomWrapRow - 1) == markerChar ? bottomWrapRow - 1 : bottomWrapRow);
		            	
		            	g.setColor(0, 0, 0);
		            	// Vector lines are centred on the box with anchor 17 whatever align holds.
		            	indentSize = (boxWidth >> 1) + x;
		            	g.drawString(str, indentSize - 1, currentY - 1, 17);
		            	g.drawString(str, indentSize + 1, currentY - 1, 17);
		            	g.drawString(str, indentSize - 1, currentY + 1, 17);
		            	g.drawString(str, indentSize + 1, currentY + 1, 17);
		            	g.setColor(vectorColor[fontIndex]);
		            	g.drawString(str, indentSize, currentY, 17);
	            	}
				}
				// currentY advances for lines skipped above as well, so offsetY scrolls text
				// through the box.
				currentY += height;
				startWordIndex = topWrapRow;
				topWrapRow = bottomWrapRow;
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		return currentY - offsetY - y;
	}
	
	/**
	 * Replaces each {n} with values[n]: an n past the end of values adds nothing, content that
	 * does not parse as a number is kept as written, and a '{' followed by another '{' before the
	 * next '}' stays literal.
	 */
	static String formatMessage(String string, Object[] values) 
	{
		StringBuffer buf = new StringBuffer();
		int parentBrakets = 0;
		String msgFormat = string;
		int mortanLen = msgFormat.length();
		for (int i = 0; i < mortanLen; i++) 
		{
			// continuation of parsing parameter
			if (parentBrakets != 0) 
			{
				int skip = msgFormat.indexOf('}', i);

				if (skip > -1) 
				{
					int j = 0;
					try 
					{
						// "Score {0}!" with values {"5"} gives "Score 5!"; "{x}" fails to parse,
						// so "{x" is appended below and the '}' is copied on the next pass,
						// leaving "{x}".
						j = Integer.parseInt(msgFormat.substring(i, skip));
						if (j < values.length) 
						{
							buf.append(values[j]);
						}

						// skip parsed parameter
						i = skip;

						parentBrakets = 0;

					} catch (Exception ex) 
					{
						buf.append('{').append(msgFormat.charAt(i));

						parentBrakets = 0;
					}
				}
				else
				{ 
					// if there was no 'closing bracket', treat as normal string
					buf.append('{').append(msgFormat.charAt(i));

					parentBrakets = 0;
				}
			}
			else
			{ // normal string
				if (msgFormat.charAt(i) == '{') 
				{
					// check for another '{' before the closing '}'
					int l2Start = msgFormat.indexOf('{', i + 1);

					// E.g. "{{0}" gives "{" followed by values[0].
					if ((l2Start > -1 && l2Start < msgFormat.indexOf('}', i))) 
					{
						// add '{' character
						buf.append(msgFormat.charAt(i));
					}
					else 
					{
						// start of parameter
						parentBrakets = 1;
					}
				}
				else 
				{
					// append it from message
					buf.append(msgFormat.charAt(i));
				}
			}
		}
		// a brace that ends the text opens no placeholder and is kept
		if (parentBrakets != 0) 
		{
			buf.append('{');
		}

		return buf.toString();
	}

	/**
	 * Must be called before any other method; it allocates fresh per-slot arrays, dropping every
	 * font set earlier.
	 */
	static void initFonts(int count) 
	{
		// The ConfigLoader step runs only on the first call.
		if (!initialized) 
		{
			initialized = true;
			ConfigLoader.checksums[1] = resolveSetting(Main.instance, ConfigLoader.properties,
					new String(ConfigLoader.prefixB), Main.engine.layoutSpacing);
		}

		fontCount = count;
		vectorFlags = new boolean[fontCount];
		sortedChars = new char[fontCount][];
		glyphData = new byte[fontCount][][];
		glyphs = new Glyph[fontCount][];
		lineHeight = new int[fontCount];
		spaceWidth = new int[fontCount];
		charSets = new String[fontCount];
		vectorFonts = new VectorFont[fontCount];
		vectorColor = new int[fontCount];
		vectorLineHeight = new int[fontCount];
		vectorSpaceWidth = new int[fontCount];
		glyphStride = new int[fontCount];
	}

	static void setVectorFont(int fontIndex, int color,
			int face, int style, int size) 
	{
		vectorFlags[fontIndex] = true;
		vectorFonts[fontIndex] = VectorFont.getFont(face, style, size);
		
		vectorColor[fontIndex] = color;
		// Line height and space width are read once here and cached.
		vectorLineHeight[fontIndex] = vectorFonts[fontIndex].getHeight();
		vectorSpaceWidth[fontIndex] = vectorFonts[fontIndex].charWidth(' ');
	}

	/**
	 * Fills a bitmap slot from resource0.dat with resource0.pak, then resource1.dat with
	 * resource1.pak and so on, stopping at the first .dat that cannot be opened; sides, when
	 * given, adds one image variant per value.
	 */
	static void loadFont(int fontIndex, String resource, byte[] sides) 
	{
		Vector loaded = new Vector();
		Vector storage = new Vector();
		charSets[fontIndex] = "";
		DataInputStream dis;
		boolean eof = false;
		
		if (sides != null) 
		{
			// E.g. two side values give a stride of 3.
			glyphStride[fontIndex] = sides.length + 1;
		} 
		else 
		{
			glyphStride[fontIndex] = 1;
		}
		
		if (!pakLoaded) 
		{
			pakLoaded = true;
			ConfigLoader.checksums[2] = ConfigLoader.resolveSetting(ConfigLoader.properties,
					new String(ConfigLoader.prefixC), Main.engine.layoutSpacing);
		}

		for (int fileNum = 0; !eof; fileNum++) 
		{
			InputStream datStream = Main.openResource(resource + fileNum
					+ ".dat");
			if (datStream != null) 
			{
				int charCount;
				char[] letters;
				byte[][] charData;
				dis = new DataInputStream(datStream);

				try
				{
					// The count is unsigned, 0 to 255 per file; each entry is a two-byte char
					// followed by x offset, y offset and advance, and one final byte gives the
					// line height.
					charCount = dis.readByte() & 0xff;

					letters = new char[charCount];
					charData = new byte[charCount][3];

					for (int c = 0; c < charCount; c++) 
					{
						letters[c] = dis.readChar();
						charData[c][0] = dis.readByte();
						charData[c][1] = dis.readByte();
						charData[c][2] = dis.readByte();
					}

					lineHeight[fontIndex] = dis.readByte();
					dis.close();

				} catch (Exception ex) 
				{
					// A read failure returns before the copy and sort below, so this call builds
					// no tables for the slot.
					ex.printStackTrace();
					return;
				}

				InputStream pakIn = Main.openResource(resource + fileNum
						+ ".pak");
				PakReader pak = new PakReader(pakIn);

				for (int cI = 0; cI < charCount; cI++) 
				{
					if (letters[cI] != ' ') 
					{
						charSets[fontIndex] += letters[cI];
						storage.addElement(charData[cI]);
						if (sides == null) 
						{
							// Images are named by the character's position within its own file, so
							// names restart at "0" in each file and the space's number is skipped.
							loaded.addElement(pak.getImage("" + cI));
						}
						else 
						{
							loaded.addElement(pak.getImage("" + cI));
							for (int oI = 0; oI < sides.length; oI++) 
							{
								// Variant images follow the base image, matching the stride
								// layout.
								loaded.addElement(pak.getImage("" + cI, sides[oI]));
							}
						}
					} 
					else 
					{
						// The space only sets spaceWidth.
						spaceWidth[fontIndex] = charData[cI][2];
					}
				}
				if (pakIn != null) 
				{
					try 
					{
						pakIn.close();
					}
					catch (Exception ex) 
					{
					}
				}
			}
			else 
			{
				eof = true;
			}
		}
		// charSets, storage and loaded are in the same order here, with stride images per
		// character in loaded.
		int charCount = charSets[fontIndex].length();
		sortedChars[fontIndex] = new char[charCount];
		charSets[fontIndex].getChars(0, charCount, sortedChars[fontIndex], 0);

		glyphs[fontIndex] = new Glyph[loaded.size()];
		loaded.copyInto(glyphs[fontIndex]);
		glyphData[fontIndex] = new byte[storage.size()][];
		storage.copyInto(glyphData[fontIndex]);

		for (int j = 0; j < charCount; j++) 
		{ 
			// selection sort by character; glyph data and images move along
			char min = sortedChars[fontIndex][j];
			int minIndex = j;

			for (int i = j + 1; i < charCount; i++) 
			{
				if (min > sortedChars[fontIndex][i]) 
				{
					min = sortedChars[fontIndex][i];
					minIndex = i;
				}
			}

			if (j != minIndex) 
			{
				char tc = sortedChars[fontIndex][j];
				byte[] td = glyphData[fontIndex][j];
				sortedChars[fontIndex][j] = sortedChars[fontIndex][minIndex];

				// Each swap moves a whole block of stride images; with stride 3, swapping
				// characters 0 and 2 exchanges images 0 to 2 with images 6 to 8.
				for (int i = 0; i < glyphStride[fontIndex]; i++) 
				{
					Glyph tptr = glyphs[fontIndex][glyphStride[fontIndex] * j
							+ i];
					glyphs[fontIndex][glyphStride[fontIndex] * j + i] = glyphs[fontIndex][glyphStride[fontIndex]
							* minIndex + i];
					glyphs[fontIndex][glyphStride[fontIndex] * minIndex + i] = tptr;
				}

				glyphData[fontIndex][j] = glyphData[fontIndex][minIndex];
				sortedChars[fontIndex][minIndex] = tc;
				glyphData[fontIndex][minIndex] = td;
			}
		}
	}

	/**
	 * Sets vectorFlags to flag in every slot except exceptFont, which switches the path the other
	 * methods take for those slots.
	 */
	static void setVectorFlagsExcept(boolean flag, int exceptFont) 
	{
		for (int i = 0; i < vectorFlags.length; i++) 
		{
			if (i != exceptFont) 
			{
				vectorFlags[i] = flag;
			}
		}
	}

	/**
	 * Line height of either font kind, used for anchoring.
	 */
	static int getLineHeight(int i) 
	{
		return (vectorFlags[i]) != false ? vectorLineHeight[i]
				: lineHeight[i];
	}
}
