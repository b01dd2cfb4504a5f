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
        {"阿尔里斯", "冲击", "护盾", "加速"},
        {"赞恩", "冲击", "护盾", "加速"},
        {"巡逻兵"}, {"机械犬"}, {"炮台"}, {"守卫"}, {"飞虫"}, {"异兽"}, {"首领"}
    };

    /** Item names by item id. */
    public static String[] itemNames = {"治疗剂", "能量剂", "体能增效剂XL", "护甲片"};

    /** Speaker names by speaker id, shown in simple mode instead of a head image. */
    public static String[] speakerNames = {"赞恩", "队长", "技师"};

    /** Help pages, one per tab. */
    public static String[] helpPages = {
        "#操作说明#/方向键：移动/确定键：对话、调查/左软键：游戏菜单/右软键：返回//#地图#/走到物品旁按确定键拾取/走到控制台旁按确定键启动/走到开关旁按确定键开门/走到人物旁按确定键对话//#菜单#/左右键换页/上下键选择/确定键使用",
        "#战斗说明#/行动条满时轮到行动/攻击：选择目标攻击/技能：消耗能量/道具：使用物品",
        "#成长说明#/战斗胜利获得经验/经验满后升级/零件点数可在菜单中升级零件"
    };

    /** Text of the about page. */
    public static String about = "关于游戏//占位文字版本/所有图片为空白占位图/按返回键回到主菜单";
}
