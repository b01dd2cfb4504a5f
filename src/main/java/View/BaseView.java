/*
 * Shared drawing base for the game's screens. The constructor copies screen size and font from a
 * GameContext and writes list layout values back into that context, and subclasses supply one
 * abstract paint method per screen. The concrete helpers draw common pieces: the scrolling menu
 * text, framed boxes and panels, tabs, dialogs, and number strings cut out of sprite-sheet images
 * by moving the image under a small clip window. Many helpers change the Graphics clip and only
 * some restore it to the full screen, so callers should set their own clip before drawing. State
 * passes through GameContext fields, and paintMenu also advances menuTextY on each call.
 */
package View;

import Controller.GameContext;
import Controller.MainMIDlet;
import Controller.TextLayout;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseView {
    GameContext game;
    int width,height;
    int offsetX,offsetY;
    /**
     * clipHeight, itemSpacing and offsetY are overwritten by paintMenu, and offsetX and offsetY by
     * the popup branch of paintContent, so they hold per-call values rather than fixed layout.
     */
    int bufferY,clipHeight,itemSpacing,rowCount,rowSpacing,bufferX,scrollOffset,lineHeight;
    Font font;

    public BaseView(GameContext game) {
        this.game = game;

        width = game.screenWidth;
        height = game.screenHeight;
// Initialize layout constants
        font=game.font;
        lineHeight = game.lineHeight;

// Places the item info column so that the width of this sample item name plus a 40 px margin fits
// at the right edge.
game.itemInfoX= width -font.stringWidth("体能增效剂XL")-40;

game.textRowHeight=game.lineHeight+4;
game.rowHeight=game.lineHeight+8;

// The top 25 px and bottom 35 px are reserved; for example, height 320 and lineHeight 16 give
// rowHeight 24 and (320-60)/24 = 10 visible rows.
game.visibleRows=(height-25-35)/game.rowHeight;

// fewer entries than rows: spread the entries over the available height
if(game.visibleRows> game.listEntries.length){
    // With 4 list entries the rows shrink to 4 and each grows to 260/4 = 65 px. listEntries must
    // be non-empty or this division fails.
    game.visibleRows= game.listEntries.length;
    game.rowHeight=(height-25-35)/ game.visibleRows;
}
// Counts only lineHeight+4 for the last row instead of a full row: 24*10-(24-16-4) = 236.
game.listHeight=game.rowHeight* game.visibleRows-(game.rowHeight-game.lineHeight-4);
// Centres the list in the reserved band: (260-236)/2+25 = 37.
game.listTop=(height-25-35-game.listHeight)/2+25;
    }

    // Abstract methods for rendering specific parts of the UI
    public abstract void paintTitle(Graphics g);

    public abstract void paintSlots(Graphics g);

    public abstract void paintHelpPages(Graphics g, TextLayout[] pages, int[] tabIcons);

    public abstract void paintLaunch(Graphics g);

    public abstract void paintLoadingScreen(Graphics g);

    public abstract void paintMap(Graphics g);

    public abstract void paintStarMap(Graphics g);

    public abstract void paintPassword(Graphics g);

    public abstract void paintGameMenu(Graphics g);

    public abstract void paintTalk(Graphics g);

    public abstract void paintBattle(Graphics g);

    public abstract void paintFailed(Graphics g);

    // Common methods shared across views
    public void paintMenu(Graphics g) {
// Draw background
        g.setColor(0);
        g.fillRect(0, 0, width, height);
// Draw soft key labels
        if (game.menuMode == 0) {
            // Soft-key labels depend on menuMode: mode 0 shows confirm and back, modes 3 and 4
            // show yes and no, mode 2 shows only back, and other modes show none.
            MainMIDlet.drawOutlinedString(g, "确定", 0, 0xFFFFFF, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT, 1);
            MainMIDlet.drawOutlinedString(g, "返回", 0, 0xFFFFFF, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT, 1);
        } else if (game.menuMode == 3 || game.menuMode == 4) {
            MainMIDlet.drawOutlinedString(g, "是", 0, 0xFFFFFF, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT, 1);
            MainMIDlet.drawOutlinedString(g, "否", 0, 0xFFFFFF, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT, 1);
        } else if (game.menuMode == 2) {
            MainMIDlet.drawOutlinedString(g, "返回", 0, 0xFFFFFF, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT, 1);
        }
//clip & top & bottom

        clipHeight = height-10-lineHeight-5;
        offsetY =10;
        itemSpacing = lineHeight + 2;
        g.setClip(0, offsetY, width, clipHeight);
        // Text that fits with 4 px to spare is recentred on every call; otherwise it scrolls up 2
        // px per paint.
        if (game.menuText.lineCount * itemSpacing + 4 <= clipHeight) {//无需滚动
            game.menuTextY = offsetY + (clipHeight - game.menuText.lineCount * itemSpacing) / 2;
        } else {
            game.menuTextY -= 2;
            // Once all lines have passed above the clip top, the text restarts just below the
            // bottom edge. With 30 lines at 18 px spacing this happens below 10-540 = -530, and
            // the text resets to 299.
            if (game.menuTextY < offsetY - game.menuText.lineCount * itemSpacing) {//scroll completely
                game.menuTextY = offsetY + clipHeight;
            } else if (game.menuTextY > offsetY + clipHeight) {
                game.menuTextY = offsetY + clipHeight;
            }
        }

        // Mode 0 draws left-aligned at x=15, and every other mode draws centred on the screen.
        if (game.menuMode == 0) {//左对齐
            game.menuText.drawWithinClip(g, 15, game.menuTextY, itemSpacing, offsetY, clipHeight);
        } else {
            game.menuText.drawClippedAligned(g, width >> 1, game.menuTextY, itemSpacing, offsetY, clipHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public abstract void paintShop(Graphics g);

    public abstract void paintMosaic(Graphics g);

    //画窗口
    public void paintBox(Graphics g, int x, int y, int w, int h) {
        // Clears the whole screen to black first, so the box is a full-screen backdrop rather than
        // an overlay.
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0x232018);
        g.fillRect(x + 4, y + 1, w - 8, h - 2);
        g.setColor(0xADA7);
        g.drawRect(x + 3, y, w - 7, h - 1);
        // Sprite frames 13, 14, 17 and 18 go at the four corners, and frames 15 and 16 at the
        // middle of the left and right edges.
        game.uiSprite.drawFrame(g, x, y, 13);
        game.uiSprite.drawFrame(g, x + w, y, 14);
        game.uiSprite.drawFrame(g, x, y + h, 17);
        game.uiSprite.drawFrame(g, x + w, y + h, 18);
        game.uiSprite.drawFrame(g, x, y + h / 2, 15);
        game.uiSprite.drawFrame(g, x + w, y + h / 2, 16);
        g.drawLine(x + 18, y + 4, x + w - 19, y + 4);
        g.drawLine(x + 66, y + h - 4, x + w - 67, y + h - 4);
        g.drawRect(x + w / 2 - w / 6, y, w / 3, 2);
    }

    //画标准矩形平面(不含tab签)
    void paintPanel(Graphics g, int x, int y, int w, int h) {
        // The clip stays on the panel, so a background image centred on the panel is cropped to
        // it, and the black fill covers only the panel.
        g.setClip(x,y,w,h);
        if(game.panelBackground==null){
            g.setColor(0);
            g.fillRect(0,0,width,height);
        }else{
            g.drawImage(game.panelBackground,x+w/2,y+h/2,Graphics.VCENTER|Graphics.HCENTER);
        }
//bottom bar
        g.setColor(0xaeaeb1);
        g.drawRect(x + 1, y, w, h-3);
        g.setColor(0);
        g.drawLine(x, y + h - 2, x + w, y + h - 2);
//border
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
//top fill
        for (int m = 0; m < game.panelTopColors.length; m++) {
            g.setColor(game.panelTopColors[m]);
            g.drawLine(x + 28, y + m, x + w - 23, y + m);
        }
//right fill
        for (int m = 0; m < game.panelRightColors.length; m++) {
            g.setColor(game.panelRightColors[m]);
            g.drawLine(x + w - m, y + 12, x + w - m, y + h);
        }
//corners
        game.uiSprite.drawFrame(g, x, y, 2);
        game.uiSprite.drawFrame(g, x + w, y, 1);
        game.uiSprite.drawFrame(g, x, y + h, 0);
    }

    //画标签 tab, highlighted
    public void paintHighlightedTab(Graphics g, int x, int y, int w, int h){
        // Resets the clip to the full screen because a preceding paintPanel leaves it narrowed to
        // the panel.
        g.setClip(0,0,width,height);
        g.setColor(0xFFFFFF);
        g.drawRect(x+1,y,9,h-5);
        g.setColor(0x49494b);
        g.setColor(0);
        g.drawRect(x,y,w-14,h-4);
        g.drawRect(x+13,y+3,w-14,h-4);
        g.setColor(0xADA7);
        g.drawRect(x-1,y-1,w-12,h-2);
        g.drawRect(x+12,y+2,w-12,h-2);
        g.setColor(0xFFFFFF);
        g.drawLine(x+13,y+h-2,x+w-2,y+h-2);
//fill
        g.setColor(0xb0b0b4);
        g.fillRect(x+2,y+1,w-15,h-6-1);
        g.fillRect(x+w-13,y+4,12,h-4-6);
        g.setColor(0xc4c4c7);
        g.drawLine(x+2,y+h-6,x+w-2,y+h-6);
        g.fillRect(x+11,y+h-5,w-12,3);
        g.fillRect(x+2,y+7,w-3,h-16);
//border
        g.setColor(0x666666);
        g.drawLine(x+2,y+3,x+w-15,y+3);
        g.drawLine(x+w-13,y+5,x+w-2,y+5);
        g.drawLine(x+5,y+4,x+5,y+h-6);
        g.drawLine(x+1,y,x+w-14,y);
        g.drawLine(x+w-12,y+3,x+w-2,y+3);
        game.uiSprite.drawFrame(g,x+10,y+h-4, 5);
        game.uiSprite.drawFrame(g,x+w-14,y, 4);
    }

    //画标签 tab, plain
    public void paintPlainTab(Graphics g, int x, int y, int w, int h){
        // Same outline geometry as paintHighlightedTab, but with darker fills and sprite frames 6
        // and 7 in place of 4 and 5.
        g.setClip(0,0,width,height);
        g.setColor(0xFFFFFF);
        g.drawRect(x+1,y,9,h-5);
        g.setColor(0x49494b);
        g.drawRect(x,y,w-14,h-4);
        g.drawRect(x+13,y+3,w-14,h-4);
        g.setColor(0xFFFFFF);
        g.drawLine(x+13,y+h-2,x+w-2,y+h-2);
//fill
        g.setColor(0x8a8a8e);
        g.fillRect(x+2,y+1,w-15,h-6-1);
        g.fillRect(x+w-13,y+4,12,h-4-6);
        g.setColor(0x9e9ea2);
        g.drawLine(x+2,y+h-6,x+w-2,y+h-6);
        g.fillRect(x+13,y+h-5,w-14,3);
        g.fillRect(x+2,y+7,w-3,h-16);
//border
        g.setColor(0x49494b);
        g.drawLine(x+2,y+3,x+w-15,y+3);
        g.drawLine(x+w-11,y+5,x+w-2,y+5);
        g.drawLine(x+5,y+4,x+5,y+h-6);
        game.uiSprite.drawFrame(g,x+11,y+h-5, 7);
        game.uiSprite.drawFrame(g,x+w-14,y+1, 6);
    }

    //画数字
    public void drawNumber(Graphics graphics, String str, int x, int y) {
        // Frame 14 of numberFrameSprite is drawn as a backing behind the digits.
        game.numberFrameSprite.drawFrame(graphics, x, y + 15, 14);
        int gap = 0;
        int k = 0;
        // Each character takes a 7 px slot. A '-' is not drawn but adds the next numberGaps entry
        // to the offset, so the string needs no more '-' than numberGaps has entries. For "12-5"
        // the digits land at x-15, x-8 and x+6+numberGaps[0].
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '-') {
                gap += game.numberGaps[k++];
            } else {
                graphics.setClip((x + i * 7 + gap -15), y + 4, 7, 11);
                // digitImage is a strip of 7 px cells, and shifting it left by digit*7 puts that
                // digit under the clip window.
                graphics.drawImage(game.digitImage, (x + i * 7-(str.charAt(i)-'0')*7 + gap-15), y + 4, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, width, height);
    }

    //画物品图标20*20
    public void drawItemIcon(Graphics graphics, int x, int y, int type) {
        // Icons sit in a 5-column grid of 20 px cells; type 7 is column 2, row 1, so the sheet is
        // drawn at (x-40, y-20).
        setClipRect(graphics, x, y, 20, 20);
        graphics.drawImage(game.itemIconImage, (x - type % 5 * 20), (y - type / 5 * 20), Graphics.TOP | Graphics.LEFT);
    }

    //画按钮图标22*22
    public void drawIconButton(Graphics graphics, int x, int y, int type) {
        // Buttons sit in a 6-column grid of 22 px cells; type 8 is column 2, row 1, so the sheet
        // is drawn at (x-44, y-22).
        setClipRect(graphics, x, y, 22, 22);
        graphics.drawImage(game.buttonIconImage, (x - type % 6 * 22), (y - type / 6 * 22), Graphics.TOP | Graphics.LEFT);
    }

    public void drawText(Graphics graphics, String str, int x, int y,int type) {
        if(type==0){//字体5*11
            for (int i = 0; i < str.length(); i++) {
                // Each glyph's clip is rebuilt from the top left with game.clipHeight as the lower
                // limit, so nothing below that height is drawn.
                graphics.setClip(0, 0, width, game.clipHeight);
                graphics.clipRect(x + i * 5, y, 5, 11);
                // In smallDigitImage, cells 0 to 9 hold the digits, cell 10 holds '/' and cell 11
                // holds '+'.
                if(str.charAt(i)=='/'){
                    graphics.drawImage(game.smallDigitImage, x + i * 5 - 10 * 5, y, Graphics.TOP | Graphics.LEFT);
                }else if(str.charAt(i)=='+'){
                    graphics.drawImage(game.smallDigitImage, x + i * 5 - 11 * 5, y, Graphics.TOP | Graphics.LEFT);
                }else{
                    graphics.drawImage(game.smallDigitImage, x + i * 5-(str.charAt(i)-'0')*5, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }else if(type==7){//字体
            for (int i = 0; i < str.length(); i++) {
                // Digits use bigDigitSprite frames 42 to 51 with a 12 px advance.
                game.bigDigitSprite.drawFrame(graphics, x+i*12, y,42+(str.charAt(i)-'0'));
            }
        }else if(type==6){//小数字
            // This style sits 4 px higher than the y it is given.
            y-=4;
            for (int i = 0; i < str.length(); i++) {
                graphics.setClip(0, 0, width, game.clipHeight);
                graphics.clipRect(x + i * 7, y, 7, 11);
                if(str.charAt(i)=='/'){
                    // '/' and '+' use only the left 5 px of the 7 px slot so the neighbouring 5 px
                    // cell does not show.
                    graphics.clipRect(x + i * 7, y, 5, 11);
                    graphics.drawImage(game.smallDigitImage, x + i * 7 - 10 * 5, y, Graphics.TOP | Graphics.LEFT);
                }else if(str.charAt(i)=='+'){
                    graphics.clipRect(x + i * 7, y, 5, 11);
                    graphics.drawImage(game.smallDigitImage, x + i * 7 - 11 * 5, y, Graphics.TOP | Graphics.LEFT);
                }else{
                    // Digits come from digitImage in 7-pixel cells, while '/' and '+' come from
                    // the 5-pixel cells of smallDigitImage.
                    graphics.drawImage(game.digitImage, x + i * 7-(str.charAt(i)-'0')*7, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }else{
            for (int i = 0; i < str.length(); i++) {
                graphics.setClip(0, 0, width, game.clipHeight);
                graphics.clipRect(x + i * 7, y, 7, 10);
                if(str.charAt(i)=='-'){
                    // colorDigitImage has one 10 px row per style, so style 3 shifts the sheet up
                    // 20 px. Within a row, cells 11, 12 and 13 hold '-', '+' and '/'.
                    graphics.drawImage(game.colorDigitImage, x + i * 7 - 11 * 7, y-(type-1)*10, Graphics.TOP | Graphics.LEFT);
                }else if(str.charAt(i)=='+'){
                    graphics.drawImage(game.colorDigitImage, x + i * 7 - 12 * 7, y-(type-1)*10, Graphics.TOP | Graphics.LEFT);
                }else if(str.charAt(i)=='/'){
                    graphics.drawImage(game.colorDigitImage, x + i * 7 - 13 * 7, y-(type-1)*10, Graphics.TOP | Graphics.LEFT);
                }else{
                    graphics.drawImage(game.colorDigitImage, x + i * 7-(str.charAt(i)-'0')*7, y-(type-1)*10, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Restores the full-screen clip that each glyph narrowed.
        graphics.setClip(0, 0, width, height);
    }

    public void setClipRect(Graphics graphics, int x, int y, int w, int h) {
        // Intersects the requested rectangle with the region stored in the context, so drawing
        // stays inside both.
        graphics.setClip(game.clipX, game.clipY, game.clipWidth, game.clipHeight);
        graphics.clipRect(x, y, w, h);
    }

    public void paintContent(Graphics g) {
        // Dialogs are drawn only while dialogTexts is set; dialogIndex selects the current page.
        if(game.dialogTexts!=null){
//title
            g.setClip(0,0,width,height);
            int top;
            if(game.dialogMode==0){
                int y=0;
                // A dialog at y=0 with a nonzero dialogShake shifts by that amount on even ticks,
                // so it jitters between frames.
                if(game.dialogY==0&&game.dialogShake!=0&&game.tickCount%2==0){
                    y=game.dialogShake;
                }
                if(game.dialogBackground==null){
                    top=game.dialogY+y;
                    paintBorder(g,0,top,width,game.dialogHeight);
                }else{
                    top=game.dialogY+y;
                    g.drawImage(game.dialogBackground, width>>1,top, Graphics.TOP|Graphics.HCENTER);
                }
                int titleHeight=6;
                top+=titleHeight;
                // The text clip is inset 6 px at the top and bottom of the dialog.
                g.setClip(0,top,width,game.dialogHeight-titleHeight*2);
                int singleLineOffset=0;
                if(game.dialogTexts[game.dialogIndex].lineCount==1){
                    // A one-line page moves down half a line so it sits centred within the text
                    // area.
                    singleLineOffset=game.dialogLineHeight/2;
                }
                if(game.dialogAlign==0){
                    // dialogAlign is also passed as the anchor; 0 means TOP|LEFT in MIDP, with
                    // text starting at x=35, while any other value is anchored from the screen
                    // centre.
                    game.dialogTexts[game.dialogIndex].drawClippedAligned(g,35,game.dialogScrollY+top+singleLineOffset,game.dialogLineHeight,top,game.dialogLineHeight*game.dialogVisibleLines,game.dialogAlign);
                }else{
                    game.dialogTexts[game.dialogIndex].drawClippedAligned(g,width>>1,game.dialogScrollY+top+singleLineOffset,game.dialogLineHeight,top,game.dialogLineHeight*game.dialogVisibleLines,game.dialogAlign);
                }
            }else{
                // Popup mode centres a popupWidth by popupHeight box, clips its text 4 px inside
                // the border, and uses a fixed 22 px line spacing.
                offsetX =(width-game.popupWidth)/2;
                offsetY =(height-game.popupHeight)/2;
                paintBorder(g,offsetX, offsetY, game.popupWidth, game.popupHeight);
                g.setClip(offsetX +4, offsetY +4, game.popupWidth -8, game.popupHeight -8);
                game.dialogTexts[game.dialogIndex].drawLines(g, (width>>1), (height-game.popupTextHeight)/2+8, 22, Graphics.TOP|Graphics.HCENTER);

            }
        }
    }

    //画普通矩形平面
    public void paintBorder(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        // Fills black 3 px inside, then draws three nested 1 px outlines in white, gold and dark
        // grey from the outside in.
        g.fillRect(x+3,y+3,w-6,h-6);
        g.setColor(0xFEFEFE);
        g.drawRect(x,y,w-1,h-1);
        g.setColor(0xf1c86c);
        g.drawRect(x+1,y+1,w-3,h-3);
        g.setColor(0x3a3c3a);
        g.drawRect(x+2,y+2,w-5,h-5);
    }
}
