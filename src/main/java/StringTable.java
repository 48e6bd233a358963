/**
 * StringTable 游戏中的文字
 */
public final class StringTable {

    /**
     * Five games, in the same order as gameDescriptions and in the index order the tests pass to
     * Phone.startGame.
     */
    public static final String[] gameNames = { "冰块叠叠乐", "平衡大师", "小鸭捕鱼", "记忆翻牌", "心算跑步机" };

    /**
     * Each text holds exactly one %p% marker. GameSelectTest and InGameMenuTest expect two pages
     * for entries 1 and 4.
     */
    public static final String[] gameDescriptions = {
        "吊钩带着冰块左右摆动，按5键或确认键放下冰块。%n%冰块落得越正，得分越高；每叠好九块进入下一关，摆动也越来越快。%p%冰块落在塔外或把塔压倒，游戏结束。",
        "按左右键保持平衡，看准上方的指针。%n%按5键或确认键跳起。%p%积分超过800后会有闪电落下，被击中会失去一条命。%n%命用完或失去平衡，游戏结束。",
        "按上键或5键让小鸭向上游，松开后小鸭下沉。%n%抓到小鱼得分，有的小鱼带着礼物：时钟加满时间，另一个让小鸭一段时间不怕危险。%p%碰到鳄鱼和鲨鱼会减少时间，时间用完游戏结束。",
        "女孩会依次出示一排卡片，请记住它们的顺序。%n%烟雾过后九张卡片排成九宫格。%p%用方向键选择，按5键按顺序翻出卡片。选错失去一条命，三条命用完游戏结束。",
        "跑步机旁有四道算式，用数字键依次输入答案的每一位。%n%答对得分并增加时间，输错会减少时间。%p%时间用完游戏结束。"
    };

    public static final String[] menuTitles = { "主菜单", "游戏选择", "帮助", "声音设置" };

    /**
     * Entries 9, 11 and 14 carry a # placeholder. IceBlocksTest expects entry 14 with the score
     * written in place of the #.
     */
    public static final String[] messages = {
        "加油！更多精彩在后面！",
        "专心一点，你一定能行！",
        "好样的，继续保持！",
        "小心头顶的闪电，按5键可以跳起来躲开。",
        "看准时机再放冰块，叠得越正分数越高。",
        "先看清算式，再一位一位输入答案。",
        "记住女孩出示卡片的顺序，别着急。",
        "抓住带礼物的小鱼有惊喜，小心鳄鱼和鲨鱼！",
        "时间到！",
        "恭喜你得到#分，开启了新的游戏！",
        "很遗憾，请再接再厉！",
        "恭喜玩家#获胜！",
        "两位玩家打成平局！",
        "挑战成功！",
        "本次游戏得分#分。"
    };

    public static final String[] modeTexts = {
        "单人模式：依次挑战五个世博小游戏，取得高分可以开启新的游戏！",
        "双人模式：两位玩家轮流进行游戏，最后由主持人评分。"
    };

    /**
     * The 36 characters a player name is built from: A to Z, then 0 to 9.
     */
    public static final char[] nameChars = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9' };

    public static final String[] onOffLabels = { "开", "关" };

    public static final String[] rankHeaders = { "排名", "名字", "分数", "手机" };

    public static final String[] rankTitles = { "上传积分", "排行榜" };

    public static final String[] retryMenu = { "再玩一次", "返回菜单" };

    /**
     * IceBlocksTest expects this menu after the results message. Its second item restarts the game
     * and its first item returns to the game select.
     */
    public static final String[] clearedMenu = { "选择其他游戏", "再玩一次" };

    // per bitmap font word0..word2, the glyphs that follow its letters and digits
    public static final char[][] fontGlyphs = { { ' ', '/' }, { '+', '-', '×', '÷', '=', '?' },
        { '+', '-', '×', '÷', '=', '?' } };
}
