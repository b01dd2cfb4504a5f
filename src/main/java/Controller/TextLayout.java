/*
 * Breaks a string into wrapped lines of plain and highlighted runs and draws them with MIDP
 * Graphics. layout scans the text from startOffset: '/' forces a line break, '#' toggles
 * highlighting, and a line wraps once the font's character widths would pass maxWidth. The draw
 * methods read the two run lists and draw all plain runs before all highlighted ones. They can
 * centre each line using lineWidths or draw only the lines near a vertical window. The constructor
 * that takes only a font does no layout, so nothing is drawn until setText runs.
 */
package Controller;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLayout {

	public String text;
	Font font;
	int maxWidth;
	int startOffset;
	/**
	 * Each element is an int[4] run: start index in text, length, x offset in pixels from the
	 * line's left edge, and line index; '/' and '#' markers are never inside a run.
	 */
	Vector plainRuns;
	Vector highlightRuns;
	/**
	 * Row 0 holds each line's first text index; row 1 holds the count of characters from that
	 * index to the end of the line's furthest run.
	 */
	int [][] lineBounds;
	/**
	 * Summed pixel width of the runs on each line, used to shift a centred line left by half.
	 */
	int [] lineWidths;
	int plainCount = 0;
	int highlightCount = 0;
	public int lineCount;
	int plainColor = 0xFFFFFF;
	int dimColor = 0xFFFFFF;
	public int highlightColor = 0xFF0000;
	public int shadowColor = 0xFF0000;
	int [] currentRun;
	public int shadowEnabled;
	int offsetX;

	public TextLayout(Font font) {
		plainRuns = new Vector();
		highlightRuns = new Vector();
		this.font = font;
	}
	public TextLayout(String text, Font font, int maxWidth, int startOffset) {
		this.text = text;
		this.font = font;
		this.maxWidth = maxWidth;
		this.startOffset = startOffset;
		plainRuns = new Vector();
		highlightRuns = new Vector();
		layout();
		this.font = font;
	}
	
	public void setText(String text, int maxWidth, int startOffset) {
		this.text = text;
		this.maxWidth = maxWidth;
		this.startOffset = startOffset;
		layout();
	}
	
	/**
	 * Runs are drawn with anchor 0, which MIDP treats as TOP|LEFT. Only an anchor of exactly
	 * HCENTER|TOP centres, by moving each run left by half its line's width. Example: an 80-pixel
	 * line drawn at x = 120 starts at 80.
	 */
	public void drawLines(Graphics g, int x, int y, int lineHeight, int anchor) {

		g.setColor(plainColor);
		for(int i = 0; i < plainCount; i++) {
			currentRun = (int [])plainRuns.elementAt(i);
			offsetX = 0;
			if(anchor==(Graphics.HCENTER + Graphics.TOP)) {
				offsetX = -lineWidths[currentRun[3]] / 2;
			}
			g.drawSubstring(text, currentRun[0], currentRun[1], x + offsetX + currentRun[2], y + currentRun[3]*lineHeight, 0);
		}
		g.setColor(highlightColor);
		for(int i = 0; i < highlightCount; i++) {
			currentRun = (int [])highlightRuns.elementAt(i);
			offsetX = 0;
			if(anchor==(Graphics.HCENTER + Graphics.TOP)) {
				offsetX = -lineWidths[currentRun[3]] / 2;
			}
			g.drawSubstring(text, currentRun[0], currentRun[1], x + offsetX + currentRun[2], y + currentRun[3]*lineHeight, 0);
		}
	}
	public void drawWithinClip(Graphics g, int x, int y, int lineHeight, int clipTop, int clipHeight) {
		for(int i = 0; i < plainCount; i++) {
			currentRun = (int [])plainRuns.elementAt(i);
			// A run is drawn only if its top lies between one line above clipTop and clipTop +
			// clipHeight.
			if(y + currentRun[3]*lineHeight > clipTop - lineHeight &&
					y + currentRun[3] * lineHeight < clipTop + clipHeight) {
				// Lines whose top lies from clipTop-10 to clipTop+clipHeight-7 get plainColor, and
				// the rest of the drawn band gets dimColor. Example: with clipTop 100, clipHeight
				// 60 and lineHeight 20, tops 81 to 159 are drawn, and tops 90 to 153 are drawn at
				// full colour.
				if(y + currentRun[3]*lineHeight+10 >= clipTop && 
						y + currentRun[3] * lineHeight +7 <= clipTop + clipHeight) {
					g.setColor(plainColor);	
				}else {
					g.setColor(dimColor);
				}
				g.drawSubstring(text, currentRun[0], currentRun[1], x + currentRun[2], y + currentRun[3]*lineHeight, 0);
			}
		}
		for(int i = 0; i < highlightCount; i++) {
			currentRun = (int [])highlightRuns.elementAt(i);
			if(y + currentRun[3]*lineHeight > clipTop - lineHeight &&
					y + currentRun[3] * lineHeight < clipTop + clipHeight) {
				g.setColor(highlightColor);
				g.drawSubstring(text, currentRun[0], currentRun[1], x + currentRun[2], y + currentRun[3]*lineHeight, 0);
				// The shadow copy is drawn one pixel to the right, after the highlighted text.
				if(shadowEnabled==1) {
					g.setColor(shadowColor);
					g.drawSubstring(text, currentRun[0], currentRun[1], x + currentRun[2]+1, y + currentRun[3]*lineHeight, 0);
				}
			}
		}
		// The clip is reset to a fixed 240 by 320 rectangle, whatever the caller had set.
		g.setClip(0,0,240,320);
	}
	/**
	 * Applies the windowing and fading of drawWithinClip together with the HCENTER|TOP centring of
	 * drawLines, without the shadow pass.
	 */
	public void drawClippedAligned(Graphics g, int x, int y, int lineHeight, int clipTop, int clipHeight, int anchor) {
		for(int i = 0; i < plainCount; i++) {
			currentRun = (int [])plainRuns.elementAt(i);
			if(y + currentRun[3]*lineHeight > clipTop - lineHeight &&
					y + currentRun[3] * lineHeight < clipTop + clipHeight) {
				if(y + currentRun[3]*lineHeight+10 >= clipTop && 
						y + currentRun[3] * lineHeight +7 <= clipTop + clipHeight) {
					g.setColor(plainColor);	
				}else {
					g.setColor(dimColor);
				}
				offsetX = 0;
				if(anchor==(Graphics.HCENTER + Graphics.TOP)) {
					offsetX = -lineWidths[currentRun[3]] / 2;
				}
				g.drawSubstring(text, currentRun[0], currentRun[1], x + offsetX + currentRun[2], y + currentRun[3]*lineHeight, 0);
			}
		}
		g.setColor(highlightColor);
		for(int i = 0; i < highlightCount; i++) {
			currentRun = (int [])highlightRuns.elementAt(i);
			if(y + currentRun[3]*lineHeight > clipTop - lineHeight &&
					y + currentRun[3] * lineHeight < clipTop + clipHeight) {
				offsetX = 0;
				if(anchor==(Graphics.HCENTER + Graphics.TOP)) {
					offsetX = -lineWidths[currentRun[3]] / 2;
				}
				g.drawSubstring(text, currentRun[0], currentRun[1], x + offsetX + currentRun[2], y + currentRun[3]*lineHeight, 0);
			}
		}
		g.setClip(0,0,240,320);
	}

	/**
	 * Each step either widens the current line or closes a run. Setting pos to startPos-1 before
	 * the shared pos++ makes the scan resume exactly at startPos.
	 */
	void layout() {
		plainRuns.removeAllElements();
		highlightRuns.removeAllElements();
		int strLen = text.length();
		int startPos = startOffset;
		int pos = startOffset;
		int lineLen = 0;
		lineCount = 0;
		plainCount = 0;
		int highlightType = 0;
		highlightCount = 0;
		int startX = 0;
		while(true) {
			if(highlightType == 0) {
				if(pos < strLen) {
					if(text.charAt(pos) == '/') {
						plainRuns.addElement(new int [] {startPos, pos - startPos, startX, lineCount });
						lineCount ++;
						plainCount ++;
						startPos = pos + 1;
						lineLen = 0;
						startX = 0;
						pos = startPos -1;
					}else if(text.charAt(pos) == '#') {
						plainRuns.addElement(new int [] {startPos, pos - startPos, startX, lineCount });
						plainCount ++;
						startPos = pos + 1;
						highlightType = 1;
						startX = lineLen;
						pos = startPos -1;
					}else {
						int charWidth = font.charWidth(text.charAt(pos));
						// A line always takes its first character, so a single character wider
						// than maxWidth stands alone on its line.
						if(lineLen + charWidth > maxWidth && lineLen > 0) {
							plainRuns.addElement(new int [] {startPos, pos - startPos, startX, lineCount });
							lineCount ++;
							plainCount ++;
							startPos = pos;
							lineLen = 0;
							startX = 0;
							pos = startPos -1;
						}else {
							lineLen += charWidth;
						}
					}
					pos ++;
				}else {
					// The end of the text closes the last run even if it is empty, so every layout
					// yields at least one run and a lineCount of at least 1.
					plainRuns.addElement(new int [] {startPos, strLen - startPos, startX, lineCount });
					lineCount ++;
					plainCount ++;
					break;
				}
			}else {
				if(pos < strLen) {
					if(text.charAt(pos) == '/') {
						highlightRuns.addElement(new int [] {startPos, pos - startPos, startX, lineCount });
						lineCount ++;
						highlightCount ++;
						startPos = pos + 1;
						lineLen = 0;
						startX = 0;
						pos = startPos -1;
					}else if(text.charAt(pos) == '#') {
						highlightRuns.addElement(new int [] {startPos, pos - startPos, startX, lineCount });
						highlightCount ++;
						startPos = pos + 1;
						highlightType = 0;
						startX = lineLen;
						pos = startPos -1;
					}else {
						int charWidth = font.charWidth(text.charAt(pos));
						if(lineLen + charWidth > maxWidth && lineLen > 0) {
							highlightRuns.addElement(new int [] {startPos, pos - startPos, startX, lineCount });
							lineCount ++;
							highlightCount ++;
							startPos = pos;
							lineLen = 0;
							startX = 0;
							pos = startPos - 1;
						}else {
							lineLen += charWidth;
						}
					}
					pos ++;
				}else {
					highlightRuns.addElement(new int [] {startPos, strLen - startPos, startX, lineCount });
					lineCount ++;
					highlightCount ++;
					break;
				}
			}
		}
		lineBounds = new int [2][lineCount];
		
		for(int i = 1; i < plainCount; i++) {
			if(lineBounds[0][((int [])plainRuns.elementAt(i))[3]] > ((int [])plainRuns.elementAt(i))[0] || 
					lineBounds[0][((int [])plainRuns.elementAt(i))[3]] == 0
					) {
				lineBounds[0][((int [])plainRuns.elementAt(i))[3]] = ((int [])plainRuns.elementAt(i))[0];
			}
		}
		for(int i = 1; i < highlightCount; i++) {
			if(lineBounds[0][((int [])highlightRuns.elementAt(i))[3]] > ((int [])highlightRuns.elementAt(i))[0] || 
					lineBounds[0][((int [])highlightRuns.elementAt(i))[3]] == 0
					) {
				lineBounds[0][((int [])highlightRuns.elementAt(i))[3]] = ((int [])highlightRuns.elementAt(i))[0];
			}
		}

		lineBounds[0][0] = startOffset;
		lineWidths = new int [lineCount];

		// Example: "ab#cd" gives the plain run {0,2,0,0} and the highlighted run {3,2,width of
		// "ab",0}, so lineBounds[1][0] becomes 3+2-0 = 5 and lineWidths[0] is the width of "ab"
		// plus the width of "cd".
		for(int i = 0; i < plainCount; i++) {
			if(lineBounds[1][((int [])plainRuns.elementAt(i))[3]] < (((int [])plainRuns.elementAt(i))[0] + ((int [])plainRuns.elementAt(i))[1] -
					lineBounds[0][((int [])plainRuns.elementAt(i))[3]])) {
				lineBounds[1][((int []) plainRuns.elementAt(i))[3]] = (((int [])plainRuns.elementAt(i))[0] + ((int [])plainRuns.elementAt(i))[1] -
			        lineBounds[0][((int [])plainRuns.elementAt(i))[3]]);
			}
			lineWidths[((int [])plainRuns.elementAt(i))[3]] += font.substringWidth(text, 
					((int [])plainRuns.elementAt(i))[0], 
					((int [])plainRuns.elementAt(i))[1]);
		}
		for(int i = 0; i < highlightCount; i++) {
			if(lineBounds[1][((int [])highlightRuns.elementAt(i))[3]] < (((int [])highlightRuns.elementAt(i))[0] + ((int [])highlightRuns.elementAt(i))[1] -
					lineBounds[0][((int [])highlightRuns.elementAt(i))[3]])) {
				lineBounds[1][((int []) highlightRuns.elementAt(i))[3]] = (((int [])highlightRuns.elementAt(i))[0] + ((int [])highlightRuns.elementAt(i))[1] -
			        lineBounds[0][((int [])highlightRuns.elementAt(i))[3]]);
			}
			lineWidths[((int [])highlightRuns.elementAt(i))[3]] += font.substringWidth(text, 
					((int [])highlightRuns.elementAt(i))[0], 
					((int [])highlightRuns.elementAt(i))[1]);
		}
		
	}

}
