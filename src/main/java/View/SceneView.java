/*
 * Paints each screen of the game onto a MIDP Graphics context: the splash logos, title and main
 * menu, the save slots, the help pages, the loading bar, the field map with its actors, the launch
 * scene, the star map, the password keyboard, the in-game menu pages, the dialogue box, the battle
 * screen, and the failure, shop and mosaic screens. The constructor writes fixed layout tables
 * into the shared GameContext, and the paint methods read those tables along with the controller's
 * state. Most paint methods reuse the scratch fields inherited from BaseView (offsetX, offsetY,
 * bufferX, bufferY, clipHeight, itemSpacing, rowCount, rowSpacing, scrollOffset) for different
 * purposes, so each method sets them before it reads them. Several methods also write state back
 * into the game: list and description scroll positions, the stored clip rectangle, the cached
 * speaker head and the splash start time. paintGameMenu and paintTalk first call paintMap or
 * paintLaunch and then draw their overlay on top.
 */
package View;

import Controller.GameContext;
import Controller.MainMIDlet;
import Controller.TextLayout;

import Model.GameTextTable;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * SceneView - draws the logo, menu, map, story, dialog and battle screens
 */
public class SceneView extends BaseView {
    
    /**
     * Fills GameContext with screen-specific layout values that the controller and the paint
     * methods below share, so it has to run before any of them.
     */
    public SceneView(GameContext game) {
        super(game);
        
        // Initialize game-specific dimensions
        game.textX = 15;
        // The text area is 40 px narrower and 36 px shorter than the screen; this relies on width
        // and height already holding the screen size once super(game) returns.
        game.textWidth = width - 40;
        game.textTop = 0;
        game.textHeight = height - 36;
        
        // Column x positions and widths for the menu and item lists; visibleSlots and
        // visibleMenuRows cap how many list rows paintGameMenu and paintBattle show at once.
        game.menuLeftX = 57;
        game.infoIconX = 57;
        game.menuRightX = 131;
        game.itemTextWidth = 76;
        game.visibleSlots = 2;
        game.partTextWidth = 96;
        game.visibleMenuRows = 2;
        game.listWidth = 105;
        
        // tabOrder lists the five tab indices in their natural order.
        game.tabOrder = new int[]{0, 1, 2, 3, 4};
        
        // Star map rows: x, y, state, lock flag, key, line origin x, line origin y
        game.planets = new int[][]{
            {44, 40, 48, 91, 131, 140, 131},
            {78, 142, 194, 120, 76, 143, 193},
            {0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0},
            {94, 90, 98, 41, 81, 90, 81},
            {128, 96, 144, 70, 126, 193, 143}
        };
        
        // Every slot in every stack uses cardX for x, so stacks differ only in y; the three-card
        // stack, for example, sits at y 102, 132 and 162.
        int centerY = 132;
        int cardX = 20;
        // Card stacks of one, two or three are centred on centerY, with 40 and 30 px spacing
        // respectively.
        game.formationSlots = new int[][][] {
            {{cardX, centerY}},
            {{cardX, centerY - 20}, {cardX, centerY + 20}},
            {{cardX, centerY - 30}, {cardX, centerY}, {cardX, centerY + 30}}
        };
        
        // Twelve upgrade-tree nodes as x, y and base sprite frame; paintGameMenu adds panelY to y
        // and 98 plus a state offset to the frame, and the first six nodes use base 0 while the
        // last six use base 2.
        game.nodeLayout = new short[][] {
            {35, 28, 0}, {35, 12, 0}, {56, 7, 0},
            {68, 15, 0}, {56, 33, 0}, {68, 25, 0},
            {120, 27, 2}, {93, 20, 2}, {120, 13, 2},
            {138, 10, 2}, {138, 30, 2}, {150, 20, 2}
        };
        
        // On-screen keyboard rows: key x, key y, character code
        game.keyLayout = new int[][][] {
            {{2, 19, 36, 53, 70, 87, 104, 121, 138, 155},
             {121, 121, 121, 121, 121, 121, 121, 121, 121, 121},
             {81, 87, 69, 82, 84, 89, 85, 73, 79, 80}},
            {{12, 29, 46, 63, 80, 97, 114, 131, 148},
             {138, 138, 138, 138, 138, 138, 138, 138, 138},
             {65, 83, 68, 70, 71, 72, 74, 75, 76}},
            {{23, 40, 57, 74, 91, 108, 125, 148},
             {155, 155, 155, 155, 155, 155, 155, 155},
             {90, 88, 67, 86, 66, 78, 77, 49}}
        };
    }
    
    /**
     * Shows whichever splash flag is checked first, in the order first logo, second logo, third
     * logo, title, main menu, so the controller advances the sequence just by changing the flags.
     */
    public void paintTitle(Graphics g) {
        // The start time is recorded only on the first paint, which means splash timing counts
        // from the first frame actually drawn, not from construction.
        if (!game.splashStarted) {
            game.splashStartTime = System.currentTimeMillis();
            game.splashStarted = true;
        }
        
        // Each logo stage clears to white and centres its own image.
        if (game.showFirstLogo) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.drawImage(game.firstLogoImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
        } else if (game.showSecondLogo) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.drawImage(game.secondLogoImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
        } else if (game.showThirdLogo) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.drawImage(game.thirdLogoImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
        } else if (game.showTitle) {
            // The title background is drawn at the origin, and the title image is anchored
            // bottom-centre 25 px above the bottom edge.
            g.drawImage(game.titleBackground, 0, 0, 0);
            g.drawImage(game.titleImage, width >> 1, height - 25, Graphics.BOTTOM | Graphics.HCENTER);
            
            // Soft key frames 11, 9 and 10 go at bottom-centre, bottom-left and bottom-right, each
            // one pixel in from the edges.
            game.softKeySprite.drawFrame(g, width >> 1, height - 1, 11);
            game.softKeySprite.drawFrame(g, 1, height - 1, 9);
            game.softKeySprite.drawFrame(g, width - 1, height - 1, 10);
        } else if (game.showMainMenu) {
            game.menuBackground.drawCurrent(g, width >> 1, height >> 1);
            // While the menu animation is on sequence 0, only the background is shown; the cursor,
            // glow and foreground appear once another sequence is running.
            if (game.menuAnimation.sequenceIndex != 0) {
                // frameOffsets holds 8 ints per frame, and entries 4 and 5 give the cursor offset
                // for the current frame.
                offsetX = game.frameOffsets[game.menuAnimation.currentFrame * 8 + 4] + 34;
                // The cursor point is the frame offset plus 34, 15 from the screen centre; with
                // frame offsets 10 and 2 it ends up 44 px right and 11 px below centre, before the
                // 6 px lift below.
                offsetY = game.frameOffsets[game.menuAnimation.currentFrame * 8 + 5] + 15;
                
                game.menuAnimation.drawCurrent(g, width >> 1, height >> 1);
                // Cursor and glow are drawn at the same point, and the foreground is drawn last so
                // it covers both.
                game.menuCursorSprite.drawCurrent(g, (width / 2) + offsetX, (height / 2) + offsetY - 6);
                game.menuGlowSprite.drawCurrent(g, (width / 2) + offsetX, (height / 2) + offsetY - 6);
                game.menuForeground.drawCurrent(g, width >> 1, height >> 1);
            }
        }
    }
    
    /**
     * Draws the framed slot screen with its soft keys, then three slot boxes stacked vertically,
     * with the box at selectedSlot highlighted.
     */
    public void paintSlots(Graphics g) {
        // Here bufferY holds a width and clipHeight holds a height: the outer box leaves a 2 px
        // margin on every side.
        offsetX = 2;
        offsetY = 2;
        bufferY = width - offsetX * 2;
        clipHeight = height - offsetY * 2;
        
        paintBox(g, offsetX, offsetY, bufferY, clipHeight);
        
        // The left soft key uses frame 12 only when loadState is non-zero and optionIndex is not
        // 2; every other case uses frame 13.
        if (game.loadState != 0 && game.optionIndex != 2) {
            game.softKeySprite.drawFrame(g, offsetX + 6, offsetY + clipHeight - 1, 12);
        } else {
            game.softKeySprite.drawFrame(g, offsetX + 6, offsetY + clipHeight - 1, 13);
        }
        game.softKeySprite.drawFrame(g, offsetX + bufferY - 6, offsetY + clipHeight - 1, 0);
        
        itemSpacing = 10;
        offsetX += 14;
        bufferY = width - offsetX * 2;
        clipHeight = 46;
        // Each slot is 46 px tall with 10 px between slots, and this start y puts the middle
        // slot's centre at (height - 30) / 2 + 5; for a height of 208, offsetY is 15 and the three
        // boxes start at 15, 71 and 127.
        offsetY = (height - 30) / 2 - clipHeight / 2 - clipHeight - itemSpacing + 5;
        
        for (int i = 0; i < 3; i++) {
            // The selected box gets a light frame 4 px out, then two dark rectangles overdraw its
            // edges except for 14 px at each corner, so only corner brackets remain, plus a second
            // light frame 2 px out.
            if (i == game.selectedSlot) {
                g.setColor(0xc4fcfb);
                g.drawRect(offsetX - 4, offsetY + (clipHeight + itemSpacing) * i - 4, bufferY + 7, clipHeight + 7);
                g.setColor(0x2e2a20);
                g.drawRect(offsetX + 10, offsetY + (clipHeight + itemSpacing) * i - 4, bufferY - 21, clipHeight + 7);
                g.drawRect(offsetX - 4, offsetY + (clipHeight + itemSpacing) * i + 10, bufferY + 7, clipHeight - 21);
                g.setColor(0x9ffbf9);
                g.drawRect(offsetX - 2, offsetY + (clipHeight + itemSpacing) * i - 2, bufferY + 3, clipHeight + 3);
            } else {
                g.setColor(0x555246);
                g.drawRect(offsetX - 2, offsetY + (clipHeight + itemSpacing) * i - 2, bufferY + 3, clipHeight + 3);
            }
            // Every box gets the dark fill, a teal outline 1 px out and a grey outline 3 px out,
            // whether or not it is selected.
            g.setColor(0x2e2a20);
            g.fillRect(offsetX, offsetY + (clipHeight + itemSpacing) * i, bufferY, clipHeight);
            g.setColor(0x00ada7);
            g.drawRect(offsetX - 1, offsetY + (clipHeight + itemSpacing) * i - 1, bufferY + 1, clipHeight + 1);
            g.setColor(0x555246);
            g.drawRect(offsetX - 3, offsetY + (clipHeight + itemSpacing) * i - 3, bufferY + 5, clipHeight + 5);
            
            MainMIDlet.drawOutlinedString(g, game.slotTexts[i][0], 0xffffff, 0, offsetX + 5, offsetY + i * (itemSpacing + clipHeight) + 5, 0, 1);
            // slotStates 0 draws the second line as text. Any other value draws it as a
            // number.
            if (game.slotStates[i] == 0) {
                MainMIDlet.drawOutlinedString(g, game.slotTexts[i][1], 0xffffff, 0, offsetX + 5, offsetY + i * (itemSpacing + clipHeight) + 5 + 20, 0, 1);
            } else {
                // A numeric second line starts 15 px further right than the text version.
                drawNumber(g, game.slotTexts[i][1], offsetX + 20, offsetY + i * (itemSpacing + clipHeight) + 5 + 20);
            }
        }
    }
    
    /**
     * Draws a row of tabs, one per tabIcons entry, and below them the scrolling text of
     * pages[tabIndex], so pages must have an entry at tabIndex.
     */
    public void paintHelpPages(Graphics g, TextLayout pages[], int tabIcons[]) {
        paintPanel(g, 0, 0, width, height);
        
        itemSpacing = 2;
        // A single tab is 72 px wide, otherwise each tab is 50 px wide.
        if (tabIcons.length == 1) {
            bufferY = 72;
        } else {
            bufferY = 50;
        }
        // Centres the row of tabs and their 2 px gaps inside width - 8; for a 176 px screen with
        // three tabs, the row starts at x (176 - 8 - 150 - 4) / 2 = 7.
        offsetX = (width - 8 - bufferY * tabIcons.length - itemSpacing * (tabIcons.length - 1)) >> 1;
        offsetY = 14;
        
        for (int i = 0; i < tabIcons.length; i++) {
            if (i == game.tabIndex) {
                paintHighlightedTab(g, offsetX + (itemSpacing + bufferY) * i, offsetY, bufferY, 25);
            } else {
                paintPlainTab(g, offsetX + (itemSpacing + bufferY) * i, offsetY, bufferY, 25);
            }
            // Each tab icon is centred on its tab, 6 px below the tab's top.
            game.softKeySprite.drawFrame(g, offsetX + (itemSpacing + bufferY) * i + bufferY / 2, offsetY + 6, tabIcons[i]);
        }
        
        // For the text list, rowCount is the 10 px left margin, bufferX the text width, rowSpacing
        // the list top (49), scrollOffset the visible list height and itemSpacing the 24 px line
        // height.
        rowCount = 10;
        bufferX = width - rowCount * 2 - 5;
        rowSpacing = offsetY + 35;
        scrollOffset = height - rowSpacing - 30;
        itemSpacing = 24;
        
        // If all lines fit inside the list area, the scroll is pinned to the top. Otherwise it
        // moves by scrollSpeed and is clamped between rowSpacing + scrollOffset - contentHeight and
        // rowSpacing, so the text never leaves a gap at either end.
        if (pages[game.tabIndex].lineCount * itemSpacing <= scrollOffset) {
            game.listScrollY = rowSpacing;
            game.scrollBarSprite.drawFrame(g, width, 12, 12);
        } else {
            game.listScrollY += game.scrollSpeed;
            if (game.listScrollY < rowSpacing + scrollOffset - pages[game.tabIndex].lineCount * itemSpacing) {
                game.listScrollY = rowSpacing + scrollOffset - pages[game.tabIndex].lineCount * itemSpacing;
            } else if (game.listScrollY > rowSpacing) {
                game.listScrollY = rowSpacing;
            }
            // The scrollbar thumb travels from y 12 over height - 55 px in proportion to how far
            // the text has scrolled; the divisor is positive in this branch because the content is
            // taller than the list area, and for a 208 px screen the thumb runs from 12 at the top
            // to 165 at the bottom.
            game.scrollBarSprite.drawFrame(g, width, 12 + (height - 12 - 43) * (rowSpacing - game.listScrollY) / (pages[game.tabIndex].lineCount * itemSpacing - scrollOffset), 12);
        }
        
        g.setClip(rowCount, rowSpacing, bufferX, scrollOffset);
        // The clip confines the text to the list rectangle, and drawWithinClip gets the same top
        // and height so it can skip lines that fall outside.
        pages[game.tabIndex].drawWithinClip(g, rowCount, game.listScrollY, itemSpacing, rowSpacing, scrollOffset);
        game.softKeySprite.drawFrame(g, width - 10, height - 4, 0);
    }
    
    /**
     * Clears the screen to black and draws a 2 px grey track with a red fill showing loadProgress
     * out of loadTotal, e.g. progress 3 of 4 fills three quarters of the width.
     */
    public void paintLoadingScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        
        // With no loading image the bar sits on the vertical centre line.
        if (game.loadingImage == null) {
            g.setColor(0x808080);
            g.fillRect(0, height / 2, width, 2);
            g.setColor(0xff0000);
            // The fill width is width * loadProgress / loadTotal, so loadTotal must be non-zero.
            // With equal counts the bar spans the full width.
            g.fillRect(0, height / 2, width * game.loadProgress / game.loadTotal, 2);
        } else {
            g.drawImage(game.loadingImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(0x808080);
            // With an image the bar sits at the bottom edge of the centred image, that is half the
            // image height below the screen centre.
            g.fillRect(0, height / 2 + game.loadingImage.getHeight() / 2, width, 2);
            g.setColor(0xff0000);
            g.fillRect(0, height / 2 + game.loadingImage.getHeight() / 2, width * game.loadProgress / game.loadTotal, 2);
        }
    }
    
    /**
     * Draws the field view in layers: sky, actors behind the map, the map, actors in front, aim
     * markers, effects, the bottom UI, the location name and the launch prompt; story and notice
     * modes replace all of this and return early.
     */
    public void paintMap(Graphics g) {
        // Any non-zero flashCount replaces the whole scene with the snapshot and returns early.
        // Values above 2 flash white on even ticks, and values 1 and 2 show the text banner.
        if (game.flashCount != 0) {
            g.drawImage(game.screenSnapshot, 0, 0, 0);
            
            if (game.flashCount > 2) {
                if (game.flashCount % 2 == 0) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, width, height);
                }
            } else if (game.flashCount > 0 && game.flashCount <= 2) {
                g.setColor(0);
                g.fillRect(0, height / 2 - 10, width, 20);
                g.setColor(0xffffff);
                g.drawString("\u8f7d\u5165\u4e2d\u2026\u2026", width >> 1, height / 2 - 9, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        
        // Story mode shows its background, or black when none is loaded, and scrolls the story
        // text with storyScrollY using 20 px lines inside a clip that leaves 20 px at the top and
        // bottom.
        if (game.showStory) {
            if (game.storyBackground == null) {
                g.setColor(0);
                g.fillRect(0, 0, width, height);
            } else {
                g.drawImage(game.storyBackground, 0, 0, 0);
            }
            g.setClip(0, 20, width, height - 40);
            game.storyText.drawWithinClip(g, game.textX, game.storyScrollY, 20, 20, height - 40);
            game.softKeySprite.drawFrame(g, width - 4, height - 4, 6);
            return;
        }
        
        // Notice mode draws storyText inside a 15 px side margin between noticeTop and noticeTop +
        // noticeHeight.
        if (game.showNotice) {
            offsetX = 15;
            bufferY = width - offsetX * 2;
            
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            if (game.storyBackground != null) {
                g.drawImage(game.storyBackground, 0, 0, 0);
            }
            g.setClip(offsetX, game.noticeTop, bufferY, game.noticeHeight);
            // Text shorter than the notice area is centred vertically and not scrolled; with
            // noticeHeight 100, lineHeight 16 and 3 lines, the text starts 26 px below noticeTop,
            // while longer text follows noticeScrollY.
            if (game.storyText.lineCount * this.lineHeight < game.noticeHeight) {
                offsetY = (game.noticeHeight - game.storyText.lineCount * this.lineHeight) / 2 + game.noticeTop;
                game.storyText.drawWithinClip(g, game.textX, offsetY, this.lineHeight, offsetY, game.noticeHeight);
            } else {
                game.storyText.drawWithinClip(g, game.textX, game.noticeScrollY, this.lineHeight, game.noticeTop, game.noticeHeight);
            }
            g.setColor(0xffffff);
            // Notice 99 with text soft keys enabled, and notice 152 in every case, draw a text
            // label in the corner; all other notices use soft key frame 6.
            if (MainMIDlet.useTextSoftKeys == true && game.noticeId == 99) {
                g.drawString("\u786e\u5b9a", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (game.noticeId == 152) {
                g.drawString("\u786e\u5b9a", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                game.softKeySprite.drawFrame(g, width - 4, height - 4, 6);
            }
            return;
        }
        
        if (game.clearScreen) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        }
        
        if (game.skyImage != null) {
            // The sky image is drawn twice, side by side, so while skyOffsetX is between minus the
            // image width and zero, the second copy fills the gap the first leaves on the right.
            g.drawImage(game.skyImage, game.skyOffsetX, 0, 0);
            g.drawImage(game.skyImage, game.skyOffsetX + game.skyImage.getWidth(), 0, 0);
        }
        
        for (int i = 0; i < game.actorCount; i++) {
            // Actor positions are map coordinates; adding map.screenX and screenY converts them to
            // screen coordinates, and actors flagged behindMap are drawn before the map so map
            // tiles cover them.
            if (game.actors[game.actorOrder[i]].behindMap) {
                game.actors[game.actorOrder[i]].draw(g, game.actors[game.actorOrder[i]].posX + game.map.screenX, game.actors[game.actorOrder[i]].posY + game.map.screenY);
            }
        }
        
        game.map.draw(g);
        
        for (int i = 0; i < game.actorCount; i++) {
            // Each front actor is drawn inside its own try block, so one actor that throws is
            // logged with its loop index and the remaining actors still draw.
            try {
                if (!game.actors[game.actorOrder[i]].behindMap) {
                    game.actors[game.actorOrder[i]].draw(g, game.actors[game.actorOrder[i]].posX + game.map.screenX, game.actors[game.actorOrder[i]].posY + game.map.screenY);
                }
            } catch (Exception e) {
                System.out.println("i:" + i + "--" + e.toString());
            }
        }
        
        for (int i = 0; i < game.actorCount; i++) {
            // Aim overlays for kind 4 actors are drawn after every actor, so they always sit above
            // all of them.
            if (game.actors[game.actorOrder[i]].kind == 4) {
                game.actors[game.actorOrder[i]].drawAim(g, game.actors[game.actorOrder[i]].posX + game.map.screenX, game.actors[game.actorOrder[i]].posY + game.map.screenY, 1);
            }
        }
        
        game.effectLayer.draw(g);
        
        if (!game.askLaunch) {
            // The bottom UI is anchored at the bottom-left corner and is hidden while the launch
            // prompt is showing, which draws its own soft keys instead.
            game.uiSprite.drawCurrent(g, 0, height);
        }
        
        // The location name is drawn at the top-right, 5 px in, so locationIndex must be a valid
        // index into locationNames.
        MainMIDlet.drawOutlinedString(g, GameTextTable.locationNames[game.locationIndex], 0xffffff, 0, width - 5, 5, Graphics.TOP | Graphics.RIGHT, 1);
        
        if (game.askLaunch) {
            g.setColor(0xffffff);
            MainMIDlet.drawOutlinedString(g, "\u662f\u5426\u542f\u52a8\u98de\u8239\uff1f", 0xffffff, 0, width >> 1, height - 2, Graphics.BOTTOM | Graphics.HCENTER, 1);
            game.softKeySprite.drawFrame(g, 1, height - 1, 9);
            game.softKeySprite.drawFrame(g, width - 1, height - 1, 10);
        }
    }
    
    /**
     * Draws six horizontal stripe layers from back to front, each tiled across its row, and draws
     * the player inside layer 4 so layer 5 passes in front of the player.
     */
    public void paintLaunch(Graphics g) {
        for (int i = 0; i < 6; i++) {
            // stripeLayout[2][i] sets how many times image i is repeated across the row. Rows 0 and
            // 3 give its start x and bottom y.
            for (int j = 0; j < game.stripeLayout[2][i]; j++) {
                g.drawImage(game.stripeImages[i], game.stripeLayout[0][i] + j * game.stripeImages[i].getWidth(), game.stripeLayout[3][i], Graphics.BOTTOM | Graphics.LEFT);
                // The player is drawn once per tile of layer 4, at the same spot each time; if
                // layer 4 has a repeat count of zero, the player is not drawn at all.
                if (i == 4) {
                    game.player.draw(g, width >> 1, height - 30);
                }
            }
        }
    }
    
    /**
     * Draws the star map inside a window centred on viewCenterX, viewCenterY and sized viewWidth
     * by viewHeight; while zooming, that window grows or shrinks over the previous frame's
     * snapshot.
     */
    public void paintStarMap(Graphics g) {
        if (game.zoomingIn || game.zoomingOut) {
            g.drawImage(game.screenSnapshot, 0, 0, 0);
        }
        
        // The map image is offset so that a full-size window centred on the screen shows it at the
        // shake offset; moving the view centre moves the image along with the window.
        offsetX = game.viewCenterX - width / 2 + game.shakeX;
        offsetY = game.viewCenterY - height / 2 + game.shakeY;
        
        // A white rounded border 3 px wider on each side is drawn only while the window is smaller
        // or larger than the screen.
        if (game.viewWidth != width || game.viewHeight != height) {
            g.setClip(0, 0, width, height);
            g.setColor(0xffffff);
            g.fillRoundRect(game.viewCenterX - game.viewWidth / 2 - 3 + game.shakeX, game.viewCenterY - game.viewHeight / 2 - 3 + game.shakeY, game.viewWidth + 6, game.viewHeight + 6, 10, 10);
        }
        
        setClipRect(g, game.viewCenterX - game.viewWidth / 2 + game.shakeX, game.viewCenterY - game.viewHeight / 2 + game.shakeY, game.viewWidth, game.viewHeight);
        g.drawImage(game.starMapImage, offsetX, offsetY, 0);
        
        // The hint line is shown only when there is no pending message and no zoom is running.
        if (game.message == "" && !game.zoomingIn && !game.zoomingOut) {
            int nextId = -1;
            // planets is stored row-major, one row per field. The star count is therefore the
            // length of a row, and each column is one star.
            for (int i = 0; i < game.planets[0].length; i++) {
                // The first star, in column order, whose state is between 1 and 9 and whose lock
                // field is 0 supplies the key number shown; if there is no such star, nextId stays
                // -1 and the other hint is shown.
                if (game.planets[2][i] > 0 && game.planets[2][i] < 10 && game.planets[3][i] == 0) {
                    nextId = game.planets[4][i];
                    break;
                }
            }
            
            g.setColor(0xffffff);
            if (nextId == -1) {
                g.drawString("\u6ce8\u610f\u6b63\u5728\u641c\u7d22\u7684\u661f\u7403", width >> 1, 22, Graphics.HCENTER | Graphics.TOP);
            } else if (game.tickCount % 10 < 8) {
                g.drawString("\u6309[ " + nextId + " ]\u952e\u9501\u5b9a\u7684\u661f\u7403", width >> 1, 22, Graphics.HCENTER | Graphics.TOP);
            }
        }
        
        // The window rectangle is stored in the game so that setClipRect calls, such as the one in
        // the debug loop, can restore the window clip; it is reset to the full screen at the end.
        game.clipX = game.viewCenterX - game.viewWidth / 2 + game.shakeX;
        game.clipY = game.viewCenterY - game.viewHeight / 2 + game.shakeY;
        game.clipWidth = game.viewWidth;
        game.clipHeight = game.viewHeight;
        
        if (MainMIDlet.debugMode == true) {
            g.setColor(0xff0000);
            for (int i = 0; i < 10; i++) {
                game.planetSprites[0].drawFrame(g, 20 + i * 20, height - 24, 10 + i);
                // The clip is restored on every pass of the debug loop so each debug frame is
                // drawn inside the window.
                setClipRect(g, game.clipX, game.clipY, game.clipWidth, game.clipHeight);
                g.drawRoundRect(20 + i * 20, height - 24, 20, 20, 10, 10);
            }
        }
        
        g.setColor(0x00ff00);
        for (int i = 0; i < game.planets[0].length; i++) {
            // Stars with state 40 or above are not drawn; states under 10 are drawn as sprites,
            // and states 10 to 39 as crosshair lines.
            if (game.planets[2][i] < 40) {
                if (game.planets[2][i] < 10) {
                    // The sprite frame is key + 10 + lock * 10; key 3 gives frame 13 when unlocked
                    // and 23 when the lock field is 1, and only unlocked stars also get their
                    // animated current frame.
                    game.planetSprites[i].drawFrame(g, game.planets[0][i] - 9, game.planets[1][i] - 10, game.planets[4][i] + 10 + game.planets[3][i] * 10);
                    if (game.planets[3][i] == 0) {
                        game.planetSprites[i].drawCurrent(g, game.planets[0][i], game.planets[1][i]);
                    }
                } else {
                    // The crosshair moves from its origin (fields 5 and 6) toward the star as the
                    // state drops from 40 to 10; with origin x 140, star x 44 and state 25, the
                    // vertical line is at 140 - 96 * 15 / 30 = 92.
                    g.drawLine(
                        game.planets[5][i] + (game.planets[0][i] - game.planets[5][i]) * (40 - game.planets[2][i]) / 30, 62,
                        game.planets[5][i] + (game.planets[0][i] - game.planets[5][i]) * (40 - game.planets[2][i]) / 30, height
                    );
                    g.drawLine(
                        0, game.planets[6][i] + (game.planets[1][i] - game.planets[6][i]) * (40 - game.planets[2][i]) / 30,
                        width, game.planets[6][i] + (game.planets[1][i] - game.planets[6][i]) * (40 - game.planets[2][i]) / 30
                    );
                }
            }
        }
        
        // Resetting the stored clip to the full screen keeps later painting from being cut to the
        // star-map window.
        game.clipX = 0;
        game.clipY = 0;
        game.clipWidth = width;
        game.clipHeight = height;
    }
    
    /**
     * Uses the same zooming window as the star map, but fills it with a dark background and shows
     * the letter input boxes and an on-screen keyboard.
     */
    public void paintPassword(Graphics g) {
        if (game.zoomingIn || game.zoomingOut) {
            g.drawImage(game.screenSnapshot, 0, 0, 0);
        }
        
        // Unlike the star map, shakeX and shakeY are not added to these offsets.
        offsetX = game.viewCenterX - width / 2;
        offsetY = game.viewCenterY - height / 2;
        
        if (game.viewWidth != width || game.viewHeight != height) {
            g.setClip(0, 0, width, height);
            g.setColor(0xffffff);
            g.fillRoundRect(game.viewCenterX - game.viewWidth / 2 - 3 + game.shakeX, game.viewCenterY - game.viewHeight / 2 - 3 + game.shakeY, game.viewWidth + 6, game.viewHeight + 6, 10, 10);
        }
        
        setClipRect(g, game.viewCenterX - game.viewWidth / 2 + game.shakeX, game.viewCenterY - game.viewHeight / 2 + game.shakeY, game.viewWidth, game.viewHeight);
        g.setColor(0x1e1002);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString("\u63d0\u793a", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
        
        game.clipX = game.viewCenterX - game.viewWidth / 2 + game.shakeX;
        game.clipY = game.viewCenterY - game.viewHeight / 2 + game.shakeY;
        game.clipWidth = game.viewWidth;
        game.clipHeight = game.viewHeight;
        
        // Keyboard frame 1 is centred at y 108, and frame 0 sits 13 px above the bottom edge.
        game.keyboardSprite.drawFrame(g, width >> 1, 108, 1);
        game.keyboardSprite.drawFrame(g, width >> 1, height - 13, 0);
        
        // Letters and the key cursor are shown when there is no message or input is active, and
        // never while zooming out.
        if ((game.message == "" || game.inputActive) && !game.zoomingOut) {
            itemSpacing = 26;
            // The loop runs up to and including inputLength so the empty slot at the cursor is
            // drawn too, but it never goes past the end of inputChars.
            for (int i = 0; i <= game.inputLength && i < game.inputChars.length; i++) {
                // The letter at the cursor blinks
                if ((i < game.inputLength || game.tickCount % 4 < 2) && game.inputChars[i] != '1') {
                    // The letter frame is the character minus 'A', so 'A' is frame 0; slots
                    // holding '1' are skipped, and letters are 26 px apart starting at x 72.
                    game.letterSprite.drawFrame(g, 72 + i * itemSpacing, 81, game.inputChars[i] - 'A');
                }
            }
            
            // The key under the cursor is highlighted on 4 of every 8 ticks; the key whose code is
            // '1' uses frame 3 instead of frame 2.
            if (game.tickCount % 8 < 4) {
                if (game.keyLayout[game.keyRow][2][game.keyColumn] == '1') {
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
     * Draws the map first, then a panel for the current pageIndex: page 0 shows the portrait,
     * stats, experience bar and item list, page 1 the quest log, page 2 the upgrade node graph and
     * stats, and page 3 the option list.
     */
    public void paintGameMenu(Graphics g) {
        paintMap(g);
        
        // The panel is drawn only while the UI sprite's sequence index is below the number of help
        // page frames.
        if (game.uiSprite.sequenceIndex < game.helpPageFrames.length) {
            // game.clipHeight is shortened to textHeight while the panel draws and set back to the
            // full height at the end of the method.
            game.clipHeight = game.textHeight;
            setClipRect(g, 8, game.panelY, 160, game.textHeight - game.panelY);
            
            if (game.panelImage == null) {
                g.setColor(0);
                g.fillRect(0, game.panelY, width, height);
            } else {
                g.drawImage(game.panelImage, 0, game.panelY, 0);
            }
            
            if (game.pageIndex == 0) {
                g.setColor(0x332222);
                g.fillRect(16, game.panelY + 7, 43, 45);
                setClipRect(g, 16, game.panelY + 7, 43, 45);
                g.drawImage(game.portrait, 37, game.panelY + 7 + 22, Graphics.VCENTER | Graphics.HCENTER);
                
                setClipRect(g, 0, 0, width, height);
                // Uses the 0x332222 colour still set from the portrait box; 0x56 and 0x55 are 86
                // and 85.
                g.fillRect(0x56, game.panelY + 0x55, 75, 75);
                g.fillRect(62, game.panelY + 13, 95, 18);
                game.nameLabel.drawCurrent(g, 63, game.panelY + 14);
            } else if (game.pageIndex == 1) {
                g.setColor(0x332222);
                g.fillRect(8, game.panelY + 3, 161, 47);
                setClipRect(g, 8, game.panelY + 3, 45, 45);
                g.drawImage(game.portrait, 30, game.panelY + 24, Graphics.VCENTER | Graphics.HCENTER);
                
                setClipRect(g, 0, 0, width, height);
                g.fillRect(8, game.panelY + 56, 161, 117);
                game.uiSprite.drawFrame(g, game.infoIconX, game.panelY + 5, 40);
            } else if (game.pageIndex == 2) {
                g.setColor(0x2e2a20);
                g.fillRect(27, game.panelY + 47, 122, 23);
                g.setColor(0x2f1f22);
                g.fillRect(62, game.panelY + 84, 97, 75);
            }
            
            // The page's frame is taken from helpPageFrames by pageIndex and centred 172 px below
            // panelY.
            game.uiSprite.drawFrame(g, width >> 1, game.panelY + 172, game.helpPageFrames[game.pageIndex]);
            
            if (game.pageIndex == 0) {
                game.uiSprite.drawFrame(g, 70, game.panelY + 57, 41);
                drawText(g, "" + game.player.level, 71, game.panelY + 57, 7);
                drawText(g, game.player.hp + "/" + game.player.maxHp, 100, game.panelY + 36, 2);
                drawText(g, "" + game.player.mp + "/" + game.player.maxMp, 100, game.panelY + 48, 3);
                // The experience bar is revealed from the right edge at 145, with a width of 48 *
                // exp / expToNextLevel. For exp 30 and expToNextLevel 60, 24 px are shown starting
                // at x 121. expToNextLevel must be non-zero.
                setClipRect(g, 145 - 48 * game.player.exp / game.player.expToNextLevel, game.panelY + 64, 48 * game.player.exp / game.player.expToNextLevel, 9);
                g.drawImage(game.expBarImage, 97, game.panelY + 64, 0);
                // The remaining-experience number is centred on x 121, counting 7 px per digit;
                // "30" is 14 px wide and starts at x 114.
                String remainingExpText = "" + (game.player.expToNextLevel - game.player.exp);
                drawText(g, remainingExpText, 121 - remainingExpText.length() * 7 / 2, game.panelY + 63, 1);
                
                itemSpacing = 27;
                if (game.inventory != null) {
                    // Up to three items are shown, starting at inventoryScroll and spaced 27 px
                    // apart; inventory[0] holds the item ids.
                    for (int i = game.inventoryScroll; i < 3 + game.inventoryScroll && i < game.inventory[0].length; i++) {
                        drawItemIcon(g, 43, game.panelY + 85 + (i - game.inventoryScroll) * itemSpacing, game.inventory[0][i]);
                    }
                    // The cursor frame 93 is drawn on the row at inventoryIndex, while frames 96
                    // and 97 mark that more items lie above or below.
                    game.uiSprite.drawFrame(g, 43, game.panelY + 85 + (game.inventoryIndex - game.inventoryScroll) * itemSpacing, 93);
                    if (game.inventoryScroll != 0) {
                        game.uiSprite.drawFrame(g, 53, game.panelY + 85 - 6, 96);
                    }
                    if (game.inventoryScroll + 3 < game.inventory[0].length) {
                        game.uiSprite.drawFrame(g, 53, game.panelY + 85 + 26 + (3 - 1) * itemSpacing, 97);
                    }
                    
                    // When the description fits in the 86 px area it stays 2 px below the top;
                    // otherwise it moves up 2 px per frame and starts again from the bottom once
                    // it has scrolled completely past the top.
                    itemSpacing = lineHeight;
                    offsetY = game.panelY + 81;
                    clipHeight = 86;
                    if (game.descriptionText.lineCount * itemSpacing + 4 <= clipHeight) {
                        game.descriptionScrollY = offsetY + 2;
                    } else {
                        game.descriptionScrollY = game.descriptionScrollY - 2;
                        if (game.descriptionScrollY < offsetY - game.descriptionText.lineCount * itemSpacing) {
                            game.descriptionScrollY = offsetY + clipHeight;
                        } else if (game.descriptionScrollY > offsetY + clipHeight) {
                            game.descriptionScrollY = offsetY + clipHeight;
                        }
                    }
                    setClipRect(g, 0, offsetY + 2, width, clipHeight - 4);
                    game.descriptionText.drawWithinClip(g, 85, game.descriptionScrollY, itemSpacing, offsetY, clipHeight);
                }
            } else if (game.pageIndex == 1) {
                if (game.questLog != null) {
                    setClipRect(g, 0, 0, width, height);
                    // Quest lines are drawn from x 20, 60 px below the panel top, with 22 px
                    // spacing.
                    game.questLog.drawLines(g, 20, game.panelY + 60, 22, 0);
                }
            } else if (game.pageIndex == 2) {
                setClipRect(g, 0, 0, width, height);
                g.setColor(0xff0000);
                // Node i is linked to node j-1 wherever upgradeTable[i][0][j] is non-zero. Links
                // are only drawn for slots whose state is non-zero, and slot 0 is never used as a
                // link source.
                for (int i = 1; i < game.upgradeLevels[0].length; i++) {
                    if (game.upgradeLevels[1][i] != 0) {
                        for (int j = 1; j < 12; j++) {
                            if (game.upgradeTable[i][0][j] != 0) {
                                // Each link is a red line from node i to node j-1, using
                                // nodeLayout positions shifted down by panelY.
                                g.drawLine(game.nodeLayout[i][0], game.panelY + game.nodeLayout[i][1], game.nodeLayout[j - 1][0], game.panelY + game.nodeLayout[j - 1][1]);
                            }
                        }
                    }
                }
                
                int frameOffset;
                for (int i = 0; i < game.upgradeLevels[0].length; i++) {
                    // The selected part blinks on 2 of every 4 frames. Slot state 1 adds 4 and
                    // state 2 adds 8 to the frame, on top of the node's base from nodeLayout and
                    // the sprite offset 98.
                    if (i == game.equipCursor && game.tickCount % 4 < 2) {
                        frameOffset = 1;
                    } else {
                        frameOffset = 0;
                    }
                    if (game.upgradeLevels[1][i] == 1) {
                        frameOffset += 4;
                    } else if (game.upgradeLevels[1][i] == 2) {
                        frameOffset += 8;
                    }
                    // For example, the cursor node on a visible blink tick with slot state 2 and
                    // base frame 2 draws frame 2 + 1 + 8 + 98 = 109.
                    game.uiSprite.drawFrame(g, game.nodeLayout[i][0], game.panelY + game.nodeLayout[i][1], game.nodeLayout[i][2] + frameOffset + 98);
                }
                
                // Each stat shows its base value, plus column 17 of upgradeTable at that slot's
                // level minus 1 when the level is non-zero; baseAttack 10 at level 2 adds
                // upgradeTable[2][1][17].
                drawText(g, "" + game.skillPoints[0], 27, game.panelY + 34, 0);
                if (game.upgradeLevels[0][2] == 0) {
                    drawText(g, "" + game.baseAttack, 94, game.panelY + 64, 6);
                } else {
                    drawText(g, "" + (game.baseAttack + game.upgradeTable[2][game.upgradeLevels[0][2] - 1][17]), 94, game.panelY + 64, 6);
                }
                if (game.upgradeLevels[0][3] == 0) {
                    drawText(g, "" + game.baseDefense, 126, game.panelY + 64, 6);
                } else {
                    drawText(g, "" + (game.baseDefense + game.upgradeTable[3][game.upgradeLevels[0][3] - 1][17]), 126, game.panelY + 64, 6);
                }
                if (game.upgradeLevels[0][4] == 0) {
                    drawText(g, "" + game.hitRate, 32, game.panelY + 64, 6);
                } else {
                    drawText(g, "" + (game.hitRate + game.upgradeTable[4][game.upgradeLevels[0][4] - 1][17]), 32, game.panelY + 64, 6);
                }
                if (game.upgradeLevels[0][5] == 0) {
                    drawText(g, "" + game.dodgeRate, 63, game.panelY + 64, 6);
                } else {
                    drawText(g, "" + (game.dodgeRate + game.upgradeTable[5][game.upgradeLevels[0][5] - 1][17]), 63, game.panelY + 64, 6);
                }
                
                itemSpacing = 42;
                // There are 12 parts. visibleSlots of them are shown, starting at equipScroll,
                // each 42 px apart.
                for (int i = game.equipScroll; i < game.visibleSlots + game.equipScroll && i < 12; i++) {
                    drawIconButton(g, 19, game.panelY + 88 + (i - game.equipScroll) * itemSpacing, i);
                }
                // Cursor frame 93 is drawn on the equipCursor row, relative to equipScroll.
                game.uiSprite.drawFrame(g, 20, game.panelY + 89 + (game.equipCursor - game.equipScroll) * itemSpacing, 93);
                if (game.equipScroll != 0) {
                    game.uiSprite.drawFrame(g, 29, game.panelY + 89 - 6, 96);
                }
                // The down arrow is shown only while more rows remain below the visible window.
                // The up arrow is shown only when equipScroll is non-zero.
                if (game.equipScroll + game.visibleSlots < 12) {
                    game.uiSprite.drawFrame(g, 29, game.panelY + 89 + 26 + (game.visibleSlots - 1) * itemSpacing, 97);
                }
                
                // The part description uses the same fit-or-scroll rule as page 0, in a 73 px
                // area, and shares descriptionScrollY with it.
                itemSpacing = lineHeight;
                offsetY = game.panelY + 82;
                clipHeight = 73;
                if (game.equipText.lineCount * itemSpacing + 4 <= clipHeight) {
                    game.descriptionScrollY = offsetY + 2;
                } else {
                    game.descriptionScrollY = game.descriptionScrollY - 2;
                    if (game.descriptionScrollY < offsetY - game.equipText.lineCount * itemSpacing) {
                        game.descriptionScrollY = offsetY + clipHeight;
                    } else if (game.descriptionScrollY > offsetY + clipHeight) {
                        game.descriptionScrollY = offsetY + clipHeight;
                    }
                }
                setClipRect(g, 0, offsetY + 2, width, clipHeight - 4);
                game.equipText.drawWithinClip(g, 64, game.descriptionScrollY, itemSpacing, offsetY, clipHeight);
            } else if (game.pageIndex == 3) {
                int frameRow = 1;
                if (game.musicVolume == 0) {
                    frameRow = 0;
                }
                
                itemSpacing = 30;
                // Options are spaced 30 px apart; optionFrames needs two rows, one for each
                // frameRow value.
                for (int i = 0; i < game.optionFrames[0].length; i++) {
                    if (i == game.optionIndex) {
                        // Unselected options use the frame 6 past the selected one. musicVolume 0
                        // picks frame row 0, and any other value picks row 1.
                        game.uiSprite.drawFrame(g, width >> 1, game.panelY + 19 + i * itemSpacing, game.optionFrames[frameRow][i]);
                    } else {
                        game.uiSprite.drawFrame(g, width >> 1, game.panelY + 19 + i * itemSpacing, game.optionFrames[frameRow][i] + 6);
                    }
                }
                
                // Marker frame 39 is drawn 8 px below the selected option's frame.
                game.uiSprite.drawFrame(g, width >> 1, game.panelY + 27 + game.optionIndex * itemSpacing, 39);
            }
        }
        
        game.clipHeight = height;
        // The bottom UI is drawn last so it stays on top of the panel.
        game.uiSprite.drawCurrent(g, 0, height);
    }
    
    /**
     * Draws the map or the launch scene, depending on previousState, and then a dialogue box of
     * dialogHeight rows at the bottom; for any other previous state nothing is drawn behind the
     * box.
     */
    public void paintTalk(Graphics g) {
        if (game.previousState == GameContext.MAP) {
            paintMap(g);
        } else if (game.previousState == GameContext.LAUNCH) {
            paintLaunch(g);
        }
        
        // The box top is height - dialogHeight, and the three coloured lines above it make a 3 px
        // border.
        itemSpacing = game.dialogLineHeight;
        clipHeight = game.dialogHeight;
        offsetY = height - clipHeight;
        
        // Draw border lines
        g.setColor(0xa69fcb);
        g.drawLine(0, offsetY - 3, width, offsetY - 3);
        g.setColor(0xdfdbf4);
        g.drawLine(0, offsetY - 2, width, offsetY - 2);
        g.setColor(0x6b627f);
        g.drawLine(0, offsetY - 1, width, offsetY - 1);
        
        // Reload the head image when the speaker changes
        if (game.speakerId != game.dialogSpeakers[game.dialogIndex]) {
            game.speakerId = game.dialogSpeakers[game.dialogIndex];
            game.speakerImage = MainMIDlet.loadImage("head/head_" + game.speakerId);
        }
        
        // Opening steps 0 to 2 draw the tiled opening frames in place of the box, portrait and
        // text.
        if (game.dialogOpenStep < 3) {
            // Repeating ground tiles
            g.setClip(0, offsetY, width, clipHeight);
            // Ground tiles are placed every quarter of the screen width, and the image is chosen
            // by dialogOpenStep modulo the number of images.
            for (int i = 0; i < width; i += width >> 2) {
                g.drawImage(game.dialogOpenFrames[game.dialogOpenStep % game.dialogOpenFrames.length], i, offsetY, 0);
            }
        } else {
            // Speakers 0, 4, 9 and 12 get their head at the left edge, and all others at the
            // right; each head's bottom sits on the top border line.
            if (game.dialogSpeakers[game.dialogIndex] == 0 || game.dialogSpeakers[game.dialogIndex] == 4 || game.dialogSpeakers[game.dialogIndex] == 9 || game.dialogSpeakers[game.dialogIndex] == 12) {
                g.drawImage(game.speakerImage, 0, offsetY - 3, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawImage(game.speakerImage, width, offsetY - 3, Graphics.BOTTOM | Graphics.RIGHT);
            }
            
            // Translucent text box background
            if (MainMIDlet.isNokia) {
                GameContext.directGraphics = DirectUtils.getDirectGraphics(g);
                // The format value 4444 matches DirectGraphics.TYPE_USHORT_4444_ARGB. dialogPixels
                // must hold at least width * dialogHeight entries.
                GameContext.directGraphics.drawPixels(
                        GameContext.dialogPixels,
                        true,// transparency
                        0,// offset
                        width,// scanlength
                        0,// x
                        offsetY,// y
                        width,// width
                        game.dialogHeight,// height
                        0,// manipulation
                        4444 // format
                        );
            } else {
                // drawRGB with processAlpha set to true blends the box using dialogRgb's alpha
                // channel. The array must hold width * dialogHeight pixels.
                g.drawRGB(game.dialogRgb, 0, width, 0, offsetY, width, game.dialogHeight, true);
            }
            
            g.setClip(0, offsetY, width, clipHeight);// restrict output
            // Text starts 4 px below the box top, offset by dialogScrollY, and lines outside the 4
            // px inset at the top and bottom are skipped.
            game.dialogTexts[game.dialogIndex].drawWithinClip(g, 5, offsetY + 4 + game.dialogScrollY, itemSpacing, offsetY + 4, clipHeight - 8);// content
        }
    }
    
    /**
     * Draws the battle background, the sprites in drawOrder with their status marks, the banner,
     * fighter status, the bottom UI, ally portraits, any open skill or item menu with its
     * description, and the two gauges.
     */
    public void paintBattle(Graphics g) {
        g.drawImage(game.battleBackground, 0, 0, 0);
        
        for (int i = 0; i < game.drawOrder.length; i++) {
            // Null sprite slots are skipped, so drawOrder may point at empty entries.
            if (game.battleSprites[game.drawOrder[i]] != null) {
                game.battleSprites[game.drawOrder[i]].draw(g);
                
                // Status marks are drawn only for indices below fighterCount.
                if (game.drawOrder[i] < game.fighterCount) {
                    // In battle phase 1, each living fighter whose kind differs from the current
                    // fighter's gets the marker sprite stored at index fighterCount + 1, if that
                    // sprite exists.
                    if (game.battlePhase == 1 && game.fighters[game.drawOrder[i]].hp > 0) {
                        if (game.fighters[game.drawOrder[i]].kind != game.currentFighter.kind && game.battleSprites[game.fighterCount + 1] != null) {
                            game.battleSprites[game.fighterCount + 1].drawCurrent(g, game.fighters[game.drawOrder[i]].animation.anchorX + game.battleSprites[game.fighterCount + 1].offsetX, game.fighters[game.drawOrder[i]].animation.anchorY + game.battleSprites[game.fighterCount + 1].offsetY);
                        }
                    }
                    
                    if (game.fighters[game.drawOrder[i]].popupTimer != 0) {
                        game.fighters[game.drawOrder[i]].drawDamage(g);
                    }
                    // The two status labels are placed 20 and 45 px above the fighter's head, so
                    // both can show at once without overlapping.
                    if (game.fighters[game.drawOrder[i]].defenseUp != 0) {
                        MainMIDlet.drawOutlinedString(g, "\u52a0\u9632", 0xff, 0xff, game.fighters[game.drawOrder[i]].animation.homeX, game.fighters[game.drawOrder[i]].animation.homeY - game.fighters[game.drawOrder[i]].height - 20, Graphics.TOP | Graphics.HCENTER, 2);
                    }
                    
                    if (game.fighters[game.drawOrder[i]].haste != 0) {
                        MainMIDlet.drawOutlinedString(g, "\u52a0\u901f", 0xff00, 0xff00, game.fighters[game.drawOrder[i]].animation.homeX, game.fighters[game.drawOrder[i]].animation.homeY - game.fighters[game.drawOrder[i]].height - 45, Graphics.TOP | Graphics.HCENTER, 2);
                    }
                }
                
                // The target cursor bobs 2 px on alternate frames above the fighter, at index
                // targetIndex + allyCount.
                if (game.selectingTarget && i == game.targetIndex + game.allyCount) {
                    game.battleUi.drawFrame(g, game.fighters[game.targetIndex + game.allyCount].animation.anchorX, (game.fighters[game.targetIndex + game.allyCount].animation.anchorY - game.fighters[game.targetIndex + game.allyCount].height) - 2 + game.tickCount % 2 * 2, 15);
                }
            }
        }
        
        game.battleBanner.drawCurrent(g, width >> 1, 30);
        
        for (int i = 0; i < game.statusOrder.length; i++) {
            // statusOrder decides which fighter's character overlay is drawn on top.
            game.fighters[game.statusOrder[i]].drawCharacter(g);
        }
        
        game.battleUi.drawCurrent(g, width >> 1, height);
        
        itemSpacing = 80;
        bufferY = 42;
        // One portrait per ally, each clipped to a 42 by 45 cell starting at x 4, with the clip
        // reset to the full screen after each one.
        for (int i = 0; i < game.allyCount; i++) {
            g.setClip(4 + bufferY * i, height - 49, 42, 45);
            g.drawImage(game.portrait, 4 + bufferY / 2 + bufferY * i, height - 49 + 22, Graphics.VCENTER | Graphics.HCENTER);
            g.setClip(0, 0, width, height);
        }
        
        if (game.choosingSkill || game.choosingItem) {
            g.setColor(0x2e2a20);
            // A 114 by 99 px menu box is centred horizontally, 159 px above the bottom.
            g.fillRect(width / 2 - 57, height - 159, 114, 99);
            
            itemSpacing = 24;
            
            game.battleUi.drawFrame(g, width >> 1, height - 52, 11);
            
            if (game.choosingSkill) {
                // Only visibleMenuRows entries are shown, starting at menuScroll, and never more
                // than the fighter's skill count.
                for (int i = game.menuScroll; i < game.menuScroll + game.visibleMenuRows && i < game.currentFighter.skillCount; i++) {
                    if (i == game.skillCursor) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0xffffff);
                    }
                    // Skill names are read at i + 1, so entry 0 in each shape's row is never
                    // listed; rows are 24 px apart.
                    g.drawString(GameTextTable.skillNames[game.currentFighter.shape][i + 1], width >> 1, height - 151 + (i - game.menuScroll) * itemSpacing, Graphics.HCENTER | Graphics.TOP);
                }
                // The pointer sits just right of the selected name, at half its width from centre,
                // and bobs 2 px on odd ticks; a 40 px name puts it 20 or 22 px right of centre.
                game.battleUi.drawFrame(g, (width >> 1) + font.stringWidth(GameTextTable.skillNames[game.currentFighter.shape][game.skillCursor + 1]) / 2 + game.tickCount % 2 * 2, (height - 151 + (game.skillCursor - game.menuScroll) * itemSpacing) + 4, 16);
            }
            
            if (game.choosingItem) {
                for (int i = game.menuScroll; i < game.visibleMenuRows + game.menuScroll && i < game.battleItems[0].length; i++) {
                    if (i == game.battleItemCursor) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0xffffff);
                    }
                    // Each row looks up its item name through the id in battleItems[0], which has
                    // to be a valid index into itemNames.
                    g.drawString(game.itemNames[game.battleItems[0][i]], width >> 1, height - 151 + (i - game.menuScroll) * itemSpacing, Graphics.HCENTER | Graphics.TOP);
                }
                game.battleUi.drawFrame(g, (width >> 1) + font.stringWidth(game.itemNames[game.battleItems[0][game.battleItemCursor]]) / 2 + game.tickCount % 2 * 2, (height - 151 + (game.battleItemCursor - game.menuScroll) * itemSpacing) + 4, 16);
            }
            
            itemSpacing = lineHeight;
            offsetY = height - 94;
            clipHeight = 34;
            // The description uses the same fit-or-scroll rule as the menu pages, in a 34 px area
            // starting 94 px above the bottom.
            if (game.descriptionText.lineCount * itemSpacing + 4 <= clipHeight) {
                game.descriptionScrollY = offsetY + 2;
            } else {
                game.descriptionScrollY = game.descriptionScrollY - 2;
                if (game.descriptionScrollY < offsetY - game.descriptionText.lineCount * itemSpacing) {
                    game.descriptionScrollY = offsetY + clipHeight;
                } else if (game.descriptionScrollY > offsetY + clipHeight) {
                    game.descriptionScrollY = offsetY + clipHeight;
                }
            }
            setClipRect(g, 0, offsetY + 2, width, clipHeight - 4);
            game.descriptionText.drawWithinClip(g, 37, game.descriptionScrollY, itemSpacing, offsetY, clipHeight);
        }
        
        // The soft key panel is drawn while any selection mode is open.
        if (game.choosingSkill || game.choosingItem || game.selectingTarget) {
            g.setColor(0x575447);
            g.fillRect(53, height - 35, 120, 32);
            game.softKeySprite.drawFrame(g, width - 10, height - 4, 0);
        }
        
        // Bar fill widths are 36 * value / max. maxHp and maxPower must be non-zero.
        g.setClip(76, 159, 36 * game.playerFighter.hp / game.playerFighter.maxHp, 11);
        // For example, hp 45 of maxHp 90 gives an 18 px wide clip, which shows half of the 36 px
        // gauge.
        g.drawImage(game.gaugeImage, 76, 142, 0);
        g.setClip(114, 159, 36 * game.playerFighter.power / game.playerFighter.maxPower, 11);
        g.drawImage(game.gaugeImage, 114, 159, 0);
    }
    
    /**
     * Clears to black, centres the failure image and draws soft key frame 1 at the bottom-left.
     */
    public void paintFailed(Graphics g) {
        // Full-screen popup background
        g.setColor(0x00000000);
        g.fillRect(0, 0, width, height);
        g.drawImage(game.failImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
        game.softKeySprite.drawFrame(g, 4, height - 4, 1);
    }
    
    /**
     * Clears to black and draws only soft key frame 1 at the bottom-left.
     */
    public void paintShop(Graphics g) {
        // Blank screen with a soft key label
        g.setColor(0x00000000);
        g.fillRect(0, 0, width, height);
        game.softKeySprite.drawFrame(g, 4, height - 4, 1);
    }
    
    public void paintMosaic(Graphics g) {
        // The puzzle image is cut into square cells of size 2 px, and cellsPerRow is the number of
        // cells across one image row. An image narrower than 2 px gives cellsPerRow 0, and the
        // modulo in the draw loop would then throw.
        int size = 2, cellsPerRow = game.mosaicImage.getWidth() / size;
        // Each tile draws inside its own 2 by 2 clip, and no two tiles share a position, so the
        // reverse loop order does not change what ends up on screen.
        for (int i = game.mosaicTiles.length - 1; i >= 0; i--) {
            for (int j = game.mosaicTiles[0].length - 1; j >= 0; j--) {
                // A tile value of 0 means an empty tile and nothing is drawn there. Non-zero
                // values must stay within the cell count of mosaicImage.
                if (game.mosaicTiles[i][j] != 0) {
                    g.setClip(game.mosaicX + j * size, game.mosaicY + i * size, size, size);
                    // Tile value t (1-based) picks cell (t-1)%cellsPerRow, (t-1)/cellsPerRow of the
                    // source image, and the image is shifted so that this cell falls into the 2x2
                    // clip at column j, row i. With an image 40 wide (cellsPerRow 20) and t = 23,
                    // the cell is column 2, row 1, so the image is drawn 4 px left and 2 px up of
                    // the tile's own position.
                    g.drawImage(game.mosaicImage, game.mosaicX - (game.mosaicTiles[i][j] - 1) % cellsPerRow * size + j * size, game.mosaicY - ((game.mosaicTiles[i][j] - 1) / cellsPerRow) * size + i * size, 0);
                }
            }
        }
        // The player is drawn after the tiles, shifted by the current shake offset.
        game.player.draw(g, game.player.posX + game.shakeX, game.player.posY + game.shakeY);
    }
}
