/*
 * Holds one battle combatant: its stats, its turn gauge, pending hp and power changes, and a
 * SpriteAnimator for its sprite. The constructor runs init, which copies stats from game.player
 * for kind 0 and rolls random stats for any other kind. Each tick, update advances the animation
 * and fills the gauge toward 500. When a dying fighter's animation loops, update settles the
 * battle: it checks for a loss or a win, awards experience, levels up the player and marks quest
 * tasks. drawDamage applies queued hp and power changes only when their floating text expires, and
 * drawCharacter draws the fighter's icon along a track set by gauge.
 */
package Controller;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fighter
{

    /**
     * game and kind are stored before init because init reads game.player, the game tables and
     * kind. Any exception is caught and printed, which can leave the fighter only partly set up.
     */
    Fighter(GameContext g, int shapeId, int levelValue, Image image, short frameData[], short frameParts[][], short sequenceData[][], 
            int x, int y, int kindValue)
    {
        try
        {
            game = null;
            game = g;
            kind = kindValue;
            init(shapeId, levelValue, image, frameData, frameParts, sequenceData, x, y);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("initFightErro:").append(exception.toString()).toString());
        }
    }

    void init(int shapeId, int levelValue, Image image, short frameData[], short frameParts[][], short sequenceData[][], 
            int x, int y)
    {
        // step records how far setup has got, and it is printed if setup throws.
        int step = 0;
        try
        {
            pendingDamage = 0;
            shape = shapeId;
            level = levelValue;
            step = 10;
            if(kind == 0)
            {
                // Player stats are copied at the start of battle, and update writes hp and mp back
                // only on the branch without a level-up.
                attack = game.player.attackPower;
                maxHp = game.player.maxHp;
                hp = game.player.hp;
                power = game.player.mp;
                maxPower = game.player.maxMp;
                speed = game.player.moveSpeed;
                // fastMode multiplies speed by 4 before the shared multiply by 8 below, so speed
                // ends up 32 times the player's moveSpeed.
                if(MainMIDlet.fastMode)
                    speed *= 4;
                // Upgrade levels start at 1, so row level - 1 is read. A level of 0 leaves the
                // skill value at 0.
                if(game.upgradeLevels[0][2] > 0)
                    skill2Value = game.skillBase + game.upgradeTable[2][game.upgradeLevels[0][2] - 1][17];
                if(game.upgradeLevels[0][3] > 0)
                    skill3Value = game.skillBase + game.upgradeTable[3][game.upgradeLevels[0][3] - 1][17];
                if(game.upgradeLevels[0][4] > 0)
                    skill4Value = game.skillBase + game.upgradeTable[4][game.upgradeLevels[0][4] - 1][17];
                if(game.upgradeLevels[0][5] > 0)
                    skill5Value = game.skillBase + game.upgradeTable[5][game.upgradeLevels[0][5] - 1][17];
            } else
            {
                // The >>> 1 shift clears the sign bit, so the modulo result is never negative and
                // picks a valid row of enemyBaseStats.
                int baseAttr = (game.random.nextInt() >>> 1) % game.enemyBaseStats.length;
                step = 100;
                // Example: level 4 gives totalPoints 12. If attackPoints rolls 5, speedPoints is
                // drawn from 0..6, say 3, which leaves hpPoints 4.
                int totalPoints = level * 3;
                // Each modulo bound must stay positive: totalPoints is level * 3, so level 0 or
                // below would throw here and be caught by the outer handler.
                int attackPoints = (game.random.nextInt() >>> 1) % totalPoints;
                step = 101;
                // attackPoints is at most totalPoints - 1, so this bound is at least 1 and the
                // remaining points split among attack, speed and hp always sum to totalPoints.
                int speedPoints = (game.random.nextInt() >>> 1) % (totalPoints - attackPoints);
                int hpPoints = totalPoints - attackPoints - speedPoints;
                step = 103;
                // Shape 2 replaces the random split with fixed points for levels 1 to 3 and then
                // forces level to 10. Its hp formula and its experience reward therefore use level
                // 10 whatever level it started at.
                if(shape == 2)
                {
                    if(level == 1)
                    {
                        attackPoints = 50;
                        speedPoints = 10;
                        hpPoints = 13;
                    } else
                    if(level == 2)
                    {
                        attackPoints = 46;
                        speedPoints = 18;
                        hpPoints = 17;
                    } else
                    if(level == 3)
                    {
                        attackPoints = 55;
                        speedPoints = 14;
                        hpPoints = 14;
                    }
                    level = 10;
                }
                // The base-stat row is added on top of the points in every case, including the
                // fixed shape 2 values.
                int bonus[] = game.enemyBaseStats[baseAttr];
                attackPoints += bonus[0];
                speedPoints += bonus[1];
                hpPoints += bonus[2];
                step = 104;
                // Example: attackPoints 10 gives attack 30. speedPoints 20 gives 9 + 1 + 1 = 11.
                // Level 4 with hpPoints 6 gives 16 * 11 + 100 = 276 hp.
                attack = attackPoints * 3;
                speed = (speedPoints * 45) / 100 + speedPoints / 20 + 1;
                maxHp = hp = level * level * (hpPoints + 5) + 100;
            }
            // This applies to both kinds, so the enemy speed of 11 in the example becomes 88 gauge
            // points per tick.
            speed *= 8;
            step = 1;
            animation = null;
            // Negative entries are masked to their low 8 bits, so -1 becomes 255. The caller's
            // array is changed in place.
            for(int idx = frameData.length; --idx >= 0;)
                if(frameData[idx] < 0)
                    frameData[idx] &= 0xff;

            animation = new SpriteAnimator(image, frameData, frameParts, sequenceData, game);
            // Home and anchor both start at the spawn point.
            animation.homeX = x;
            animation.anchorX = x;
            animation.homeY = y;
            animation.anchorY = y;
            // The sequences after the first nine are the skills.
            skillCount = animation.sequences.length - 9;
            step = 3;
            setAction(0);
            step = 7;
            moveRange = game.shapeStats[shape][2];
            height = game.shapeStats[shape][3];
            // timer starts at the shape's height, and the death countdown in update subtracts from
            // it.
            timer = height;
            step = 8;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("initFightCharactorErro=").append(step).append(",shape=").append(shapeId).toString());
            System.out.println(exception.toString());
        }
    }

    /**
     * Damage is queued as a negative pendingDamage and heals as a positive one. While popupTimer
     * is above 0, each call draws the change and lowers the timer by 5, so the text rises 5 pixels
     * per call. Only the call that brings the timer to 0 or below adds the change to hp and power,
     * so callers must keep calling this for queued changes to take effect.
     */
    public void drawDamage(Graphics g)
    {
        if(popupTimer > 0)
        {
            g.setColor(0xff0000);
            String s;
            if(pendingDamage < 0)
            {
                s = (new StringBuffer()).append("").append(pendingDamage).toString();
                // The text is centred at about 7 pixels per character. For example, "-25" is 3
                // characters and is shifted 10 pixels left.
                game.panelPainter.drawText(g, s, animation.anchorX - (s.length() * 7) / 2, (animation.anchorY - 100) + popupTimer, 2);
            } else
            if(pendingDamage > 0)
            {
                s = (new StringBuffer()).append("+").append(pendingDamage).toString();
                game.panelPainter.drawText(g, s, animation.anchorX - (s.length() * 7) / 2, (animation.anchorY - 100) + popupTimer, 2);
            }
            // The power change is drawn 12 pixels below the hp change.
            if(pendingPower != 0)
            {
                s = (new StringBuffer()).append("+").append(pendingPower).toString();
                if(pendingPower > 0)
                    game.panelPainter.drawText(g, (new StringBuffer()).append("+").append(pendingPower).toString(), animation.anchorX - (s.length() * 7) / 2, ((animation.anchorY - 100) + popupTimer) + 12, 3);
                else
                    game.panelPainter.drawText(g, (new StringBuffer()).append("").append(pendingPower).toString(), animation.anchorX - (s.length() * 7) / 2, ((animation.anchorY - 100) + popupTimer) + 12, 3);
            }
            // Example: a popupTimer of 20 takes four calls before the change is applied.
            popupTimer -= 5;
            if(popupTimer <= 0)
            {
                hp += pendingDamage;
                pendingDamage = 0;
                popupTimer = 0;
                // in the boss scene shape 8 never drops below a third of its hp
                if(game.bossScene && shape == 8)
                {
                    // In this branch the hp is held at a third of maxHp and action 3 is not set.
                    // The clamp to maxHp below does not run here either.
                    if(hp <= maxHp / 3)
                    {
                        hp = maxHp / 3;
                        dead = true;
                        // deadTicks set to 1 starts the speeding-up countdown in update.
                        deadTicks = 1;
                    }
                } else
                if(hp <= 0)
                {
                    hp = 0;
                    dead = true;
                    setAction(3);
                    deadTicks = 1;
                } else
                if(hp > maxHp)
                    hp = maxHp;
                // Power is clamped to 0..maxPower on every branch.
                power += pendingPower;
                pendingPower = 0;
                if(power > maxPower)
                    power = maxPower;
                else
                if(power < 0)
                    power = 0;
            }
        }
    }

    void chooseAction()
    {
        // Finished fighters take action 4; charging ones keep their current action and only print a
        // message.
        if(finished)
            setAction(4);
        else
        if(charging)
            System.out.println("\u84C4\u529B");
        else
            setAction(0);
    }

    /**
     * Draws the icon only while hp is positive, at a point along a track between two margins:
     * gauge 0 is the left end and 500 the right. Example: a width of 240 gives margin 50 and track
     * 140, so gauge 250 draws at 42 + 70 = 112. A width of 176 uses margin 34.
     */
    public void drawCharacter(Graphics g)
    {
        if(hp > 0)
        {
            int iconSize = 16;
            int margin = 42 + iconSize / 2;
            if(game.screenWidth == 176)
                margin = 26 + iconSize / 2;
            int trackWidth = game.screenWidth - margin * 2;
            int top = 18 - iconSize / 2;
            g.drawImage(game.shapeIcons[shape], (margin - iconSize / 2) + (trackWidth * gauge) / 500, top, 0);
        }
    }

    /**
     * Called once per tick. The gauge grows by speed, capped at 500, and grows twice while haste
     * is above 0. It does not grow while hp is 0 or game.gaugePaused is set.
     */
    void update()
    {
        updateAnimation();
        if(hp > 0 && !game.gaugePaused)
        {
            gauge = gauge + speed > 500 ? 500 : gauge + speed;
            if(haste > 0)
                gauge = gauge + speed > 500 ? 500 : gauge + speed;
        }
        if(dead)
        {
            // The timer drops by 1, then 2, then 3, and so on, so the fall speeds up each tick.
            timer -= deadTicks;
            deadTicks++;
            // The outcome is judged only once the death animation has looped. Clearing dead makes
            // this run once per death.
            if(animation.looped)
            {
                setAction(2);
                dead = false;
                // a hit that lands after the battle was won or lost judges it no more
                if(game.battleOver || game.battleLost)
                    return;
                // A boss-scene shape 8 stores its hp in bossHp and returns to the map without any
                // win or loss check.
                if(game.bossScene && shape == 8)
                {
                    game.bossHp = hp;
                    game.player.setFrame(game.player.direction);
                    game.setState(GameContext.MAP);
                    return;
                }
                // fighters from 0 up to allyCount are allies. The battle is lost only if none of
                // them has hp left.
                game.battleLost = true;
                for(int i = 0; i < game.allyCount; i++)
                    if(game.fighters[i].hp > 0)
                    {
                        game.battleLost = false;
                        break;
                    }

                if(game.battleLost)
                    game.showMessage("\u6218\u6597\u5931\u8D25\uFF01", 0, Graphics.TOP | Graphics.HCENTER, true);
                // Enemies run from allyCount up to fighterCount. The battle is won only if every
                // one of them is at 0 hp.
                game.battleWon = true;
                for(int j = game.allyCount; j < game.fighterCount; j++)
                    if(game.fighters[j].hp > 0)
                    {
                        game.battleWon = false;
                        break;
                    }

                if(!game.battleWon)
                    return;
                game.showMessage("\u6218\u6597\u80DC\u5229\uFF01", 0, Graphics.TOP | Graphics.HCENTER, false);
                game.player.setFrame(game.player.direction);
                // Every kind 1 fighter in the whole array counts, alive or not, and each gives
                // level * 11 + 9. For example, two level-3 enemies give 42 + 42 = 84.
                int exp = 0;
                for(int k = 0; k < game.fighters.length; k++)
                    if(game.fighters[k].kind == 1)
                        exp += game.fighters[k].level * 11 + 9;

                // Experience is doubled only while the player is level 10 or below and at least
                // one of the three flags is set.
                if((game.player.level <= 10) && (MainMIDlet.promoDoubleExp || MainMIDlet.trialDoubleExp || MainMIDlet.eventDoubleExp))
                    exp *= 2;
                game.showMessage((new StringBuffer()).append("\u83B7\u5F97").append(exp).append("\u70B9\u7ECF\u9A8C\u503C").toString(), 0, Graphics.TOP | Graphics.HCENTER, true);
                exp += game.player.exp;
                // expToNextLevel is read again each pass but is not changed inside the loop.
                // Example: exp 250 with a threshold of 100 raises newLevel by 2 and leaves 50.
                if(exp >= game.player.expToNextLevel)
                {
                    game.newLevel = game.player.level;
                    do
                    {
                        exp -= game.player.expToNextLevel;
                        game.newLevel++;
                    } while(exp >= game.player.expToNextLevel);
                    // When these conditions hold, screen 9 opens instead of the level being
                    // applied. The leftover exp is still stored below.
                    if((MainMIDlet.promoDoubleExp || MainMIDlet.trialDoubleExp || MainMIDlet.eventDoubleExp) && game.flags[1] == 0 && game.flags[5] == 0 && game.player.typeId == 1 && game.newLevel > 10)
                        game.openScreen(9);
                    else
                    {
                        game.player.level = game.newLevel;
                        game.player.setLevel(game.player.level);
                        if(game.player.typeId == 0)
                            game.showMessage((new StringBuffer()).append("[\u963F\u5C14\u91CC\u65AF]\u5347\u81F3").append(game.player.level).append("\u7EA7").toString(), 0, Graphics.TOP | Graphics.HCENTER, true);
                        else
                            game.showMessage((new StringBuffer()).append("[\u8D5E\u6069]\u5347\u81F3").append(game.player.level).append("\u7EA7").toString(), 0, Graphics.TOP | Graphics.HCENTER, true);
                    }
                } else
                {
                    // Battle hp and power are written back to the player only when there is no
                    // level-up.
                    game.player.hp = game.playerFighter.hp;
                    game.player.mp = game.playerFighter.power;
                }
                game.player.exp = exp;
                game.endBattle();
                // Quest battles mark tasks chosen by mapId. Any other map marks none.
                if(game.questBattle)
                    if(game.mapId == 80)
                    {
                        game.setTask(5, true);
                        game.setTask(6, true);
                    } else
                    if(game.mapId == 86)
                    {
                        game.setTask(7, true);
                        game.setTask(8, true);
                        game.setTask(9, true);
                        game.setTask(10, true);
                    } else
                    if(game.mapId == 95)
                    {
                        game.setTask(11, true);
                        game.setTask(12, true);
                    } else
                    if(game.mapId == 133)
                        game.setTask(21, true);
                    else
                    if(game.mapId == 138)
                        game.setTask(22, true);
                    else
                    if(game.mapId == 143)
                        game.setTask(23, true);
                    else
                    if(game.mapId == 147)
                    {
                        game.setTask(26, true);
                        game.setTask(27, true);
                    }
            }
        }
    }

    void updateAnimation()
    {
        animation.nextFrame();
    }

    /**
     * An action id past the last sequence is ignored. The frame is read at the animator's current
     * frameIndex, or at 0 when frameIndex is -1.
     */
    void setAction(int i)
    {
        if(i >= animation.sequences.length)
        {
            return;
        } else
        {
            action = i;
            animation.setSequence(i);
            frame = animation.sequences[action][animation.frameIndex != -1 ? animation.frameIndex : 0];
            return;
        }
    }

    public int shape;
    public int hp;
    public int maxHp;
    /**
     * Turn meter from 0 to 500. It sets the icon's position in drawCharacter.
     */
    public int gauge;
    public int power;
    public int maxPower;
    public int kind;
    public SpriteAnimator animation;
    public int skillCount;
    public int height;
    int timer;
    public int haste;
    public int defenseUp;
    /**
     * Counts down by 5 per drawDamage call. The queued changes are applied when it reaches 0.
     */
    public int popupTimer;
    int attack;
    int speed;
    int action;
    int frame;
    /**
     * Set when hp runs out, and cleared by update once the death animation loops.
     */
    boolean dead;
    boolean charging;
    int reserved;
    boolean reserved2;
    boolean finished;
    GameContext game;
    int skill2Value;
    int skill3Value;
    int skill4Value;
    int skill5Value;
    int level;
    int moveRange;
    /**
     * Negative for damage, positive for heals. drawDamage adds it to hp.
     */
    int pendingDamage;
    int pendingPower;
    /**
     * How much timer drops on the next tick. It grows by 1 each tick while dead.
     */
    int deadTicks;
}
