/*
 * Draws every screen of the game onto a MIDP canvas: the title sequence and main menu, save slots,
 * tabbed text pages, progress bars, the story and map scene, a planet-scan minigame, a letter
 * keypad, the in-game menu pages, the dialogue box, battle, the failure screen and a tile-grid
 * scene. The constructor writes layout constants into the shared GameContext, and each paint
 * method reads state from `this.game` and draws it. The inherited fields offsetX, offsetY,
 * bufferY, clipHeight and itemSpacing serve as scratch values, so each method sets them before use
 * and none can rely on values another method left. Some methods also write back into the context:
 * scroll positions such as listScrollY and descriptionScrollY, and the clipX..clipHeight rectangle,
 * which is narrowed while drawing and reset to the full screen afterwards. paintGameMenu and
 * paintTalk call paintMap or paintLaunch first, so their panels are drawn over a scene.
 */
package View;

import Controller.GameContext;
import Controller.MainMIDlet;
import Controller.TextLayout;
import Model.GameTextTable;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Screen painter built on BaseView, whose width, height, font, lineHeight, paint helpers and
 * scratch fields it uses; apart from menuItems it keeps no state of its own, and all game data
 * lives in the GameContext it receives.
 */
public class SquareLayout extends BaseView {

   /**
    * Two label sets for the seven title-menu rows, differing only at index 2, the music toggle.
    * paintTitle picks the set by music volume and bounds its loop by the length of set 0, so both
    * sets must keep the same length and order.
    */
   String[][] menuItems = {
      {"新的游戏", "继续游戏", "音乐开", "故事背景", "游戏帮助", "关于游戏",
         "退出游戏"}, {"新的游戏", "继续游戏", "音乐关", "故事背景", "游戏帮助", "关于游戏",
            "退出游戏"}};

   /**
    * Calls super first so that width and height exist before positions are derived from them;
    * textWidth sits 40 px from the right edge and textHeight 36 px above the bottom.
    * infoIconX starts equal to menuLeftX. The view must be built before any paint method reads
    * these context fields.
    */
   public SquareLayout(GameContext context) {
      super(context);
      context.textX = 15;
      context.textWidth = this.width - 40;
      context.textTop = 0;
      context.textHeight = this.height - 36;
      context.menuLeftX = 56;
      context.infoIconX = 56;
      context.menuRightX = 164;
      context.itemTextWidth = 76;
      context.visibleSlots = 3;
      context.partTextWidth = 53;
      context.visibleMenuRows = 2;
      context.listWidth = 105;
      context.tabOrder = new int[]{0, 1, 2, 3, 4};
      int baseY = 132;
      int baseX = 20;
      // Seven columns, one per planet, read by paintStarMap: rows 0 and 1 hold the planet centre,
      // row 2 a counter (below 10 the planet can be locked, 10 to 39 shows a closing crosshair),
      // row 3 is tested for zero, row 4 holds the key number shown, and rows 5 and 6 are the
      // crosshair start x and y. Rows 2 to 4 start at zero. Every row needs seven entries because
      // the loops take their bound from row 0.
      context.planets = new int[][]{{60, 56, 64, 106, 147, 156, 147}, {78, 142,
                  194, 120, 76, 143, 193},
         {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0},
         {0, 0, 0, 0, 0, 0, 0}, {110, 106, 114, 57, 97, 106, 97},
         {128, 96, 144, 70, 126, 193, 143}};
      // Indexed by group size minus one, giving one, two or three positions, all at x 20 and
      // spread around y 132; two entries sit at 112 and 152, three at 102, 132 and 162.
      context.formationSlots = new int[][][]{{{baseX, baseY}}, {{baseX, baseY - 20},
      {baseX, baseY + 20}}, {{baseX, baseY - 30}, {baseX, baseY},
      {baseX, baseY + 30}}};
      // Each node is x, y relative to panelY, and a frame base (0 or 2) that paintGameMenu's
      // equipment page adds to its frame index. Link index k in upgradeTable points at node k-1,
      // which is why the link loop there stops at 11 for these twelve nodes.
      context.nodeLayout = new short[][]{{13, 60, 0}, {39, 60, 0}, {39, 79, 0}, {31, 96, 0},
      {13, 79, 0}, {21, 96, 0}, {19, 122, 2}, {26, 110,
         2}, {33, 122, 2}, {35, 145, 2}, {17, 145, 2},
         {26, 160, 2}};
      // Three keyboard rows, each holding x positions, y positions and a code per key; the rows
      // have 10, 9 and 8 keys, so keyColumn must stay below the length of the current row. Keys
      // step 17 px apart, and paintPassword draws the keyboard highlight at these coordinates.
      context.keyLayout = new int[][][]{{{18, 35, 52, 69, 86, 103, 120, 137, 154,
         171}, {121, 121, 121, 121, 121, 121, 121, 121,
         121, 121}, {81, 87, 69, 82, 84, 89, 85, 73, 79, 80}},
         {{28, 45, 62, 79, 96, 113, 130, 147, 164},
         {138, 138, 138, 138, 138, 138, 138, 138, 138},
         {65, 83, 68, 70, 71, 72, 74, 75, 76}},
         {{39, 56, 73, 90, 107, 124, 141, 164},
         {155, 155, 155, 155, 155, 155, 155, 155},
         {90, 88, 67, 86, 66, 78, 77, 49}}};
   }

   /**
    * Title sequence. The first call stamps splashStartTime and sets splashStarted, so the stamp is
    * taken only once. The flags are then tested in a fixed order and only the first one that is
    * set is drawn: three splash images centred on white, the end-of-logo screen, or the main menu
    * over its image.
    */
   public void paintTitle(Graphics graphics) {
      if (!this.game.splashStarted) {
         this.game.splashStartTime = System.currentTimeMillis();
         this.game.splashStarted = true;
      }
      if (this.game.showFirstLogo) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.width, this.height);
         graphics.drawImage(this.game.firstLogoImage, this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
      } else if (this.game.showSecondLogo) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.width, this.height);
         graphics.drawImage(this.game.secondLogoImage, this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
      } else if (this.game.showThirdLogo) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.width, this.height);
         graphics.drawImage(this.game.thirdLogoImage, this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
      } else if (this.game.showTitle) {
         graphics.drawImage(this.game.titleBackground, 0, 0, 0);
         graphics.drawImage(this.game.titleImage, this.width >> 1, this.height - 25, Graphics.BOTTOM | Graphics.HCENTER);
         // Three softKeySprite frames along the bottom edge: centred, at the left corner and at the
         // right corner.
         this.game.softKeySprite.drawFrame(graphics, this.width >> 1, this.height - 1, 11);
         this.game.softKeySprite.drawFrame(graphics, 1, this.height - 1, 9);
         this.game.softKeySprite.drawFrame(graphics, this.width - 1, this.height - 1, 10);
      } else if (this.game.showMainMenu) {
         graphics.drawImage(this.game.menuBackground.image, 0, 0, 0);
         graphics.drawImage(this.game.titleImage, this.width - 1, this.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
         // The menu text appears only once menuAnimation.sequenceIndex is non-zero; until then only
         // the menu image and name image are drawn.
         if (this.game.menuAnimation.sequenceIndex != 0) {
            this.itemSpacing = 20;
            // Items use anchor 17 (centred horizontally, top), so x is the column centre: 10 px
            // plus half the width of the first label. offsetY stacks the seven 20 px rows so the
            // last row ends at the bottom edge; on a 208 px tall screen it is 68 and the last row
            // starts at 188.
            this.offsetX = (10 + this.font.stringWidth("新的游戏") / 2);
            this.offsetY = (this.height - this.menuItems[0].length * this.itemSpacing);
            // row 0 shows "music on", row 1 "music off"
            int labelSet = 1;
            if (this.game.musicVolume > 0) {
               labelSet = 0;
            }
            for (int row = 0; row < this.menuItems[0].length; ++row) {
               // The cursor row is drawn with 16711680 (red) as the first colour instead of 0; the
               // position and the second colour stay the same.
               if (row == this.game.menuIndex) {
                  MainMIDlet.drawOutlinedString(graphics, this.menuItems[labelSet][row],
                     16711680, 16777215, this.offsetX,
                     this.offsetY + row * this.itemSpacing, Graphics.TOP | Graphics.HCENTER, 1);
               } else {
                  MainMIDlet.drawOutlinedString(graphics, this.menuItems[labelSet][row], 0,
                     16777215, this.offsetX,
                     this.offsetY + row * this.itemSpacing, Graphics.TOP | Graphics.HCENTER, 1);
               }
            }
         }
      }
   }

   /**
    * Save-slot screen. A box inset 2 px is painted first, with bufferY and clipHeight briefly
    * holding its width and height, plus two frames on its bottom edge. The left frame is 12 when
    * loadState is non-zero and optionIndex is not 2, otherwise 13. Then three slots are drawn, each
    * 46 px tall with 10 px gaps.
    */
   public void paintSlots(Graphics graphics) {
      this.offsetX = 2;
      this.offsetY = 2;
      this.bufferY = (this.width - this.offsetX * 2);
      this.clipHeight = (this.height - this.offsetY * 2);
      this.paintBox(graphics, this.offsetX, this.offsetY, this.bufferY,
         this.clipHeight);
      if (this.game.loadState != 0 && this.game.optionIndex != 2) {
         this.game.softKeySprite.drawFrame(graphics, this.offsetX + 6,
            this.offsetY + this.clipHeight - 1, 12);
      } else {
         this.game.softKeySprite.drawFrame(graphics, this.offsetX + 6,
            this.offsetY + this.clipHeight - 1, 13);
      }
      this.game.softKeySprite.drawFrame(graphics, this.offsetX + this.bufferY - 6,
         this.offsetY + this.clipHeight - 1, 0);
      this.itemSpacing = 10;
      this.offsetX += 14;
      this.bufferY = (this.width - this.offsetX * 2);
      this.clipHeight = 46;
      // Places the three-slot block around the middle of the screen minus 30 px; on a 208 px tall
      // screen it is 89 - 23 - 46 - 10 + 5 = 15, so slots start at y 15, 71 and 127 with a stride
      // of 56.
      this.offsetY = ((this.height - 30) / 2 - this.clipHeight
         / 2 - this.clipHeight - this.itemSpacing + 5);
      for (int slot = 0; slot < 3; ++slot) {
         // The slot at index selectedSlot gets the highlight. The two rectangles in 3025440, the
         // slot body colour, redraw the middle of the outer rectangle's edges, so only its corners
         // stay visible in 12909819. The body fill that follows covers whatever falls inside the
         // slot.
         if (slot == this.game.selectedSlot) {
            graphics.setColor(12909819);
            graphics.drawRect(this.offsetX - 4,
               this.offsetY + (this.clipHeight + this.itemSpacing) * slot - 4,
               this.bufferY + 7, this.clipHeight + 7);
            graphics.setColor(3025440);
            graphics.drawRect(this.offsetX + 10,
               this.offsetY + (this.clipHeight + this.itemSpacing) * slot - 4,
               this.bufferY - 21, this.clipHeight + 7);
            graphics.drawRect(this.offsetX - 4,
               this.offsetY + (this.clipHeight + this.itemSpacing) * slot + 10,
               this.bufferY + 7, this.clipHeight - 21);
            graphics.setColor(10484729);
            graphics.drawRect(this.offsetX - 2,
               this.offsetY + (this.clipHeight + this.itemSpacing) * slot - 2,
               this.bufferY + 3, this.clipHeight + 3);
         } else {
            graphics.setColor(5591622);
            graphics.drawRect(this.offsetX - 2,
               this.offsetY + (this.clipHeight + this.itemSpacing) * slot - 2,
               this.bufferY + 3, this.clipHeight + 3);
         }
         graphics.setColor(3025440);
         graphics.fillRect(this.offsetX,
            this.offsetY + (this.clipHeight + this.itemSpacing) * slot, this.bufferY,
            this.clipHeight);
         graphics.setColor(44455);
         graphics.drawRect(this.offsetX - 1,
            this.offsetY + (this.clipHeight + this.itemSpacing) * slot - 1,
            this.bufferY + 1, this.clipHeight + 1);
         graphics.setColor(5591622);
         graphics.drawRect(this.offsetX - 3,
            this.offsetY + (this.clipHeight + this.itemSpacing) * slot - 3,
            this.bufferY + 5, this.clipHeight + 5);
         MainMIDlet.drawOutlinedString(graphics, this.game.slotTexts[slot][0], 16777215,
            0, this.offsetX + 5,
            this.offsetY + slot * (this.itemSpacing + this.clipHeight) + 5, 0, 1);
         // A zero slotStates entry shows the second record line as plain text at the same left
         // inset; otherwise the line goes through drawNumber 15 px further right. In both cases it
         // sits 20 px below the first line.
         if (this.game.slotStates[slot] == 0) {
            MainMIDlet.drawOutlinedString(graphics, this.game.slotTexts[slot][1],
               16777215, 0, this.offsetX + 5,
               this.offsetY + slot * (this.itemSpacing + this.clipHeight) + 5 + 20, 0, 1);
         } else {
            this.drawNumber(graphics, this.game.slotTexts[slot][1], this.offsetX + 20,
               this.offsetY + slot * (this.itemSpacing + this.clipHeight) + 5 + 20);
         }
      }
   }

   /**
    * Tabbed text pages. The tab strip is centred across width - 8. With three 50 px tabs and 2 px
    * gaps it is 154 px wide, so on a 176 px screen it starts at x 7. The tab at index tabIndex uses
    * paintHighlightedTab and the rest use paintPlainTab. Below it the page at index tabIndex is
    * drawn in a clipped area with 24 px lines, scrolled by scrollSpeed.
    */
   public void paintHelpPages(Graphics graphics, TextLayout[] pages, int[] tabIcons) {
      this.paintPanel(graphics, 0, 0, this.width, this.height);
      this.itemSpacing = 2;
      if (tabIcons.length == 1) {
         this.bufferY = 72;
      } else {
         this.bufferY = 50;
      }
      this.offsetX = ((this.width - 8 - this.bufferY * tabIcons.length
              - this.itemSpacing * (tabIcons.length - 1))
              >> 1);
      this.offsetY = 14;
      for (int tab = 0; tab < tabIcons.length; ++tab) {
         if (tab == this.game.tabIndex) {
            this.paintHighlightedTab(graphics, this.offsetX + (this.itemSpacing + this.bufferY) * tab,
               this.offsetY, this.bufferY, 25);
         } else {
            this.paintPlainTab(graphics, this.offsetX + (this.itemSpacing + this.bufferY) * tab,
               this.offsetY, this.bufferY, 25);
         }
         this.game.softKeySprite.drawFrame(graphics,
            this.offsetX + (this.itemSpacing + this.bufferY) * tab + this.bufferY / 2,
            this.offsetY + 6, tabIcons[tab]);
      }
      // Text area: left x 10, width width - 25, top 35 px below the tabs, height height - 79. The
      // scroll position is kept in game.listScrollY, so it persists between frames.
      this.rowCount = 10;
      this.bufferX = (this.width - this.rowCount * 2 - 5);
      this.rowSpacing = this.offsetY + 35;
      this.scrollOffset = (this.height - this.rowSpacing - 30);
      this.itemSpacing = 24;
      // If the page fits, it is pinned to the top and the scroll thumb is drawn at y 12. Otherwise
      // listScrollY moves by scrollSpeed and is clamped between top - overflow and top. With 10
      // lines (240 px) in a 129 px area the overflow is 111. The divisor is positive here because
      // this branch runs only when content exceeds the area.
      if (pages[this.game.tabIndex].lineCount * this.itemSpacing
              <= this.scrollOffset) {
         this.game.listScrollY = this.rowSpacing;
         this.game.scrollBarSprite.drawFrame(graphics, this.width, 12, 12);
      } else {
         this.game.listScrollY += this.game.scrollSpeed;
         if (this.game.listScrollY < this.rowSpacing + this.scrollOffset - pages[this.game.tabIndex].lineCount * this.itemSpacing) {
            this.game.listScrollY = (this.rowSpacing + this.scrollOffset - pages[this.game.tabIndex].lineCount * this.itemSpacing);
         } else if (this.game.listScrollY > this.rowSpacing) {
            this.game.listScrollY = this.rowSpacing;
         }
         // The thumb moves from y 12 at the top of the page to 12 + (height - 55) at the bottom,
         // in proportion to how far the page has scrolled.
         this.game.scrollBarSprite.drawFrame(graphics, this.width,
            12 + (this.height - 12 - 43)
            * (this.rowSpacing - this.game.listScrollY)
            / (pages[this.game.tabIndex].lineCount * this.itemSpacing - this.scrollOffset),
            12);
      }
      graphics.setClip(this.rowCount, this.rowSpacing, this.bufferX,
         this.scrollOffset);
      // drawWithinClip gets the x, the scrolled y of the first line, the line height, and the top
      // and height of the visible band.
      pages[this.game.tabIndex].drawWithinClip(graphics, this.rowCount, this.game.listScrollY,
         this.itemSpacing, this.rowSpacing, this.scrollOffset);
      this.game.softKeySprite.drawFrame(graphics, this.width - 10, this.height - 4, 0);
   }

   /**
    * Progress screen. A 2 px grey track across the width, with a red fill width * loadProgress /
    * loadTotal long. It sits at mid-height, or just below the centred hero image when one is
    * loaded. At width 176, loadProgress 30 and loadTotal 60 the fill is 88 px. Multiplying before
    * dividing keeps integer precision, and loadTotal must be non-zero.
    */
   public void paintLoadingScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.width, this.height);
      if (this.game.loadingImage == null) {
         graphics.setColor(8421504);
         graphics.fillRect(0, this.height / 2, this.width, 2);
         graphics.setColor(16711680);
         graphics.fillRect(0, this.height / 2,
            this.width * this.game.loadProgress / this.game.loadTotal, 2);
      } else {
         graphics.drawImage(this.game.loadingImage, this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
         graphics.setColor(8421504);
         graphics.fillRect(0, this.height / 2 + this.game.loadingImage.getHeight() / 2,
            this.width, 2);
         graphics.setColor(16711680);
         graphics.fillRect(0, this.height / 2 + this.game.loadingImage.getHeight() / 2,
            this.width * this.game.loadProgress / this.game.loadTotal, 2);
      }
   }

   /**
    * Scene painter with four modes, tested in order: a delay countdown over the saved back buffer,
    * a waiting text page, an interactive text page, or the map scene with NPCs, overlays and the
    * location name.
    */
   public void paintMap(Graphics graphics) {
      if (this.game.flashCount != 0) {
         graphics.drawImage(this.game.screenSnapshot, 0, 0, 0);
         // Above 2, even counts cover the back buffer with white, so the screen flashes on
         // alternate frames. Counts of 1 and 2 draw a black band with the loading text instead.
         if (this.game.flashCount > 2) {
            if (this.game.flashCount % 2 == 0) {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, this.width, this.height);
            }
            return;
         }
         if (this.game.flashCount > 0 && this.game.flashCount <= 2) {
            graphics.setColor(0);
            graphics.fillRect(0, this.height / 2 - 10, this.width, 20);
            graphics.setColor(16777215);
            graphics.drawString("载入中……", this.width >> 1, this.height / 2 - 9, Graphics.TOP | Graphics.HCENTER);
            return;
         }
      } else if (this.game.showStory) {
         // In low-memory mode the text background image is replaced by a black fill.
         if (MainMIDlet.plainBackground) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
         } else {
            graphics.drawImage(this.game.storyBackground, 0, 0, 0);
         }
         // Text is clipped to the band from y 20 to height - 20. storyScrollY is the y where its
         // first line is drawn.
         graphics.setClip(0, 20, this.width, this.height - 40);
         this.game.storyText.drawWithinClip(graphics, this.game.textX, this.game.storyScrollY,
            20, 20, this.height - 40);
         this.game.softKeySprite.drawFrame(graphics, this.width - 4, this.height - 4, 6);
      } else {
         // Interactive text page inside a band width - 30 px wide at x 15, running from noticeTop
         // for noticeHeight pixels. The method returns after this page, so the map scene is not
         // drawn under it.
         if (this.game.showNotice) {
            this.offsetX = 15;
            this.bufferY = (this.width - this.offsetX * 2);
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
            if (!MainMIDlet.plainBackground) {
               graphics.drawImage(this.game.storyBackground, 0, 0, 0);
            }
            graphics.setClip(this.offsetX, this.game.noticeTop, this.bufferY,
               this.game.noticeHeight);
            // Short text is centred vertically: with noticeHeight 120 and 4 lines of 16 px, offsetY
            // is noticeTop + 28. Longer text starts at the y held in noticeScrollY, which acts as
            // its scroll position.
            if (this.game.storyText.lineCount * this.lineHeight < this.game.noticeHeight) {
               this.offsetY = ((this.game.noticeHeight - this.game.storyText.lineCount * this.lineHeight)
                  / 2 + this.game.noticeTop);
               this.game.storyText.drawWithinClip(graphics, this.game.textX,
                  this.offsetY, this.lineHeight, this.offsetY,
                  this.game.noticeHeight);
            } else {
               this.game.storyText.drawWithinClip(graphics, this.game.textX , this.game.noticeScrollY,
                  this.lineHeight, this.game.noticeTop, this.game.noticeHeight);
            }
            graphics.setColor(16777215);
            // The text label replaces the corner icon for noticeId 152 always, and for 99 only
            // when useTextSoftKeys is set. Every other page shows frame 6.
            if (MainMIDlet.useTextSoftKeys && this.game.noticeId == 99) {
               graphics.drawString("确定", this.width - 2, this.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (this.game.noticeId == 152) {
               graphics.drawString("确定", this.width - 2, this.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
               this.game.softKeySprite.drawFrame(graphics, this.width - 4, this.height - 4, 6);
            }
            return;
         }
         // Map scene. The background image is drawn twice side by side from skyOffsetX, so the
         // screen is fully covered when skyOffsetX lies between minus the image width and 0.
         if (this.game.clearScreen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
         }
         if (this.game.skyImage != null) {
            graphics.drawImage(this.game.skyImage, this.game.skyOffsetX, 0, 0);
            graphics.drawImage(this.game.skyImage,
               this.game.skyOffsetX + this.game.skyImage.getWidth(), 0, 0);
         }
         int index;
         // NPCs are drawn in screen coordinates (their position plus the map layer offset). Those
         // whose behindMap flag is true go beneath map, those with it false in the second pass
         // above it, and those in state 4 get an extra drawAim overlay (frame 1) on top.
         for (index = 0; index < this.game.actorCount; ++index) {
            if (this.game.actors[this.game.actorOrder[index]].behindMap) {
               this.game.actors[this.game.actorOrder[index]].draw(graphics,
                  this.game.actors[this.game.actorOrder[index]].posX + this.game.map.screenX,
                  this.game.actors[this.game.actorOrder[index]].posY
                     + this.game.map.screenY);
            }
         }
         this.game.map.draw(graphics);
         for (index = 0; index < this.game.actorCount; ++index) {
            // Only this pass is guarded: an exception from one NPC is printed with its index and
            // the loop continues with the next one.
            try {
               if (!this.game.actors[this.game.actorOrder[index]].behindMap) {
                  this.game.actors[this.game.actorOrder[index]].draw(graphics,
                     this.game.actors[this.game.actorOrder[index]].posX + this.game.map.screenX,
                     this.game.actors[this.game.actorOrder[index]].posY
                        + this.game.map.screenY);
               }
            } catch (Exception ex) {
               System.out.println("i:" + index + "--" + ex.toString());
            }
         }
         for (index = 0; index < this.game.actorCount; ++index) {
            if (this.game.actors[this.game.actorOrder[index]].kind == 4) {
               this.game.actors[this.game.actorOrder[index]].drawAim(graphics,
                  this.game.actors[this.game.actorOrder[index]].posX + this.game.map.screenX,
                  this.game.actors[this.game.actorOrder[index]].posY
                     + this.game.map.screenY, 1);
            }
         }
         this.game.effectLayer.draw(graphics);
         // uiSprite is drawn only when no event is pending. The location name is drawn
         // right-aligned at the top-right (anchor 24) for every scene.
         if (!this.game.askLaunch) {
            this.game.uiSprite.drawCurrent(graphics, 0, this.height);
         }
         MainMIDlet.drawOutlinedString(graphics, GameTextTable.locationNames[this.game.locationIndex],
            16777215, 0, this.width - 5, 5, Graphics.TOP | Graphics.RIGHT, 1);
         // A pending event adds a centred question at the bottom and the same two corner frames
         // used on the title screen.
         if (this.game.askLaunch) {
            graphics.setColor(16777215);
            MainMIDlet.drawOutlinedString(graphics, "是否启动飞船？", 16777215, 0,
               this.width >> 1, this.height - 2, Graphics.BOTTOM | Graphics.HCENTER, 1);
            this.game.softKeySprite.drawFrame(graphics, 1, this.height - 1, 9);
            this.game.softKeySprite.drawFrame(graphics, this.width - 1, this.height - 1, 10);
         }
      }
   }

   /**
    * Layered scene. For each of six layers, stripeLayout row 2 gives how many copies to draw, row 0
    * the start x and row 3 the bottom y (anchor 36, left and bottom); copies repeat one image width
    * apart. The hero is drawn after every layer-4 copy, so it lands above layers 0 to 4 and below
    * layer 5, and is not drawn at all if layer 4 has no copies.
    */
   public void paintLaunch(Graphics graphics) {
      for (int layer = 0; layer < 6; ++layer) {
         for (int tile = 0; tile < this.game.stripeLayout[2][layer]; ++tile) {
            graphics.drawImage(this.game.stripeImages[layer],
               this.game.stripeLayout[0][layer]
               + tile * this.game.stripeImages[layer].getWidth(), this.game.stripeLayout[3][layer],
               Graphics.BOTTOM | Graphics.LEFT);
            if (layer == 4) {
               this.game.player.draw(graphics, this.width >> 1, this.height - 30);
            }
         }
      }
   }

   /**
    * Planet-scan screen. The view is shifted by the camera and shown through a window of viewWidth
    * by viewHeight centred on (viewCenterX + shakeX, viewCenterY + shakeY). While the window is
    * smaller than the screen, a white rounded border 3 px wider on each side is drawn first. The
    * clip is then narrowed to the window, so growing those values opens the screen.
    */
   public void paintStarMap(Graphics graphics) {
      if (this.game.zoomingIn || this.game.zoomingOut) {
         graphics.drawImage(this.game.screenSnapshot, 0, 0, 0);
      }
      this.offsetX = (this.game.viewCenterX - this.width / 2 + this.game.shakeX);
      this.offsetY = (this.game.viewCenterY - this.height / 2 + this.game.shakeY);
      if (this.game.viewWidth != this.width || this.game.viewHeight != this.height) {
         graphics.setClip(0, 0, this.width, this.height);
         graphics.setColor(16777215);
         graphics.fillRoundRect(this.game.viewCenterX - this.game.viewWidth / 2 - 3
            + this.game.shakeX, this.game.viewCenterY - this.game.viewHeight / 2 - 3
            + this.game.shakeY, this.game.viewWidth + 6, this.game.viewHeight + 6, 10, 10);
      }
      this.setClipRect(graphics, this.game.viewCenterX - this.game.viewWidth / 2 + this.game.shakeX,
         this.game.viewCenterY - this.game.viewHeight / 2 + this.game.shakeY, this.game.viewWidth,
         this.game.viewHeight);
      graphics.setColor(0);
      // A black 60 px header with an inset outline, then the rest of the screen in another colour;
      // these follow the camera offset. The planets below use the absolute positions in planets
      // rows 0 and 1.
      graphics.fillRect(this.offsetX, this.offsetY, this.width, 60);
      graphics.setColor(44455);
      graphics.drawRect(this.offsetX + 6, this.offsetY + 6, this.width - 12, 48);
      graphics.setColor(9260558);
      graphics.fillRect(this.offsetX, this.offsetY + 60, this.width,
         this.height - 60);
      graphics.setColor(12286501);
      graphics.drawRect(this.offsetX, this.offsetY + 60, this.width,
         this.height - 60);
      int planet;
      for (planet = 0; planet < this.game.planets[0].length; ++planet) {
         graphics.drawImage(this.game.starMapImage, this.game.planets[0][planet],
            this.game.planets[1][planet], Graphics.HCENTER | Graphics.VCENTER);
      }
      // The prompt searches the planets in order for the first one with a counter from 1 to 9 and
      // row 3 at zero, and shows its row-4 number. That hint blinks, visible 8 of every 10 frames;
      // when no planet qualifies, the search text is shown steadily.
      if (this.game.message == "" && !this.game.zoomingIn && !this.game.zoomingOut) {
         int lockKey = -1;
         for (planet = 0; planet < this.game.planets[0].length; ++planet) {
            if (this.game.planets[2][planet] > 0 && this.game.planets[2][planet] < 10
               && this.game.planets[3][planet] == 0) {
               lockKey = this.game.planets[4][planet];
               break;
            }
         }
         graphics.setColor(16777215);
         if (lockKey == -1) {
            graphics.drawString("注意正在搜索的星球", this.width >> 1, 22, Graphics.TOP | Graphics.HCENTER);
         } else if (this.game.tickCount % 10 < 8) {
            graphics.drawString(
               "按[ " + lockKey + " ]键锁定的星球", this.width >> 1, 22, Graphics.TOP | Graphics.HCENTER);
         }
      }
      // Stores the window in the context so later setClipRect calls can restore it; the fields are
      // reset to the full screen at the end of the method.
      this.game.clipX = (this.game.viewCenterX - this.game.viewWidth / 2 + this.game.shakeX);
      this.game.clipY = (this.game.viewCenterY - this.game.viewHeight / 2 + this.game.shakeY);
      this.game.clipWidth = this.game.viewWidth;
      this.game.clipHeight = this.game.viewHeight;
      int index;
      // Debug strip: state frames 10 to 19 in a row along the bottom, each outlined with a rounded
      // box drawn after the window clip is re-applied.
      if (MainMIDlet.debugMode) {
         graphics.setColor(16711680);
         for (index = 0; index < 10; ++index) {
            this.game.planetSprites[0].drawFrame(graphics, 20 + index * 20, this.height - 24,
               10 + index);
            this.setClipRect(graphics, this.game.clipX, this.game.clipY, this.game.clipWidth,
               this.game.clipHeight);
            graphics.drawRoundRect(20 + index * 20, this.height - 24, 20, 20, 10, 10);
         }
      }
      graphics.setColor(65280);
      // Per planet: a counter of 40 or more draws nothing and 10 to 39 draws the crosshair. Below
      // 10 a state frame is drawn at (x - 9, y - 10) with index row4 + 10 + row3 * 10; key 3 gives
      // frame 13 with row 3 at 0 and 23 with row 3 at 1. When row 3 is 0 the hero sprite is also
      // drawn on the planet.
      for (index = 0; index < this.game.planets[0].length; ++index) {
         if (this.game.planets[2][index] < 40) {
            if (this.game.planets[2][index] < 10) {
               this.game.planetSprites[index].drawFrame(graphics, this.game.planets[0][index] - 9,
                  this.game.planets[1][index] - 10,
                  this.game.planets[4][index] + 10 + this.game.planets[3][index] * 10);
               if (this.game.planets[3][index] == 0) {
                  this.game.planetSprites[index].drawCurrent(graphics, this.game.planets[0][index],
                     this.game.planets[1][index]);
               }
            } else {
               // crosshair lines converge on the planet as the counter drops from 40 to 10
               graphics.drawLine(this.game.planets[5][index]
                  + (this.game.planets[0][index] - this.game.planets[5][index])
                  * (40 - this.game.planets[2][index]) / 30, 62,
                  this.game.planets[5][index]
                  + (this.game.planets[0][index] - this.game.planets[5][index])
                  * (40 - this.game.planets[2][index]) / 30, this.height);
               // With a start x of 110 and a planet x of 60, a counter of 25 gives 110 - 50 * 15 /
               // 30 = 85; the line sits at 110 when the counter is 40 and at 60 when it is 10. The
               // horizontal line moves from row 6 to row 1 the same way.
               graphics.drawLine(0,
                  this.game.planets[6][index]
                  + (this.game.planets[1][index] - this.game.planets[6][index])
                  * (40 - this.game.planets[2][index]) / 30, this.width,
                  this.game.planets[6][index]
                  + (this.game.planets[1][index] - this.game.planets[6][index])
                  * (40 - this.game.planets[2][index]) / 30);
            }
         }
      }
      // Restores the full-screen clip rectangle so later setClipRect users are not confined to
      // this window.
      this.game.clipX = 0;
      this.game.clipY = 0;
      this.game.clipWidth = this.width;
      this.game.clipHeight = this.height;
   }

   /**
    * Letter-entry screen. It opens through the same window and white border as paintStarMap, though
    * its border ignores the camera offsets. It fills the screen with a dark colour, labels the
    * bottom-right corner (anchor 40), and draws two keypad frames: one at y 114, one 13 px above
    * the bottom.
    */
   public void paintPassword(Graphics graphics) {
      if (this.game.zoomingIn || this.game.zoomingOut) {
         graphics.drawImage(this.game.screenSnapshot, 0, 0, 0);
      }
      this.offsetX = (this.game.viewCenterX - this.width / 2);
      this.offsetY = (this.game.viewCenterY - this.height / 2);
      if (this.game.viewWidth != this.width || this.game.viewHeight != this.height) {
         graphics.setClip(0, 0, this.width, this.height);
         graphics.setColor(16777215);
         graphics.fillRoundRect(this.game.viewCenterX - this.game.viewWidth / 2 - 3 + this.game.shakeX,
            this.game.viewCenterY - this.game.viewHeight / 2 - 3 + this.game.shakeY, this.game.viewWidth + 6,
            this.game.viewHeight + 6, 10, 10);
      }
      this.setClipRect(graphics, this.game.viewCenterX - this.game.viewWidth / 2 + this.game.shakeX,
         this.game.viewCenterY - this.game.viewHeight / 2 + this.game.shakeY, this.game.viewWidth,
         this.game.viewHeight);
      graphics.setColor(1970178);
      graphics.fillRect(0, 0, this.width, this.height);
      graphics.setColor(16777215);
      graphics.drawString("提示", this.width - 2, this.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
      this.game.clipX = (this.game.viewCenterX - this.game.viewWidth / 2 + this.game.shakeX);
      this.game.clipY = (this.game.viewCenterY - this.game.viewHeight / 2 + this.game.shakeY);
      this.game.clipWidth = this.game.viewWidth;
      this.game.clipHeight = this.game.viewHeight;
      this.game.keyboardSprite.drawFrame(graphics, this.width >> 1, 114, 1);
      this.game.keyboardSprite.drawFrame(graphics, this.width >> 1, this.height - 13, 0);
      // Entered letters and the keyboard highlight appear only while not active and either
      // message is empty or inputActive is set.
      if ((this.game.message == "" || this.game.inputActive) && !this.game.zoomingOut) {
         this.itemSpacing = 26;
         // the character at the cursor blinks; '1' marks an empty position
         for (int pos = 0; pos <= this.game.inputLength && pos < this.game.inputChars.length; ++pos) {
            if ((pos < this.game.inputLength || this.game.tickCount % 4 < 2)
               && this.game.inputChars[pos] != '1') {
               this.game.letterSprite.drawFrame(graphics, 88 + pos * this.itemSpacing, 87,
                  this.game.inputChars[pos] - 65);
            }
         }
         // The key under the cursor blinks, shown 4 of every 8 frames at its keyLayout position;
         // keys whose code is 49, the same value as '1', use frame 3 and all others frame 2.
         if (this.game.tickCount % 8 < 4) {
            if (this.game.keyLayout[this.game.keyRow][2][this.game.keyColumn] == 49) {
               this.game.keyboardSprite.drawFrame(graphics,
                  this.game.keyLayout[this.game.keyRow][0][this.game.keyColumn],
                  this.game.keyLayout[this.game.keyRow][1][this.game.keyColumn], 3);
            } else {
               this.game.keyboardSprite.drawFrame(graphics,
                  this.game.keyLayout[this.game.keyRow][0][this.game.keyColumn],
                  this.game.keyLayout[this.game.keyRow][1][this.game.keyColumn], 2);
            }
         }
      }
      // Restores the full-screen clip rectangle after the window-limited drawing.
      this.game.clipX = 0;
      this.game.clipY = 0;
      this.game.clipWidth = this.width;
      this.game.clipHeight = this.height;
   }

   /**
    * In-game menu over the scene. A page is drawn only while uiSprite.sequenceIndex is below the
    * number of page titles; otherwise just the scene and uiSprite's current frame appear.
    * clipHeight is limited to textHeight while the page draws and restored to the full height at
    * the end.
    */
   public void paintGameMenu(Graphics graphics) {
      this.paintMap(graphics);
      if (this.game.uiSprite.sequenceIndex < this.game.helpPageFrames.length) {
         this.game.clipHeight = this.game.textHeight;
         this.setClipRect(graphics, 8, this.game.panelY + 7, 192,
            this.game.textHeight - this.game.panelY);
         if (this.game.panelImage == null) {
            graphics.setColor(0);
            graphics.fillRect(0, this.game.panelY, this.width, this.height);
         } else {
            graphics.drawImage(this.game.panelImage, 0, this.game.panelY, 0);
         }
         // Page 0 shows the portrait, name, level, HP, MP, experience and item list. Page 1 shows
         // the portrait and skill list, page 2 the node tree, stats and equipment list, and page 3
         // the option rows.
         if (this.game.pageIndex == 0) {
            graphics.setColor(3351074);
            graphics.fillRect(15, this.game.panelY + 16, 44, 44);
            this.setClipRect(graphics, 15, this.game.panelY + 16, 44, 44);
            // The portrait is clipped to its 44 px box and then the clip is opened to the whole
            // screen again, so the following fills are not cut off.
            graphics.drawImage(this.game.portrait, 36, this.game.panelY + 16 + 22, Graphics.HCENTER | Graphics.VCENTER);
            this.setClipRect(graphics, 0, 0, this.width, this.height);
            graphics.fillRect(87, this.game.panelY + 81, 101, 83);
            graphics.fillRect(62, this.game.panelY + 21, 131, 18);
            this.game.nameLabel.drawCurrent(graphics, 63, this.game.panelY + 23);
         } else if (this.game.pageIndex == 1) {
            graphics.setColor(3351074);
            graphics.fillRect(7, this.game.panelY + 7, 194, 46);
            this.setClipRect(graphics, 7, this.game.panelY + 7, 47, 45);
            graphics.drawImage(this.game.portrait, 30, this.game.panelY + 30, Graphics.HCENTER | Graphics.VCENTER);
            this.setClipRect(graphics, 0, 0, this.width, this.height);
            graphics.fillRect(8, this.game.panelY + 62, 185, 110);
            this.game.uiSprite.drawFrame(graphics, this.game.infoIconX, this.game.panelY + 7, 40);
         } else if (this.game.pageIndex == 2) {
            graphics.setColor(3025440);
            graphics.fillRect(47, this.game.panelY + 56, 28, 88);
            graphics.setColor(3088162);
            graphics.fillRect(130, this.game.panelY + 20, 60, 128);
         }
         this.game.uiSprite.drawFrame(graphics, this.width >> 1, this.game.panelY + 172,
            this.game.helpPageFrames[this.game.pageIndex]);
         if (this.game.pageIndex == 0) {
            this.game.uiSprite.drawFrame(graphics, 89, this.game.panelY + 56, 41);
            this.drawText(graphics, "" + this.game.player.level, 86,
               this.game.panelY + 56, 7);
            this.drawText(graphics, this.game.player.hp + "/" + this.game.player.maxHp, 83,
               this.game.panelY + 47, 0);
            this.drawText(graphics, this.game.player.mp + "/" + this.game.player.maxMp, 151,
               this.game.panelY + 47, 0);
            // The experience bar grows leftwards from x 160, up to 48 px: exp 30 of 120 gives 12
            // px, from x 148. The clip is set to the same rectangle, and expToNextLevel must be
            // non-zero.
            this.setClipRect(graphics, 160 - 48 * this.game.player.exp / this.game.player.expToNextLevel,
               this.game.panelY + 62, 48 * this.game.player.exp / this.game.player.expToNextLevel, 9);
            graphics.setColor(16776960);
            graphics.fillRect(160 - 48 * this.game.player.exp / this.game.player.expToNextLevel,
               this.game.panelY + 62, 48 * this.game.player.exp / this.game.player.expToNextLevel, 9);
            // The remaining experience is centred on x 137, taking 7 px per character: "42" starts
            // at x 130.
            String remaining = "" + (this.game.player.expToNextLevel - this.game.player.exp);
            this.drawText(graphics, remaining, 137 - remaining.length() * 7 / 2,
               this.game.panelY + 61, 1);
            this.itemSpacing = 28;
            if (this.game.inventory != null) {
               // three visible rows starting at the scroll position
               for (int row = this.game.inventoryScroll; row < 3 + this.game.inventoryScroll
                  && row < this.game.inventory[0].length; ++row) {
                  this.drawItemIcon(graphics, 52,
                     this.game.panelY + 83 + (row - this.game.inventoryScroll) * this.itemSpacing,
                     this.game.inventory[0][row]);
               }
               this.game.uiSprite.drawFrame(graphics, 52,
                  this.game.panelY + 83 + (this.game.inventoryIndex - this.game.inventoryScroll) * this.itemSpacing,
                  93);
               if (this.game.inventoryScroll != 0) {
                  this.game.uiSprite.drawFrame(graphics, 62, this.game.panelY + 83 - 6, 96);
               }
               if (this.game.inventoryScroll + 3 < this.game.inventory[0].length) {
                  this.game.uiSprite.drawFrame(graphics, 62,
                     this.game.panelY + 83 + 26 + (3 - 1) * this.itemSpacing, 97);
               }
               // Info text scrolls on its own: if it fits the 86 px box it is pinned 2 px below
               // the top. Otherwise it rises 2 px per paint and, once it has left the top,
               // restarts at the bottom edge. Eight 12 px lines take (86 + 96) / 2 = 91 paints for
               // one full pass.
               this.itemSpacing = this.lineHeight;
               this.offsetY = this.game.panelY + 81;
               this.clipHeight = 86;
               if (this.game.descriptionText.lineCount * this.itemSpacing + 4 <= this.clipHeight) {
                  this.game.descriptionScrollY = this.offsetY + 2;
               } else {
                  this.game.descriptionScrollY -= 2;
                  if (this.game.descriptionScrollY < this.offsetY - this.game.descriptionText.lineCount * this.itemSpacing) {
                     this.game.descriptionScrollY = this.offsetY + this.clipHeight;
                  } else if (this.game.descriptionScrollY > this.offsetY + this.clipHeight) {
                     this.game.descriptionScrollY = this.offsetY + this.clipHeight;
                  }
               }
               this.setClipRect(graphics, 0, this.offsetY + 2, this.width, this.clipHeight - 4);
               this.game.descriptionText.drawWithinClip(graphics, 97, this.game.descriptionScrollY,
                  this.itemSpacing, this.offsetY, this.clipHeight);
            }
         } else if (this.game.pageIndex == 1) {
            if (this.game.questLog != null) {
               this.setClipRect(graphics, 0, 0, this.width, this.height);
               this.game.questLog.drawLines(graphics, 20, this.game.panelY + 65, 22, 0);
            }
         } else if (this.game.pageIndex == 2) {
            this.setClipRect(graphics, 0, 0, this.width, this.height);
            graphics.setColor(16711680);
            // Red links: each node from 1 upward with a non-zero state draws a line to node link -
            // 1 for every non-zero entry in upgradeTable[node][0]; node 0 is never the start of a
            // link.
            for (int node = 1; node < this.game.upgradeLevels[0].length; ++node) {
               if (this.game.upgradeLevels[1][node] != 0) {
                  for (int link = 1; link < 12; ++link) {
                     if (this.game.upgradeTable[node][0][link] != 0) {
                        graphics.drawLine(this.game.nodeLayout[node][0],
                           this.game.panelY + this.game.nodeLayout[node][1],
                           this.game.nodeLayout[link - 1][0],
                           this.game.panelY + this.game.nodeLayout[link - 1][1]);
                     }
                  }
               }
            }
            for (int node = 0; node < this.game.upgradeLevels[0].length; ++node) {
               int frame;
               // The frame index is the node's base plus 98, plus 1 when the cursor is on it on 2
               // of every 4 frames, plus 4 for state 1 or 8 for state 2. A group-2 node in state 2
               // under a visible cursor uses 2 + 1 + 8 + 98 = 109.
               if (node == this.game.equipCursor && this.game.tickCount % 4 < 2) {
                  frame = 1;
               } else {
                  frame = 0;
               }
               if (this.game.upgradeLevels[1][node] == 1) {
                  frame += 4;
               } else if (this.game.upgradeLevels[1][node] == 2) {
                  frame += 8;
               }
               this.game.uiSprite.drawFrame(graphics, this.game.nodeLayout[node][0],
                  this.game.panelY + this.game.nodeLayout[node][1],
                  this.game.nodeLayout[node][2] + frame + 98);
            }
            this.drawText(graphics, "" + this.game.skillPoints[0], 56, this.game.panelY + 20, 0);
            // Slots 2 to 5 each show a base stat, plus entry 17 of the equipped item when
            // upgradeLevels[0][slot] is non-zero. That value is a 1-based index, so 3 adds
            // upgradeTable[2][2][17] to baseAttack.
            if (this.game.upgradeLevels[0][2] == 0) {
               this.drawText(graphics, "" + this.game.baseAttack, 52,
                  this.game.panelY + 116, 6);
            } else {
               this.drawText(graphics,
                  "" + (this.game.baseAttack + this.game.upgradeTable[2][this.game.upgradeLevels[0][2] - 1][17]),
                  52, this.game.panelY + 116, 6);
            }
            if (this.game.upgradeLevels[0][3] == 0) {
               this.drawText(graphics, "" + this.game.baseDefense, 52,
                  this.game.panelY + 138, 6);
            } else {
               this.drawText(graphics,
                  "" + (this.game.baseDefense + this.game.upgradeTable[3][this.game.upgradeLevels[0][3] - 1][17]),
                  52, this.game.panelY + 138, 6);
            }
            if (this.game.upgradeLevels[0][4] == 0) {
               this.drawText(graphics, "" + this.game.hitRate, 52,
                  this.game.panelY + 72, 6);
            } else {
               this.drawText(graphics,
                  "" + (this.game.hitRate + this.game.upgradeTable[4][this.game.upgradeLevels[0][4] - 1][17]),
                  52, this.game.panelY + 72, 6);
            }
            if (this.game.upgradeLevels[0][5] == 0) {
               this.drawText(graphics, "" + this.game.dodgeRate, 52,
                  this.game.panelY + 94, 6);
            } else {
               this.drawText(graphics,
                  "" + (this.game.dodgeRate + this.game.upgradeTable[5][this.game.upgradeLevels[0][5] - 1][17]),
                  52, this.game.panelY + 94, 6);
            }
            // visibleSlots rows (3, set by the constructor) are shown from equipScroll, 51 px
            // apart, and never past entry 11. The cursor and arrow frames follow the same rules as
            // the item list.
            this.itemSpacing = 51;
            for (int slot = this.game.equipScroll; slot < this.game.visibleSlots + this.game.equipScroll
               && slot < 12; ++slot) {
               this.drawIconButton(graphics, 86,
                  this.game.panelY + 22 + (slot - this.game.equipScroll) * this.itemSpacing, slot);
            }
            this.game.uiSprite.drawFrame(graphics, 87,
               this.game.panelY + 23 + (this.game.equipCursor - this.game.equipScroll) * this.itemSpacing,
               93);
            if (this.game.equipScroll != 0) {
               this.game.uiSprite.drawFrame(graphics, 96, this.game.panelY + 23 - 6, 96);
            }
            if (this.game.equipScroll + this.game.visibleSlots < 12) {
               this.game.uiSprite.drawFrame(graphics, 96,
                  this.game.panelY + 23 + 26 + (this.game.visibleSlots - 1) * this.itemSpacing, 97);
            }
            // Same self-scrolling text as the item page, here in a 130 px box starting 20 px below
            // panelY.
            this.itemSpacing = this.lineHeight;
            this.offsetY = this.game.panelY + 20;
            this.clipHeight = 130;
            if (this.game.equipText.lineCount * this.itemSpacing + 4 <= this.clipHeight) {
               this.game.descriptionScrollY = this.offsetY + 2;
            } else {
               this.game.descriptionScrollY -= 2;
               if (this.game.descriptionScrollY < this.offsetY - this.game.equipText.lineCount * this.itemSpacing) {
                  this.game.descriptionScrollY = this.offsetY + this.clipHeight;
               } else if (this.game.descriptionScrollY > this.offsetY + this.clipHeight) {
                  this.game.descriptionScrollY = this.offsetY + this.clipHeight;
               }
            }
            this.setClipRect(graphics, 0, this.offsetY + 2, this.width, this.clipHeight - 4);
            this.game.equipText.drawWithinClip(graphics, 132, this.game.descriptionScrollY,
               this.itemSpacing, this.offsetY, this.clipHeight);
         } else if (this.game.pageIndex == 3) {
            // Here a music volume of 0 selects optionFrames row 0, whereas paintTitle uses its
            // label set 0 when the volume is above zero. The option at optionIndex uses its listed
            // frame and the others use that frame plus 6, with marker frame 39 drawn 9 px lower on
            // the selected row.
            int labelSet = 1;
            if (this.game.musicVolume == 0) {
               labelSet = 0;
            }
            this.itemSpacing = 31;
            for (int option = 0; option < this.game.optionFrames[0].length; ++option) {
               if (option == this.game.optionIndex) {
                  this.game.uiSprite.drawFrame(graphics, this.width >> 1,
                     this.game.panelY + 18 + option * this.itemSpacing,
                     this.game.optionFrames[labelSet][option]);
               } else {
                  this.game.uiSprite.drawFrame(graphics, this.width >> 1,
                     this.game.panelY + 18 + option * this.itemSpacing,
                     this.game.optionFrames[labelSet][option] + 6);
               }
            }
            this.game.uiSprite.drawFrame(graphics, this.width >> 1,
               this.game.panelY + 27 + this.game.optionIndex * this.itemSpacing, 39);
         }
      }
      // The clip height goes back to the full screen and uiSprite's current frame is drawn last,
      // above the page.
      this.game.clipHeight = this.height;
      this.game.uiSprite.drawCurrent(graphics, 0, this.height);
   }

   /**
    * Dialogue box over the scene: state 7 draws the map first, state 10 the layered scene, and any
    * other state draws nothing under it. The box is dialogHeight tall at the bottom, with three 1
    * px lines above it, and speakerId follows the speaker of the current line.
    */
   public void paintTalk(Graphics graphics) {
      if (this.game.previousState == GameContext.MAP) {
         this.paintMap(graphics);
      } else if (this.game.previousState == GameContext.LAUNCH) {
         this.paintLaunch(graphics);
      }
      this.itemSpacing = this.game.dialogLineHeight;
      this.clipHeight = this.game.dialogHeight;
      this.offsetY = this.height - this.clipHeight;
      graphics.setColor(10919883);
      graphics.drawLine(0, this.offsetY - 3, this.width, this.offsetY - 3);
      graphics.setColor(14670836);
      graphics.drawLine(0, this.offsetY - 2, this.width, this.offsetY - 2);
      graphics.setColor(7037567);
      graphics.drawLine(0, this.offsetY - 1, this.width, this.offsetY - 1);
      if (this.game.speakerId != this.game.dialogSpeakers[this.game.dialogIndex]) {
         this.game.speakerId = this.game.dialogSpeakers[this.game.dialogIndex];
      }
      // For the first three open frames the box is filled with a dialogOpenFrames image repeated at
      // quarter-width steps, as an opening animation; the name, box and text appear from frame 3
      // on.
      if (this.game.dialogOpenStep < 3) {
         graphics.setClip(0, this.offsetY, this.width, this.clipHeight);
         for (int x = 0; x < this.width; x += this.width >> 2) {
            graphics.drawImage(this.game.dialogOpenFrames[this.game.dialogOpenStep % this.game.dialogOpenFrames.length],
               x, this.offsetY, 0);
         }
      } else {
         // The speaker name sits just above the box, right-aligned at width - 5, except for
         // speakers 0, 4, 9 and 12, which are left-aligned at x 5.
         if (this.game.dialogSpeakers[this.game.dialogIndex] != 0
            && this.game.dialogSpeakers[this.game.dialogIndex] != 4
            && this.game.dialogSpeakers[this.game.dialogIndex] != 9
            && this.game.dialogSpeakers[this.game.dialogIndex] != 12) {
            MainMIDlet.drawOutlinedString(graphics, GameTextTable.speakerNames[this.game.speakerId], 0,
               16777215, this.width - 5, this.offsetY - 3, Graphics.BOTTOM | Graphics.RIGHT, 1);
         } else {
            MainMIDlet.drawOutlinedString(graphics, GameTextTable.speakerNames[this.game.speakerId], 0,
               16777215, 5, this.offsetY - 3, Graphics.BOTTOM | Graphics.LEFT, 1);
         }
         // Nokia devices draw the translucent box through DirectGraphics, others through drawRGB
         if (MainMIDlet.isNokia) {
            // Both paths draw the box pixels with alpha enabled; the Nokia call passes 4444 as the
            // format, its 16-bit ARGB 4-4-4-4 type.
            GameContext.directGraphics = DirectUtils.getDirectGraphics(graphics);
            GameContext.directGraphics.drawPixels(GameContext.dialogPixels, true, 0, this.width, 0,
               this.offsetY, this.width, this.game.dialogHeight, 0, 4444);
         } else {
            graphics.drawRGB(this.game.dialogRgb, 0, this.width, 0, this.offsetY, this.width,
               this.game.dialogHeight, true);
         }
         graphics.setClip(0, this.offsetY, this.width, this.clipHeight);
         // Text is padded 4 px top and bottom, and dialogScrollY moves the first line relative to
         // the box top.
         this.game.dialogTexts[this.game.dialogIndex].drawWithinClip(graphics, 5,
            this.offsetY + 4 + this.game.dialogScrollY, this.itemSpacing, this.offsetY + 4,
            this.clipHeight - 8);
      }
   }

   /**
    * Battle screen. Sprites are drawn in drawOrder sequence, so later entries cover earlier ones.
    * An index below fighterCount is a fighter, which adds its own overlays. The sprite at
    * fighterCount + 1 is drawn on every living fighter of another team than currentFighter's while
    * battlePhase is 1.
    */
   public void paintBattle(Graphics graphics) {
      graphics.drawImage(this.game.battleBackground, 0, 0, 0);
      for (int i = 0; i < this.game.drawOrder.length; ++i) {
         if (this.game.battleSprites[this.game.drawOrder[i]] != null) {
            this.game.battleSprites[this.game.drawOrder[i]].draw(graphics);
            if (this.game.drawOrder[i] < this.game.fighterCount) {
               if (this.game.battlePhase == 1
                  && this.game.fighters[this.game.drawOrder[i]].hp > 0
                  && this.game.fighters[this.game.drawOrder[i]].kind != this.game.currentFighter.kind
                  && this.game.battleSprites[this.game.fighterCount + 1] != null) {
                  this.game.battleSprites[this.game.fighterCount + 1].drawCurrent(graphics,
                     this.game.fighters[this.game.drawOrder[i]].animation.anchorX
                     + this.game.battleSprites[this.game.fighterCount + 1].offsetX,
                     this.game.fighters[this.game.drawOrder[i]].animation.anchorY
                     + this.game.battleSprites[this.game.fighterCount + 1].offsetY);
               }
               if (this.game.fighters[this.game.drawOrder[i]].popupTimer != 0) {
                  this.game.fighters[this.game.drawOrder[i]].drawDamage(graphics);
               }
               // The defence and speed labels are stacked 20 and 45 px above the fighter's height
               // from its label point, so both can show at once.
               if (this.game.fighters[this.game.drawOrder[i]].defenseUp != 0) {
                  MainMIDlet.drawOutlinedString(graphics, "加防", 255, 255,
                     this.game.fighters[this.game.drawOrder[i]].animation.homeX,
                     this.game.fighters[this.game.drawOrder[i]].animation.homeY
                     - this.game.fighters[this.game.drawOrder[i]].height - 20, Graphics.TOP | Graphics.HCENTER, 2);
               }
               if (this.game.fighters[this.game.drawOrder[i]].haste != 0) {
                  MainMIDlet.drawOutlinedString(graphics, "加速", 65280, 65280,
                     this.game.fighters[this.game.drawOrder[i]].animation.homeX,
                     this.game.fighters[this.game.drawOrder[i]].animation.homeY
                     - this.game.fighters[this.game.drawOrder[i]].height - 45, Graphics.TOP | Graphics.HCENTER, 2);
               }
            }
            if (this.game.selectingTarget && i == this.game.targetIndex + this.game.allyCount) {
               // The target marker sits 2 px above the targeted fighter's head and bobs down 2 px
               // on every other frame.
               this.game.battleUi.drawFrame(graphics,
                  this.game.fighters[this.game.targetIndex + this.game.allyCount].animation.anchorX,
                  this.game.fighters[this.game.targetIndex + this.game.allyCount].animation.anchorY
                  - this.game.fighters[this.game.targetIndex + this.game.allyCount].height - 2
                  + this.game.tickCount % 2 * 2, 15);
            }
         }
      }
      // The banner, all fighter status panels in statusOrder, the battle UI and the portrait row
      // are drawn after the sprites, so they stay on top.
      this.game.battleBanner.drawCurrent(graphics, this.width >> 1, 30);
      for (int i = 0; i < this.game.statusOrder.length; ++i) {
         this.game.fighters[this.game.statusOrder[i]].drawCharacter(graphics);
      }
      this.game.battleUi.drawCurrent(graphics, this.width >> 1, this.height);
      this.itemSpacing = 80;
      this.bufferY = 42;
      for (int i = 0; i < this.game.allyCount; ++i) {
         graphics.setClip(20 + this.bufferY * i, this.height - 49, 42, 45);
         graphics.drawImage(this.game.portrait, 20 + this.bufferY / 2 + this.bufferY * i,
            this.height - 49 + 22, Graphics.HCENTER | Graphics.VCENTER);
         graphics.setClip(0, 0, this.width, this.height);
      }
      // The selection box shows visibleMenuRows rows (2, set by the constructor) from menuScroll,
      // 24 px apart, with the cursor row in red. Skill names are offset by one, so row i reads
      // skillNames[shape][i + 1]. The pointer sits right of the highlighted name at half its
      // width and bobs 2 px every other frame.
      if (this.game.choosingSkill || this.game.choosingItem) {
         graphics.setColor(3025440);
         graphics.fillRect(this.width / 2 - 57, this.height - 159, 114, 99);
         this.itemSpacing = 24;
         this.game.battleUi.drawFrame(graphics, this.width >> 1, this.height - 52, 11);
         if (this.game.choosingSkill) {
            for (int i = this.game.menuScroll; i < this.game.menuScroll + this.game.visibleMenuRows
               && i < this.game.currentFighter.skillCount; ++i) {
               if (i == this.game.skillCursor) {
                  graphics.setColor(16711680);
               } else {
                  graphics.setColor(16777215);
               }
               graphics.drawString(GameTextTable.skillNames[this.game.currentFighter.shape][i + 1],
                  this.width >> 1, this.height - 151 + (i - this.game.menuScroll) * this.itemSpacing, Graphics.TOP | Graphics.HCENTER);
            }
            this.game.battleUi.drawFrame(graphics, (this.width >> 1)
               + this.font.stringWidth(
                  GameTextTable.skillNames[this.game.currentFighter.shape][this.game.skillCursor + 1]) / 2
               + this.game.tickCount % 2 * 2,
               this.height - 151 + (this.game.skillCursor - this.game.menuScroll) * this.itemSpacing + 4, 16);
         }
         if (this.game.choosingItem) {
            for (int i = this.game.menuScroll; i < this.game.visibleMenuRows + this.game.menuScroll
               && i < this.game.battleItems[0].length; ++i) {
               if (i == this.game.battleItemCursor) {
                  graphics.setColor(16711680);
               } else {
                  graphics.setColor(16777215);
               }
               graphics.drawString(this.game.itemNames[this.game.battleItems[0][i]], this.width >> 1,
                  this.height - 151 + (i - this.game.menuScroll) * this.itemSpacing, Graphics.TOP | Graphics.HCENTER);
            }
            this.game.battleUi.drawFrame(graphics, (this.width >> 1)
               + this.font.stringWidth(
                  this.game.itemNames[this.game.battleItems[0][this.game.battleItemCursor]]) / 2
               + this.game.tickCount % 2 * 2,
               this.height - 151 + (this.game.battleItemCursor - this.game.menuScroll) * this.itemSpacing + 4,
               16);
         }
         // The description scrolls the same way as on the menu pages, in a 34 px band starting 94
         // px above the bottom.
         this.itemSpacing = this.lineHeight;
         this.offsetY = this.height - 94;
         this.clipHeight = 34;
         if (this.game.descriptionText.lineCount * this.itemSpacing + 4 <= this.clipHeight) {
            this.game.descriptionScrollY = this.offsetY + 2;
         } else {
            this.game.descriptionScrollY -= 2;
            if (this.game.descriptionScrollY < this.offsetY - this.game.descriptionText.lineCount * this.itemSpacing) {
               this.game.descriptionScrollY = this.offsetY + this.clipHeight;
            } else if (this.game.descriptionScrollY > this.offsetY + this.clipHeight) {
               this.game.descriptionScrollY = this.offsetY + this.clipHeight;
            }
         }
         this.setClipRect(graphics, 0, this.offsetY + 2, this.width, this.clipHeight - 4);
         this.game.descriptionText.drawWithinClip(graphics, 53, this.game.descriptionScrollY, this.itemSpacing,
            this.offsetY, this.clipHeight);
      }
      if (this.game.choosingSkill || this.game.choosingItem || this.game.selectingTarget) {
         this.game.softKeySprite.drawFrame(graphics, this.width - 10, this.height - 4, 0);
      }
      // The HP and MP bars are up to 36 px wide at y 159, with the clip set to the exact bar; hp
      // 50 of 200 gives 9 px. maxHp and maxPower must be non-zero.
      graphics.setClip(92, 159, 36 * this.game.playerFighter.hp / this.game.playerFighter.maxHp, 11);
      graphics.setColor(16711680);
      graphics.fillRect(92, 159, 36 * this.game.playerFighter.hp / this.game.playerFighter.maxHp, 11);
      graphics.setClip(130, 159, 36 * this.game.playerFighter.power / this.game.playerFighter.maxPower, 11);
      graphics.setColor(255);
      graphics.fillRect(130, 159, 36 * this.game.playerFighter.power / this.game.playerFighter.maxPower, 11);
   }

   /**
    * Failure screen: black fill, centred message text and frame 1 in the bottom-left corner.
    */
   public void paintFailed(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.width, this.height);
      MainMIDlet.drawOutlinedString(graphics, "任务失败", 16711680, 16777215,
         this.width >> 1,
         this.height >> 1, Graphics.TOP | Graphics.HCENTER, 1);
      this.game.softKeySprite.drawFrame(graphics, 4, this.height - 4, 1);
   }

   /**
    * Blank black screen with frame 1 in the bottom-left corner.
    */
   public void paintShop(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.width, this.height);
      this.game.softKeySprite.drawFrame(graphics, 4, this.height - 4, 1);
   }

   /**
    * Grid of 2 px cells from mosaicX, mosaicY. Each non-zero value v takes tile v - 1 from the
    * sheet, reading tiles row by row tilesPerRow across. The clip is set to the cell and the sheet
    * is shifted so that tile lands in it. On a 100 px wide sheet (50 per row), v = 53 picks column
    * 2 of row 1, shifting the sheet 4 px left and 2 px up from the cell.
    */
   public void paintMosaic(Graphics graphics) {
      byte tileSize = 2;
      int tilesPerRow = this.game.mosaicImage.getWidth() / tileSize;
      // each non-zero grid cell picks a tile (1-based) from the sheet
      for (int row = this.game.mosaicTiles.length - 1; row >= 0; --row) {
         for (int col = this.game.mosaicTiles[0].length - 1; col >= 0; --col) {
            if (this.game.mosaicTiles[row][col] != 0) {
               graphics.setClip(this.game.mosaicX + col * tileSize, this.game.mosaicY + row * tileSize,
                  tileSize, tileSize);
               graphics.drawImage(this.game.mosaicImage,
                  this.game.mosaicX - (this.game.mosaicTiles[row][col] - 1) % tilesPerRow * tileSize
                  + col * tileSize,
                  this.game.mosaicY - (this.game.mosaicTiles[row][col] - 1) / tilesPerRow * tileSize
                  + row * tileSize, 0);
            }
         }
      }
      // The hero is drawn last at its position shifted by shakeX and shakeY.
      this.game.player.draw(graphics, this.game.player.posX + this.game.shakeX,
         this.game.player.posY + this.game.shakeY);
   }
}
