package Model;

/**
 * The game's texts. Placeholder wording: '/' breaks a line and '#' toggles the highlight colour
 * (TextLayout), '$' separates the pages of one talk or message block (MainMIDlet.createTextLines).
 */
public class GameTextTable {

    /** Map location names, indexed by a map header's location index. */
    public static String[] locationNames = {"基地", "未知星球"};

    /** [shape][0] is the shape's name, [shape][1..] its skills. */
    public static String[][] skillNames = {
        {"阿尔里斯", "冲击", "连射", "重炮", "震荡"},
        {"赞恩", "冲击", "连射", "重炮", "震荡"},
        {"巡逻兵"}, {"机械犬"}, {"炮台"}, {"守卫"}, {"飞虫"}, {"异兽"}, {"首领"}
    };

    /** Item names by item id. */
    public static String[] itemNames = {"治疗剂", "能量剂", "体能增效剂XL", "护甲片"};

    /** Item descriptions by item id. */
    public static String[] itemTexts = {"恢复100点生命。", "恢复50点能量。", "恢复300点生命。", "恢复150点生命和50点能量。"};

    /** Speaker names by speaker id, shown in simple mode instead of a head image. */
    public static String[] speakerNames = {"赞恩", "队长", "技师", "守卫", "阿尔里斯"};

    /** Part descriptions by part id (the parts tree of the game menu). */
    public static String[] partTexts = {
        "生命模块：提高生命上限。", "能量模块：提高能量上限。", "冲击模块：提高冲击的威力。", "连射模块：提高连射的威力。",
        "重炮模块：提高重炮的威力。", "震荡模块：提高震荡的威力。", "装甲一型。", "装甲二型。",
        "推进一型。", "推进二型。", "核心一型。", "核心二型。"
    };

    /** Story crawls (STORY), shown rising from the bottom. */
    public static String[] stories = {
        "公元三千年，/人类的舰队散布在银河各处。//赞恩在基地醒来，/记忆一片空白。//队长说，/一艘飞船正在等待出发。"
    };

    /** Notice pages (NOTICE). */
    public static String[] notices = {
        "#基地通告#//欢迎回到基地。/与队长对话了解情况。/控制台可以启动飞船。/小心右侧区域的敌人。//#注意事项#/开关可以打开东侧的门。/升降台可以载人上下。/地上的物品可以拾取。/菜单中可以存档。/按确定键关闭通告。"
    };

    /** Talks (TALK): the pages of one block, one speaker a page. */
    public static String[] talks = {
        "队长，这是哪里？$这里是基地。你昏迷了三天。$我什么都想不起来了。$先熟悉一下基地吧，控制台在北边。",
        "飞船启动了！$目标是未知星球，准备降落。",
        "这扇门需要口令。$口令就写在基地的墙上……",
        "又来了一个送死的。$少废话，放马过来！",
        "可恶……我还会回来的！",
        "这里就是未知星球。"
    };

    /** Password words (PASSWORD), in the keyboard's capital letters, and their hints. */
    public static String[] passwords = {"STAR"};
    public static String[] passwordHints = {"提示：天上闪烁的东西（四个字母）"};

    /** Text screens (SCREEN, openScreen); 9 is the trial's level limit. */
    public static String[] screens = {
        "#第一章完#//星球守卫逃走了。/获得了2点零件点数。", "", "", "", "", "", "", "", "",
        "试玩版等级上限//试玩版中赞恩最多升到10级。"
    };

    /** Task names by task id (setTask). */
    public static String[] tasks = {
        "熟悉基地", "与队长对话", "启动飞船", "抵达星球", "打开口令门", "击败星球守卫", "夺回零件",
        "任务七", "任务八", "任务九", "任务十", "任务十一", "任务十二", "任务十三", "任务十四",
        "任务十五", "任务十六", "任务十七", "任务十八", "任务十九", "任务二十", "任务二十一",
        "任务二十二", "任务二十三", "任务二十四", "任务二十五", "任务二十六", "任务二十七"
    };

    /** Help pages, one per tab. */
    public static String[] helpPages = {
        "#操作说明#/方向键：移动/确定键：对话、调查/左软键：游戏菜单/右软键：返回//#地图#/走到物品旁按确定键拾取/走到控制台旁按确定键启动/走到开关旁按确定键开门/走到人物旁按确定键对话//#菜单#/左右键换页/上下键选择/确定键使用",
        "#战斗说明#/行动条满时轮到行动/攻击：选择目标攻击/技能：消耗能量/道具：使用物品",
        "#成长说明#/战斗胜利获得经验/经验满后升级/零件点数可在菜单中升级零件"
    };

    /** Text of the about page. */
    public static String about = "关于游戏//占位文字版本/所有图片为空白占位图/按返回键回到主菜单";
}
