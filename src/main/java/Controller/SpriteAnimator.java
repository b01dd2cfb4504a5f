/*
 * Animates a sprite cut from one image: moduleData holds source rectangles, each frame places
 * modules, and each sequence lists frame indices. setData prepares these tables and selects
 * sequence 0. setSequence and nextFrame step through a sequence. draw and drawCurrent hand the
 * current frame to drawFrame, which blits each module through the GameContext and then resets the
 * clip to the screen.
 */
package Controller;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator {
	/**
	 * Four shorts per module: source x, source y, width, height; module n uses entries 4n to 4n+3.
	 */
	short []moduleData;
	/**
	 * Per frame, groups of four shorts: module id, transform, and x and y relative to the draw
	 * point.
	 */
	short [][]frameModules;
	public short [][] sequences;
	public int sequenceIndex;
	int frameIndex;
	public Image image;
	boolean looped;
	public int anchorX;     
	public int anchorY;    
	public int offsetX;		
	public int offsetY;     
	public int homeX; 
	public int homeY;	
	GameContext renderer;
	public int currentFrame;

	public SpriteAnimator(Image image, short [] moduleData,
			short [][] frameModules, short [][]sequences, GameContext renderer) {
		setData(image, moduleData, frameModules, sequences, renderer);
	}
	
	public void setData(Image image, short [] moduleData,
			short [][] frameModules, short [][]sequences, GameContext renderer) {
		int stage = 0;
		try {
			// Negative entries are masked to their low byte in place, so -56 becomes 200; the
			// caller's array is changed.
			int i = moduleData.length;
			while(--i >= 0) {
				if(moduleData[i] < 0) {
					moduleData[i] &= 255;
				}
			}
			this.renderer = renderer;
			this.image = image;
			this.moduleData = moduleData;
			this.frameModules = frameModules;
			this.sequences = sequences;
			looped = false;
			stage = 1;
				if(this.sequences == null || this.sequences.length == 0) {
					this.sequences = new short [][] {{0}};
				}
			stage = 2;
			setSequence(0);
		}catch(Exception e) {
			System.out.println("spriteErro:"+stage+e.toString());
		}
	}
	public void drawCurrent(Graphics g, int x, int y) {
		if(sequenceIndex < 0 || sequenceIndex >= sequences.length || sequences[sequenceIndex].length == 0) {
			return;
		}else {
			if(frameIndex < 0)	frameIndex = 0;
			drawFrame(g, x, y, sequences[sequenceIndex][frameIndex]);
		}
	}
	public void draw(Graphics g) {
		drawCurrent(g, anchorX + offsetX, anchorY + offsetY);
	}
	public void drawFrame(Graphics g, int x, int y, int frame) {
			int moduleStartID = 0;
			try {
			// Leftover shorts that do not fill a group of four are ignored. Example: entry {3, 0,
			// -5, 10} draws the rectangle in moduleData[12..15] at x-5, y+10.
			int moduleLen = (frameModules[frame].length >> 2);
			for(int i = 0; i< moduleLen; i++) {
				// each frame entry: module id, transform, x, y
				int entryPos = (i << 2);
				moduleStartID = frameModules[frame][entryPos++];
				moduleStartID = (moduleStartID < 0 ) ? (moduleStartID & 255 ): moduleStartID;
				moduleStartID = (moduleStartID << 2);
				int transform = frameModules[frame][entryPos ++];
				
				short dstX = frameModules[frame][entryPos ++];
				short dstY = frameModules[frame][entryPos];
					int srcX = moduleData[moduleStartID ++];
					if(srcX < 0) {
						srcX &= 255;
					}
					int srcY = moduleData[moduleStartID ++];
					if(srcY < 0) {
						srcY &= 255;
					}
					int width = moduleData[moduleStartID ++];
					int height = moduleData[moduleStartID];
					renderer.drawImageRegion(g, image, x + dstX, y + dstY, srcX, srcY, width, height, transform);
				}
			g.setClip(0,0,renderer.screenWidth, renderer.screenHeight);
		}catch (Exception e) {
				System.out.println("moduleStartID=" + moduleStartID);
				System.out.println(e.toString());
				if(this.image == null)	System.out.println("image==null");
		}
	}
	void nextFrame() {
		if(sequenceIndex < 0 || sequenceIndex >= sequences.length ||
				sequences[sequenceIndex].length == 0) {
			return;
		}else {
			// looped is true only on the step that wraps from the last frame back to frame 0.
			if(frameIndex == sequences[sequenceIndex].length - 1) {
				looped = true;
			}else {
				looped = false;
			}
			if(frameIndex == sequences[sequenceIndex].length - 1 || frameIndex < 0) {
				frameIndex = 0;
			}else {
				frameIndex ++;
			}
			currentFrame =  sequences[sequenceIndex][frameIndex];
		}
	}
	/**
	 * Out-of-range indices are ignored. A valid index sets frameIndex to -1, so the next nextFrame
	 * shows frame 0; drawCurrent treats -1 as 0.
	 */
	public void setSequence(int nextIndex) {
		if(nextIndex >= sequences.length || nextIndex < 0) {
			return;
		}else {
			sequenceIndex = nextIndex;
			looped = false;
			frameIndex = -1;
			currentFrame =  sequences[sequenceIndex][0];
		}
	}
}
