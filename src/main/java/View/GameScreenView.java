/*
 * Draws every game screen onto a MIDP Graphics from the state in a shared GameContext. The screens
 * are the logo splash and title, save slots, help pages, the loading bar, the map with its story
 * and notice overlays, the launch scene, the star map, the password keyboard, the in-game menu
 * pages, dialog, battle, and the failed, shop and mosaic screens. The constructor writes layout
 * constants into the context, and the paint methods read those back along with the controller's
 * flags. Painting also changes the context: scroll positions, the splash start time, the speaker
 * image and the clip fields move on each call. The menu and dialog screens call paintMap or
 * paintLaunch first and draw on top of that backdrop.
 */
package View;

import Controller.GameContext;
import Controller.MainMIDlet;
import Controller.TextLayout;
import Model.GameTextTable;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * width, height, lineHeight, font and the scratch fields offsetX, offsetY, bufferX, bufferY,
 * clipHeight, rowCount, rowSpacing, scrollOffset and itemSpacing are not declared here, so they
 * are inherited from BaseView. Each paint method reuses the scratch fields as temporaries, so it
 * sets them before reading them.
 */
public class GameScreenView extends BaseView {

   /**
    * Runs once per context and overwrites its layout fields. textWidth and textHeight follow the
    * screen size: with width 320 and height 240 they are 280 and 171.
    */
   public GameScreenView(GameContext ctx) {
      super(ctx);
      ctx.textX = 30;
      ctx.textWidth = (width + -40);
      ctx.textTop = 0;
      ctx.textHeight = (height + -69);
      ctx.menuLeftX = 74;
      ctx.infoIconX = 74;
      ctx.menuRightX = 260;
      ctx.visibleSlots = 3;
      ctx.itemTextWidth = 94;
      ctx.partTextWidth = 133;
      ctx.visibleMenuRows = 4;
      ctx.listWidth = 168;
      // Lists each of 0 to 4 exactly once, with 2 moved to the end.
      ctx.tabOrder = new int[]{0, 1, 3, 4, 2};
      // rows: x, y, state, locked flag, key number, line start x, line start y
      ctx.planets = new int[][]{new int[]{75, 67, 79, 154, 262, 241, 213}, new int[]{100, 158, 210, 133, 108, 158, 209}, new int[]{0, 0, 0, 0, 0, 0, 0}, new int[]{0, 0, 0, 0, 0, 0, 0}, new int[]{0, 0, 0, 0, 0, 0, 0}, new int[]{145, 159, 155, 26, 101, 87, 87}, new int[]{214, 96, 183, 125, 193, 275, 183}};
      // Indexed by unit count minus one. Entry k holds k + 1 (x, y) pairs, all at x 30 and spread
      // around y 140.
      ctx.formationSlots = new int[][][]{{{30, 140}}, {{30, 120}, {30, 160}}, {{30, 110}, {30, 140}, {30, 170}}};
      // Twelve nodes of x, y and a frame offset. paintGameMenu draws node i at (x, panelY + y)
      // with frame offset + 98 plus state bits, so the offset is 0 for the first six nodes and 2
      // for the last six.
      ctx.nodeLayout = new short[][]{{48, 25, 0}, {62, 25, 0}, {75, 65, 0}, {63, 71, 0}, {33, 65, 0}, {46, 71, 0}, {43, 115, 2}, {55, 104, 2}, {67, 115, 2}, {67, 148, 2}, {43, 148, 2}, {55, 182, 2}};
      // per keyboard row: key x, key y, character code
      ctx.keyLayout = new int[][][]{{{11, 42, 73, 104, 134, 164, 194, 225, 255, 285}, {130, 130, 130, 130, 130, 130, 130, 130, 130, 130}, {81, 87, 69, 82, 84, 89, 85, 73, 79, 80}}, {{20, 52, 83, 116, 149, 181, 214, 246, 278}, {155, 155, 155, 155, 155, 155, 155, 155, 155}, {65, 83, 68, 70, 71, 72, 74, 75, 76}}, {{44, 77, 111, 143, 175, 208, 241, 275}, {180, 180, 180, 180, 180, 180, 180, 180}, {90, 88, 67, 86, 66, 78, 77, 49}}};
   }

   /**
    * The flags are tested in priority order: first logo, then second logo, third logo, title and
    * main menu. Only the first true flag is drawn, and if none is set nothing is painted.
    */
   public void paintTitle(Graphics g) {
      // The start time is recorded only on the first call, so later frames keep that timestamp.
      if(!game.splashStarted) {
         game.splashStartTime = System.currentTimeMillis();
         game.splashStarted = true;
      }

      // showFirstLogo is tested before the other flags (its branch is the final else), so it hides
      // them all.
      if(!game.showFirstLogo) {
         if(game.showSecondLogo) {
            // A white fill clears the previous frame, because the centred logo may not cover the
            // whole screen.
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            g.drawImage(game.secondLogoImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
         } else if(game.showThirdLogo) {
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            g.drawImage(game.thirdLogoImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
         } else if(game.showTitle) {
            // The title background is drawn at the origin, followed by three softkey frames along
            // the bottom edge: 11 at the centre, 9 at the left and 10 at the right.
            g.drawImage(game.titleBackground, 0, 0, 0);
            game.softKeySprite.drawFrame(g, width >> 1, height - 1, 11);
            game.softKeySprite.drawFrame(g, 1, height - 1, 9);
            game.softKeySprite.drawFrame(g, width - 1, height - 1, 10);
         } else if(game.showMainMenu) {
            // The menu background is always drawn. The layers below it are stacked in order:
            // cursor image, ship animation, cursor sprite, glow, then foreground on top.
            game.menuBackground.drawCurrent(g, width >> 1, height >> 1);
            // When menuAnimation.sequenceIndex is 0, nothing after the background is drawn,
            // including the foreground layer.
            if(game.menuAnimation.sequenceIndex != 0) {
               // frameOffsets holds 8 values per frame; entries 4 and 5 are the x and y
               // offsets used to follow the ship with its shadow, flame and glow.
               offsetX = game.frameOffsets[game.menuAnimation.currentFrame * 8 + 4];
               offsetY = game.frameOffsets[game.menuAnimation.currentFrame * 8 + 5];
               // The cursor image goes down before menuAnimation, so the animation covers it where
               // they overlap. It sits 20 px left of and 35 px below the animated offset.
               g.drawImage(game.menuCursorImage, width / 2 + offsetX - 20, height / 2 + offsetY + 35, 0);
               game.menuAnimation.drawCurrent(g, width >> 1, height >> 1);
               game.menuCursorSprite.drawCurrent(g, width / 2 + offsetX, height / 2 + offsetY - 6);
               game.menuGlowSprite.drawCurrent(g, width / 2 + offsetX, height / 2 + offsetY - 6);
               game.menuForeground.drawCurrent(g, width >> 1, height >> 1);
            }
         }
      } else {
         g.setColor(16777215);
         g.fillRect(0, 0, width, height);
         g.drawImage(game.firstLogoImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   /**
    * Draws an outer box inset 28 px horizontally and 8 px vertically, its two softkeys, and three
    * 50-px slot boxes 13 px apart.
    */
   public void paintSlots(Graphics g) {
      offsetX = 28;
      offsetY = 8;
      // bufferY holds the box width here, not a y value. With width 320 it is 264.
      bufferY = width - offsetX * 2;
      clipHeight = height - offsetY * 2;
      this.paintBox(g, offsetX, offsetY, bufferY, clipHeight);
      // Frame 13 replaces frame 12 on the left softkey when loadState is 0 or the third option is
      // selected.
      if(game.loadState == 0 || game.optionIndex == 2) {
         // Both softkey frames sit 6 px inside the box's bottom-left corner.
         game.softKeySprite.drawFrame(g, offsetX + 6, offsetY + clipHeight - 1, 13);
      } else {
         game.softKeySprite.drawFrame(g, offsetX + 6, offsetY + clipHeight - 1, 12);
      }

      game.softKeySprite.drawFrame(g, offsetX + bufferY - 6, offsetY + clipHeight - 1, 0);
      this.itemSpacing = 13;
      // The slots are inset 10 px more than the outer box, so on a 320-wide screen they start at x
      // 38 and are 244 px wide.
      offsetX += 10;
      bufferY = width - offsetX * 2;
      clipHeight = 50;
      // The top of slot 0 is placed so the middle slot starts 35 px above the vertical centre.
      // With height 240, slot 0 starts at y 22, slot 1 at 85 and slot 2 at 148.
      offsetY = height / 2 - clipHeight / 2 - clipHeight - this.itemSpacing - 10;

      // Each slot's y is offsetY + slot * 63, from a height of 50 plus a spacing of 13.
      for(int slot = 0; slot < 3; ++slot) {
         // For the selected slot, a light outline is drawn 4 px out. Two rectangles in the slot
         // fill colour are then drawn over the middle of each edge, leaving about 14 px of the
         // outline at each corner, and an inner outline is drawn 2 px out.
         if(slot == game.selectedSlot) {
            g.setColor(12909819);
            g.drawRect(offsetX - 4, offsetY + (clipHeight + this.itemSpacing) * slot - 4, bufferY + 7, clipHeight + 7);
            g.setColor(3025440);
            g.drawRect(offsetX + 10, offsetY + (clipHeight + this.itemSpacing) * slot - 4, bufferY - 21, clipHeight + 7);
            g.drawRect(offsetX - 4, offsetY + (clipHeight + this.itemSpacing) * slot + 10, bufferY + 7, clipHeight - 21);
            g.setColor(10484729);
            g.drawRect(offsetX - 2, offsetY + (clipHeight + this.itemSpacing) * slot - 2, bufferY + 3, clipHeight + 3);
         } else {
            // An unselected slot gets only a single grey outline 2 px out.
            g.setColor(5591622);
            g.drawRect(offsetX - 2, offsetY + (clipHeight + this.itemSpacing) * slot - 2, bufferY + 3, clipHeight + 3);
         }

         // The fill and the two thin frames are drawn after the highlight. They lie inside the
         // outer outline and do not cover the corner marks.
         g.setColor(3025440);
         g.fillRect(offsetX, offsetY + (clipHeight + this.itemSpacing) * slot, bufferY, clipHeight);
         g.setColor(44455);
         g.drawRect(offsetX - 1, offsetY + (clipHeight + this.itemSpacing) * slot - 1, bufferY + 1, clipHeight + 1);
         g.setColor(5591622);
         g.drawRect(offsetX - 3, offsetY + (clipHeight + this.itemSpacing) * slot - 3, bufferY + 5, clipHeight + 5);
         // The first text line sits 5 px inside the slot's top-left corner. The second line
         // (below) sits 20 px lower.
         MainMIDlet.drawOutlinedString(g, game.slotTexts[slot][0], 16777215, 0, offsetX + 5, offsetY + slot * (this.itemSpacing + clipHeight) + 5, 0, 1);
         // A slot with state 0 shows its second line as outlined text; any other state draws it
         // through drawNumber, indented by 15 px more.
         if(game.slotStates[slot] == 0) {
            MainMIDlet.drawOutlinedString(g, game.slotTexts[slot][1], 16777215, 0, offsetX + 5, offsetY + slot * (this.itemSpacing + clipHeight) + 5 + 20, 0, 1);
         } else {
            this.drawNumber(g, game.slotTexts[slot][1], offsetX + 20, offsetY + slot * (this.itemSpacing + clipHeight) + 5 + 20);
         }
      }

   }

   /**
    * Draws a row of 72-px tabs for tabIcons, then the page for the current tabIndex in a clipped,
    * scrollable area. pages must have an entry at tabIndex.
    */
   public void paintHelpPages(Graphics g, TextLayout[] pages, int[] tabIcons) {
      this.paintPanel(g, 0, 0, width, height);
      this.itemSpacing = 2;
      bufferY = 72;
      // The shift binds more loosely than the subtractions, so the whole leftover width is halved
      // to centre the row. With width 320 and 3 tabs: (320 - 8 - 216 - 4) >> 1 = 46.
      offsetX = width - 8 - bufferY * tabIcons.length - this.itemSpacing * (tabIcons.length - 1) >> 1;
      offsetY = 24;

      for(int i = 0; i < tabIcons.length; ++i) {
         if(i == game.tabIndex) {
            // The tab at tabIndex is drawn with paintPlainTab and every other tab with
            // paintHighlightedTab. Each tab's icon is drawn 6 px below its top, at its horizontal
            // centre.
            this.paintPlainTab(g, offsetX + (this.itemSpacing + bufferY) * i, offsetY, bufferY, 25);
         } else {
            this.paintHighlightedTab(g, offsetX + (this.itemSpacing + bufferY) * i, offsetY, bufferY, 25);
         }

         game.softKeySprite.drawFrame(g, offsetX + (this.itemSpacing + bufferY) * i + bufferY / 2, offsetY + 6, tabIcons[i]);
      }

      // Here rowCount is the left margin (20) and bufferX the text width (width - 48). rowSpacing
      // is the text top (59) and scrollOffset the visible height (height - 89).
      rowCount = 20;
      bufferX = width - rowCount * 2 - 8;
      rowSpacing = offsetY + 35;
      scrollOffset = height - rowSpacing - 30;
      this.itemSpacing = 24;
      // When every line fits, the text is pinned to the top and the scroll bar thumb stays at its
      // top position, y 12.
      if(pages[game.tabIndex].lineCount * this.itemSpacing <= scrollOffset) {
         game.listScrollY = rowSpacing;
         game.scrollBarSprite.drawFrame(g, width, 12, 12);
      } else {
         // Otherwise scrollSpeed is added and the result clamped. The top bound is rowSpacing. The
         // bottom bound puts the last line at the bottom of the area: with a visible height of 151
         // and 10 lines of 24, the lowest value is 59 + 151 - 240 = -30.
         game.listScrollY += game.scrollSpeed;
         if(game.listScrollY < rowSpacing + scrollOffset - pages[game.tabIndex].lineCount * this.itemSpacing) {
            game.listScrollY = rowSpacing + scrollOffset - pages[game.tabIndex].lineCount * this.itemSpacing;
         } else if(game.listScrollY > rowSpacing) {
            game.listScrollY = rowSpacing;
         }

         // The thumb moves from y 12 to height - 43 in proportion to the distance scrolled. At -30
         // in the example above it has moved 89 of 89, which puts it at the bottom.
         game.scrollBarSprite.drawFrame(g, width, 12 + (height - 12 - 43) * (rowSpacing - game.listScrollY) / (pages[game.tabIndex].lineCount * this.itemSpacing - scrollOffset), 12);
      }

      // The clip is set to the text area so partly scrolled lines are cut at its edges.
      g.setClip(rowCount, rowSpacing, bufferX, scrollOffset);
      pages[game.tabIndex].drawWithinClip(g, rowCount, game.listScrollY, this.itemSpacing, rowSpacing, scrollOffset);
      game.softKeySprite.drawFrame(g, width - 10, height - 4, 0);
   }

   /**
    * Draws a 2-px progress bar filled to width * loadProgress / loadTotal. At 3 of 4 on a 320-wide
    * screen that is 240 px. loadTotal must not be 0.
    */
   public void paintLoadingScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      if(game.loadingImage == null) {
         g.setColor(8421504);
         g.fillRect(0, height / 2, width, 2);
         g.setColor(16711680);
         g.fillRect(0, height / 2, width * game.loadProgress / game.loadTotal, 2);
      } else {
         // When a loading image exists, the bar moves down to the image's bottom edge instead of
         // the screen centre.
         g.drawImage(game.loadingImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
         g.setColor(8421504);
         g.fillRect(0, height / 2 + game.loadingImage.getHeight() / 2, width, 2);
         g.setColor(16711680);
         g.fillRect(0, height / 2 + game.loadingImage.getHeight() / 2, width * game.loadProgress / game.loadTotal, 2);
      }

   }

   /**
    * Exactly one mode is drawn, checked in order: a non-zero flashCount, then showStory, then
    * showNotice, then the live map.
    */
   public void paintMap(Graphics g) {
      if(game.flashCount != 0) {
         g.drawImage(game.screenSnapshot, 0, 0, 0);
         // Above 2, even counts paint the snapshot white and odd counts leave it showing, which
         // makes it flash. At 1 or 2, a black band with a centred string is drawn. A negative
         // count shows only the snapshot.
         if(game.flashCount > 2) {
            if(game.flashCount % 2 == 0) {
               g.setColor(16777215);
               g.fillRect(0, 0, width, height);
            }
         } else if(game.flashCount > 0 && game.flashCount <= 2) {
            g.setColor(0);
            g.fillRect(0, height / 2 - 10, width, 20);
            g.setColor(16777215);
            g.drawString("载入中……", width >> 1, height / 2 - 9, Graphics.TOP | Graphics.HCENTER);
         }

      } else if(game.showStory) {
         g.setColor(0);
         g.fillRect(0, 0, width, height);
         // With plainBackground set, the story image is skipped and the black fill remains.
         if(!MainMIDlet.plainBackground) {
            g.drawImage(game.storyBackground, 0, 0, 0);
         }

         // The story text is clipped to the screen minus 40 px at the top and bottom. It is drawn
         // with 20-px lines from storyScrollY.
         g.setClip(0, 40, width, height - 80);
         game.storyText.drawWithinClip(g, game.textX, game.storyScrollY, 20, 40, height - 80);
         game.softKeySprite.drawFrame(g, width - 4, height - 4, 6);
      } else if(game.showNotice) {
         // The notice area is inset 15 px on each side. Its vertical extent comes from noticeTop
         // and noticeHeight.
         offsetX = 15;
         bufferY = width - offsetX * 2;
         g.setColor(0);
         g.fillRect(0, 0, width, height);
         if(!MainMIDlet.plainBackground) {
            g.drawImage(game.storyBackground, 0, 0, 0);
         }

         g.setClip(offsetX, game.noticeTop, bufferY, game.noticeHeight);
         //本文所在一页的行数少，垂直方向居中
         if(game.storyText.lineCount * lineHeight < game.noticeHeight) {
            // Example: noticeHeight 100 with 2 lines of 20 leaves 60 spare, so the text starts at
            // noticeTop + 30. That start also becomes the clip top passed to drawWithinClip.
            offsetY = (game.noticeHeight - game.storyText.lineCount * lineHeight) / 2 + game.noticeTop;
            game.storyText.drawWithinClip(g, game.textX, offsetY, lineHeight, offsetY, game.noticeHeight);
         } else {
            // Longer text is drawn from noticeScrollY with the full notice area as its window.
            game.storyText.drawWithinClip(g, game.textX, game.noticeScrollY, lineHeight, game.noticeTop, game.noticeHeight);
         }

         g.setColor(16777215);
         // A text label replaces softkey sprite frame 6 when noticeId is 152, or when
         // useTextSoftKeys is set and noticeId is 99.
         if(!MainMIDlet.useTextSoftKeys || game.noticeId != 99) {
            if(game.noticeId == 152) {
               g.drawString("确定", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
               game.softKeySprite.drawFrame(g, width - 4, height - 4, 6);
            }
         } else {
            g.drawString("确定", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
         }

      } else {
         // The black fill runs only when clearScreen is set. Otherwise the previous frame shows
         // wherever later layers leave gaps.
         if(game.clearScreen) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
         }

         if(game.skyImage != null) {
            // The sky is drawn twice, side by side, so that when skyOffsetX is negative the second
            // copy fills the gap to the right of the first.
            g.drawImage(game.skyImage, game.skyOffsetX, 0, 0);
            g.drawImage(game.skyImage, game.skyOffsetX + game.skyImage.getWidth(), 0, 0);
         }

         int i;
         // Actors are visited through actorOrder, which sets their stacking order. The behindMap
         // ones are drawn before the map so the map layer covers them. Every actor position is
         // moved to the screen by adding map.screenX and screenY.
         for(i = 0; i < game.actorCount; ++i) {
            if(game.actors[game.actorOrder[i]].behindMap) {
               game.actors[game.actorOrder[i]].draw(g, game.actors[game.actorOrder[i]].posX + game.map.screenX, game.actors[game.actorOrder[i]].posY + game.map.screenY);
            }
         }

         game.map.draw(g);

         for(i = 0; i < game.actorCount; ++i) {
            // Each actor's draw has its own try, so an exception is printed with its index and the
            // remaining actors still draw.
            try {
               if(!game.actors[game.actorOrder[i]].behindMap) {
                  game.actors[game.actorOrder[i]].draw(g, game.actors[game.actorOrder[i]].posX + game.map.screenX, game.actors[game.actorOrder[i]].posY + game.map.screenY);
               }
            } catch (Exception ex) {
               System.out.println("i:" + i + "--" + ex.toString());
            }
         }

         for(i = 0; i < game.actorCount; ++i) {
            // Aim overlays for kind 4 actors are drawn after all actors, so they lie above every
            // one of them.
            if(game.actors[game.actorOrder[i]].kind == 4) {
               game.actors[game.actorOrder[i]].drawAim(g, game.actors[game.actorOrder[i]].posX + game.map.screenX, game.actors[game.actorOrder[i]].posY + game.map.screenY, 1);
            }
         }

         // The effect layer goes above the actors.
         game.effectLayer.draw(g);
         // While askLaunch is set, the UI sprite is left out. The prompt and its two softkeys
         // (frames 9 and 10) are drawn below instead.
         if(!game.askLaunch) {
            game.uiSprite.drawCurrent(g, 0, height);
         }

         // The location name is anchored top-right, 5 px in from the corner. locationIndex must be
         // valid for GameTextTable.locationNames.
         MainMIDlet.drawOutlinedString(g, GameTextTable.locationNames[game.locationIndex], 16777215, 0, width - 5, 5, Graphics.TOP | Graphics.RIGHT, 1);
         if(game.askLaunch) {
            g.setColor(16777215);
            MainMIDlet.drawOutlinedString(g, "是否启动飞船？", 16777215, 0, width >> 1, height - 2, Graphics.BOTTOM | Graphics.HCENTER, 1);
            game.softKeySprite.drawFrame(g, 1, height - 1, 9);
            game.softKeySprite.drawFrame(g, width - 1, height - 1, 10);
         }

      }
   }

   public void paintLaunch(Graphics g) {
      // Layer i is tiled stripeLayout[2][i] times. Layers are drawn in index order, so later
      // layers cover earlier ones.
      for(int i = 0; i < 6; ++i) {
         // stripeLayout is indexed [field][layer]: row 0 is start x, row 2 is repeat count and row
         // 3 is y. Tiles repeat horizontally by the image width, anchored bottom-left (36).
         for(int j = 0; j < game.stripeLayout[2][i]; ++j) {
            // The anchor value 36 combines BOTTOM (32) and LEFT (4), so stripeLayout[3][i] is the
            // bottom edge of each tile.
            g.drawImage(game.stripeImages[i], game.stripeLayout[0][i] + j * game.stripeImages[i].getWidth(), game.stripeLayout[3][i], Graphics.BOTTOM | Graphics.LEFT);
            // The player is drawn after each tile of layer 4, 30 px above the bottom centre, so
            // layer 5 is painted over the player.
            if(i == 4) {
               game.player.draw(g, width >> 1, height - 30);
            }
         }
      }

   }

   /**
    * Draws the star map image inside a view rectangle that can be smaller than the screen while
    * zooming, then a hint line and each planet's sprite or crosshair.
    */
   public void paintStarMap(Graphics g) {
      if(game.zoomingIn || game.zoomingOut) {
         // During a zoom, the saved snapshot fills the screen around the shrinking or growing
         // view.
         g.drawImage(game.screenSnapshot, 0, 0, 0);
      }

      // The map image is shifted with the view centre and the shake offsets, so it moves with the
      // view.
      offsetX = game.viewCenterX - width / 2 + game.shakeX;
      offsetY = game.viewCenterY - height / 2 + game.shakeY;
      int key;
      // When the view is smaller than the screen, the clip is reset and a white rounded frame 3 px
      // wider on each side is drawn behind it.
      if(game.viewWidth != width || game.viewHeight != height) {
         g.setClip(0, 0, width, height);
         g.setColor(16777215);
         g.fillRoundRect(game.viewCenterX - game.viewWidth / 2 - 3 + game.shakeX, game.viewCenterY - game.viewHeight / 2 - 3 + game.shakeY, game.viewWidth + 6, game.viewHeight + 6, 10, 10);
      }

      this.setClipRect(g, game.viewCenterX - game.viewWidth / 2 + game.shakeX, game.viewCenterY - game.viewHeight / 2 + game.shakeY, game.viewWidth, game.viewHeight);
      g.drawImage(game.starMapImage, offsetX, offsetY, 0);
      if(game.message == "" && !game.zoomingIn && !game.zoomingOut) {
         key = -1;

         // Finds the first planet whose state is between 1 and 9 and whose locked flag is 0, and
         // takes its key number. key stays -1 when none matches.
         for(int i = 0; i < game.planets[0].length; ++i) {
            if(game.planets[2][i] > 0 && game.planets[2][i] < 10 && game.planets[3][i] == 0) {
               key = game.planets[4][i];
               break;
            }
         }

         g.setColor(16777215);
         if(key == -1) {
            g.drawString("注意正在搜索的星球", width >> 1, 22, Graphics.TOP | Graphics.HCENTER);
         } else if(game.tickCount % 10 < 8) {
            g.drawString("按[ " + key + " ]键锁定的星球", width >> 1, 22, Graphics.TOP | Graphics.HCENTER);
         }
      }

      // game.clip* holds the view rectangle while the planets are drawn and is reset to the full
      // screen at the end. Drawing that reads it after this method is therefore not clipped to the
      // view.
      game.clipX = game.viewCenterX - game.viewWidth / 2 + game.shakeX;
      // The view rectangle is copied into game.clip* so that setClipRect calls during the debug
      // strip can restore the view clip.
      game.clipY = game.viewCenterY - game.viewHeight / 2 + game.shakeY;
      game.clipWidth = game.viewWidth;
      game.clipHeight = game.viewHeight;
      int i;
      // In debug mode, frames 10 to 19 of planetSprites[0] are drawn along the bottom, 20 px
      // apart, each with a red rounded box around it.
      if(MainMIDlet.debugMode) {
         g.setColor(16711680);

         for(key = 0; key < 10; ++key) {
            game.planetSprites[0].drawFrame(g, 20 + key * 20, height - 24, 10 + key);
            this.setClipRect(g, game.clipX, game.clipY, game.clipWidth, game.clipHeight);
            g.drawRoundRect(20 + key * 20, height - 24, 20, 20, 10, 10);
         }
      }

      // Green is set once here and is used by the crosshair lines below.
      g.setColor(65280);

      for(i = 0; i < game.planets[0].length; ++i) {
         // States of 40 and above draw nothing, states below 10 draw a sprite, and states from 10
         // to 39 draw a crosshair.
         if(game.planets[2][i] < 40) {
            if(game.planets[2][i] < 10) {
               // The frame is the key number + 10, plus 10 more when the planet is locked. Key 3
               // unlocked gives frame 13, locked gives 23. The frame is drawn 9 px left of and 10
               // px above the planet.
               game.planetSprites[i].drawFrame(g, game.planets[0][i] - 9, game.planets[1][i] - 10, game.planets[4][i] + 10 + game.planets[3][i] * 10);
               // A planet's current animation is added over its frame only while it is unlocked.
               if(game.planets[3][i] == 0) {
                  game.planetSprites[i].drawCurrent(g, game.planets[0][i], game.planets[1][i]);
               }
            } else {
               // The crosshair moves from the line start (state 40) to the planet (state 10).
               // Start x 241, planet x 75 and state 25 give 241 + (-166 * 15) / 30 = 158. The
               // vertical line runs from y 62 down to the bottom, and the horizontal line spans
               // the full width.
               g.drawLine(game.planets[5][i] + (game.planets[0][i] - game.planets[5][i]) * (40 - game.planets[2][i]) / 30, 62, game.planets[5][i] + (game.planets[0][i] - game.planets[5][i]) * (40 - game.planets[2][i]) / 30, height);
               g.drawLine(0, game.planets[6][i] + (game.planets[1][i] - game.planets[6][i]) * (40 - game.planets[2][i]) / 30, width, game.planets[6][i] + (game.planets[1][i] - game.planets[6][i]) * (40 - game.planets[2][i]) / 30);
            }
         }
      }

      // The clip fields are reset to the full screen once the planets are drawn.
      game.clipX = 0;
      game.clipY = 0;
      game.clipWidth = width;
      game.clipHeight = height;
   }

   /**
    * Uses the same zoomed view frame as the star map, then draws the keyboard, the typed letters
    * and a blinking key highlight.
    */
   public void paintPassword(Graphics g) {
      if(game.zoomingIn || game.zoomingOut) {
         g.drawImage(game.screenSnapshot, 0, 0, 0);
      }

      offsetX = game.viewCenterX - width / 2;
      offsetY = game.viewCenterY - height / 2;
      int i;
      if(game.viewWidth != width || game.viewHeight != height) {
         g.setClip(0, 0, width, height);
         g.setColor(16777215);
         g.fillRoundRect(game.viewCenterX - game.viewWidth / 2 - 3 + game.shakeX, game.viewCenterY - game.viewHeight / 2 - 3 + game.shakeY, game.viewWidth + 6, game.viewHeight + 6, 10, 10);
      }

      this.setClipRect(g, game.viewCenterX - game.viewWidth / 2 + game.shakeX, game.viewCenterY - game.viewHeight / 2 + game.shakeY, game.viewWidth, game.viewHeight);
      // The full-screen fill is limited by the view clip set just before it, so only the view area
      // turns dark.
      g.setColor(1970178);
      g.fillRect(0, 0, width, height);
      g.setColor(16777215);
      g.drawString("提示", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
      game.clipX = game.viewCenterX - game.viewWidth / 2 + game.shakeX;
      game.clipY = game.viewCenterY - game.viewHeight / 2 + game.shakeY;
      game.clipWidth = game.viewWidth;
      game.clipHeight = game.viewHeight;
      game.keyboardSprite.drawFrame(g, width >> 1, 130, 1);
      game.keyboardSprite.drawFrame(g, width >> 1, height - 13, 0);
      // Letters and the key highlight appear while no message is set or input is active, but never
      // while zooming out.
      if((game.message == "" || game.inputActive) && !game.zoomingOut) {
         this.itemSpacing = 26;

         // The loop runs one step past inputLength so that position can show the blinking cursor.
         // The bound on inputChars.length stops it when the buffer is full. Letters are frames
         // numbered by character code minus 65, 26 px apart from x 200: code 67 gives frame 2.
         for(i = 0; i <= game.inputLength && i < game.inputChars.length; ++i) {
            // Typed letters always show, the cursor position shows on 2 of every 4 ticks, and
            // character code 49 is never drawn.
            if((i < game.inputLength || game.tickCount % 4 < 2) && game.inputChars[i] != 49) {
               game.letterSprite.drawFrame(g, 200 + i * this.itemSpacing, 93, game.inputChars[i] - 65);
            }
         }

         // The selected key blinks on 4 of every 8 ticks. The key whose code is 49 uses frame 3
         // and every other key uses frame 2.
         if(game.tickCount % 8 < 4) {
            if(game.keyLayout[game.keyRow][2][game.keyColumn] == 49) {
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
    * Draws the map as a backdrop, then the menu panel for pageIndex 0 to 3, then the UI sprite on
    * top.
    */
   public void paintGameMenu(Graphics g) {
      int i;
      int j;
      this.paintMap(g);
      // The panel is drawn only while uiSprite.sequenceIndex is below the number of page frames.
      if(game.uiSprite.sequenceIndex < game.helpPageFrames.length) {
         // clipHeight is 270 while the panel draws and is set back to the screen height at the end
         // of the method.
         game.clipHeight = 270;
         // The panel contents are clipped to x 19 through 303, from 12 px below panelY down to 33
         // px above the bottom.
         this.setClipRect(g, 19, 12 + game.panelY, 284, height - (12 + game.panelY) - 33);
         if(game.panelImage == null) {
            g.setColor(0);
            g.fillRect(0, game.panelY, width, height);
         } else {
            g.drawImage(game.panelImage, 0, game.panelY, 0);
         }

         // Each page first draws its own dark backing rectangles. Portraits are clipped to a
         // square and the clip is then widened to the full screen again.
         if(game.pageIndex == 0) {
            g.setColor(3351074);
            g.fillRect(30, game.panelY + 20, 55, 55);
            this.setClipRect(g, 30, game.panelY + 20, 55, 55);
            g.drawImage(game.portrait, 58, game.panelY + 9, Graphics.TOP | Graphics.HCENTER);
            this.setClipRect(g, 0, 0, width, height);
            g.fillRect(160, game.panelY + 101, 97, 82);
            g.fillRect(90, game.panelY + 22, 185, 24);
            game.nameLabel.drawCurrent(g, 90, game.panelY + 26);
         } else if(game.pageIndex == 1) {
            g.setColor(3351074);
            g.fillRect(18, game.panelY + 13, 285, 50);
            this.setClipRect(g, 18, game.panelY + 13, 50, 50);
            g.drawImage(game.portrait, 43, game.panelY + 18 + 20, Graphics.HCENTER | Graphics.VCENTER);
            this.setClipRect(g, 0, 0, width, height);
            g.fillRect(18, game.panelY + 70, 280, 137);
            game.uiSprite.drawFrame(g, game.infoIconX, game.panelY + 14, 40);
         } else if(game.pageIndex == 2) {
            g.setColor(3088162);
            g.fillRect(94, game.panelY + 38, 34, 133);
            g.fillRect(185, game.panelY + 43, 111, 130);
         }

         // The page title frame is chosen by helpPageFrames[pageIndex], so pageIndex must be
         // within that array.
         game.uiSprite.drawFrame(g, width >> 1, game.panelY + 203, game.helpPageFrames[game.pageIndex]);
         if(game.pageIndex == 0) {
            game.uiSprite.drawFrame(g, 136, game.panelY + 69, 41);
            this.drawText(g, "" + game.player.level, 140, game.panelY + 69, 7);
            this.drawText(g, game.player.hp + "/" + game.player.maxHp, 115, game.panelY + 53, 2);
            this.drawText(g, game.player.mp + "/" + game.player.maxMp, 216, game.panelY + 53, 3);
            // The experience bar is revealed from the left of its image, within a clip that ends
            // at x 228. With exp 30 of 60 the width is 24 and the clip starts at 204.
            // expToNextLevel must not be 0.
            this.setClipRect(g, 228 - 48 * game.player.exp / game.player.expToNextLevel, game.panelY + 75, 48 * game.player.exp / game.player.expToNextLevel, 9);
            g.drawImage(game.expBarImage, 180, game.panelY + 75, 0);
            // The remaining-experience text is centred on x 203 at an assumed 7 px per character.
            // For "120" it starts at 203 - 10 = 193.
            String remaining = "" + (game.player.expToNextLevel - game.player.exp);
            this.drawText(g, remaining, 203 - remaining.length() * 7 / 2, game.panelY + 75, 1);
            this.itemSpacing = 29;
            if(game.inventory != null) {
               // Shows at most 3 items from inventoryScroll. The arrows above and below appear only
               // when there are hidden items in that direction.
               for(j = game.inventoryScroll; j < game.inventoryScroll + 3 && j < game.inventory[0].length; ++j) {
                  // Each row shows the icon for the item id in inventory[0][j], 29 px below the
                  // previous row.
                  this.drawItemIcon(g, 113, game.panelY + 99 + (j - game.inventoryScroll) * this.itemSpacing, game.inventory[0][j]);
               }

               // The cursor, frame 93, is drawn at row inventoryIndex - inventoryScroll, so it
               // lands on a listed item only while the index is within the three rows shown.
               game.uiSprite.drawFrame(g, 113, game.panelY + 99 + (game.inventoryIndex - game.inventoryScroll) * this.itemSpacing, 93);
               if(game.inventoryScroll != 0) {
                  game.uiSprite.drawFrame(g, 123, game.panelY + 99 - 6, 96);
               }

               if(game.inventoryScroll + 3 < game.inventory[0].length) {
                  // The down arrow sits 26 px below the third row's top.
                  game.uiSprite.drawFrame(g, 123, game.panelY + 99 + 26 + (3 - 1) * this.itemSpacing, 97);
               }

               // If the description fits in 86 px with 4 px to spare, it is pinned 2 px below the
               // top. Otherwise it moves up 2 px per call and restarts at the bottom once its last
               // line has passed the top, which makes it loop like a ticker. With 5 lines of 20 px
               // it scrolls, because 104 is more than 86.
               this.itemSpacing = lineHeight;
               offsetY = game.panelY + 100;
               clipHeight = 86;
               if(game.descriptionText.lineCount * this.itemSpacing + 4 <= clipHeight) {
                  game.descriptionScrollY = offsetY + 2;
               } else {
                  game.descriptionScrollY -= 2;
                  if(game.descriptionScrollY < offsetY - game.descriptionText.lineCount * this.itemSpacing) {
                     game.descriptionScrollY = offsetY + clipHeight;
                  } else if(game.descriptionScrollY > offsetY + clipHeight) {
                     // A start below the area's bottom is pulled back to the bottom edge.
                     game.descriptionScrollY = offsetY + clipHeight;
                  }
               }

               // The clip is inset 2 px at the top and bottom of the 86-px area.
               this.setClipRect(g, 0, offsetY + 2, width, clipHeight - 4);
               game.descriptionText.drawWithinClip(g, 162, game.descriptionScrollY, this.itemSpacing, offsetY, clipHeight);
            }
         } else if(game.pageIndex == 1) {
            if(game.questLog != null) {
               this.setClipRect(g, 0, 0, width, height);
               // The quest log is drawn from x 25 and panelY + 80 with 26-px lines, without a
               // clip.
               game.questLog.drawLines(g, 25, game.panelY + 80, 26, 0);
            }
         } else if(game.pageIndex == 2) {
            this.setClipRect(g, 0, 0, width, height);
            g.setColor(16711680);

            // Starts at node 1. Node i is linked to node j - 1 for every j from 1 to 11 where
            // upgradeTable[i][0][j] is non-zero.
            for(i = 1; i < game.upgradeLevels[0].length; ++i) {
               // Links are drawn only from nodes whose level in upgradeLevels[1] is non-zero.
               if(game.upgradeLevels[1][i] != 0) {
                  for(j = 1; j < 12; ++j) {
                     if(game.upgradeTable[i][0][j] != 0) {
                        g.drawLine(game.nodeLayout[i][0], game.panelY + game.nodeLayout[i][1], game.nodeLayout[j - 1][0], game.panelY + game.nodeLayout[j - 1][1]);
                     }
                  }
               }
            }

            // Each node's frame is its base offset + 98, plus 1 while the cursor blinks on it,
            // plus 4 at level 1 or 8 at level 2. For node 6 (offset 2) at level 1 with the cursor
            // showing: 2 + 1 + 4 + 98 = 105.
            for(i = 0; i < game.upgradeLevels[0].length; ++i) {
               j = 0;
               if(i == game.equipCursor && game.tickCount % 4 < 2) {
                  j = 1;
               }

               if(game.upgradeLevels[1][i] == 1) {
                  j += 4;
               } else if(game.upgradeLevels[1][i] == 2) {
                  j += 8;
               }

               game.uiSprite.drawFrame(g, game.nodeLayout[i][0], game.panelY + game.nodeLayout[i][1], game.nodeLayout[i][2] + j + 98);
            }

            this.drawText(g, "" + game.skillPoints[0], 154, game.panelY + 20, 0);
            // A slot value of 0 means nothing is equipped. Otherwise the value minus 1 indexes
            // upgradeTable, and column 17 is added to the base stat.
            if(game.upgradeLevels[0][2] == 0) {
               this.drawText(g, "" + game.baseAttack, 100, game.panelY + 123, 6);
            } else {
               this.drawText(g, "" + (game.baseAttack + game.upgradeTable[2][game.upgradeLevels[0][2] - 1][17]), 100, game.panelY + 123, 6);
            }

            if(game.upgradeLevels[0][3] == 0) {
               this.drawText(g, "" + game.baseDefense, 100, game.panelY + 155, 6);
            } else {
               this.drawText(g, "" + (game.baseDefense + game.upgradeTable[3][game.upgradeLevels[0][3] - 1][17]), 100, game.panelY + 155, 6);
            }

            if(game.upgradeLevels[0][4] == 0) {
               this.drawText(g, "" + game.hitRate, 100, game.panelY + 59, 6);
            } else {
               this.drawText(g, "" + (game.hitRate + game.upgradeTable[4][game.upgradeLevels[0][4] - 1][17]), 100, game.panelY + 59, 6);
            }

            if(game.upgradeLevels[0][5] == 0) {
               this.drawText(g, "" + game.dodgeRate, 100, game.panelY + 93, 6);
            } else {
               this.drawText(g, "" + (game.dodgeRate + game.upgradeTable[5][game.upgradeLevels[0][5] - 1][17]), 100, game.panelY + 93, 6);
            }

            // Up to visibleSlots of the 12 entries are listed, 47 px apart, starting at
            // equipScroll. The constructor sets visibleSlots to 3.
            this.itemSpacing = 47;

            for(i = game.equipScroll; i < game.equipScroll + game.visibleSlots && i < 12; ++i) {
               this.drawIconButton(g, 140, game.panelY + 47 + (i - game.equipScroll) * this.itemSpacing, i);
            }

            // The cursor is drawn at row equipCursor - equipScroll, 1 px right of and below each
            // button.
            game.uiSprite.drawFrame(g, 141, game.panelY + 48 + (game.equipCursor - game.equipScroll) * this.itemSpacing, 93);
            if(game.equipScroll != 0) {
               game.uiSprite.drawFrame(g, 151, game.panelY + 47 - 8, 96);
            }

            if(game.equipScroll + game.visibleSlots < 12) {
               game.uiSprite.drawFrame(g, 151, game.panelY + 47 + 26 + (game.visibleSlots - 1) * this.itemSpacing, 97);
            }

            // Uses the same ticker logic as page 0, over a 105-px area from panelY + 39. It shares
            // the descriptionScrollY field with page 0 and the battle menu.
            this.itemSpacing = lineHeight;
            offsetY = game.panelY + 39;
            clipHeight = 105;
            if(game.equipText.lineCount * this.itemSpacing + 4 <= clipHeight) {
               game.descriptionScrollY = offsetY + 2;
            } else {
               game.descriptionScrollY -= 2;
               if(game.descriptionScrollY < offsetY - game.equipText.lineCount * this.itemSpacing) {
                  game.descriptionScrollY = offsetY + clipHeight;
               } else if(game.descriptionScrollY > offsetY + clipHeight) {
                  game.descriptionScrollY = offsetY + clipHeight;
               }
            }

            this.setClipRect(g, 0, offsetY + 2, width, clipHeight - 4);
            game.equipText.drawWithinClip(g, 182, game.descriptionScrollY, this.itemSpacing, offsetY, clipHeight);
         } else if(game.pageIndex == 3) {
            // musicVolume 0 selects the first row of optionFrames; any other value selects the
            // second. Unselected entries use the frame 6 further on.
            j = 1;
            // Each option is 32 px below the last. The marker, frame 39, is drawn 8 px below the
            // selected option.
            if(game.musicVolume == 0) {
               j = 0;
            }

            for(i = 0; i < game.optionFrames[0].length; ++i) {
               if(i == game.optionIndex) {
                  game.uiSprite.drawFrame(g, 161, game.panelY + 24 + i * 32, game.optionFrames[j][i]);
               } else {
                  game.uiSprite.drawFrame(g, 161, game.panelY + 24 + i * 32, game.optionFrames[j][i] + 6);
               }
            }

            game.uiSprite.drawFrame(g, 161, game.panelY + 32 + game.optionIndex * 32, 39);
         }
      }

      // The UI sprite is drawn last and with the full clip height, so it appears whether or not
      // the panel was drawn.
      game.clipHeight = height;
      game.uiSprite.drawCurrent(g, 0, height);
   }

   public void paintTalk(Graphics g) {
      // Only the MAP and LAUNCH states get a backdrop. From any other previous state, the dialog
      // is drawn over whatever the screen already shows.
      if(game.previousState == GameContext.MAP) {
         this.paintMap(g);
      } else if(game.previousState == GameContext.LAUNCH) {
         this.paintLaunch(g);
      }

      this.itemSpacing = game.dialogLineHeight;
      clipHeight = game.dialogHeight;
      // The dialog box is dialogHeight tall and sits on the bottom edge. Three 1-px lines in
      // different colours form its top border.
      offsetY = height - clipHeight;
      g.setColor(10919883);
      g.drawLine(0, offsetY - 3, width, offsetY - 3);
      g.setColor(14670836);
      g.drawLine(0, offsetY - 2, width, offsetY - 2);
      g.setColor(7037567);
      g.drawLine(0, offsetY - 1, width, offsetY - 1);
      // The head image is reloaded only when the speaker changes, from the path "head/head_" plus
      // the speaker id.
      if(game.speakerId != game.dialogSpeakers[game.dialogIndex]) {
         game.speakerId = game.dialogSpeakers[game.dialogIndex];
         game.speakerImage = MainMIDlet.loadImage("head/head_" + game.speakerId);
      }

      // For the first three steps only the opening animation shows. Its frames are tiled every
      // quarter width (0, 80, 160 and 240 on a 320-wide screen), and the step is wrapped by the
      // frame count.
      if(game.dialogOpenStep < 3) {
         g.setClip(0, offsetY, width, clipHeight);

         for(int j = 0; j < width; j += width >> 2) {
            g.drawImage(game.dialogOpenFrames[game.dialogOpenStep % game.dialogOpenFrames.length], j, offsetY, 0);
         }
      } else {
         // Speakers 0, 4, 9 and 12 are drawn at the left edge and all others at the right, each
         // standing on the border.
         if(game.dialogSpeakers[game.dialogIndex] != 0 && game.dialogSpeakers[game.dialogIndex] != 4 && game.dialogSpeakers[game.dialogIndex] != 9 && game.dialogSpeakers[game.dialogIndex] != 12) {
            g.drawImage(game.speakerImage, width, offsetY - 3, Graphics.BOTTOM | Graphics.RIGHT);
         } else {
            g.drawImage(game.speakerImage, 0, offsetY - 3, Graphics.BOTTOM | Graphics.LEFT);
         }

         // On Nokia devices the box is drawn with DirectGraphics.drawPixels in format 4444 with
         // alpha processing. Elsewhere the int ARGB array is drawn with drawRGB. Both paths cover
         // the full width and dialogHeight.
         if(MainMIDlet.isNokia) {
            GameContext.directGraphics = DirectUtils.getDirectGraphics(g);
            GameContext.directGraphics.drawPixels(GameContext.dialogPixels, true, 0, width, 0, offsetY, width, game.dialogHeight, 0, 4444);
         } else {
            g.drawRGB(game.dialogRgb, 0, width, 0, offsetY, width, game.dialogHeight, true);
         }

         // The text is clipped 4 px inside the box at the top and bottom and shifted by
         // dialogScrollY.
         g.setClip(0, offsetY, width, clipHeight);
         game.dialogTexts[game.dialogIndex].drawWithinClip(g, 5, offsetY + 4 + game.dialogScrollY, this.itemSpacing, offsetY + 4, clipHeight - 8);
      }

   }

   public void paintBattle(Graphics g) {
      g.drawImage(game.battleBackground, 0, 0, 0);

      int i;
      for(i = 0; i < game.drawOrder.length; ++i) {
         // Sprites draw in drawOrder. Indices below fighterCount are units and get their extra
         // overlays; slot fighterCount + 1 holds the target marker.
         if(game.battleSprites[game.drawOrder[i]] != null) {
            // A sprite slot may be null and is then skipped, along with its overlays.
            game.battleSprites[game.drawOrder[i]].draw(g);
            if(game.drawOrder[i] < game.fighterCount) {
               // During battle phase 1, the marker sprite in slot fighterCount + 1 is drawn on
               // every living unit whose kind differs from the current fighter's. It is placed at
               // the unit's anchor plus the marker's own offset.
               if(game.battlePhase == 1 && game.fighters[game.drawOrder[i]].hp > 0 && game.fighters[game.drawOrder[i]].kind != game.currentFighter.kind && game.battleSprites[game.fighterCount + 1] != null) {
                  game.battleSprites[game.fighterCount + 1].drawCurrent(g, game.fighters[game.drawOrder[i]].animation.anchorX + game.battleSprites[game.fighterCount + 1].offsetX, game.fighters[game.drawOrder[i]].animation.anchorY + game.battleSprites[game.fighterCount + 1].offsetY);
               }

               if(game.fighters[game.drawOrder[i]].popupTimer != 0) {
                  game.fighters[game.drawOrder[i]].drawDamage(g);
               }

               if(game.fighters[game.drawOrder[i]].defenseUp != 0) {
                  // The two status labels are stacked above the unit's home point, at 20 and 45 px
                  // above its height.
                  MainMIDlet.drawOutlinedString(g, "加防", 255, 255, game.fighters[game.drawOrder[i]].animation.homeX, game.fighters[game.drawOrder[i]].animation.homeY - game.fighters[game.drawOrder[i]].height - 20, Graphics.TOP | Graphics.HCENTER, 2);
               }

               if(game.fighters[game.drawOrder[i]].haste != 0) {
                  MainMIDlet.drawOutlinedString(g, "加速", '\uff00', '\uff00', game.fighters[game.drawOrder[i]].animation.homeX, game.fighters[game.drawOrder[i]].animation.homeY - game.fighters[game.drawOrder[i]].height - 45, Graphics.TOP | Graphics.HCENTER, 2);
               }
            }

            // Target indices count from allyCount, so targetIndex 0 is the first unit after the
            // party.
            if(game.selectingTarget && i == game.targetIndex + game.allyCount) {
               // The target arrow, frame 15, sits 2 px above the unit's height and bounces 2 px on
               // alternate ticks.
               game.battleUi.drawFrame(g, game.fighters[game.targetIndex + game.allyCount].animation.anchorX, game.fighters[game.targetIndex + game.allyCount].animation.anchorY - game.fighters[game.targetIndex + game.allyCount].height - 2 + game.tickCount % 2 * 2, 15);
            }
         }
      }

      game.battleBanner.drawCurrent(g, width >> 1, 30);

      for(i = 0; i < game.statusOrder.length; ++i) {
         // Status panels are drawn in statusOrder after all battle sprites, so they cover them.
         game.fighters[game.statusOrder[i]].drawCharacter(g);
      }

      game.battleUi.drawCurrent(g, width >> 1, height);
      this.itemSpacing = 55;
      bufferY = 55;

      for(i = 0; i < game.allyCount; ++i) {
         // Each portrait is clipped to its own 55 px cell.
         g.setClip(3 + bufferY * i, height - 58, 55, 54);
         // Ally i's portrait is clipped to the 55-px cell starting at x 3 + 55 * i and centred in
         // it. For ally 1 the cell spans x 58 to 113 and the centre is 85.
         g.drawImage(game.portrait, 3 + bufferY / 2 + bufferY * i, height - 58, Graphics.TOP | Graphics.HCENTER);
         g.setClip(0, 0, width, height);
      }

      // The skill or item menu is a 174-by-150 box in the colour 3025440, with rows 20 px apart
      // starting 200 px above the bottom.
      if(game.choosingSkill || game.choosingItem) {
         g.setColor(3025440);
         g.fillRect(width / 2 - 87, height - 202, 174, 150);
         this.itemSpacing = 20;
         game.battleUi.drawFrame(g, width >> 1, height - 44, 11);
         int row;
         if(game.choosingSkill) {
            // Shows up to visibleMenuRows entries starting at menuScroll. Skill names are read
            // from index + 1, so entry 0 of each class row is not listed.
            for(row = game.menuScroll; row < game.menuScroll + game.visibleMenuRows && row < game.currentFighter.skillCount; ++row) {
               if(row == game.skillCursor) {
                  g.setColor(16711680);
               } else {
                  g.setColor(16777215);
               }

               // The selected row is drawn red and the others white. shape selects the row of
               // skillNames.
               g.drawString(GameTextTable.skillNames[game.currentFighter.shape][row + 1], width >> 1, height - 200 + (row - game.menuScroll) * this.itemSpacing, Graphics.TOP | Graphics.HCENTER);
            }

            // The pointer, frame 16, sits at the right end of the selected name, half its width
            // right of centre, and bounces 2 px on alternate ticks. It uses the same index + 1
            // offset as the list.
            game.battleUi.drawFrame(g, (width >> 1) + font.stringWidth(GameTextTable.skillNames[game.currentFighter.shape][game.skillCursor + 1]) / 2 + game.tickCount % 2 * 2, height - 200 + (game.skillCursor - game.menuScroll) * this.itemSpacing + 4, 16);
         }

         if(game.choosingItem) {
            for(row = game.menuScroll; row < game.visibleMenuRows + game.menuScroll && row < game.battleItems[0].length; ++row) {
               if(row == game.battleItemCursor) {
                  g.setColor(16711680);
               } else {
                  g.setColor(16777215);
               }

               // Each row shows the name for the item id stored in battleItems[0][row].
               g.drawString(game.itemNames[game.battleItems[0][row]], width >> 1, height - 200 + (row - game.menuScroll) * this.itemSpacing, Graphics.TOP | Graphics.HCENTER);
            }

            game.battleUi.drawFrame(g, (width >> 1) + font.stringWidth(game.itemNames[game.battleItems[0][game.battleItemCursor]]) / 2 + game.tickCount % 2 * 2, height - 200 + (game.battleItemCursor - game.menuScroll) * this.itemSpacing + 4, 16);
         }

         // The same ticker logic as the game menu, over a 57-px area from y 128 with text starting
         // at x 77.
         this.itemSpacing = lineHeight;
         offsetY = 128;
         clipHeight = 57;
         if(game.descriptionText.lineCount * this.itemSpacing + 4 <= clipHeight) {
            game.descriptionScrollY = offsetY + 2;
         } else {
            game.descriptionScrollY -= 2;
            if(game.descriptionScrollY < offsetY - game.descriptionText.lineCount * this.itemSpacing) {
               game.descriptionScrollY = offsetY + clipHeight;
            } else if(game.descriptionScrollY > offsetY + clipHeight) {
               game.descriptionScrollY = offsetY + clipHeight;
            }
         }

         this.setClipRect(g, 0, offsetY + 2, width, clipHeight - 4);
         game.descriptionText.drawWithinClip(g, 77, game.descriptionScrollY, this.itemSpacing, offsetY, clipHeight);
      }

      if(game.choosingSkill || game.choosingItem || game.selectingTarget) {
         game.softKeySprite.drawFrame(g, width - 10, height - 4, 0);
      }

      // HP and MP bars show up to 45 px, in proportion to current over maximum. maxHp and maxPower
      // must not be 0.
      g.setClip(91, 194, 45 * game.playerFighter.hp / game.playerFighter.maxHp, 17);
      // Each clip shows only the left part of gaugeImage. Power 20 of 60 shows 15 of the 45 px.
      g.drawImage(game.gaugeImage, 91, 177, 0);
      g.setClip(138, 194, 45 * game.playerFighter.power / game.playerFighter.maxPower, 17);
      g.drawImage(game.gaugeImage, 138, 194, 0);
   }

   /**
    * The fail image is centred on black, with softkey frame 1 at the bottom left.
    */
   public void paintFailed(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      g.drawImage(game.failImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
      game.softKeySprite.drawFrame(g, 4, height - 4, 1);
   }

   /**
    * Only a black screen and softkey frame 1 are drawn.
    */
   public void paintShop(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      game.softKeySprite.drawFrame(g, 4, height - 4, 1);
   }

   public void paintMosaic(Graphics g) {
      // draws the image as a grid of small tiles taken from the tile map
      int tileSize = 2;
      // columns is how many 2-px tiles fit across one row of the source image.
      int columns = game.mosaicImage.getWidth() / tileSize;

      // Cells are visited from the last row and column back to the first. A cell value of 0 draws
      // nothing. A value v draws source tile v - 1, counted row by row, clipped to that cell. With
      // columns 20, v 23 takes source column 2, row 1, and the image is shifted 4 px left and 2 px
      // up.
      for(int row = game.mosaicTiles.length - 1; row >= 0; --row) {
         for(int col = game.mosaicTiles[0].length - 1; col >= 0; --col) {
            if(game.mosaicTiles[row][col] != 0) {
               g.setClip(game.mosaicX + col * tileSize, game.mosaicY + row * tileSize, tileSize, tileSize);
               g.drawImage(game.mosaicImage, game.mosaicX - (game.mosaicTiles[row][col] - 1) % columns * tileSize + col * tileSize, game.mosaicY - (game.mosaicTiles[row][col] - 1) / columns * tileSize + row * tileSize, 0);
            }
         }
      }

      // The player is drawn after the tiles, offset by the shake values.
      game.player.draw(g, game.player.posX + game.shakeX, game.player.posY + game.shakeY);
   }
}
