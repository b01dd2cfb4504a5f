/*
 * Paints every screen of the game from the shared GameContext: logos, title and main menu, save
 * slots, help pages, loading bar, field map, launch scene, star map, password entry, in-game menu,
 * dialogue, battle, failure, shop and mosaic reveal. The constructor writes layout tables into the
 * context, and the paint methods read those tables with the rest of the context state. Paint
 * methods reuse the inherited scratch fields offsetX, offsetY, bufferY, clipHeight and itemSpacing
 * as per-call temporaries, so a value left by one method is not meaningful to the next. Several
 * methods also change context state while painting: scroll positions advance, the speaker portrait
 * is reloaded, and the clip fields are set and then restored. paintGameMenu and paintTalk first
 * call paintMap or paintLaunch to draw what lies underneath them.
 */
package View;

import Controller.GameContext;
import Controller.MainMIDlet;
import Controller.TextLayout;

import Model.GameTextTable;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Relies on inherited width, height, font, lineHeight and drawing helpers. The labels table holds
 * two seven-entry rows that differ only in the third entry; paintTitle picks row 0 when
 * musicVolume is above zero and row 1 otherwise.
 */
public class MainMenuView extends BaseView {

    // 菜单相关
    String labels[][] = {new String[]{"新的游戏", "继续游戏", "音乐开", "故事背景", "游戏帮助", "关于游戏", "退出游戏"},
                       new String[]{"新的游戏", "继续游戏", "音乐关", "故事背景", "游戏帮助", "关于游戏", "退出游戏"}};
    
    /**
     * The constructor only assigns layout values into the shared context, so building a view
     * overwrites whatever those fields held before. The paint methods below read them every frame.
     */
    public MainMenuView(GameContext game) {
        super(game);
        
        // 设置菜单布局参数
        game.textX = 30;
        // This runs after super(game) because it derives from the inherited width and height. With
        // a 240 by 320 screen, textWidth becomes 200 and textHeight becomes 251.
        game.textWidth = width - 40;
        game.textTop = 0;
        game.textHeight = height - (60+9);
        game.menuLeftX = 68;
        game.infoIconX = 68;
        game.menuRightX = 188;
        
        // visibleSlots bounds how many rows of the 12-entry equipment list paintGameMenu shows at
        // once. visibleMenuRows bounds the battle skill and item lists in paintBattle.
        game.visibleSlots = 3;
        game.itemTextWidth = 94;
        game.partTextWidth = 133;
        game.visibleMenuRows = 4;
        game.listWidth = 168;
        
        // In the planets table assigned after this line, the outer index is a row and the inner
        // index is one of seven planets. paintStarMap reads rows 0 and 1 as the drawn x and y, row
        // 2 as a phase, rows 3 and 4 as frame selectors and the key number, and rows 5 and 6 as
        // the point the crosshair lines start from.
        game.tabOrder = new int[]{0, 1, 2, 3, 4};
        
        // 星球位置与状态
        game.planets = new int[][]{{45, 59, 55, 126, 201, 187, 187}, 
                             {114, 196, 283, 225, 93, 175, 283}, 
                            {0, 0, 0, 0, 0, 0, 0}, 
                            {0, 0, 0, 0, 0, 0, 0}, 
                             {0, 0, 0, 0, 0, 0, 0},
                             {145, 159, 155, 26, 101, 87, 87}, 
                             {214, 96, 183, 125, 193, 275, 183}};

        // The formation slot tables are centred on y = 174. One member sits at 174, two members at
        // 150 and 198 (24 either side), and three members at 126, 174 and 222 (48 apart), all at x
        // = 30.
        int slotCenterY = 145 + 29;
        int slotX = 30;
        // Each nodeLayout entry assigned below is an x, a y relative to panelY, and a base frame;
        // paintGameMenu page 2 adds 98 and a state offset to that base frame. keyLayout[row] holds
        // parallel arrays of key x, key y and key code. Its rows have 10, 9 and 8 keys, so
        // keyColumn must stay below the length of the current row.
        game.formationSlots = new int[][][]{       
            {{slotX,slotCenterY}},
            {{slotX,slotCenterY - 24}, {slotX,slotCenterY + 24}},
            {{slotX,slotCenterY - 48}, {slotX,slotCenterY}, {slotX,slotCenterY + 48}}
        };
        
        // 技能节点位置
        game.nodeLayout = new short[][]{{37, 61, 0}, {37, 47, 0}, {80,30, 0}, {88,45, 0}, 
            {80,76, 0}, {88,61, 0}, {136,65, 2}, {122,54, 2}, 
            {136,42, 2}, {168,41, 2}, {168,66, 2}, {197,54, 2}};

        // 键盘布局
        game.keyLayout = new int[][][]{
                {{4, 27, 50, 73, 96, 119, 142, 165, 188, 211},
                {218, 218, 218, 218, 218, 218, 218, 218, 218, 218},
                {81, 87, 69, 82, 84, 89, 85, 73, 79, 80}},
                {{16, 39, 62, 85, 108, 131, 154, 177, 200},
                {240, 240, 240, 240, 240, 240, 240, 240, 240},
                {65, 83, 68, 70, 71, 72, 74, 75, 76}},
                {{39, 62, 85, 108, 131, 154, 177, 200},
                {262, 262, 262, 262, 262, 262, 262, 262},
                {90, 88, 67, 86, 66, 78, 77, 49}}
            };
    }
    
    /**
     * Shows exactly one screen, the first whose flag is set, checked in this order: first logo,
     * second logo, third logo, title, main menu.
     */
    public void paintTitle(Graphics g) {

        // The splash start time is recorded only on the first paint after splashStarted is
        // cleared. Later frames keep that first timestamp.
        if (game.splashStarted == false) {
            game.splashStartTime = System.currentTimeMillis();
            game.splashStarted = true;
        }
        // Each logo screen clears to white and centres its image. width >> 1 and height >> 1 are
        // half the screen size.
        if (game.showFirstLogo) {//华丽的分割线
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
            g.drawImage(game.firstLogoImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else if (game.showSecondLogo) {//威力加强
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
            g.drawImage(game.secondLogoImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else if (game.showThirdLogo) {//story切换
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
            g.drawImage(game.thirdLogoImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else if (game.showTitle) {//控制
            // The title screen draws soft-key frame 11 at bottom centre, frame 9 at bottom left
            // and frame 10 at bottom right. These are anchored one pixel inside the bottom edge.
            g.drawImage(game.titleBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            game.softKeySprite.drawFrame(g, width >> 1, height - 1, 11);
            game.softKeySprite.drawFrame(g, 1, height - 1, 9);
            game.softKeySprite.drawFrame(g, width - 1, height - 1, 10);

        } else if (game.showMainMenu) {//主菜单
            // In simple mode the background image is blitted at the top-left corner instead of
            // being drawn through the animation's current frame at screen centre.
            if (!MainMIDlet.simpleMode) {
                game.menuBackground.drawCurrent(g, width >> 1, height >> 1);
            } else {
                g.drawImage(game.menuBackground.image, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // Menu items appear only once the menu animation has left sequence 0. frameOffsets
            // stores 8 values per frame, and entries 4 and 5 give the cursor offset; for example,
            // frame 2 reads indices 20 and 21.
            if (game.menuAnimation.sequenceIndex != 0) {
                offsetX = game.frameOffsets[game.menuAnimation.currentFrame * 8 + 4];
                offsetY = game.frameOffsets[game.menuAnimation.currentFrame * 8 + 5];
                if (MainMIDlet.simpleMode == true) {
                    // Row 0 of labels is used while music is on (volume above zero) and row 1
                    // while it is off. The opposite sense applies to optionRow on the in-game
                    // options page.
                    int labelRow = 1;
                    if (game.musicVolume > 0) {
                        labelRow = 0;
                    }
                    // Simple mode lists all seven labels 22 px apart, starting at the vertical
                    // centre, so the last one sits 132 px below it. Only the entry at menuIndex is
                    // red; the rest are black, all with a white outline.
                    for (int i = 0;i < labels[0].length;i++) {
                        if (i == game.menuIndex) {
                        	MainMIDlet.drawOutlinedString(g, labels[labelRow][i], 0xff0000,0xffffff, width >> 1, (height / 2 +i* 22), Graphics.HCENTER|Graphics.TOP,1);
                        } else {
                        	MainMIDlet.drawOutlinedString(g, labels[labelRow][i], 0x000000,0xffffff, width >> 1, (height / 2 +i*22), Graphics.HCENTER|Graphics.TOP,1);
                        }
                    }
                } else {
                    // Draw order sets the layering: cursor image, then menu animation, then cursor
                    // sprite and glow, then foreground. Drawing the foreground last keeps it above
                    // the cursor.
                    g.drawImage(game.menuCursorImage, width / 2 + offsetX - 20, height / 2 + offsetY + 35, Graphics.TOP | Graphics.LEFT);

                    game.menuAnimation.drawCurrent(g, width >> 1, height >> 1);
                    game.menuCursorSprite.drawCurrent(g, width / 2 + offsetX, height / 2 + offsetY - 6);
                    game.menuGlowSprite.drawCurrent(g, width / 2 + offsetX, height / 2 + offsetY - 6);
                    game.menuForeground.drawCurrent(g, width >> 1, height >> 1);
                }
            }
        }

    }

    /**
     * Draws an outer box inset 28 px from every edge, soft keys at its bottom corners, and three
     * save-slot cards. Here bufferY is used as a width and clipHeight as a height.
     */
    public void paintSlots(Graphics g) {
        offsetX = 28;
        offsetY = 28;
        bufferY = width - (offsetX * 2);
        clipHeight = height - (offsetY * 2);
        this.paintBox(g, offsetX, offsetY, bufferY, clipHeight);
        // The left soft key shows frame 12 when loadState is nonzero and optionIndex is not 2, and
        // frame 13 otherwise. The right soft key is always frame 0.
        if (game.loadState != 0&& game.optionIndex != 2) {
            game.softKeySprite.drawFrame(g, offsetX + 6, offsetY + clipHeight - 1, 12);

        } else {
            game.softKeySprite.drawFrame(g, offsetX + 6, offsetY + clipHeight - 1, 13);

        }

        game.softKeySprite.drawFrame(g, offsetX + bufferY - 6, offsetY + clipHeight - 1, 0);
        itemSpacing = 28;
        // Cards are inset a further 18 px, 46 in all, so on a 240-wide screen each card is 148 px
        // wide.
        offsetX += 18;
        bufferY = width - (offsetX * 2);
        clipHeight = 50;
        // This start position centres the middle card. Card i has its top at offsetY + 78i,
        // because each card is 50 tall with a 28 px gap. With height 320, offsetY is 160 - 25 - 50
        // - 28 = 57, giving tops at 57, 135 and 213, and the middle card spans 135 to 185 around
        // 160.
        offsetY = (height / 2) - (clipHeight / 2) - clipHeight - itemSpacing;
        for (int i = 0; i < 3; i++) {
            // For the selected card, a light outline is drawn 4 px out. Two dark rectangles then
            // overdraw its edges except for 14 px at each end, so only the corners of the light
            // outline stay visible, like brackets.
            if (i == game.selectedSlot) {
                //绘制阴影
                g.setColor(0xC4FCFB);
                g.drawRect(offsetX - 4, offsetY + ((clipHeight + itemSpacing) * i) - 4, bufferY + 7, clipHeight + 7);
                g.setColor(0x2E2A20);
                g.drawRect(offsetX + 10, offsetY + ((clipHeight + itemSpacing) * i) - 4, bufferY - 21, clipHeight + 7);
                g.drawRect(offsetX - 4, offsetY + ((clipHeight + itemSpacing) * i) + 10, bufferY + 7, clipHeight - 21);
                //绘制边框高亮
                g.setColor(0x9FFBF9);
                g.drawRect(offsetX - 2, offsetY + ((clipHeight + itemSpacing) * i) - 2, bufferY + 3, clipHeight + 3);
            } else {
                //绘制边框高亮
                g.setColor(0x555246);
                g.drawRect(offsetX - 2, offsetY + ((clipHeight + itemSpacing) * i) - 2, bufferY + 3, clipHeight + 3);
            }
            //绘制填充色	
            g.setColor(0x2E2A20);
            g.fillRect(offsetX, offsetY + ((clipHeight + itemSpacing) * i), bufferY, clipHeight);
            //绘制边框2层
            g.setColor(0x00ADA7);
            g.drawRect(offsetX - 1, offsetY + ((clipHeight + itemSpacing) * i) - 1, bufferY + 1, clipHeight + 1);
            g.setColor(0x555246);
            g.drawRect(offsetX - 3, offsetY + ((clipHeight + itemSpacing) * i) - 3, bufferY + 5, clipHeight + 5);
            // The first text line is the slot heading. The second line is shown as an outlined
            // string when slotStates is 0, and through drawNumber, 15 px further right, for any
            // other state.
            MainMIDlet.drawOutlinedString(g, game.slotTexts[i][0], 0xffffff,0x000000, offsetX + 5, offsetY + (i * (itemSpacing + clipHeight)) + 5,0,1);
            if (game.slotStates[i] == 0) {
            	MainMIDlet.drawOutlinedString(g, game.slotTexts[i][1], 0xffffff,0x000000, offsetX + 5, offsetY + (i * (itemSpacing + clipHeight)) + 5 + 20, 0,1);

            } else {
                drawNumber(g, game.slotTexts[i][1], offsetX + 20, offsetY + (i * (itemSpacing + clipHeight)) + 5 + 20);
            }
        }
    }

    /**
     * pages and tabIcons are parallel arrays, one text layout and one icon frame per tab, and
     * game.tabIndex must index both. The tab strip is centred horizontally with 72 px tabs and 2
     * px gaps.
     */
    public void paintHelpPages(Graphics g, TextLayout pages[], final int tabIcons[]) {
        paintPanel(g, 0, 0, width, height);
        itemSpacing = 2;
        bufferY = 72;
        // This centres the strip inside width - 8. With width 240 and three tabs, the offset is
        // (240 - 8 - 216 - 4) / 2 = 6, so the tabs start at x 6, 80 and 154.
        offsetX = (width - 8 - bufferY * tabIcons.length - itemSpacing * (tabIcons.length - 1)) >> 1;
        offsetY = 24;
        for (int i = 0; i < tabIcons.length; i++) {
            if (i == game.tabIndex) {
                paintHighlightedTab(g, offsetX + (itemSpacing + bufferY) * i, offsetY, bufferY, 25);
            } else {
                paintPlainTab(g, offsetX + (itemSpacing + bufferY) * i, offsetY, bufferY, 25);
            }
            game.softKeySprite.drawFrame(g, offsetX + (itemSpacing + bufferY) * i + bufferY / 2, offsetY + 6, tabIcons[i]);
        }
        // rowCount is used here as the 20 px left margin passed to drawWithinClip, not as a count.
        rowCount = 20;
        bufferX = width - rowCount * 2 - 8;
        // The text viewport starts 35 px below the tabs, at y 59, and ends 30 px above the bottom.
        // With height 320, that gives scrollOffset 231.
        rowSpacing = offsetY + 35;
        scrollOffset = height - rowSpacing - 30;
        itemSpacing = 24;//设置每行文本高度
        // Text that fits is pinned to the top of the viewport, and the scroll thumb is drawn at
        // its top position, 12.
        if (pages[game.tabIndex].lineCount * itemSpacing <= scrollOffset) {
            game.listScrollY = rowSpacing;
            game.scrollBarSprite.drawFrame(g, width, 12, 12);
        } else {
            // scrollSpeed is added on every paint, so scrolling continues for as long as the input
            // code leaves it nonzero.
            game.listScrollY += game.scrollSpeed;
            // listScrollY is clamped between the position that shows the last line at the bottom of
            // the viewport and rowSpacing, the position that shows the first line at the top.
            // scrollSpeed can push it either way.
            if (game.listScrollY < rowSpacing + scrollOffset - pages[game.tabIndex].lineCount * itemSpacing) {
                game.listScrollY = rowSpacing + scrollOffset - pages[game.tabIndex].lineCount * itemSpacing;
            } else if (game.listScrollY > rowSpacing) {
                game.listScrollY = rowSpacing;
            }
            // The thumb position maps scroll distance onto the track. When fully scrolled down,
            // rowSpacing - listScrollY equals lineCount*itemSpacing - scrollOffset, so y = 12 +
            // (height - 55). The divisor is positive here because this branch only runs when the
            // text is taller than the viewport.
            game.scrollBarSprite.drawFrame(g, width, 12 + (height - 12 - 43) * (rowSpacing - game.listScrollY) / (pages[game.tabIndex].lineCount * itemSpacing - scrollOffset), 12);
        }
        // Lines that fall outside the viewport band are cut off by this clip.
        g.setClip(0, rowSpacing, width, scrollOffset);
        pages[game.tabIndex].drawWithinClip(g, rowCount, game.listScrollY, itemSpacing, rowSpacing, scrollOffset);
        game.softKeySprite.drawFrame(g, width-10,height-4, 0);
    }

    /**
     * Draws a 2 px progress bar whose filled length is width * loadProgress / loadTotal, so
     * loadTotal must be nonzero. For example, 240 * 3 / 8 fills 90 px, with the multiply done
     * before the integer divide.
     */
    public void paintLoadingScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        if (game.loadingImage == null) {
            g.setColor(0x808080);
            g.fillRect(0, height / 2, width, 2);
            g.setColor(0xFF0000);
            g.fillRect(0, height / 2, width * game.loadProgress / game.loadTotal, 2);
        } else {
            // When a loading image exists, it is centred and the bar is placed at its bottom edge
            // instead of at mid-screen.
            g.drawImage(game.loadingImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0x808080);
            g.fillRect(0, height / 2 + game.loadingImage.getHeight() / 2, width, 2);
            g.setColor(0xFF0000);
            g.fillRect(0, height / 2 + game.loadingImage.getHeight() / 2, width * game.loadProgress / game.loadTotal, 2);
        }
    }

    public void paintMap(Graphics g) {
        // A nonzero flashCount replaces the whole frame with the cached screen. Values above 2
        // flash white on even counts, and 1..2 show the loading banner. This case returns early so
        // nothing else is painted.
        if (game.flashCount != 0) {
            g.drawImage(game.screenSnapshot, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (game.flashCount > 2) {

                if (game.flashCount % 2 == 0) {
                	
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, width, height);
                }
            } else if (game.flashCount > 0 && game.flashCount <= 2) {
                g.setColor(0x000000);
                g.fillRect(0, height / 2 - 10, width, 20);
                g.setColor(0xFFFFFF);
                g.drawString("载入中……", width >> 1, height / 2 - 9, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        } else if (game.showStory) {//显示背景
            if (MainMIDlet.plainBackground == true) {
                g.setColor(0x000000);
                g.fillRect(0, 0, width, height);
            } else {
                g.drawImage(game.storyBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 40, width, height - 80);
            game.storyText.drawWithinClip(g, game.textX, game.storyScrollY, 20, 40, height - 80);
            game.softKeySprite.drawFrame(g, width - 4, height - 4, 6);
            return;

        } else if (game.showNotice) {
            // The notice box is inset 15 px on each side. Its vertical extent comes from noticeTop
            // and noticeHeight.
            offsetX = 15;
            bufferY = width - offsetX * 2;
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
            if (MainMIDlet.plainBackground != true) {
                g.drawImage(game.storyBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(offsetX, game.noticeTop, bufferY, game.noticeHeight);
            // Short text is centred vertically in the info box. Longer text scrolls by
            // noticeScrollY.
            if (game.storyText.lineCount * lineHeight < game.noticeHeight) {
                // For example, with 5 lines of 20 px in a 200 px box, the text starts at noticeTop
                // + (200 - 100) / 2 = noticeTop + 50.
                offsetY = (game.noticeHeight - (game.storyText.lineCount * lineHeight)) / 2 + game.noticeTop;
                game.storyText.drawWithinClip(g, game.textX, offsetY, lineHeight, offsetY, game.noticeHeight);
            } else {
                game.storyText.drawWithinClip(g, game.textX, game.noticeScrollY, lineHeight, game.noticeTop, game.noticeHeight);
            }
            g.setColor(0xffffff);
            // Notice 152 always shows a text confirm label. Notice 99 shows it only when text soft
            // keys are enabled. Every other notice shows soft-key frame 6.
            if (MainMIDlet.useTextSoftKeys == true && game.noticeId == 99) {
                g.drawString("确定", width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
            } else if (game.noticeId == 152) {
                g.drawString("确定", width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                game.softKeySprite.drawFrame(g, width - 4, height - 4, 6);
            }
            return;
        } else if (game.clearScreen) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
        }
        // The sky image is drawn twice, side by side, so as skyOffsetX moves left the second copy
        // fills the gap the first leaves. The visible span stays covered while the offset is
        // between minus one image width and 0.
        if( game.skyImage != null )
    	{
    		g.drawImage( game.skyImage, game.skyOffsetX, 0, Graphics.TOP | Graphics.LEFT ); 
    		g.drawImage( game.skyImage, game.skyOffsetX + game.skyImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT ); 
    	}
        // Actors are visited in actorOrder in three passes: behindMap actors under the map, the
        // rest over it, then aim markers for kind 4. Each screen position is the actor's world
        // position plus the map's screenX and screenY.
        for( int i = 0;i < game.actorCount;i++ )
        {
        	if( game.actors[game.actorOrder[i]].behindMap == true )
        	{
        		game.actors[game.actorOrder[i]].draw( g,game.actors[game.actorOrder[i]].posX + game.map.screenX, game.actors[game.actorOrder[i]].posY + game.map.screenY );
        	} 
        }
        
        game.map.draw( g );
    	
        for( int i = 0;i < game.actorCount;i++ )
        {
        		// An exception while drawing one front actor is printed with its order index and
        		// skipped, so the remaining actors are still drawn in this frame.
        		try {
					if( game.actors[game.actorOrder[i]].behindMap == false )
					{
						game.actors[game.actorOrder[i]].draw( g,game.actors[game.actorOrder[i]].posX + game.map.screenX, game.actors[game.actorOrder[i]].posY + game.map.screenY );
					}
				} catch (Exception e) {
					System.out.println( "i:" + i + "--" + e.toString() );
				}
        }
        
        for( int i = 0;i < game.actorCount;i++ )
        {
        	if( game.actors[game.actorOrder[i]].kind == 4 )
        	{
        		game.actors[game.actorOrder[i]].drawAim( g,game.actors[game.actorOrder[i]].posX + game.map.screenX, game.actors[game.actorOrder[i]].posY + game.map.screenY, 1 );
        	}
        }
    	
        // The effect layer goes above all actors. The HUD sprite is drawn only when no launch
        // question is pending, and the location name is drawn at the top right either way.
        game.effectLayer.draw( g ); 

        if( game.askLaunch == false )
        {
        	game.uiSprite.drawCurrent( g,0, height );  
        }
        MainMIDlet.drawOutlinedString( g, GameTextTable.locationNames[game.locationIndex], 0xFFFFFF, 0, width-5, 5, Graphics.RIGHT|Graphics.TOP,1 );
        // The launch question replaces the HUD with a prompt at the bottom, plus the same left and
        // right soft-key frames, 9 and 10, that the title screen uses.
        if( game.askLaunch == true )
        {
        	g.setColor(0xFFFFFF);
            MainMIDlet.drawOutlinedString( g, "是否启动飞船？", 0xFFFFFF, 0, width>>1, height-2, Graphics.HCENTER|Graphics.BOTTOM,1 );
            game.softKeySprite.drawFrame(g, 1, height - 1, 9);
            game.softKeySprite.drawFrame(g, width - 1, height - 1, 10);
        }
    	
    }

    /**
     * Six stripe layers are drawn back to front. For layer i, stripeLayout row 0 is the start x,
     * row 2 the repeat count and row 3 the bottom y, and copy j is shifted right by j image
     * widths.
     */
    public void paintLaunch(Graphics g) {
        for( int i = 0;i < 6;i++ )
        {
        	for( int j = 0;j < game.stripeLayout[2][i];j++ )
	    	{
	    		g.drawImage( game.stripeImages[i], game.stripeLayout[0][i] + j * game.stripeImages[i].getWidth(), game.stripeLayout[3][i], Graphics.LEFT | Graphics.BOTTOM );
	    		// The player is drawn inside layer 4's repeat loop, so it appears after each copy
	    		// of layer 4 and before layer 5. If layer 4 repeats zero times the player is not
	    		// drawn, and with several copies it is redrawn at the same spot.
	    		if( i == 4 )
		    	{
		            game.player.draw(g, width >> 1, height-30);
		    	}
	    	}
        }
    }

    /**
     * While zooming, the saved screen is shown behind a window of size viewWidth by viewHeight
     * centred on viewCenterX and viewCenterY. offsetX and offsetY place full-screen content so
     * that it moves with that window, and the shake offsets are added on top.
     */
    public void paintStarMap(Graphics g) {
        if (game.zoomingIn || game.zoomingOut) {
            g.drawImage(game.screenSnapshot, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        offsetX = game.viewCenterX - width / 2 + game.shakeX;
        offsetY = game.viewCenterY - height / 2 + game.shakeY;
        // When the window is smaller than the screen, a white rounded frame 3 px wider on every
        // side is drawn around it before drawing is clipped to the window.
        if (game.viewWidth != width || game.viewHeight != height) {
            g.setClip(0, 0, width, height);
            g.setColor(0xFFFFFF);
            g.fillRoundRect(game.viewCenterX - game.viewWidth / 2 - 3 + game.shakeX, game.viewCenterY - game.viewHeight / 2 - 3 + game.shakeY, game.viewWidth + 6, game.viewHeight + 6, 10, 10);
        }
        setClipRect(g, game.viewCenterX - game.viewWidth / 2 + game.shakeX, game.viewCenterY - game.viewHeight / 2 + game.shakeY, game.viewWidth, game.viewHeight);
        // Simple mode builds the map from rectangles: a 62 px black band with a teal border and a
        // brown area below. It then stamps starMapImage at every planet position, taken as
        // absolute coordinates.
        if (MainMIDlet.simpleMode) {
            g.setColor(0x0);
            g.fillRect(offsetX, offsetY, width, 62);
            g.setColor(0x00ADA7);
            g.drawRect(offsetX + 6, offsetY + 6, width - 12, 50);
            g.setColor(0x8D4E0E);
            g.fillRect(offsetX, offsetY + 62, width, height - 62);
            g.setColor(0xBB7A25);
            g.drawRect(offsetX, offsetY + 62, width, height - 62);
            for (int i = 0; i < game.planets[0].length; i++) {
                g.drawImage(game.starMapImage, game.planets[0][i], game.planets[1][i], Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            g.drawImage(game.starMapImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        }
        if (game.message == "" && !game.zoomingIn && !game.zoomingOut) {
            int keyNumber = -1;
            // The first planet found with phase 1..9 and sub-state 0 supplies the key number shown
            // in the prompt. If none is found, keyNumber stays -1 and the search hint is shown
            // instead.
            for (int i = 0; i < game.planets[0].length; i++) {
                if (game.planets[2][i] > 0 && game.planets[2][i] < 10 && game.planets[3][i] == 0) {
                    keyNumber = game.planets[4][i];
                    break;
                }
            }
            g.setColor(0xFFFFFF);
            if (keyNumber == -1) {
                g.drawString("注意正在搜索的星球", width >> 1, 22, Graphics.HCENTER | Graphics.TOP);
            } else {
                // The lock prompt blinks: it is shown for 8 of every 10 ticks.
                if (game.tickCount % 10 < 8) {
                    g.drawString("按[ " + keyNumber + " ]键锁定的星球", width >> 1, 22, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        
        // The clip fields hold the view window while the debug frames and planets are drawn, and
        // are reset to the full screen at the end of the method.
        game.clipX = game.viewCenterX - game.viewWidth / 2 + game.shakeX;
        game.clipY = game.viewCenterY - game.viewHeight / 2 + game.shakeY;
        game.clipWidth = game.viewWidth;
        game.clipHeight = game.viewHeight;
        // Debug mode shows frames 10 to 19 of the first planet sprite in a row 20 px apart near
        // the bottom, each with a rounded outline. The clip is reapplied before each outline.
        if (MainMIDlet.debugMode) {
            g.setColor(0xFF0000);
            for (int i = 0; i < 10; i++) {
                game.planetSprites[0].drawFrame(g, 20 + i * 20, height - 24, 10 + i);
                setClipRect(g, game.clipX, game.clipY, game.clipWidth, game.clipHeight);
                g.drawRoundRect(20 + i * 20, height - 24, 20, 20, 10, 10);
            }
            
        }
        g.setColor(0x00FF00);
        for (int i = 0; i < game.planets[0].length; i++) {
            // Phase 40 or above hides a planet. Below 10, a sprite frame is drawn, numbered key
            // plus 10 plus 10 times the sub-state; key 3 with sub-state 1 gives frame 23. The
            // animated current frame is added only while the sub-state is 0.
            if (game.planets[2][i] < 40) {
                if (game.planets[2][i] < 10) {
                    game.planetSprites[i].drawFrame(g, game.planets[0][i] - 9, game.planets[1][i] - 10 , game.planets[4][i] + 10 + game.planets[3][i] * 10);
                    if(game.planets[3][i] == 0)
                    {
                    	game.planetSprites[i].drawCurrent(g, game.planets[0][i], game.planets[1][i]);
                    }
                } else {
                    // For phases 10 to 39, a vertical and a horizontal crosshair line move from
                    // the start point in rows 5 and 6 toward the planet by the fraction (40 -
                    // phase) / 30. For example, start x 145, planet x 45 and phase 25 give 145 -
                    // 100 * 15 / 30 = 95. The vertical line runs from y 62 down.
                    g.drawLine(game.planets[5][i] + (game.planets[0][i] - game.planets[5][i]) * (40 - game.planets[2][i]) / 30, 62, game.planets[5][i] + (game.planets[0][i] - game.planets[5][i]) * (40 - game.planets[2][i]) / 30, height);
                    g.drawLine(0, game.planets[6][i] + (game.planets[1][i] - game.planets[6][i]) * (40 - game.planets[2][i]) / 30, width, game.planets[6][i] + (game.planets[1][i] - game.planets[6][i]) * (40 - game.planets[2][i]) / 30);
                }
            }
        }
        game.clipX = 0;
        game.clipY = 0;
        game.clipWidth = width;
        game.clipHeight = height;
    }

    /**
     * Uses the same zoom window and white frame as paintStarMap, then fills the window dark brown.
     * The keyboard sprite is drawn with frame 1 at y 205 and frame 0 near the bottom.
     */
    public void paintPassword(Graphics g) {
        if (game.zoomingIn || game.zoomingOut) {
            g.drawImage(game.screenSnapshot, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        offsetX = game.viewCenterX - width / 2;
        offsetY = game.viewCenterY - height / 2;
        if (game.viewWidth != width || game.viewHeight != height) {
            g.setClip(0, 0, width, height);
            g.setColor(0xFFFFFF);
            g.fillRoundRect(game.viewCenterX - game.viewWidth / 2 - 3 + game.shakeX, game.viewCenterY - game.viewHeight / 2 - 3 + game.shakeY, game.viewWidth + 6, game.viewHeight + 6, 10, 10);
        }
        setClipRect(g, game.viewCenterX - game.viewWidth / 2 + game.shakeX, game.viewCenterY - game.viewHeight / 2 + game.shakeY, game.viewWidth, game.viewHeight);
        g.setColor(0x1E1002);
        g.fillRect(0, 0, width, height);
        if (MainMIDlet.simpleMode) {
            MainMIDlet.drawOutlinedString(g, "口令：", 0xEBC840, 0xA05C12, 110, 180, Graphics.RIGHT|Graphics.TOP,1);
        }
        g.setColor(0xFFFFFF);
        g.drawString("提示", width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
       
        // As in paintStarMap, the clip fields describe the window only while the keyboard and
        // letters are drawn, and are restored to full screen at the end.
        game.clipX = game.viewCenterX - game.viewWidth / 2 + game.shakeX;
        game.clipY = game.viewCenterY - game.viewHeight / 2 + game.shakeY;
        game.clipWidth = game.viewWidth;
        game.clipHeight = game.viewHeight;
        game.keyboardSprite.drawFrame(g, width >> 1, 205, 1);
        game.keyboardSprite.drawFrame(g, width >> 1, height - 13, 0);
        // The entry line and key highlight are hidden while zooming out. Otherwise they show when
        // no message is pending or input is active.
        if ((game.message == "" || game.inputActive) && !game.zoomingOut) {
            itemSpacing = 26;
            // Letters are 26 px apart starting at x 116, with the frame number being the
            // character's offset from 'A'; 'C' at index 2 uses frame 2 at x 168. The slot at
            // inputLength is also visited and shown only on ticks where tickCount % 4 < 2, which
            // makes it blink. The loop stops at the buffer's length, and any character equal to
            // '1' is skipped.
            for (int i = 0; i <= game.inputLength && i < game.inputChars.length; i++) {
                if (i < game.inputLength || game.tickCount % 4 < 2) {
                    if (game.inputChars[i] != '1') {
                        game.letterSprite.drawFrame(g, 116 + i * itemSpacing, 177, game.inputChars[i] - 'A');
                    }
                }
            }
            // The highlight on the current key blinks for 4 of every 8 ticks. A key whose code is
            // 49 uses frame 3, and every other key uses frame 2.
            if (game.tickCount % 8 < 4) {
                if (game.keyLayout[game.keyRow][2][game.keyColumn] == 49) {
                    game.keyboardSprite.drawFrame(g, game.keyLayout[game.keyRow][0][game.keyColumn], game.keyLayout[game.keyRow][1][game.keyColumn], 3);
                } else {
                    game.keyboardSprite.drawFrame(g, game.keyLayout[game.keyRow][0][game.keyColumn], game.keyLayout[game.keyRow][1][game.keyColumn], 2);
                }
            }
        }
        game.clipX = 0;
        game.clipY = 0;
        game.clipWidth = width;
        game.clipHeight = height;
    }

    /**
     * The map is painted first as the backdrop. Every panel coordinate is offset by panelY, so
     * changing panelY moves the whole panel vertically.
     */
    public void paintGameMenu(Graphics g) {
        paintMap(g);
        // Help pages are drawn only while the HUD sequence index is a valid index into
        // helpPageFrames. In every case the clip height is reset and the HUD is drawn afterwards.
        if (game.uiSprite.sequenceIndex < game.helpPageFrames.length) {
            // clipHeight is set to 270 while the panel is drawn and set back to the screen height
            // at the end of the method.
            game.clipHeight = 270;
            setClipRect(g, 15, 18 + game.panelY, 210, height - (18 + game.panelY) - 51);
            if (game.panelImage == null) {
                g.setColor(0x000000);
                g.fillRect(0, game.panelY, width, height);
            } else {
                g.drawImage(game.panelImage, 0, game.panelY, Graphics.TOP | Graphics.LEFT);
            }
            // Page 0 crops the portrait to a 69 by 68 box and restores the full clip. It then
            // fills two further areas with the same colour, for the item list and the name, and
            // draws the name label.
            if (game.pageIndex == 0) {
                g.setColor(0x332222);
                g.fillRect(30, game.panelY + 24, 69, 68);
                setClipRect(g, 30, game.panelY + 24, 69, 68);
                g.drawImage(game.portrait, 64, game.panelY + 24, Graphics.TOP | Graphics.HCENTER);
                setClipRect(g, 0, 0, width, height);
                g.fillRect(99, game.panelY + 170, 96, 84);
                g.fillRect(104, game.panelY + 26, 92, 24);
                game.nameLabel.drawCurrent(g, 105, game.panelY + 30);
            } else if (game.pageIndex == 1) {
                g.setColor(0x332222);
                g.fillRect(15, game.panelY + 18, 211, 50);
                setClipRect(g, 15, game.panelY + 18, 50, 50);
                g.drawImage(game.portrait, 40, game.panelY + 18 + 25, Graphics.HCENTER | Graphics.VCENTER);
                setClipRect(g, 0, 0, width, height);
                g.fillRect(15, game.panelY + 75, 210, 201);
                // Page 1 shows a 50 px portrait square, a large text area below it, and info icon
                // frame 40 at infoIconX.
                game.uiSprite.drawFrame(g, game.infoIconX, game.panelY + 19, 40);
            } else if (game.pageIndex == 2) {
                g.setColor(0x2F1F22);
                g.fillRect(43, game.panelY + 90, 154, 34);
                g.fillRect(75, game.panelY + 139, 139, 112);
            }
           
            // The page frame is drawn from helpPageFrames, so pageIndex must be a valid index into
            // that array.
            game.uiSprite.drawFrame(g, width >> 1, game.panelY + 262, game.helpPageFrames[game.pageIndex]);
            if (game.pageIndex == 0) {
                //绘制英雄纹章
                game.uiSprite.drawFrame(g, 110, game.panelY + 100, 41);
                drawText(g, "" + game.player.level, 110, game.panelY + 100, 7);
                //绘制英雄属性
                String statText = "" + game.player.hp + "/" + game.player.maxHp;
                drawText(g, statText, 130, game.panelY + 66, 2);//绘制英雄等级                    
                statText = "" + game.player.mp + "/" + game.player.maxMp;
                drawText(g, statText, 130, game.panelY + 83, 3);//绘制经验值
                //绘制生命值
                setClipRect(g, 188 - 48 * game.player.exp / game.player.expToNextLevel, game.panelY + 106, 48 * game.player.exp / game.player.expToNextLevel, 9);
                if (MainMIDlet.simpleMode) {
                    g.setColor(0xffff00);
                    g.fillRect(188 - 48 * game.player.exp / game.player.expToNextLevel, game.panelY + 106, 48 * game.player.exp / game.player.expToNextLevel, 9);
                } else {
                    g.drawImage(game.expBarImage, 140, game.panelY + 106, Graphics.TOP | Graphics.LEFT);
                }
                // The remaining experience is centred on x 163, assuming 7 px per character. A
                // three-digit value therefore starts at 163 - 10 = 153.
                statText = "" + (game.player.expToNextLevel - game.player.exp);
                drawText(g, statText, 163 - statText.length() * 7 / 2, game.panelY + 106, 1);//绘制血量                    
                itemSpacing = 29;
                if (game.inventory != null) {
                    // Up to three inventory rows, 29 px apart, are shown starting at
                    // inventoryScroll. Cursor frame 93 marks inventoryIndex, frame 96 appears when
                    // rows are hidden above, and frame 97 when rows are hidden below.
                    for (int i = game.inventoryScroll; i < 3 + game.inventoryScroll && i < game.inventory[0].length; i++) {
                        drawItemIcon(g, 53, game.panelY + 174 + (i - game.inventoryScroll) * itemSpacing, game.inventory[0][i]);
                    }
                    game.uiSprite.drawFrame(g, 53, game.panelY + 174 + (game.inventoryIndex - game.inventoryScroll) * itemSpacing, 93);
                    if (game.inventoryScroll != 0) {
                        game.uiSprite.drawFrame(g, 63, game.panelY + 174 - 6, 96);
                    }
                    if (game.inventoryScroll + 3 < game.inventory[0].length) {
                        game.uiSprite.drawFrame(g, 63, game.panelY + 174 + 6 + 20 + (3 - 1) * itemSpacing, 97);
                    }

                    itemSpacing = lineHeight;
                    offsetY = game.panelY + 171;
                    clipHeight = 86;
                    // The description scrolls like a ticker. Text that fits is pinned 2 px below
                    // the top. Otherwise it moves up 2 px per frame, and once its last line passes
                    // above offsetY it jumps back to offsetY + 86 and repeats. With panelY 0 and 6
                    // lines of 16 px (100 > 86), the wrap happens when the y falls below 75.
                    if (game.descriptionText.lineCount * itemSpacing + 4 <= clipHeight) {
                        game.descriptionScrollY = offsetY + 2;
                    } else {
                        game.descriptionScrollY -= 2;
                        if (game.descriptionScrollY < offsetY - game.descriptionText.lineCount * itemSpacing) {
                            game.descriptionScrollY = offsetY + clipHeight;
                        } else {
                            if (game.descriptionScrollY > offsetY + clipHeight) {
                                game.descriptionScrollY = offsetY + clipHeight;
                            }
                        }
                    }
                    setClipRect(g, 0, offsetY + 2, width, clipHeight - 4);
                    game.descriptionText.drawWithinClip(g, 101, game.descriptionScrollY, itemSpacing, offsetY, clipHeight);
                }
            } else if (game.pageIndex == 1) {
                if (game.questLog != null) {
                    setClipRect(g, 0, 0, width, height);
                    // The quest log is drawn as lines starting at x 20, with 26 px spacing, after
                    // the clip is reset to the full screen.
                    game.questLog.drawLines(g, 20, game.panelY + 90, 26, 0);
                }
            } else if (game.pageIndex == 2) {
                setClipRect(g, 0, 0, width, height);
                g.setColor(0xFF0000);
                // Links start from node 1. For each node whose state in upgradeLevels[1] is
                // nonzero, a red line is drawn to node j - 1 for every column j from 1 to 11 with
                // a nonzero entry in that node's row 0. Column j therefore refers to node j - 1.
                for (int i = 1; i < game.upgradeLevels[0].length; i++) {
                    if (game.upgradeLevels[1][i] != 0) {
                        for (int j = 1; j < 12; j++) {
                            if (game.upgradeTable[i][0][j] != 0) {
                                g.drawLine(game.nodeLayout[i][0],
                                        game.panelY + game.nodeLayout[i][1],
                                        game.nodeLayout[j - 1][0],
                                        game.panelY + game.nodeLayout[j - 1][1]);

                            }
                        }
                    }
                }
                // A node's frame is its base frame + 98, + 1 on the cursor's blink ticks, + 4 for
                // state 1 or + 8 for state 2. For example, node 6 (base 2) in state 1 under the
                // cursor gives 2 + 98 + 1 + 4 = 105. nodeLayout has 12 entries, so
                // upgradeLevels[0] must not be longer than that.
                int frameOffset = 0;
                for (int i = 0; i < game.upgradeLevels[0].length; i++) {
                    frameOffset = 0;
                    if (i == game.equipCursor && game.tickCount % 4 < 2) {
                        frameOffset = 1;
                    }
                    if (game.upgradeLevels[1][i] == 1) {
                        frameOffset += 4;
                    } else if (game.upgradeLevels[1][i] == 2) {
                        frameOffset += 8;
                    }
                    game.uiSprite.drawFrame(g, game.nodeLayout[i][0], game.panelY + game.nodeLayout[i][1],
                            game.nodeLayout[i][2] + frameOffset + 98);

                }
                drawText(g,
                        "" + game.skillPoints[0], 38, game.panelY + 135,
                        0);

                // A skill level of 0 shows the base stat. Level n adds column 17 of upgradeTable
                // row n-1 for that skill.
                if (game.upgradeLevels[0][2] == 0) {
                    drawText(g,
                            "" + game.baseAttack, 156, game.panelY + 98,
                            6);
                } else {
                    drawText(g,
                            "" + (game.baseAttack + game.upgradeTable[2][game.upgradeLevels[0][2] - 1][17]), 156,
                            game.panelY + 98, 6);
                }
                if (game.upgradeLevels[0][3] == 0) {
                    drawText(g,
                            "" + game.baseDefense, 156, game.panelY + 115,
                            6);
                } else {
                    drawText(g,
                            "" + (game.baseDefense + game.upgradeTable[3][game.upgradeLevels[0][3] - 1][17]), 156,
                            game.panelY + 115, 6);
                }

                if (game.upgradeLevels[0][4] == 0) {
                    drawText(g,
                            "" + game.hitRate, 80, game.panelY + 98,
                            6);
                } else {
                    drawText(g,
                            "" + (game.hitRate + game.upgradeTable[4][game.upgradeLevels[0][4] - 1][17]), 80,
                            game.panelY + 98, 6);
                }
                if (game.upgradeLevels[0][5] == 0) {
                    drawText(g,
                            "" + game.dodgeRate, 80, game.panelY + 115,
                            6);
                } else {
                    drawText(g,
                            "" + (game.dodgeRate + game.upgradeTable[5][game.upgradeLevels[0][5] - 1][17]), 80,
                            game.panelY + 115, 6);
                }
                // Shows visibleSlots rows of the 12 equipment buttons starting at equipScroll. The
                // cursor and scroll arrows use the same frames as the inventory on page 0.
                itemSpacing = 29;
                for (int i = game.equipScroll; i < game.visibleSlots + game.equipScroll && i < 12; i++) {
                    drawIconButton(g, 28, game.panelY + 163 + (i - game.equipScroll) * itemSpacing, i);
                }
                game.uiSprite.drawFrame(g, 28, game.panelY + 163 + (game.equipCursor - game.equipScroll) * itemSpacing, 93);
                if (game.equipScroll != 0) {
                    game.uiSprite.drawFrame(g, 39, game.panelY + 164 - 8, 96);
                }
                if (game.equipScroll + game.visibleSlots < 12) {
                    game.uiSprite.drawFrame(g, 39, game.panelY + 164 + 26 + (game.visibleSlots - 1) * itemSpacing, 97);
                }

                itemSpacing = lineHeight;
                offsetY = game.panelY + 143;
                clipHeight = 105;
                // Uses the same ticker scrolling as page 0, with a 105 px box starting at panelY +
                // 143. It shares descriptionScrollY, so switching pages carries the position over
                // until the next clamp or wrap.
                if (game.equipText.lineCount * itemSpacing + 4 <= clipHeight) {
                    game.descriptionScrollY = offsetY + 2;
                } else {
                    game.descriptionScrollY -= 2;
                    if (game.descriptionScrollY < offsetY - game.equipText.lineCount * itemSpacing) {
                        game.descriptionScrollY = offsetY + clipHeight;
                    } else {
                        if (game.descriptionScrollY > offsetY + clipHeight) {
                            game.descriptionScrollY = offsetY + clipHeight;
                        }
                    }
                }

                setClipRect(g, 0, offsetY + 2, width, clipHeight - 4);
                game.equipText.drawWithinClip(g, 76, game.descriptionScrollY, itemSpacing, offsetY, clipHeight);
            } else if (game.pageIndex == 3) {
                // Row 0 of optionFrames is used when music is off, and row 1 when it is on.
                // Unselected options use the frame 6 above their normal one, and frame 39 marks
                // the selected row; rows are 45 px apart.
                int optionRow = 1;
                if (game.musicVolume == 0) {
                    optionRow = 0;
                }
                for (int i = 0; i < game.optionFrames[0].length; i++) {
                    if (i == game.optionIndex) {
                        game.uiSprite.drawFrame(g, 120, game.panelY + 47 + i * 45, game.optionFrames[optionRow][i]);
                    } else {
                        game.uiSprite.drawFrame(g, 120, game.panelY + 47 + i * 45, game.optionFrames[optionRow][i] + 6);
                    }
                }
                game.uiSprite.drawFrame(g, 120, game.panelY + 55 + game.optionIndex * 45, 39);
            }

        }
        // The HUD is drawn last so that it sits above the panel on every page.
        game.clipHeight = height;
        game.uiSprite.drawCurrent(g,0, height);
    }

    /**
     * The scene behind the dialogue is repainted only when the previous state is the map or the
     * launch scene. Any other state leaves what is already in the frame.
     */
    public void paintTalk(Graphics g) {
        if (game.previousState == GameContext.MAP) {
            paintMap(g);
        } else if (game.previousState == GameContext.LAUNCH) {
            paintLaunch(g);
        }

        // The dialogue box is anchored to the bottom of the screen with height dialogHeight. Three
        // 1 px lines in different shades form a border just above it.
        itemSpacing = game.dialogLineHeight;
        clipHeight = game.dialogHeight;
        offsetY = height - clipHeight;
        g.setColor(0xA69FCB);
        g.drawLine(0, offsetY - 3, width, offsetY - 3);
        g.setColor(0xDFDBF4);
        g.drawLine(0, offsetY - 2, width, offsetY - 2);
        g.setColor(0x6B627F);
        g.drawLine(0, offsetY - 1, width, offsetY - 1);
        // The portrait is reloaded only when the speaker changes, and speakerId caches the last
        // speaker. Simple mode updates speakerId without loading an image.
        if (game.speakerId != game.dialogSpeakers[game.dialogIndex]) {
            game.speakerId = game.dialogSpeakers[game.dialogIndex];

            if (MainMIDlet.simpleMode != true) {
                game.speakerImage = MainMIDlet.loadImage("head/head_" + game.speakerId);

            }
        }

        // During the first three opening steps, the box is filled by repeating one opening frame
        // in four columns, each a quarter of the width wide. The frame index wraps by the frame
        // count.
        if (game.dialogOpenStep < 3) {
        	
            g.setClip(0, offsetY, width, clipHeight);
            for (int i = 0; i < width; i += width >> 2) {
                g.drawImage(game.dialogOpenFrames[game.dialogOpenStep % game.dialogOpenFrames.length], i, offsetY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Speakers 0, 4, 9 and 12 are shown at the left edge above the box, and all others at
            // the right. Simple mode shows the speaker's name instead of the portrait.
            if (game.dialogSpeakers[game.dialogIndex] == 0 || game.dialogSpeakers[game.dialogIndex] == 4 || game.dialogSpeakers[game.dialogIndex] == 9 || game.dialogSpeakers[game.dialogIndex] == 12) {
            	if (MainMIDlet.simpleMode == true) {
                    MainMIDlet.drawOutlinedString(g, GameTextTable.speakerNames[game.speakerId], 0x000000, 0xFFFFFF, 5, offsetY - 3, Graphics.LEFT | Graphics.BOTTOM, 1);
                } else {
                    g.drawImage(game.speakerImage, 0, offsetY - 3, Graphics.LEFT | Graphics.BOTTOM);
                }
            } else {
                if (MainMIDlet.simpleMode == true) {
                    MainMIDlet.drawOutlinedString(g, GameTextTable.speakerNames[game.speakerId], 0x000000, 0xFFFFFF, width - 5, offsetY - 3, Graphics.RIGHT | Graphics.BOTTOM, 1);
                } else {
                    g.drawImage(game.speakerImage, width, offsetY - 3, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
            // The translucent box backing comes from a precomputed pixel array. Nokia devices draw
            // it through DirectGraphics.drawPixels, and others use drawRGB with alpha processing
            // enabled.
            if (MainMIDlet.isNokia == true) {
                GameContext.directGraphics = DirectUtils.getDirectGraphics(g);
                GameContext.directGraphics.drawPixels(GameContext.dialogPixels, true, 0, width, 0, offsetY, width, game.dialogHeight, 0, 4444);
            } else {
                g.drawRGB(game.dialogRgb, 0, width, 0, offsetY, width, game.dialogHeight, true);
            }
            g.setClip(0, offsetY, width, clipHeight);
            // The text is inset 4 px at the top and bottom, and dialogScrollY shifts it within
            // that clip.
            game.dialogTexts[game.dialogIndex].drawWithinClip(g, 5, offsetY + 4 + game.dialogScrollY, itemSpacing, offsetY + 4, clipHeight - 8);
        }
    }

    public void paintBattle(Graphics g) {
        if (MainMIDlet.simpleMode) {
            g.setColor(0x0);
            g.fillRect(0, 0, width, height);
        }
        // The battle background is bottom-anchored 60 px above the screen bottom, leaving that
        // strip for the status bar.
        g.drawImage(game.battleBackground, 0, height - 60, Graphics.LEFT | Graphics.BOTTOM);
        // Sprites are drawn in drawOrder, so later entries overlap earlier ones. Null slots are
        // skipped.
        for (int i = 0; i < game.drawOrder.length; i++) {
            if (game.battleSprites[game.drawOrder[i]] != null) {
                game.battleSprites[game.drawOrder[i]].draw(g);
                // Indices below fighterCount are battle units. Sprites at or above fighterCount
                // have no unit entry, and sprite fighterCount+1 is the target marker.
                if (game.drawOrder[i] < game.fighterCount) {
                    // During battle phase 1, the marker sprite is drawn at every living fighter
                    // whose kind differs from the acting fighter's kind, shifted by the marker's
                    // own offsets.
                    if( game.battlePhase == 1 &&
                        game.fighters[game.drawOrder[i]].hp > 0 &&  
                        game.fighters[game.drawOrder[i]].kind != game.currentFighter.kind &&
                        game.battleSprites[game.fighterCount+1] != null )
                    {
                    	 game.battleSprites[game.fighterCount+1].drawCurrent( g, game.fighters[game.drawOrder[i]].animation.anchorX + game.battleSprites[ game.fighterCount+1 ].offsetX, game.fighters[game.drawOrder[i]].animation.anchorY + game.battleSprites[ game.fighterCount+1 ].offsetY );                     
                    }
                    
                    if (game.fighters[game.drawOrder[i]].popupTimer != 0) {
                        game.fighters[game.drawOrder[i]].drawDamage(g);
                    }
                    // Buff labels are stacked above the fighter's head: defense 20 px above and
                    // haste 45 px above. Both labels can show at once.
                    if (game.fighters[game.drawOrder[i]].defenseUp != 0) {
                        MainMIDlet.drawOutlinedString(g, "加防", 0x00FF, 0x00FF, game.fighters[game.drawOrder[i]].animation.homeX , game.fighters[game.drawOrder[i]].animation.homeY - game.fighters[game.drawOrder[i]].height - 20, Graphics.HCENTER|Graphics.TOP,2);
                    }
                    if (game.fighters[game.drawOrder[i]].haste != 0) {
                        MainMIDlet.drawOutlinedString(g, "加速", 0xFF00, 0xFF00, game.fighters[game.drawOrder[i]].animation.homeX , game.fighters[game.drawOrder[i]].animation.homeY - game.fighters[game.drawOrder[i]].height - 45, Graphics.HCENTER|Graphics.TOP,2);

                    }
                }
                // The target cursor bobs by 2 px on alternate ticks. The comparison is with the
                // loop position i, while the cursor is placed at fighter targetIndex + allyCount.
                if (game.selectingTarget && (i == game.targetIndex + game.allyCount)) {
                    game.battleUi.drawFrame(g, game.fighters[game.targetIndex + game.allyCount].animation.anchorX,
                            game.fighters[game.targetIndex + game.allyCount].animation.anchorY - game.fighters[game.targetIndex + game.allyCount].height - 2 + game.tickCount % 2 * 2, 15);
                }
            }
        }
        game.battleBanner.drawCurrent(g, width >> 1, 30);
        // Status figures are drawn in statusOrder on top of all battle sprites and the banner.
        for (int i = 0; i < game.statusOrder.length; i++) {
            game.fighters[game.statusOrder[i]].drawCharacter(g);
        }
        game.battleUi.drawCurrent(g, width >> 1, height);

        itemSpacing = 80;
        bufferY = 69;
        // Party portraits sit in 69 px cells starting at x 8, each clipped to its cell. Cell 1
        // spans x 77 to 146 and centres its image at 111.
        for (int i = 0; i < game.allyCount; i++) {
            // Each party slot's portrait is clipped to its own cell, bufferY wide.
            g.setClip(8 + bufferY * i, height - bufferY - 5, bufferY, bufferY);
            g.drawImage(game.portrait, 8 + bufferY / 2 + bufferY * i, height - bufferY - 5, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, width, height);
        }
        // While a skill or item menu is open, a 174 by 167 panel is centred horizontally, with
        // frame 11 drawn below the list.
        if (game.choosingSkill || game.choosingItem) {
            g.setColor(0x2E2A20);
            g.fillRect(width / 2 - 87, height - 260, 174, 167);

            itemSpacing = 24;
            game.battleUi.drawFrame(g, width >> 1, height - 84, 11);
            if (game.choosingSkill) {
                // Up to visibleMenuRows names are shown, 24 px apart, starting at menuScroll.
                // Skill names are read at i + 1 in the table, so entry 0 of each shape row is not
                // listed.
                for (int i = game.menuScroll; i < game.menuScroll + game.visibleMenuRows && i < game.currentFighter.skillCount; i++) {
                    if (i == game.skillCursor) {
                        g.setColor(0xFF0000);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    g.drawString(GameTextTable.skillNames[game.currentFighter.shape][i + 1],
                            width >> 1, height - 255 + (i - game.menuScroll) * itemSpacing, Graphics.HCENTER | Graphics.TOP);
                }
                // The pointer is placed just right of the selected centred name, at half its
                // measured width, and jitters 2 px on alternate ticks.
                game.battleUi.drawFrame(g, (width >> 1) + font.stringWidth(GameTextTable.skillNames[game.currentFighter.shape][game.skillCursor + 1]) / 2 + game.tickCount % 2 * 2,
                        height - 255 + (game.skillCursor - game.menuScroll) * itemSpacing + 4, 16);
            }
            if (game.choosingItem) {
                for (int i = game.menuScroll; i < game.visibleMenuRows + game.menuScroll && i < game.battleItems[0].length; i++) {
                    if (i == game.battleItemCursor) {
                        g.setColor(0xFF0000);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    g.drawString(game.itemNames[game.battleItems[0][i]],
                            width >> 1, height - 255 + (i - game.menuScroll) * itemSpacing,
                            Graphics.HCENTER | Graphics.TOP);
                }
                game.battleUi.drawFrame(g, (width >> 1) + font.stringWidth(game.itemNames[game.battleItems[0][game.battleItemCursor]]) / 2 + game.tickCount % 2 * 2,
                        height - 255 + (game.battleItemCursor - game.menuScroll) * itemSpacing + 4, 16);
            }

            // The battle description uses the same ticker scrolling as the menu pages, in a 57 px
            // box at y 170.
            itemSpacing = lineHeight;
            offsetY = 170;
            clipHeight = 57;
            if (game.descriptionText.lineCount * itemSpacing + 4 <= clipHeight) {
                game.descriptionScrollY = offsetY + 2;
            } else {
                game.descriptionScrollY -= 2;
                if (game.descriptionScrollY < offsetY - game.descriptionText.lineCount * itemSpacing) {
                    game.descriptionScrollY = offsetY + clipHeight;
                } else {
                    if (game.descriptionScrollY > offsetY + clipHeight) {
                        game.descriptionScrollY = offsetY + clipHeight;
                    }
                }
            }
            setClipRect(g, 0, offsetY + 2, width, clipHeight - 4);
            game.descriptionText.drawWithinClip(g, 37, game.descriptionScrollY, itemSpacing, offsetY, clipHeight);
            
        }
        
        // With no menu or targeting active, the shop label appears only when the shop is enabled.
        // Otherwise soft-key frame 0 is drawn.
        if ((game.choosingSkill == false) && (game.choosingItem == false) && (game.selectingTarget == false))
        {
        	if(MainMIDlet.shopEnabled == true)
        	{	
	        	MainMIDlet.drawOutlinedString(g, "商店", 0xffffff, 0, width - 2, height - 2,Graphics.RIGHT|Graphics.BOTTOM,1);

        	}
        }
        else
        {
        
	        game.softKeySprite.drawFrame(g, width-10,height-4, 0);
        }
        // The gauge widths are 45 * current / max, so maxHp and maxPower must be nonzero. The clip
        // crops the full gauge image to that width.
        g.setClip(115, 241, 45 * game.playerFighter.hp / game.playerFighter.maxHp, 17);
        // For example, hp 30 of 120 gives a 45 * 30 / 120 = 11 px bar.
        if (MainMIDlet.simpleMode) {
            g.setColor(0xff0000);
            g.fillRect(115, 241, 45 * game.playerFighter.hp / game.playerFighter.maxHp, 17);
        } else {
            // The clip stays at y 241 to 258 for both bars. The hp image is drawn 17 px higher, at
            // 224, so its second 17 px band shows, while the power bar shows the image's first
            // band.
            g.drawImage(game.gaugeImage, 115, 224, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(162, 241, 45 * game.playerFighter.power / game.playerFighter.maxPower, 17);
        if (MainMIDlet.simpleMode) {
            g.setColor(0xff);
            g.fillRect(162, 241, 45 * game.playerFighter.power / game.playerFighter.maxPower, 17);
        } else {
            g.drawImage(game.gaugeImage, 162, 241, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Shows a centred failure image on black, or a red outlined text line when no image is loaded,
     * with soft-key frame 1 at the bottom left.
     */
    public void paintFailed(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		
		if(game.failImage == null)
		{
			MainMIDlet.drawOutlinedString(g,"任务失败",0xFF0000,0xFFFFFF, width>>1, height>>1, Graphics.HCENTER|Graphics.TOP,1);
		}else
		{
			g.drawImage(game.failImage,width>>1, height>>1, Graphics.HCENTER|Graphics.VCENTER);
		}
		game.softKeySprite.drawFrame(g, 4,height-4, 1);
    }

    public void paintShop(Graphics g) {
        g.setColor(0x0);
        g.fillRect(0, 0, width, height);

        g.setColor(0xFFFFFF);
        g.drawString("您有宇宙币：" + game.coins, 10, game.shopY - 2, Graphics.BOTTOM | Graphics.LEFT);
        // Every row box is sized from one fixed item name measured in the current font, so all
        // rows share one width and the description box starts at a fixed x.
        int maxNameWidth = font.stringWidth("体能增效剂XL");
        // Rows start at shopFirst and are shopRowHeight apart, up to shopRows at a time. The
        // selected row is inverted with a white fill and black text.
        for (int i = game.shopFirst; i < game.shopRows + game.shopFirst && i < game.shopItems.length; i++) {
            if (i == game.shopCursor) {
                g.setColor(0xFFFFFF);
                g.fillRect(10, game.shopY + (i - game.shopFirst) * game.shopRowHeight, maxNameWidth + 10, lineHeight + 4);
                g.setColor(0);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawString(GameTextTable.itemNames[game.shopItems[i]], 10 + maxNameWidth / 2 + 5, game.shopY + (i - game.shopFirst) * game.shopRowHeight + 2, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0x00ADA7);
            g.drawRect(10, game.shopY + (i - game.shopFirst) * game.shopRowHeight, maxNameWidth + 10, lineHeight + 4);
        }
        // Frames 96 and 97 signal items hidden above and below the visible rows.
        if (game.shopFirst != 0) {
            game.uiSprite.drawFrame(g,10 + bufferY / 2, game.shopY - 6, 96);
        }
        if (game.shopFirst + game.shopRows < game.shopItems.length) {
            game.uiSprite.drawFrame(g,10 + bufferY / 2, game.shopY + game.shopHeight, 97);
        }
        
        itemSpacing = lineHeight + 2;
        offsetY = game.shopY + 2;
        clipHeight = game.shopHeight - 4;
        g.drawRect(10 + maxNameWidth + 20, game.shopY, width - 10 * 2 - maxNameWidth - 20, game.shopHeight);
        // Same ticker scrolling as the other description boxes, but with lineHeight + 2 line
        // spacing inside a box of height shopHeight - 4.
        if (game.descriptionText.lineCount * itemSpacing + 4 <= clipHeight) {
            game.descriptionScrollY = offsetY + 2;
        } else {
            game.descriptionScrollY -= 2;
            if (game.descriptionScrollY < offsetY - game.descriptionText.lineCount * itemSpacing) {
                game.descriptionScrollY = offsetY + clipHeight;
            } else {
                if (game.descriptionScrollY > offsetY + clipHeight) {
                    game.descriptionScrollY = offsetY + clipHeight;
                }
            }
        }
        setClipRect(g, 0, offsetY + 2, width, clipHeight - 4);
        game.descriptionText.drawWithinClip(g, 10 + maxNameWidth + 22, game.descriptionScrollY, itemSpacing, offsetY, clipHeight);
        game.softKeySprite.drawFrame(g, width-2,height-2, 0);
    }

    /**
     * Reveals mosaicImage in 2 px tiles. Each nonzero cell of mosaicTiles holds a source tile
     * number plus one, and zero cells are left undrawn.
     */
    public void paintMosaic(Graphics g) {
        int tileSize = 1 << 1;
        // Source tiles are numbered row by row across the image, cols per row.
        int cols = game.mosaicImage.getWidth() / tileSize;
       
        for( int i=game.mosaicTiles.length -1; i>=0; i-- ) {
	        for( int j=game.mosaicTiles[0].length -1; j>=0; j-- ) {  
	            if( game.mosaicTiles[i][j] != 0 )
	            {
	                g.setClip( game.mosaicX + j * tileSize, game.mosaicY + i * tileSize, tileSize, tileSize );
	                // The clip is set to destination cell (i, j), and the image is shifted so that
	                // source tile v - 1 lands in it. With a 40 px image, cols is 20, so v = 23
	                // selects column 2, row 1, and the image is drawn at mosaicX - 4 + 2j, mosaicY
	                // - 2 + 2i.
	                g.drawImage( game.mosaicImage, game.mosaicX - ((game.mosaicTiles[i][j]-1) % cols) * tileSize + (j * tileSize), game.mosaicY - (((game.mosaicTiles[i][j]-1) / cols) * tileSize) + (i * tileSize), Graphics.TOP | Graphics.LEFT );
	            }	            
	        }
        }
        
        // The player is drawn after the mosaic, offset by the current shake.
        game.player.draw( g, game.player.posX + game.shakeX, game.player.posY + game.shakeY);
    }
}
