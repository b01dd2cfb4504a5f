/*
 * Models one map entity (player, monster, NPC, marker or trigger), and its behaviour is chosen by
 * kind. The constructor's init reads the type's row from world.actorData and world's image tables,
 * builds speedTable and a SpriteAnimator, then applies the start sequence through setFrame, which
 * turns a sequence into facing and velocity. Each tick, update calls checkInteract to advance the
 * animation and then runs the logic for the actor's kind; walkers go through moveStep and
 * checkCollision, which test against other actors and world.collisionGrid. Results reach the world
 * through the player's nearestTarget and attackerRef and through sendState, which builds
 * world.pendingScript, while draw renders by kind.
 */
package Controller;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏角色类
 * 包含玩家、怪物、NPC的基础属性和行为
 *
 */
public class Actor {
    
    // 世界引用
    GameContext world;
    
    // 位置坐标
    public int posX, posY;           // 当前位置
    int originX, originY;            // 起始位置
    int nextX, nextY;                // 下一位置
    /**
     * Last checkCollision result from moveStep: 0 is free, 1 is blocked by the map or its edge, 2
     * is blocked by another actor.
     */
    int moveResult;                  // 移动结果
    
    // 战斗属性
    public int hp, maxHp;            // 生命值
    public int mp, maxMp;            // 法力值
    public int exp;                  // 经验值
    public int attackPower;          // 攻击力
    public int expToNextLevel;       // 升级所需经验
    /**
     * moveSpeed is derived from level in setStats; expBase sets expToNextLevel there.
     */
    int moveSpeed, expBase;
    
    // 角色类型
    int typeId;                      // 角色类型ID
    int groupId;                     // 所属组ID
    public int spawnIndex;          // 生成索引
    public int kind;             // 角色类别
    
    // 运动状态
    boolean visible, dead, active;
    /**
     * Per-tick displacement, rebuilt by every setFrame from direction and the current group's
     * speed; moveStep, updateFollow and kind 1 add it to the position.
     */
    int velX, velY;                  // 速度
    SpriteAnimator animation;                // 精灵动画显示对象
    int stepSize = 4, currentSpeed;  // 移动步长和当前速度
    /**
     * checkCollision treats -1 as free movement and returns 0 without testing anything.
     */
    int targetId;                    // 目标ID
    /**
     * height lifts the interaction marker and effect above the feet; halfWidth is only stored
     * here.
     */
    int halfWidth, height;           // 半宽和高度
    /**
     * halfDepth and depth give the footprint box from (posX - halfDepth, posY - depth) to (posX +
     * halfDepth, posY), used in collision and reach tests.
     */
    int halfDepth, depth;            // 半深度和深度
    /**
     * Set each tick by updateFollow or updateNearby while the player is close; the interact key in
     * handleAction acts only on a target with this set.
     */
    boolean inReach;               // 是否在交互范围内
    public boolean behindMap;        // 是否画在地图层之下
    /**
     * -1 means no link; sendState writes one script record for each other value.
     */
    int linkA, linkB, linkC;         // 关联目标
    boolean shadowed;                // 是否有阴影
    public boolean flipped;          // 是否翻转
    
    // 其他状态
    boolean showingEffect;  // 显示效果
    public int level;                // 等级
    /**
     * Set on the player by whichever actor last found it in reach; it is not cleared when the
     * player walks away, so handleAction also checks inReach.
     */
    Actor nearestTarget;      // 最近目标
    /**
     * Set on the player by the actor whose trap, attack or trigger fired, just before that actor
     * calls sendState.
     */
    Actor attackerRef;           // 攻击者
    /**
     * -1 when walking normally; otherwise the facing (0 up, 1 down, 2 left, 3 right) that moveStep
     * found blocked and is sidestepping around.
     */
    int pathDirection;               // 路径方向
    /**
     * Copied from animation.currentFrame by updateAttack; frame 3 is when drawAim shows the line
     * and the hit test runs.
     */
    int animState;                   // 动画状态
    /**
     * Two actors collide in checkCollision only when both have this set.
     */
    boolean blocking;                // 是否阻挡
    
    // 动画相关
    int[] speedTable;                // 速度表
    /**
     * frameIndex is the sequence last applied by setFrame and frameGroup is frameIndex >> 2, so
     * sequences 0 to 3 are group 0, 4 to 7 group 1 and 8 to 11 group 2.
     */
    int frameIndex;                  // 帧索引
    int frameGroup;                  // 帧组
    /**
     * direction is sequence % 4 for sequences under 8: 0 up, 1 down, 2 left, 3 right, as the
     * velocity switch in setFrame shows.
     */
    int direction;            // 方向
    int initialDirection;            // 初始方向
    
    
    public Actor(GameContext gameWorld, int kind, int typeId, int groupId, int spawnIndex, int linkA, int linkB,
            int linkC, int initialDir, int targetId, int tileX, int tileY) {


        // world must be set before init, which reads world's tables throughout.
        world = gameWorld;
        init(kind, typeId, groupId, spawnIndex, linkA, linkB, linkC, initialDir, targetId, tileX, tileY);

    }
    
    void init(int kind, int typeId, int groupId, int spawnIndex, int linkA, int linkB, int linkC,
            int initialDir, int targetId, int tileX, int tileY) {
        // step records how far initialisation got, so the message printed on an exception shows
        // the last step reached.
        int step = 0;
        // Any exception stops initialisation at that point; fields set so far keep their values
        // and the rest keep their defaults.
        try {
            
            
            this.kind = kind;
            this.groupId = groupId;
            this.typeId = typeId;
            this.direction = initialDir;
            this.initialDirection = initialDir;
            this.targetId = targetId;
            this.spawnIndex = spawnIndex;
            this.linkA = linkA;
            this.linkB = linkB;
            this.linkC = linkC;
            
             // Tiles are 8 pixels (shift by 3) and the actor starts at the tile's centre: tile 3
             // gives 24 + 4 = 28.
             originX = posX = (tileX << 3) + 4;
             originY = posY = (tileY << 3) + 4;
           
            
            
            // A negative spawnIndex marks a mirrored actor.
            if (this.spawnIndex < 0) flipped = true;
               
            step = 1000;
                    
            this.active = true;
            
            step = 1001;
            
             
            // Column 1 of the type's row makes the actor solid to other blocking actors.
            if (world.actorData[this.typeId][1] == 1) {
                this.blocking = true;
            } else {
                this.blocking = false;
            }

            // Column 6 turns on the dark ellipse drawn under the sprite.
            if (world.actorData[this.typeId][6] == 1) {
                this.shadowed = true;
            } else {
                this.shadowed = false;
            }
                    

            step = 1002;
            

        
                    
                    
            // behindMap is only ever set here, never cleared, so a reused actor keeps an earlier
            // true value.
            if (world.actorData[this.typeId][7] == 0) {
               this.behindMap = true;
            }

             this.dead = false;

             this.inReach = false;
                                                
            this.pathDirection = -1;
            step =1;
            // Kinds 2 and 6 get no animator. setFrame and checkInteract return at once when
            // animation is null, and draw returns for those kinds before it reaches the animator.
            if (this.kind != 2 && this.kind != 6) {
                this.animation = new SpriteAnimator(world.actorImages[this.typeId], world.actorModules[this.typeId], world.actorFrames[this.typeId], world.actorSequences[this.typeId], world);
            }
            
             // Column 8 is the step size: it seeds speedTable[1], the speed for frame group 1, and
             // is the near-enough threshold in moveTowards and the probe distance in moveStep.
             this.stepSize = world.actorData[this.typeId][8];


             // Columns 2 to 5 give width, height, depth and depth, with width and the first depth
             // halved, so a width of 16 gives halfWidth 8.
             this.halfWidth = world.actorData[this.typeId][2] / 2;

             this.height = world.actorData[this.typeId][3];

             this.halfDepth = world.actorData[this.typeId][4] / 2;

             this.depth = this.world.actorData[this.typeId][5];
            step =3;
             // hp starts at 1 so that handleAction and stopMoving, which do nothing at hp <= 0,
             // work for every kind; kind 0 gets real values from setStats.
             this.hp = 1;
            
            // speedTable needs an entry for every frameGroup a sequence can reach: 15 entries
            // cover sequences 0 to 59 and 12 cover 0 to 47.
            if (this.kind == 0) {
                 // speedTable is indexed by frameGroup (frameIndex / 4); only group 1 moves, so
                 // sequences 4 to 7 walk and 0 to 3 stand still.
                 this.speedTable = (new int[]{0, this.stepSize, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                 this.visible = true;
                 this.setStats(this.spawnIndex);
            } else if (this.kind == 2 || this.kind == 1) {
                 this.speedTable = (new int[]{0, this.stepSize, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            } else {
                 this.speedTable = (new int[]{0, this.stepSize, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            }
            
            
            step =4;
             // Applying the initial direction as a sequence also sets velocity; this must come
             // after speedTable is built.
             this.setFrame(this.direction);
            
            step =6;

            
            
        } catch (Exception ex) {
            // Only the step number is reported, and the actor stays in use half set up.
            System.out.println("initCharactorErro="+step);
        }

    }

  

    /**
     * Derives every stat from spawnIdx and refills hp and mp. For spawnIdx 2: level 7, expBase 12,
     * maxHp 4*10+200 = 240, maxMp 4*5+150 = 170, attackPower 100, moveSpeed 7*45/100 + 7/20 + 1 =
     * 3 + 0 + 1 = 4, expToNextLevel 36.
     */
    void setStats(int spawnIdx) {

        level = 6+(spawnIdx-1);
        expBase = 10 + (spawnIdx-1) * 2;
       this.maxHp = spawnIdx * spawnIdx * 10+200;
       // A bought upgrade raises maxHp by the percentage in column 17 of that upgrade level's row.
       // With 20 percent, 240 becomes 240*120/100 = 288, and integer division truncates any
       // fraction.
       if (this.world.upgradeLevels[0][0] > 0) {
           this.maxHp = this.maxHp * (100 + this.world.upgradeTable[0][this.world.upgradeLevels[0][0] - 1][17]) / 100;
       }
       this.hp = this.maxHp;
        this.maxMp = spawnIdx * spawnIdx * 5+150;
       // maxMp is scaled the same way from the second upgrade table.
       if (this.world.upgradeLevels[0][1] > 0) {
           this.maxMp = this.maxMp * (100 + this.world.upgradeTable[1][this.world.upgradeLevels[0][1] - 1][17]) / 100;
       }
       this.mp = this.maxMp;

        this.attackPower = spawnIdx * spawnIdx * 10+60;
        exp=0;
       this.moveSpeed = level * 45 / 100 + level / 20 + 1;
       // expToNextLevel is three times expBase, for example 12 gives 36.
       this.expToNextLevel = this.expBase * 3;
    }

    /**
     * setStats(n) sets level = n + 5, so a level is reached through setStats(level - 5).
     */
    void setLevel(int level) {
        setStats(level - 5);
    }

    /**
     * Kinds 2, 6 and 9 draw at most a debug circle or the shared interaction marker and then
     * return. Other kinds draw only while active, layering shadow, sprite, the kind 8 marker, the
     * aim line and any one-shot effect in that order.
     */
    public  void draw(Graphics g, int dx, int dy) {

        if (this.kind == 2) {
            // The debug-only red dot marks where an invisible kind 2 trap sits; the clip is reset
            // so it shows anywhere on screen.
            if (MainMIDlet.debugMode) {
                g.setClip(0, 0, world.screenWidth,world.screenHeight);
                if (this.kind == 2) {
                    g.setColor(0xFF0000);
                    g.fillArc(dx - 10, dy - 10, 20, 20, 0, 360);
                }

            }

            return;
        } else if (this.kind == 6) {
            if (!this.dead) {
                world.interactMarker.drawCurrent(g, dx, dy - this.height);
                
            }

            return;
        } else if (this.kind == 9) {
            // A kind 9 switch keeps its marker until handleAction sets world.switchUsed.
            if (!this.dead && !this.world.switchUsed) {
                world.interactMarker.drawCurrent(g, dx, dy - this.height);

            }
            return;
        }
        if (!this.active) {
            return;
        }
        // The shadow is a 20 by 8 ellipse centred just above the feet at (dx, dy).
        if (this.shadowed) {
            g.setColor(0x373B35);
            g.fillArc(dx - 10, dy - 5, 20, 8, 0, 360);
        }

        
        if (this.kind != 6 && this.kind != 9) {
            this.animation.drawCurrent(g,dx, dy);
        }


        // inReach comes from updateFollow, so the marker shows only while the player stands close.
        if (this.kind == 8 && this.inReach) {
           this.world.interactMarker.drawCurrent(g, dx, dy - this.height);

        }
        if (this.kind == 9 && MainMIDlet.debugMode) {
            g.setColor(0x00FF00);
            g.fillArc(dx - 20, dy - 20, 40, 40, 0, 360);
        }

        
        
      this.drawAim(g, dx, dy, 0);

        // world.effectAnimation is shared and advances once per draw; the flag clears when it
        // loops, so the effect plays once.
        if (this.showingEffect) {
           this.world.effectAnimation.nextFrame();
           this.world.effectAnimation.drawCurrent(g, dx, dy - this.height - 5);
            if (this.world.effectAnimation.looped) {
               this.showingEffect = false;
            }

        }

    }

    /**
     * For kind 4 at animation frame 3 and not dead, draws a two-pixel red line down and to the
     * left at 45 degrees. aimLength is player.posY - 6 minus (dy - world.cameraY); with 30 the
     * line runs from (dx, dy) to (dx - 30, dy + 30). A non-zero style draws the rest of that
     * diagonal, from there out to 98 pixels.
     */
    public  void drawAim(Graphics g, int dx, int dy, int style) {
        if (this.kind == 4 && this.animState == 3 && !this.dead) {
            g.setColor(0xFF0000);
            int aimLength = this.world.player.posY - 6 - (dy - this.world.cameraY);
            if (style == 0) {
                g.drawLine(dx, dy, dx - aimLength, dy + aimLength);
                g.drawLine(dx + 1, dy, dx - aimLength + 1, dy + aimLength);
            

            } else {
                g.drawLine(dx - aimLength, dy + aimLength, dx - 98, dy + 98);
                g.drawLine(dx - aimLength + 1, dy + aimLength, dx - 98 + 1, dy + 98);

            }
        }
    }

    void update() {

        // This runs before the dead check, so dead actors still animate and can fire
        // checkInteract.
        this.checkInteract();

        if (this.dead) {
            return;
        }
        
        switch (this.kind) {

            // Kind 0 walks with collision; kind 1 moves freely; kinds 3 and 8 move freely and
            // track reach; kind 4 checks its attack; kinds 6 and 9 only track reach; other kinds
            // do nothing here.
            case 0:
                this.moveStep();
                break;
            case 1:
                this.posX += this.velX;
                this.posY += this.velY;
                break;
            case 2:
                // A kind 2 trap fires when the player is under 20 pixels away and no script runs.
                // Sequence direction + 8 puts the player in group 2, where handleAction ignores
                // input for a type 1 actor; the group check avoids restarting that sequence.
                if (this.inRange(20, this.posX, this.posY) && !this.world.scriptActive) {
                    if (this.world.player.frameIndex / 4 != 2) {
                        this.world.player.setFrame(this.world.player.direction + 8);
                    }
                    this.world.player.attackerRef = this;
                    this.sendState();
                }
                break;
            case 3:
                this.updateFollow();
                break;
            case 4:
                this.updateAttack();
                break;
            case 6:
                this.updateNearby();
                break;
            case 8:
                this.updateFollow();
                break;
            case 9:
                this.updateNearby();
                break;
        }

    }

    /**
     * Advances the animation one frame. When a loop ends while the player's typeId is 1, a kind 0
     * actor that finished a group 2 sequence starts world.eventId as an event and sets the game to
     * EVENT state. A kind 5 actor in sequence 1 counts a trigger and moves to sequence 2, so it
     * fires once; it also puts the player in group 2 and sends its script.
     */
    void checkInteract() {
        if(this.animation==null){
            return;
        }
        this.animation.nextFrame();
        
        if (this.world.player.typeId == 1 && this.animation.looped) {
            if (this.kind == 0) {
                if (this.frameIndex / 4 == 2) {
                    this.animation.nextFrame();
                    this.world.eventStep = 0;
                    this.world.startEvent(this.world.eventId, this.world.eventParam);
                    this.world.gameState = GameContext.EVENT;
                }
            } else if (this.kind == 5) {
                if (this.frameIndex == 1) {
                    this.world.triggerCount++;
                    this.setFrame(2);
                    if (this.world.player.frameIndex / 4 != 2) {
                        this.world.player.setFrame(this.world.player.direction + 8);
                    }
                    this.world.player.attackerRef = this;
                    this.sendState();
                }
            }

        }

    }

    void moveStep() {

        // While sidestepping in the walking group, each tick probes one step in the blocked
        // direction; once that is free the sidestep ends and the actor turns back that way.
        // pathDirection is cleared first because setFrame leaves a kind 0 actor's sequence alone
        // while it is set. Codes -1 to -4 are the up, down, left and right codes of handleAction.
        if (this.pathDirection != -1 && this.frameGroup == 1) {
            if (this.pathDirection == 0) {
                if (this.checkCollision(this.posX, this.posY - this.stepSize) == 0) {
                    this.pathDirection = -1;
                    this.handleAction(-1);
                }
            } else if (this.pathDirection == 1) {
                if (this.checkCollision(this.posX, this.posY + this.stepSize) == 0) {
                    this.pathDirection = -1;
                    this.handleAction(-2);
                }
            } else if (this.pathDirection == 2) {
                if (this.checkCollision(this.posX - this.stepSize, this.posY) == 0) {
                    this.pathDirection = -1;
                    this.handleAction(-3);
                }
            } else if (this.checkCollision(this.posX + this.stepSize, this.posY) == 0) {
                this.pathDirection = -1;
                this.handleAction(-4);
            }
        }
        // The move is taken only if the whole footprint at the next position is free; otherwise
        // the actor stops.
        this.nextX = this.posX + this.velX;
        this.nextY = this.posY + this.velY;
        this.moveResult = this.checkCollision(this.nextX, this.nextY);
        if (this.moveResult != 0) {
            this.velY = 0;
            this.velX = 0;
            // A map block met while walking normally starts a sidestep. The actor probes 8 pixels
            // ahead and 8 to one side, trying left before right, or up before down when facing
            // sideways, then walks that way while its sprite keeps its facing. Facing up at (40,
            // 40), a free (32, 32) starts a move left with pathDirection 0. A block by another
            // actor (result 2) only stops it.
            if (this.pathDirection == -1 && this.moveResult == 1 && this.frameGroup == 1) {
                int facing = this.frameIndex % 4;
                if (facing == 0) {
                    if (this.checkCollision(this.posX - 8, this.posY - 8) == 0) {
                        this.pathDirection = facing;
                        this.handleAction(-3);
                    } else if (this.checkCollision(this.posX + 8, this.posY - 8) == 0) {
                        this.pathDirection = facing;
                        this.handleAction(-4);
                    }
                } else if (facing == 1) {
                    if (this.checkCollision(this.posX - 8, this.posY + 8) == 0) {
                        this.pathDirection = facing;
                        this.handleAction(-3);
                    } else if (this.checkCollision(this.posX + 8, this.posY + 8) == 0) {
                        this.pathDirection = facing;
                        this.handleAction(-4);
                    }
                } else if (facing == 2) {
                    if (this.checkCollision(this.posX - 8, this.posY - 8) == 0) {
                        this.pathDirection = facing;
                        this.handleAction(-1);
                    } else if (this.checkCollision(this.posX - 8, this.posY + 8) == 0) {
                        this.pathDirection = facing;
                        this.handleAction(-2);
                    }
                } else if (facing == 3) {
                    if (this.checkCollision(this.posX + 8, this.posY - 8) == 0) {
                        this.pathDirection = facing;
                        this.handleAction(-1);
                    } else if (this.checkCollision(this.posX + 8, this.posY + 8) == 0) {
                        this.pathDirection = facing;
                        this.handleAction(-2);
                    }
                }
            }

        } else {
            this.posX += this.velX;
            this.posY += this.velY;
        }

    }

    /**
     * Hit test for kind 4 at animation frame 3, skipped in sequence 4. The tested point lies on
     * the same down-left diagonal that drawAim draws, at the player's y. An actor at (100, 50) and
     * a player at y 80 give the point (70, 80), and a player within 5 pixels of it is hit.
     */
    void updateAttack() {
        this.animState = this.animation.currentFrame;
        if (this.frameIndex != 4) {
            if (this.animState == 3 && this.inRange(5, this.posX - (this.world.player.posY - this.posY), this.world.player.posY)) {
                this.world.player.attackerRef = this;
                if (this.world.player.frameIndex / 4 != 2) {
                    this.world.player.setFrame(this.world.player.direction + 8);
                }
                this.sendState();
            }
        }
    }

    /**
     * Builds world.pendingScript. Slot 1 holds the player's typeId and slot 2 is 0. Each linked
     * target adds a four-slot record starting at slot 5: [link, 1, 0, spawnIndex + offset], with
     * offset 0, 1 and 2 for linkA, linkB and linkC, even when an earlier link is absent. linkA 3,
     * linkB -1, linkC 7 and spawnIndex 10 give length 13, with slots 5, 6, 8 = 3, 1, 10 and slots
     * 9, 10, 12 = 7, 1, 12.
     */
    void sendState() {
        int len = 5;
        if (this.linkA != -1) {
            len += 4;
        }
        if (this.linkB != -1) {
            len += 4;
        }
        if (this.linkC != -1) {
            len += 4;
        }
        this.world.pendingScript = new short[len];
        this.world.pendingScript[1] = (short) this.world.player.typeId;
        this.world.pendingScript[2] = 0;
        int index = 1;
        if (this.linkA != -1) {
            index += 4;
            this.world.pendingScript[index + 0] = (short) this.linkA;
            this.world.pendingScript[index + 1] = 1;
            this.world.pendingScript[index + 3] = (short) this.spawnIndex;
            // With shareFirstLink set, linkB and linkC are overwritten with linkA on this actor,
            // so this call and later ones send linkA in every record.
            if (MainMIDlet.shareFirstLink) {
                if (this.linkB != -1) {
                    this.linkB = this.linkA;
                }
                if (this.linkC != -1) {
                    this.linkC = this.linkA;
                }
            }
        }
        if (this.linkB != -1) {
            index += 4;
            this.world.pendingScript[index + 0] = (short) this.linkB;
            this.world.pendingScript[index + 1] = 1;
            this.world.pendingScript[index + 3] = (short) (this.spawnIndex + 1);
        }
        if (this.linkC != -1) {
            index += 4;
            this.world.pendingScript[index + 0] = (short) this.linkC;
            this.world.pendingScript[index + 1] = 1;
            this.world.pendingScript[index + 3] = (short) (this.spawnIndex + 2);
        }

    }

    /**
     * Snaps each axis to the target when within one step, then turns along the axis with the
     * smaller remaining gap unless that axis is already aligned.
     */
    void moveTowards(int x, int y) {
        // dx and dy are taken before snapping, so the turn choice uses the gaps as they were.
        int dx = x - this.posX;
        int dy = y - this.posY;
        if (Math.abs(dx) < this.stepSize) {
            this.posX = x;
        }
        if (Math.abs(dy) < this.stepSize) {
            this.posY = y;
        }
        if (dx == 0) {
            this.turnVertical(dy);
        } else if (dy == 0) {
            this.turnHorizontal(dx);
        } else if (Math.abs(dx) < Math.abs(dy)) {
            this.turnHorizontal(dx);
        } else {
            this.turnVertical(dy);
        }

    }

    /**
     * Turns only when not already moving toward dx. stopMoving first drops any sidestep and the
     * walk, then handleAction picks walking sequence 6 (left) or 7 (right). A dx of 0 does
     * nothing.
     */
    void turnHorizontal(int dx) {
        if (dx < 0) {
            if (this.velX >= 0) {
                this.stopMoving();
                this.handleAction(Canvas.KEY_NUM4);
            }

        } else if (dx > 0) {
            if (this.velX <= 0) {
                this.stopMoving();
                this.handleAction(Canvas.KEY_NUM6);
            }
        }
    }

    /**
     * Vertical counterpart of turnHorizontal, picking sequence 4 for up and 5 for down.
     */
    void turnVertical(int dy) {
        if (dy < 0) {
            if (this.velY >= 0) {
                this.stopMoving();
                this.handleAction(Canvas.KEY_NUM2);
            }
        } else if (dy > 0) {
            if (this.velY <= 0) {
                this.stopMoving();
                this.handleAction(Canvas.KEY_NUM8);
            }

        }

    }

    void updateFollow() {
        this.posX += this.velX;
        this.posY += this.velY;

        // Type 15 carries the player by the same displacement each tick.
        if (this.typeId == 15) {
            this.world.player.posX += this.velX;
            this.world.player.posY += this.velY;
        }
        // Reach is tested with this actor's footprint grown by 10 pixels on each side against the
        // player's footprint, and never while a script runs.
        if (this.overlaps(this.posX - this.halfDepth - 10, this.posY - this.depth - 10, this.posX + this.halfDepth + 10, this.posY + 10, this.world.player.posX - this.world.player.halfDepth, this.world.player.posY - this.world.player.depth, this.world.player.posX + this.world.player.halfDepth, this.world.player.posY) && !this.world.scriptActive) {
            this.inReach = true;
            this.world.player.nearestTarget = this;

        } else {
            this.inReach = false;
        }

    }

    /**
     * Reach here needs the player within 40 pixels and facing this actor; while in reach the actor
     * also halts.
     */
    void updateNearby() {
        if (this.isNear(40) && !this.world.scriptActive) {
            this.inReach = true;
            this.world.player.nearestTarget = this;
            this.stopMoving();
        } else {
            this.inReach = false;
        }

    }

    /**
     * True only when the squared distance is under distance squared and the player faces the actor
     * along the axis with the larger gap; equal gaps use the vertical axis. With the actor at
     * (100, 50) and the player at (80, 52), the x gap of 20 wins and the actor is to the right, so
     * the player needs direction 3.
     */
    boolean isNear(int distance) {
        if ((this.posX - this.world.player.posX) * (this.posX - this.world.player.posX) + (this.posY - this.world.player.posY) * (this.posY - this.world.player.posY) < distance * distance) {
            if (Math.abs(this.posX - this.world.player.posX) > Math.abs(this.posY - this.world.player.posY)) {
                if (this.posX < this.world.player.posX) {
                    if (this.world.player.direction == 2) {
                        return true;
                    }
                } else if (this.world.player.direction == 3) {
                    return true;
                }
            } else if (this.posY < this.world.player.posY) {
                if (this.world.player.direction == 0) {
                    return true;
                }
            } else if (this.world.player.direction == 1) {
                return true;
            }
        }
        return false;

    }

    /**
     * Strict distance test between (x, y) and the player, done on squares so no square root is
     * needed.
     */
    boolean inRange(int distance, int x, int y) {
        if ((x - this.world.player.posX) * (x - this.world.player.posX) + (y - this.world.player.posY) * (y - this.world.player.posY) < distance * distance) {
            return true;
        }
        return false;

    }

    

    /**
     * Turns a key or internal code into a sequence or an interaction. It does nothing once hp is 0
     * or less, or for a type 1 actor in group 2. Codes -1 to -4 behave like keys 2, 8, 4 and 6.
     */
    void handleAction(int action) {
        if (this.hp <= 0) {
            return;
        }
        if (this.frameIndex / 4 == 2 && this.typeId == 1) {
            return;
        }
        switch (action) {
            case -5:
            case Canvas.KEY_NUM5:
                // The interact key acts only on a target in reach. Kind 8 disappears, kind 9 sets
                // world.switchUsed, and kind 6 is used up and sets to sequence 1 the first actor
                // that is in sequence 0 and whose groupId equals the target's spawnIndex.
                if (this.nearestTarget != null && this.nearestTarget.inReach) {
                    if (this.nearestTarget.kind == 8) {
                        this.nearestTarget.dead = true;
                        this.nearestTarget.active = false;
                    } else if (this.nearestTarget.kind == 9) {
                        if (!this.nearestTarget.dead) {
                            this.world.switchUsed = true;
                        }
                    } else if (this.nearestTarget.kind == 6) {
                        if (!this.nearestTarget.dead) {
                            this.nearestTarget.dead = true;

                            for (int i = 0; i < this.world.actors.length; ++i) {
                                if (this.world.actors[i].groupId == this.nearestTarget.spawnIndex && this.world.actors[i].frameIndex == 0) {
                                    this.world.actors[i].setFrame(1);
                                    break;
                                }
                            }
                        }
                    }
                }

                break;
            case -4:
            case Canvas.KEY_NUM6:
                // Walking sequences are 4 up, 5 down, 6 left and 7 right.
                this.setFrame(7);
                break;
            case -3:
            case Canvas.KEY_NUM4:
                this.setFrame(6);
                break;
            case -2:
            case Canvas.KEY_NUM8:
                this.setFrame(5);
                break;
            case -1:
            case Canvas.KEY_NUM2:
                this.setFrame(4);
                break;
        }

    }

   

    boolean isBlocked(int x, int y) {
        // Points outside the map, or in a non-zero cell of the 8-pixel collision grid, count as
        // blocked; the bounds test runs before the grid is indexed.
        if (x < 0 || y < 0 || x >= this.world.map.frameWidth || y >= this.world.map.frameHeight || this.world.collisionGrid[y >> 3][x >> 3] != 0) {
            return true;
        }
        return false;
    }

    int checkCollision(int x, int y) {

        // Returns 0 when a script runs or targetId is -1, so those movers pass through everything.
        if (this.world.scriptActive || this.targetId == -1) {
            return 0;
        }
        for (int i = this.world.actors.length - 1; i >= 0; --i) {

          
            
            // Actors block each other only when both are blocking and the other is active, not
            // dead and not kind 2. This check runs before the map test, so 2 is returned when both
            // apply.
            if (this.world.actors[i].kind != 2 && !this.world.actors[i].dead && this.world.actors[i].active && this.world.actors[i] != this && this.world.actors[i].blocking) {
                if (this.blocking && this.overlaps(x - halfDepth, y - depth, x + halfDepth, y, this.world.actors[i].posX - this.world.actors[i].halfDepth, this.world.actors[i].posY - this.world.actors[i].depth, this.world.actors[i].posX + this.world.actors[i].halfDepth, this.world.actors[i].posY)) {
                    return 2;
                }
            }
        }
        // The map test checks the four corners of the footprint box at (x, y), and any blocked
        // corner gives 1.
        if (!this.isBlocked(x - halfDepth, y - depth) && !this.isBlocked(x + halfDepth, y - depth) && !this.isBlocked(x - halfDepth, y)&& !isBlocked(x + halfDepth, y) ) {
            return 0;
        }
        return 1;

    }

    boolean overlaps(int minX1, int minY1, int maxX1, int maxY1, int minX2, int minY2, int maxX2, int maxY2) {
        // Edges are inclusive, so boxes that only touch count as overlapping.
        if (minX1 <= maxX2 && maxX1 >= minX2 && minY1 <= maxY2 && maxY1 >= minY2) {
            return true;
        }
        return false;

    }

    /**
     * Sequences below 8 also set facing (sequence % 4). While a kind 0 actor is sidestepping, only
     * its velocity changes, not its sequence.
     */
    void setFrame(int sequence) {

        // Invalid or empty sequences are ignored, leaving velocity and facing as they were.
        if (animation == null || sequence >= animation.sequences.length || sequence < 0 || animation.sequences[sequence].length == 0) {
            return;
        }


        if (sequence < 8) {
            this.direction = sequence % 4;
        }
        // For a sidestepping kind 0 actor the sequence and frameGroup stay as they are, so speed
        // still comes from the walking group.
        if (this.pathDirection == -1 || this.kind != 0) {
            this.animation.setSequence(sequence);
            this.frameIndex = sequence;
            this.frameGroup = this.frameIndex >> 2;
        }
        // Velocity is rebuilt from scratch each call: stepSize 4 with sequence 6 gives direction
        // 2, group 1, velX -4 and velY 0. Group 0 sequences give zero speed.
        this.currentSpeed = this.speedTable[this.frameGroup];
         this.velY = 0;
        this.velX = 0;
        switch (this.direction) {
            case 0:
                this.velY = -this.currentSpeed;
                break;
           
            case 1:
                this.velY = this.currentSpeed;
                break;
             case 2:
          
           
                this.velX = -this.currentSpeed;
                break;
           
            case 3:
          
           
                this.velX = this.currentSpeed;
                break;
        }

    }

    
    /**
     * Acts only on sequences 0 to 7: it clears any sidestep and switches to the standing sequence
     * with the same facing, so sequence 6 becomes 2 and velocity drops to 0. Actors at hp 0 or
     * less, and sequences of group 2 and higher, are left as they are.
     */
    void stopMoving() {
        if(this.hp<=0)
            return;
        if (this.frameIndex < 8) {
            this.pathDirection = -1;
            this.setFrame(this.frameIndex % 4);
        }
    }

}
