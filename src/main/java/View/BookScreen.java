/*
 * Shows a chapter list, a paged text reader and a settings and bookmark menu for bundled text
 * chapters, all driven by one state field. paint and handleKey each dispatch on state to the
 * painter or key handler for the chapter list, the reader or the options menu, and the key
 * handlers change state to move between them. Choosing a chapter loads its UTF-8 text, builds the
 * bookmark labels and lays out one screen of rows with layoutFrom. scrollUp and scrollDown then
 * edit the shared lines table one row at a time, and paintReading draws from it. Font, colour and
 * bookmark choices live in the settings int array, which is loaded from the record store in the
 * constructor and saved when the chapter list is left.
 */
package View;

import Controller.MainMIDlet;
import Controller.GameContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BookScreen {
    /** 屏幕宽高 */
    final int width, height;
    /** 字体 */
    Font font;
    /** 字体(UI标准) */
    final Font uiFont;
    /** 中号字体 */
    final Font mediumFont;
    /** 大号字体 */
    final Font largeFont;
    /** 换行符 */
    final char newlineChar = '\n';
    /** 按行绘制文本时的行高 */
    int lineHeight;
    /** 背景颜色 */
    int bgColor;
    /** 文字颜色 */
    int textColor;
    /** 最大行数 */
    int lineCount;
    /** 底部状态栏高度 */
    public final int bottomBarHeight;
    /** 文字边距 */
    final int margin;
    /** 顶部边距 */
    final int topMargin;
    /** 文字宽度（单位像素） */
    final int textWidth, textHeight;
    /** 显示文本开始的字符下标 */
    int pageStart;
    //状态常量
    /** 菜单状态 */
    public final int stateMenu = 1;
    /** 阅读状态 */
    public final int stateReading = 2;
    /** 选项菜单状态 */
    final int stateOptions = 3;
    /** 状态 */
    public int state = stateMenu;
    /** 行列表，保存显示在当前屏幕上的每行的起始位置以及字符数 */
    int[][] lines;
    /** 文本内容 */
    String text;
    /** 文本长度 */
    int textLength;
    /** 记忆选项 */
    int[] settings;
    /** 默认行距 */
    int defaultGap = 5;
    // 章节索引
    int initialIndex = 0;
    /**
     * Supplies the screen size, UI font and line height, sprites, panel painter and game state
     * that the painters and handlers use.
     */
    GameContext app;
    //菜单坐标和大小
    int menuX, menuTop, menuWidth, itemHeight, rowHeight, itemCount, subMenuHeight, subMenuY;

    /** 可阅读的章节列表 */
    public String[] chapterNames = {
        "第一节  苏    醒", "第二节  酷    刑", "第三节  宠    物", "第四节  擂    台",
        "第五节  意    外", "第六节  朋    友"
    };
    /**
     * Fixes the size of the settings record (3 + chapterCount * 3 + 1 ints), so changing the
     * chapter list changes the stored layout.
     */
    final int chapterCount = chapterNames.length;
    /**
     * Upper bound checked before a chapter file is loaded.
     */
    int bookCount = chapterNames.length;
    /** 标签子菜单框宽度 */
    public int subMenuWidth = 133;
    /** 正在读第几章 */
    public int chapter;
    /**
     * Scratch values for the row being drawn in paintReading; they are adjusted per row and never
     * keep meaning between calls.
     */
    int lineStart, lineLength;
    /** 菜单项焦点下标 */
    public int focus;
    /** '字体大小'值 */
    Font[] fontOptions;
    /**选项数组 */
    public String[] menuItems = { "字体大小", "字体颜色", "设置背景", "设置标签", "读取标签" };
    /** 选项值 */
    public String[][] optionValues = { { "大", "中", "小" }, { "白色", "黑色", "红色", "绿色", "蓝色" },
                               { "图片", "黑色", "白色", "灰色", "红色" }, {"开篇", "开篇", "开篇"},
                               { "开篇", "开篇", "开篇" } };
    /** 保存上一次操作的结果 */
    int[] savedChoice = { 0, 0, 0, 0, 0 };
    /** 用户操作选择的结果 */
    public int[] selection = { 0, 0, 0, 0, 0 };
    /** 文字颜色值 */
    int[] textColors;
    /** 背景颜色值 */
    int[] bgColors;
    /** 子菜单打开标志 */
    public boolean subMenuOpen;
    /**
     * Cursor fields shared by layoutLines, scrollDown and scrollUp; each of those calls overwrites
     * them, so they carry nothing from one call to the next.
     */
    int scanPos, scanEnd, lineIndex;

    /**
     * 构造器，初始化属性
     * @param context 内部需要的应用程序操作参数
     */
    public BookScreen(GameContext context) {
        //文字颜色初始化
        textColors = new int[] { 0xffffff, 0x000000, 0xff0000, 0x00ff00, 0x0000ff };
        // Index 0 pairs with the "图片" background option, for which paintReading skips the colour
        // fill, so this first value is only used through bgColor.
        bgColors = new int[] { 0x00ff00, 0x00000b, 0xffffe6, 0x808080, 0xff0000 };
        // 应用程序操作参数
        app = context;
        // 屏幕宽高
        width = app.screenWidth;
        height = app.screenHeight;
        // 字体
        uiFont = context.font;
        //字体对象
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Order matches optionValues[0] ("大", "中", "小"), so settings[0] == 2 selects the UI font.
        fontOptions = new Font[] { largeFont, mediumFont, uiFont };
        //读入设置，第一次则创建
        settings = MainMIDlet.readInts(MainMIDlet.loadRecord("DarkLight"),3 + chapterCount * 3 + 1);//是否退出
        // The flag is only set to 1 when the chapter list is left, so while it is 0 the stored
        // choices are replaced by defaults: UI font, white text, background index 1.
        if (settings[3 + chapterCount * 3] == 0) {
            settings[0] = 2;//字体标准
            settings[1] = 0;//白色字
            settings[2] = 1;//黑色背景
        }
        // 字体
        font = fontOptions[settings[0]];
        // 字体颜色
        textColor = textColors[settings[1]];
        // 背景色
        bgColor = bgColors[settings[2]];
        //设置初始值
        savedChoice[0] = settings[0];// 字体大小
        // savedChoice holds the applied option indices; paintOptions marks them, and
        // handleOptionsKey compares the new selection against them before re-applying.
        savedChoice[1] = settings[1];// 字体颜色
        savedChoice[2] = settings[2];// 背景颜色
        // 文字边距
        margin = 5;
        // 文字宽度
        textWidth = width - 2 * margin;
        // 顶端边距
        topMargin = 15;
        //底边空出位置
        bottomBarHeight = 26;
        // 文字所占高度
        textHeight = height - bottomBarHeight - 2 * topMargin;
    }

    /**
     * Dispatches on state; a state outside the three constants draws nothing.
     */
    public void paint(Graphics g) {
        switch (state) {
        case stateMenu: {
            paintChapters(g);
        }
        break;
        case stateReading: {
            paintReading(g);
        }
        break;
        case stateOptions: {
            paintOptions(g);
            break;
        }
        }
    }

    /**
     * 绘制当前界面(章节列表)
     * @param g 图形上下文
     */
    void paintChapters(Graphics g) {
        // 没有背景图片时填充黑色
        if (app.panelBackground == null) {
            // Black fill stands in for the missing panel image so the previous frame does not show
            // through.
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
        } else {
            g.drawImage(app.panelBackground, 0, 0, 0);
        }
        // 顶端渐变
        for (int i = 0; i < app.panelTopColors.length; i++) {
            g.setColor(app.panelTopColors[i]);
            g.drawLine(28, i, width - 23, i);
        }
        //绘制标题
        app.uiSprite.drawFrame(g, 0, 0, 2);
        app.uiSprite.drawFrame(g, width, 0, 3);
        // 设置字体
        g.setFont(uiFont);
        //分辨率适配
        int tabX = 44;
        itemHeight = 32;
        rowHeight = 8;
        // Narrower screens get a smaller side inset and shorter rows so six chapter tabs fit; any
        // other width keeps the 44 / 32 / 8 values.
        if (width == 176 || width == 208) {
            tabX = 20;
            rowHeight = 4;
            itemHeight = 24;
        } else if (width == 320) {
            itemHeight = 28;
            rowHeight = 4;
        }
        //章节列表的宽度
        menuWidth = width - tabX * 2;
        //绘制章节列表
        menuTop = (height - 26 - 11 - chapterNames.length * itemHeight - (chapterNames.length - 1) * rowHeight >> 1) + 11;
        for (int i = 0; i < chapterNames.length; i++) {
            if (i == chapter) {//当前选择
                app.panelPainter.paintHighlightedTab(g, tabX, menuTop + i * (itemHeight + rowHeight), menuWidth, itemHeight);
                g.setColor(0x000000);
                // The selected title is drawn in black here at x + 1 and again at x by the call
                // after the if/else, still in black, so it appears heavier.
                g.drawString(chapterNames[i], (width >> 1) + 1,
                             menuTop + i * (itemHeight + rowHeight) + (itemHeight / 2) - (app.lineHeight / 2),
                             Graphics.TOP | Graphics.HCENTER);
            } else {
                app.panelPainter.paintPlainTab(g, tabX, menuTop + i * (itemHeight + rowHeight), menuWidth, itemHeight);
                g.setColor(0xffffff);
            }
            // Unselected titles reach this call in white; the selected one reaches it in black.
            g.drawString(chapterNames[i], width >> 1, menuTop + i * (itemHeight + rowHeight) + (itemHeight / 2) - (app.lineHeight / 2),
                         Graphics.TOP | Graphics.HCENTER);
        }
        //左边软键框
        app.panelPainter.paintPlainTab(g,2,height-bottomBarHeight,40,bottomBarHeight-2);
        //右边软键框
        app.panelPainter.paintPlainTab(g,width-40,height-bottomBarHeight,40,bottomBarHeight-2);
        // Soft key boxes and icons are drawn last so they sit on top of the list.
        app.softKeySprite.drawFrame(g,6,height-4,1);//左边软键图标
        app.softKeySprite.drawFrame(g,width-6,height-4,0);//右边软键图标
    }

    /**
     * 绘制当前界面(阅读界面)
     * @param g 图形上下文
     */
    void paintReading(Graphics g) {
        // 背景色
        if (savedChoice[2]!=0) {
            g.setColor(bgColor);
            g.fillRect(0, 0, width, height);
            // With a colour background the clip is narrowed to the bottom bar, so the image or
            // black fill below only covers that strip and the colour stays behind the text; with
            // the "图片" option (index 0) no clip is set and the image covers the whole screen.
            g.setClip(0, height - bottomBarHeight - 1, width, bottomBarHeight + 1);

        }
        // 没有背景图片时填充黑色
        if (app.panelBackground == null) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
        } else {
            g.drawImage(app.panelBackground, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        //绘制边框
        g.setClip(0, 0, width, height);
        g.setColor(0x808080);
        g.drawRect(1, 1, width - 3, height - bottomBarHeight - 4);
        g.setColor(0x000000);
        g.drawRect(0, 0, width - 1, height - bottomBarHeight - 2);
        // 顶端渐变
        for (int i = 0; i < app.panelTopColors.length; i++) {
            g.setColor(app.panelTopColors[i]);
            g.drawLine(28, i, width - 23, i);
        }
        //绘制标题
        app.uiSprite.drawFrame(g, 0, 0, 2);
        app.uiSprite.drawFrame(g, width, 0, 3);
        // 设置字体
        g.setFont(font);
        // 设置绘制区域(裁剪)
        g.setClip(margin, topMargin, textWidth, textHeight);
        // 设置(字体颜色)
        g.setColor(textColor);
        // Rows left at [0, 0] by layout draw nothing, because the start-0 case below drops their
        // length to -1.
        for (int i = 0; i < lineCount; i++) {
            lineStart = lines[i][0];
            lineLength = lines[i][1];
            // Character 0 is never drawn: a row starting there is shifted to 1 and shortened by
            // one.
            if (lineStart == 0) {
                lineStart = 1;
                lineLength--;
            }
            //去除行尾的回车键
            for (int j = lineStart + lineLength - 1; j >= lineStart; j--) {
                // Every '\r' or '\n' inside the row shortens the drawn length by one; layout never
                // includes '\n' in a row but can include '\r', for example from "\r\n" line
                // endings.
                if ((text.charAt(j) == '\n') || (text.charAt(j) == '\r')) {
                    lineLength--;
                }
            }
            if (lineLength > 0) {
               // Anchored at the bottom, so row i ends at topMargin + (i + 1) * lineHeight; the
               // last row can be partly cut by the text clip.
               g.drawSubstring(text, lineStart, lineLength, margin, topMargin + (i + 1) * lineHeight, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        //菜单
        if (state == stateReading) {
            // The left soft key tab and icon are highlighted while the options menu is open over
            // the reader.
            app.panelPainter.paintPlainTab(g, 2, height - bottomBarHeight, 40, bottomBarHeight - 2);
        } else {
            app.panelPainter.paintHighlightedTab(g, 2, height - bottomBarHeight, 40, bottomBarHeight - 2);
        }
        //子菜单
        app.panelPainter.paintPlainTab(g, width - 40, height - bottomBarHeight, 40, bottomBarHeight - 2);

        if (state == stateReading) { //当前文字图标
            app.softKeySprite.drawFrame(g, 6, height - 4, 7);
        } else {
            app.softKeySprite.drawFrame(g, 6, height - 4, 1);
        }
        app.softKeySprite.drawFrame(g, width - 6, height - 4, 0);
    }

    /**
     * 显示选项菜单界面
     * @param g 图形上下文
     */
    void paintOptions(Graphics g) {
        // 显示阅读界面
        paintReading(g);
        // 设置字体
        g.setFont(uiFont);
        //选项菜单
        itemCount = menuItems.length;
        // itemHeight is reused here as the whole menu height; with app.lineHeight 16, rowHeight is
        // 20 and five items give 102.
        rowHeight = app.lineHeight + 4;
        menuWidth = 82;
        itemHeight = itemCount * rowHeight + 2;
        // Places the menu just above the bottom bar with an 8-pixel gap for the connector; with
        // height 320 and a 102-pixel menu: 320 - 102 - 2 - 26 - 8 = 182.
        menuTop = height - itemHeight - 2 - bottomBarHeight - 8;
        menuX = 1;

        g.setColor(0x2e2a20);
        g.fillRect(0, menuTop, menuWidth, itemHeight);
        g.setColor(0x3a3c3a);
        g.drawRect(0, menuTop, menuWidth, itemHeight);

        // Draws a stepped connector from the left soft key up into the menu's gap.
        g.setColor(0x00ada7);
        g.drawLine(menuWidth / 4, height - bottomBarHeight - 1, menuWidth / 4, height - bottomBarHeight - 5);
        g.drawLine(menuWidth / 4, height - bottomBarHeight - 5, menuWidth * 3 / 4, height - bottomBarHeight - 5);
        g.drawLine(menuWidth * 3 / 4, height - bottomBarHeight - 5, menuWidth * 3 / 4, height - bottomBarHeight - 10);

        // Moves the row boxes one pixel inside the outer frame.
        menuTop += 1;
        menuX = 2;
        itemHeight -= 2;
        menuWidth -= 2;
            for (int i = 0; i < itemCount; i++) {
                g.setColor(0x00ada7);
                g.drawRect(menuX, menuTop + i * rowHeight, menuWidth, rowHeight);
                if (i == focus) {
                    MainMIDlet.drawOutlinedString(g, menuItems[i], 0xffffff, 0, menuX + menuWidth / 2, menuTop + i * rowHeight + 2, Graphics.TOP | Graphics.HCENTER, 1);
                } else {
                    MainMIDlet.drawOutlinedString(g, menuItems[i], 0x694831, 0, menuX + menuWidth / 2, menuTop + i * rowHeight + 2, Graphics.TOP | Graphics.HCENTER, 1);
                }
            }
            //选中的菜单项边框
            if (!subMenuOpen) {
                g.setColor(0x9ffbf9);
                g.drawRect(menuX - 1, menuTop + focus * rowHeight - 1, menuWidth + 2, rowHeight + 2);
            }
            //选项值
            if (subMenuOpen) { //显示子菜单
                // The submenu opens to the right of the main menu; bookmark lists (items 3 and 4)
                // use the wider subMenuWidth so text excerpts fit.
                menuX = menuWidth + 2;
                if (focus == 3 || focus == 4) {
                    menuWidth = subMenuWidth;
                } else {
                    menuWidth = 80;
                }
                menuTop = menuTop - 1;
                subMenuHeight = optionValues[focus].length * rowHeight + 2;
                subMenuY = menuTop + focus * rowHeight;
                // If the submenu would run past the screen bottom, it is moved up so its bottom
                // lines up with the bottom of the focused row plus 2.
                if (subMenuY + subMenuHeight > height) {
                    subMenuY = (subMenuY + rowHeight) - subMenuHeight + 2;
                }
                //显示子菜单大框
                g.setColor(0x2e2a20);
                g.fillRect(menuX, subMenuY, menuWidth, subMenuHeight);
                g.setColor(0x3a3c3a);
                g.drawRect(menuX, subMenuY, menuWidth, subMenuHeight);

                menuX += 1;
                menuWidth -= 2;
                subMenuY += 1;
                subMenuHeight -= 2;
                //选中的项目
                g.setColor(0xffffff);
                // The filled square and sprite mark the value currently applied (savedChoice),
                // while selection is the row the cursor is on.
                g.fillRect(menuX + 10, subMenuY + savedChoice[focus] * rowHeight + 5, 10, 10);
                app.softKeySprite.drawFrame(g, menuX + 15, subMenuY + savedChoice[focus] * rowHeight + 10, 8);

                //显示子菜单
                for (int i = 0; i < optionValues[focus].length; i++) {
                    g.setColor(0x00ada7);
                    g.drawRect(menuX, subMenuY + i * rowHeight, menuWidth, rowHeight);

                    // Bookmark excerpts are left-aligned after the marker box; anchor 0 is treated
                    // by MIDP as TOP | LEFT.
                    if (focus == 3 || focus == 4) {
                        if (selection[focus] == i) {
                            MainMIDlet.drawOutlinedString(g, optionValues[focus][i], 0xffffff, 0, menuX + 30, subMenuY + i * rowHeight, 0, 1);
                        } else {
                            MainMIDlet.drawOutlinedString(g, optionValues[focus][i], 0x694831, 0, menuX + 30, subMenuY + i * rowHeight, 0, 1);
                        }
                    } else {
                        if (selection[focus] == i) {
                            MainMIDlet.drawOutlinedString(g, optionValues[focus][i], 0xffffff, 0, menuX + 20 + (menuWidth - 20) / 2, subMenuY + i * rowHeight, Graphics.TOP | Graphics.HCENTER, 1);
                            //选中的项目活动着色施加框
                            g.setColor(0x9ffbf9);
                            g.drawRect(menuX - 1, subMenuY + i * rowHeight - 1, menuWidth + 2, rowHeight + 2);
                        } else {
                            MainMIDlet.drawOutlinedString(g, optionValues[focus][i], 0x694831, 0, menuX + 20 + (menuWidth - 20) / 2, subMenuY + i * rowHeight, Graphics.TOP | Graphics.HCENTER, 1);
                        }
                    }
                    //空选择的圈
                    g.setColor(0x000000);
                    g.drawRect(menuX + 10, subMenuY + i * rowHeight + 5, 10, 10);
                }
                //选中的菜单项边框
                g.setColor(0x9ffbf9);
                // Cursor frame around the selected submenu row, drawn for every item, including
                // the bookmark lists.
                g.drawRect(menuX - 1, subMenuY + selection[focus] * rowHeight - 1, menuWidth + 2, rowHeight + 2);
            }
    }

    /**
     * 处理用户输入
     * @param keyCode 按键
     */
    public void handleKey(int keyCode) {
        // Same dispatch as paint, so keys reach only the handler for the screen being shown.
        switch (state) {
        case stateMenu: {
            handleMenuKey(keyCode);
            break;
        }
        case stateReading: {
            handleReadingKey(keyCode);
            break;
        }
        case stateOptions: {
            handleOptionsKey(keyCode);
            break;
        }
        }
    }

    /**
     * 处理用户输入(章节列表界面)
     * @param keyCode 按键
     */
    void handleMenuKey(int keyCode) {
        // The chapter list ignores keys unless the game is in state BOOK.
        if (app.gameState != GameContext.BOOK) {
            return;
        }
        // Up and down wrap around, so from the first chapter up goes to the last.
        switch (keyCode) {
         case -1://向上
         case '2': {//向上
            chapter--;
            if (chapter < 0) {
                chapter = chapterCount - 1;
            }
        }
        break;
        case -2://向下
        case '8': {//向下
            chapter++;
            if (chapter >= chapterCount) {
                chapter = 0;
            }
        }
        break;
        case -6://阅读
        case -5://阅读
        case '5': {//阅读
            if (chapter < bookCount) {
                // Chapter n is read from the resource "/book/n.txt" through readResource.
                text = readResource(new StringBuffer().append("book/").append(chapter).append(".txt").toString());
                textLength = text.length();

                // Builds the labels for the three bookmark slots of this chapter; each label is
                // written into both the save and load submenus so they always show the same text.
                for (int i = 0; i < 3; i++) {
                    int start = settings[3 + 3 * chapter + i];
                    int len = 1;
                    // A stored offset of 0 means the slot is unset and is shown as "开篇"; the save
                    // path stores a top row at 0 as 1 so that 0 keeps this meaning.
                    if (start != 0) {
                        // Leading line breaks and spaces are skipped so the excerpt starts at
                        // visible text.
                        while (start < textLength && (text.charAt(start) == '\r' || text.charAt(start) == '\n' || text.charAt(start) == ' ')) {
                            start++;
                        }
                        // An offset at or past the last character, or a text under 3 characters,
                        // has nothing to excerpt and is labelled "结尾".
                        if (start >= textLength - 1 || textLength < 3) {
                            optionValues[3][i] = optionValues[4][i] = "结尾";
                            continue;
                        }

                        // The excerpt grows one character at a time until it would pass
                        // subMenuWidth - 35 minus the width of "…" (98 minus that width for the
                        // default 133), or until a line break is reached, then drops the last
                        // character and adds "…".
                        int ellipsisWidth = font.stringWidth("…");
                        while (start + len < textLength) {
                            if (text.charAt(start + len - 1) == '\n' || text.charAt(start + len - 1) == '\r') {
                                len--;
                                optionValues[3][i] = optionValues[4][i] = new StringBuffer().append(text.substring(start, start + len)).append("…").toString();
                                break;
                            }
                            if (font.substringWidth(text, start, len) > subMenuWidth - 35 - ellipsisWidth) {
                                len--;
                                optionValues[3][i] = optionValues[4][i] = new StringBuffer().append(text.substring(start, start + len)).append("…").toString();
                                break;
                            } else {
                                len++;
                            }
                        }
                        // If the scan reached the end of the text, the whole remainder is used as
                        // the label without "…".
                        if (start + len >= textLength) {
                            optionValues[3][i] = optionValues[4][i] = text.substring(start);
                        }
                    } else {
                        optionValues[3][i] = optionValues[4][i] = "开篇";
                    }
                }


                // Reading always opens at the start of the chapter; bookmarks are reached through
                // the options menu.
                pageStart = 0;
                layoutFrom(font, pageStart);
                state = stateReading;
            }
            break;
        }
        case -7: {//返回(退出)
            // Marks that settings were saved once, so the constructor stops replacing them with
            // defaults.
            settings[3 + chapterCount * 3] = 1;//是退出

            // 保存刚刚编辑的设置
            MainMIDlet.saveRecord(MainMIDlet.writeInts(settings),"DarkLight");
            text = null;
            System.gc();
            // The text is dropped before leaving, so reading again reloads the chapter file.
            app.setState(GameContext.MAIN_MENU);
        }
        break;
        }
    }

    /**
     * 进行分行布局(默认)
     *
     * @param font
     *            字体
     * @param index
     *            文本的开始下标
     */
    void layoutFrom(Font font, int index) {
        // 字体
        this.font = font;
        // 计算行高
        lineHeight = this.font.getHeight() + 4;
        // 计算最大行数
        lineCount = (textHeight + lineHeight - 1) / lineHeight;
        // lineCount rounds up so a partly visible last row is still laid out; with textHeight 264
        // and a 16-pixel font, lineHeight is 20 and lineCount is (264 + 19) / 20 = 14. An index at
        // or past the end sets textLength to 0, after which layoutLines fills no rows.
        if (index >= textLength) {
            textLength = 0;
        }
        // 布局行
        layoutLines(index);
    }

    /**
     * 处理用户输入(阅读界面)
     *
     * @param keyCode
     *            按键代码
     */
    void handleReadingKey(int keyCode) {
        switch (keyCode) {
        case '2': {//向上翻页
            // When the text area is not a whole number of rows, the last row is partly cut, so one
            // fewer scroll is done and that cut row becomes the first row of the next page.
            int overlapRows = 1;
            if (textHeight % lineHeight == 0) {
                overlapRows = 0;
            }
            // Runs lineCount - overlapRows times; with lineCount 14 and 264 % 20 = 4, the page
            // moves by 13 rows.
            for (int i = lineCount - 1 - overlapRows; i > -1; i--) {
                scrollUp();
            }
            break;
        }
        case '8': {//向下翻页
            int overlapRows = 1;
            if (textHeight % lineHeight == 0) {
                overlapRows = 0;
            }
            for (int i = lineCount - 1 - overlapRows; i > -1; i--) {
                scrollDown();
            }
            break;
        }
        case -1: { //向上滚动一行
            scrollUp();
            break;
        }
        case -2: { //向下滚动一行
            scrollDown();
            break;
        }
        case -7: { //返回到目录
            // The loaded text and layout are kept, but choosing a chapter again reloads it and
            // starts at the top.
            state = stateMenu;
        }
        break;
        case -6: { //打开菜单
            // Focus always restarts on the first item when the menu opens.
            state = stateOptions;
            focus = 0;
        }
        break;
        }
    }

    /**
    * 处理用户输入(选项菜单)界面
    * @param keyCode 按键
    */
    void handleOptionsKey(int keyCode) {
        switch (keyCode) {
        case -1:
        case '2': {
            // With the submenu open, up and down move within its values and wrap; otherwise they
            // move between the five items.
            if (subMenuOpen) {
                selection[focus]--;
                if (selection[focus] < 0) {
                    selection[focus] = optionValues[focus].length - 1;
                }
            } else {
                //选项正常切换
                focus--;
                if (focus < 0) {
                    focus = menuItems.length - 1;
                }
            }
        }
        break;
        case -2:
        case '8': {
            if (subMenuOpen) {
                selection[focus]++;
                if (selection[focus] >= optionValues[focus].length) {
                    selection[focus] = 0;
                }
            } else {
                //选项正常切换
                focus++;
                if (focus >= menuItems.length) {
                    focus = 0;
                }
            }
        }
        break;
        //确认
        case -5:
        case '5': {
            if (subMenuOpen) {
                //应用设置,并修改状态小图标
                if (savedChoice[focus] != selection[focus]) {
                    switch (focus) {
                    case 0: { // '字体大小'
                        layoutFrom(fontOptions[selection[focus]], lines[0][0]);
                    }
                    break;
                    case 1: { // '字体颜色'
                        textColor = textColors[selection[focus]];
                    }
                    break;
                    case 2: { // '设置背景'
                        bgColor = bgColors[selection[focus]];
                    }
                    break;
                    }
                }
                switch (focus) {
                case 3: { // '保存标签'
                     // Saves the current top row start into the chosen slot for this chapter, then
                     // rebuilds that slot's label the same way the chapter loader does.
                     int start = settings[3 + chapter * 3 + selection[focus]] = lines[0][0];
                     int len = 1;
                     if (start == 0) {
                         settings[3 + chapter * 3 + selection[focus]] = start = 1;
                     }
                     while (start < text.length() && (text.charAt(start) == '\r' || text.charAt(start) == '\n' || text.charAt(start) == ' ')) {
                         start++;
                     }
                     // The break here leaves only the inner switch, so savedChoice and settings
                     // below are still updated.
                     if (start >= textLength - 1 || textLength < 3) {
                         optionValues[3][selection[focus]] = optionValues[4][selection[focus]] = "结尾";
                         break;
                     }


                     int ellipsisWidth = font.stringWidth("…");
                     while (start + len < textLength) {
                         if (text.charAt(start + len - 1) == '\n' || text.charAt(start + len - 1) == '\r') {
                             len--;
                             optionValues[3][selection[focus]] = optionValues[4][selection[focus]] = new StringBuffer().append(text.substring(start, start + len)).append("…").toString();
                             break;
                         }
                         if (font.substringWidth(text, start, len) > subMenuWidth - 35 - ellipsisWidth) {
                             len--;
                             optionValues[3][selection[focus]] = optionValues[4][selection[focus]] = new StringBuffer().append(text.substring(start, start + len)).append("…").toString();
                             break;
                         } else {
                             len++;
                         }
                     }
                     if (start + len >= textLength) {
                         optionValues[3][selection[focus]] = optionValues[4][selection[focus]] = text.substring(start);
                     }
                }
                break;
                case 4: { // '读取标签'
                    // Loading an unset slot (0) lays out from the start of the chapter; a layout
                    // is skipped if the slot already matches the top row.
                    if (lines[0][0] != settings[3 + chapter * 3 + selection[focus]]) {
                        layoutFrom(font, settings[3 + chapter * 3 + selection[focus]]);
                    }
                    // Loading a bookmark closes the menu, while confirming any other item leaves
                    // the submenu open.
                    subMenuOpen = false;
                    state = stateReading;
                }
                break;
                }
                // Only the first three values are copied into settings; they reach the record
                // store when the chapter list is left.
                savedChoice[focus] = selection[focus];
                settings[0] = savedChoice[0];
                settings[1] = savedChoice[1];
                settings[2] = savedChoice[2];
            } else {
                //触发子菜单
                selection[focus] = 0;
                subMenuOpen = true;
            }
            break;
        }
        // The right soft key closes an open submenu, or, with none open, returns to the reader.
        case -7: { //返回阅读界面
            if (!subMenuOpen) {
                state = stateReading;
                return;
            }
            subMenuOpen = false;
        }
        break;
        // Behaves the same as the right soft key.
        case -6: {
            //退出子菜单
            if (!subMenuOpen) {
                state = stateReading;
                return;
            }
            subMenuOpen = false;
        }
        break;
        // Opening by this key keeps the previous cursor position, unlike opening by confirm.
        case -4:
        case '6': { //打开子菜单
            if (!subMenuOpen) {
                subMenuOpen = true;
            }
            break;
        }
        case -3:
        case '4': { //关闭子菜单
            if (subMenuOpen) {
                subMenuOpen = false;
            }
            break;
        }
        }
    }

    /**
     * 读取可阅读的JAR包文件(TXT)
     * @param path 文件名称
     * @return String
     */
    public String readResource(String path) {
        String text = null;
        try {
            // getResourceAsStream returns null for a missing resource; the read then throws, the
            // exception is caught and null is returned.
            InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString());
            // Reads the whole resource, however many bytes each read gives.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int n;
            while ((n = is.read(data)) != -1) {
                bytes.write(data, 0, n);
            }
            is.close();
            // The bytes are decoded as UTF-8 only after the whole stream is read, so a multi-byte
            // character split across reads still decodes.
            text = new String(bytes.toByteArray(), "UTF-8");
            data = null;
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("*读取TXT文件<").append(path).append(">失败*").toString());
        }
        return text;
    }

    /**
     * 分行
     * @param index int
     */
    void layoutLines(int index) {
        // Rows that the text does not reach stay at [0, 0], which scrollDown and paintReading
        // treat as unused.
        lines = new int[lineCount][2];
        scanPos = index;
        scanEnd = scanPos + 1;
        lineIndex = 0;
        //加载文本
        while (scanPos < textLength && lineIndex < lineCount) {
            // Greedy wrapping: scanPos is the row start and scanEnd the next candidate character.
            // Example, "ab\ncd" with room for both: the '\n' at 2 ends row [0, 2], the next row
            // starts at 3 and reaching the end gives [3, 2].
            if (scanEnd == textLength) {
                lines[lineIndex][0] = scanPos;
                lines[lineIndex][1] = scanEnd - scanPos;
                return;
            } else if (text.charAt(scanPos) == '\n') {
                lines[lineIndex][0] = scanPos;
                lines[lineIndex][1] = 0;
                scanPos++;
                scanEnd = scanPos + 1;
                lineIndex++;
            } else if (text.charAt(scanEnd) == '\n') {
                lines[lineIndex][0] = scanPos;
                lines[lineIndex][1] = scanEnd - scanPos;
                scanPos = scanEnd + 1;
                scanEnd = scanPos;
                lineIndex++;
            } else if (font.substringWidth(text, scanPos, scanEnd - scanPos + 1) > textWidth) {
                lines[lineIndex][0] = scanPos;
                lines[lineIndex][1] = scanEnd - scanPos;
                scanPos = scanEnd;
                scanEnd = scanPos;
                lineIndex++;
            }
            // After a newline row, scanEnd was set to scanPos, so this makes it scanPos + 1 for
            // the next row.
            scanEnd++;
        }
    }

    /** 向下滚动一行 */
    void scrollDown() {
        // Does nothing once any visible row reaches the end of the text, or a row below the top is
        // unused (a layout that ran out of text), so the last page is never scrolled past.
        for (int i = lineCount - 1; i > -1; i--) {
            if (lines[i][0] + lines[i][1] >= textLength || i > 0 && lines[i][0] == 0 && lines[i][1] == 0) {
                return;
            }
            // A final '\n' on a visible row also counts as the end of the text.
            if (lines[i][0] == textLength - 1 && text.charAt(textLength - 1) == '\n') {
                return;
            }
        }
        // Rows move up by one; the bottom row is then cleared and rebuilt from the text after the
        // row above it.
        for (int i = 0; i < lineCount - 1; i++) {
            lines[i][0] = lines[i + 1][0];
            lines[i][1] = lines[i + 1][1];
        }
        // lineData is the same array as the bottom row, so both assignments clear it to [0, 0],
        // the unused marker, in case no text follows.
        int[] lineData = lines[lineCount - 1];
        lines[lineCount - 1][1] = 0;
        lineData[0] = 0;
        pageStart = lines[0][0];
        // Resumes after the second-to-last row: one past an empty row's '\n', otherwise at start +
        // length, which is either the '\n' that ended that row or the first character of a wrapped
        // continuation.
        if (lines[lineCount - 2][1] == 0) {
            scanPos = lines[lineCount - 2][0] + 1;
        } else {
            scanPos = lines[lineCount - 2][0] + lines[lineCount - 2][1];
        }
        // Nothing follows, so the bottom row stays unused.
        if (scanPos >= textLength) {
            return;
        }
        scanEnd = scanPos + 1;
        boolean skippedNewline = false;
        lines[lineCount - 1][0] = scanPos;
        // Same greedy wrapping as layoutLines, applied to a single row.
        while (scanEnd < textLength) {
            // A '\n' right after a text row is skipped once (skippedNewline). A second one, or one
            // after an empty row, becomes an empty bottom row.
            if (text.charAt(scanPos) == '\n') {
                if (lines[lineCount - 2][1] == 0) {
                    lines[lineCount - 1][0] = scanPos;
                    lines[lineCount - 1][1] = 0;
                    return;
                } else if (scanPos >= textLength) {
                    lines[lineCount - 1][0] = scanPos;
                    lines[lineCount - 1][1] = 0;
                    return;
                } else if (skippedNewline) {
                    lines[lineCount - 1][0] = scanPos;
                    lines[lineCount - 1][1] = 0;
                    return;
                } else {
                    skippedNewline = true;
                    scanPos++;
                    lines[lineCount - 1][0] = scanPos;
                    scanEnd = scanPos + 1;
                }
                continue;
            }
            // The text ends inside the row, so it takes the rest of the text.
            if (scanEnd >= textLength) {
                lines[lineCount - 1][1] = scanEnd - scanPos;
                return;
            }
            // Both stops leave out the character at scanEnd: a line break, or the first character
            // that would overflow the width.
            if (text.charAt(scanEnd) == '\n') {
                lines[lineCount - 1][1] = scanEnd - scanPos;
                return;
            }
            if (font.substringWidth(text, scanPos, scanEnd - scanPos + 1) > textWidth) {
                lines[lineCount - 1][1] = scanEnd - scanPos;
                return;
            }
            scanEnd++;
        }
        // Reached when the loop ends without building a row, such as when the row starts at the
        // last character.
        lines[lineCount - 1][0] = scanPos;
        if (text.charAt(scanPos) == '\n') {
            lines[lineCount - 1][1] = 0;
            return;
        } else {
            lines[lineCount - 1][1] = scanEnd - scanPos;
            return;
        }
    }

    /** 向上滚动一行 */
    void scrollUp() {
        // A top row at offset 0 is the start of the text, so there is nothing above it.
        if (lines[0][0] == 0) {
            return;
        }
        for (int i = lineCount - 1; i > 0; i--) {
            lines[i][0] = lines[i - 1][0];
            lines[i][1] = lines[i - 1][1];
        }
        // scanEnd is the character just before the old top row, and it decides how the new top row
        // is found.
        scanEnd = lines[1][0] - 1;
        // A line break here means the old top row began a paragraph, so the new top row is the
        // last row of the paragraph before it.
        if (text.charAt(scanEnd) == '\n') {
            if (scanEnd == 0) {
                lines[0][0] = 0;
                lines[0][1] = 0;
                return;
            }
            // Two line breaks in a row give an empty row at the second one, matching where
            // layoutLines puts it.
            if (text.charAt(scanEnd - 1) == '\n') {
                lines[0][0] = scanEnd;
                lines[0][1] = 0;
                return;
            }
            // Steps over the line break to the last character of the previous paragraph.
            scanEnd--;
            if (scanEnd == 0) {
                lines[0][0] = 0;
                if (text.charAt(0) == '\n') {
                    lines[1][1] = 0;
                } else {
                    lines[0][1] = 1;
                }
                return;
            }
            // The paragraph starts after the previous '\n', or at 0 when there is none, since
            // lastIndexOf returns -1.
            int lineBreak = text.lastIndexOf('\n', scanEnd);
            int start = lineBreak + 1;
            // Re-wraps the paragraph forward with the same rule as layoutLines to find where its
            // last row begins. Example, 10 characters per row and a 25-character paragraph at p:
            // rows start at p, p + 10 and p + 20, so the new top row is [p + 20, 5].
            for(int end = start; end <= scanEnd; end++) {
                if (font.substringWidth(text, start, end-start+1) > textWidth) {
                    start = end;
                    end--;
                }
            }
            lines[0][0] = start;
            lines[0][1] = scanEnd-start+1;
            return;
        }
        // Otherwise the old top row was a wrapped continuation, and the new top row is built
        // backwards from scanEnd until a line break or the width limit.
        scanPos = scanEnd - 1;
        while (true) {
            // Reached the text start (or the top row began at 1). The row begins at 0 only if the
            // whole prefix fits and does not start with '\n'.
            if (scanPos <= 0) {
                if (text.charAt(0) == '\n') {
                    lines[0][0] = 1;
                    lines[0][1] = scanEnd;
                } else if (font.substringWidth(text, 0, scanEnd + 1) > textWidth) {
                    lines[0][0] = 1;
                    lines[0][1] = scanEnd;
                } else {
                    lines[0][0] = 0;
                    lines[0][1] = scanEnd + 1;
                }
                return;
            } else if (text.charAt(scanPos) == '\n') {
                lines[0][0] = scanPos + 1;
                lines[0][1] = scanEnd - scanPos;
                return;
            } else if (font.substringWidth(text, scanPos, scanEnd - scanPos + 1) > textWidth) {
                lines[0][0] = scanPos + 1;
                lines[0][1] = scanEnd - scanPos;
                return;
            }
            scanPos--;
        }
    }
}
