/*
 * Draws one fixed frame of a sprite sheet at a screen position plus a fixed offset. screenX and
 * screenY are public, so the position can be moved between draws.
 */
package Controller;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏覆盖层显示类
 * 用于显示各种覆盖效果
 *
 */
public class Overlay {
    
    // 世界引用
    GameContext world;
    
    // 尺寸相关
    int viewHeight, viewWidth;       // 视图尺寸
    int frameWidth, frameHeight;     // 帧尺寸
    public int screenX, screenY;    // 屏幕位置
    int offsetX, offsetY;            // 偏移量
    
    // 显示对象
    SpriteAnimator animation;                // 精灵动画显示对象
    int frame;                       // 当前帧
    
    Overlay(Image image, short[] moduleData, short[][] frameModules, 
            int frameWidth, int frameHeight, int offsetX, int offsetY, int frame, GameContext world) {
        this.world = world;
        
        this.viewWidth = world.screenWidth;
         this.viewHeight=world.screenHeight;
        
       this.frameWidth = frameWidth;
       this.frameHeight = frameHeight;
      this.offsetX = offsetX;
       this.offsetY = offsetY;
       this.frame = frame;
       // No sequence table is passed, so frames are drawn only by index through drawFrame.
       this.animation = new SpriteAnimator(image, moduleData, frameModules, null, world);
    }
    
    public void draw(Graphics g) {
        // The clip is reset to the whole view because earlier drawing may leave a smaller one.
        g.setClip(0, 0,  viewWidth,  viewHeight);
       this.animation.drawFrame(g,screenX+offsetX, screenY+offsetY,frame);
    }
    

}
