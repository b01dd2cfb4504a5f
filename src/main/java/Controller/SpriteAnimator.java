package Controller;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays sequences of frames; each frame is a list of modules, and each module is a region of one
 * image.
 */
public class SpriteAnimator {
	short []moduleData;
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
	public int moduleCount; 
	public int spareValue;	
	GameContext renderer;
	public int currentFrame;

	public SpriteAnimator(Image image_, short [] moduleData_,
			short [][] frameModules_, short [][]sequences_, GameContext renderer_) {
		setData(image_, moduleData_, frameModules_, sequences_, renderer_);
	}
	
	public void setData(Image image_, short [] moduleData_,
			short [][] frameModules_, short [][]sequences_, GameContext renderer_) {
		int dataCorr = 0;
		try {
			int i = moduleData_.length;
			while(--i >= 0) {
				// Negative shorts are masked to 0..255, so stored bytes above 127 read back as
				// unsigned values; this changes the caller's array.
				if(moduleData_[i] < 0) {
					moduleData_[i] &= 255;
				}
			}
			renderer = renderer_;
			image = image_;
			moduleData = moduleData_;
			frameModules = frameModules_;
			sequences = sequences_;
			looped = false;
			dataCorr = 1;
				// An empty or null sequence table is replaced with one sequence showing frame 0,
				// so setSequence(0) always has something to select.
				if(sequences == null || sequences.length == 0) {
					sequences = new short [][] {{0}};
				}
			dataCorr = 2;
			setSequence(0);
		}catch(Exception e) {
			System.out.println("spriteErro:"+dataCorr+e.toString());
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
	public void drawFrame(Graphics g, int x, int y, int frameIndex) {
			int moduleStartID = 0;
			try {
			// Each frame entry takes four shorts; a trailing group with fewer than four is
			// ignored.
			int moduleLen = (frameModules[frameIndex].length >> 2);
			for(int i = 0; i< moduleLen; i++) {
				// each frame entry: module id, transform, x, y
				int entryPos = (i << 2);
				moduleStartID = frameModules[frameIndex][entryPos++];
				moduleStartID = (moduleStartID < 0 ) ? (moduleStartID & 255 ): moduleStartID;
				// Module ids index moduleData in steps of four: source x, source y, width, height.
				moduleStartID = (moduleStartID << 2);
				int transform = frameModules[frameIndex][entryPos ++];
				
				short dstX = frameModules[frameIndex][entryPos ++];
				short dstY = frameModules[frameIndex][entryPos];
					int ssX = moduleData[moduleStartID ++];
					if(ssX < 0) {
						ssX &= 255;
					}
					int ssY = moduleData[moduleStartID ++];
					if(ssY < 0) {
						ssY &= 255;
					}
					int width = moduleData[moduleStartID ++];
					int height = moduleData[moduleStartID];
					renderer.drawImageRegion(g, image, x + dstX, y + dstY, ssX, ssY, width, height, transform);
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
			// looped is true only for the step that leaves the last frame, when the sequence wraps
			// to 0.
			if(frameIndex == sequences[sequenceIndex].length - 1) {
				looped = true;
			}else {
				looped = false;
			}
			// frameIndex of -1 after setSequence makes the first call show frame 0.
			if(frameIndex == sequences[sequenceIndex].length - 1 || frameIndex < 0) {
				frameIndex = 0;
			}else {
				frameIndex ++;
			}
			currentFrame =  sequences[sequenceIndex][frameIndex];
		}
	}
	public void setSequence(int nextIndex) {
		if(nextIndex >= sequences.length || nextIndex < 0) {
			return;
		}else {
			sequenceIndex = nextIndex;
			looped = false;
			// -1 means "not started"; drawCurrent treats it as frame 0 and nextFrame moves it to
			// 0.
			frameIndex = -1;
			currentFrame =  sequences[sequenceIndex][0];
		}
	}
}
