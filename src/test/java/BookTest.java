import static org.junit.Assert.*;

import org.junit.Test;

/** 故事背景: the book reader, its options and bookmarks, kept in RMS "DarkLight" over a restart. */
public class BookTest {

    static Emu openBook(int width, int height) throws Exception {
        Emu emu = Emu.toMainMenu(width, height);
        emu.key(Emu.DOWN);
        emu.key(Emu.DOWN);
        emu.key(Emu.DOWN);
        emu.key(Emu.FIRE);
        emu.waitFor("gameState", 2);
        emu.key(Emu.FIRE);
        assertEquals(2, emu.num("book.state"));
        return emu;
    }

    /** Options, 设置标签 in slot 0: the options stay up. */
    static void bookmark(Emu emu) throws Exception {
        emu.key(Emu.SOFT_LEFT);            // options
        emu.key(Emu.DOWN);
        emu.key(Emu.DOWN);
        emu.key(Emu.DOWN);                 // 设置标签
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE);                 // slot 0
        emu.key(Emu.SOFT_RIGHT);
    }

    @Test
    public void pageBookmarkColourSurviveRestart() throws Exception {
        Emu emu = openBook(240, 320);
        assertEquals(0, ((int[][]) emu.get("book.lines"))[0][0]);
        // a bookmark at the chapter start is kept as 1; read back, up goes to row 0
        bookmark(emu);
        emu.key(Emu.DOWN);                 // 读取标签
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE);
        assertEquals(1, ((int[][]) emu.get("book.lines"))[0][0]);
        emu.key(Emu.UP);
        assertEquals(0, ((int[][]) emu.get("book.lines"))[0][0]);
        emu.key('8');
        int onePage = ((int[][]) emu.get("book.lines"))[0][0];
        emu.key('8');
        int top = ((int[][]) emu.get("book.lines"))[0][0];
        assertTrue(onePage > 0 && top > onePage);
        emu.key(Emu.DOWN);
        assertTrue(((int[][]) emu.get("book.lines"))[0][0] > top);
        emu.key(Emu.UP);
        assertEquals(top, ((int[][]) emu.get("book.lines"))[0][0]);

        bookmark(emu);
        emu.key(Emu.UP);
        emu.key(Emu.UP);                   // 字体颜色
        emu.key(Emu.FIRE);
        emu.key(Emu.DOWN);
        emu.key(Emu.FIRE);                 // 黑色
        assertEquals(0x000000, emu.num("book.textColor"));
        emu.key(Emu.SOFT_RIGHT);
        emu.key(Emu.SOFT_RIGHT);           // reading
        emu.key(Emu.SOFT_RIGHT);           // chapter list
        emu.key(Emu.SOFT_RIGHT);           // main menu, settings saved
        emu.waitFor("gameState", 3);
        emu.key(Emu.UP);
        emu.key(Emu.UP);
        emu.key(Emu.UP);
        emu.key(Emu.UP);
        emu.key(Emu.FIRE);
        emu.key(Emu.SOFT_LEFT);            // 退出游戏 -> 是
        assertTrue((Boolean) emu.get("closing"));

        emu = openBook(240, 320);
        assertEquals(0x000000, emu.num("book.textColor"));
        emu.key(Emu.SOFT_LEFT);
        emu.key(Emu.UP);                   // 读取标签
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE);
        assertEquals(2, emu.num("book.state"));
        assertEquals(top, ((int[][]) emu.get("book.lines"))[0][0]);

        // a bookmark on the last page, read back: down goes no further
        int last;
        do {
            last = ((int[][]) emu.get("book.lines"))[0][0];
            emu.key('8');
        } while (((int[][]) emu.get("book.lines"))[0][0] != last);
        bookmark(emu);
        emu.key(Emu.SOFT_RIGHT);           // reading
        emu.key(Emu.UP);
        emu.key(Emu.SOFT_LEFT);
        emu.key(Emu.UP);                   // 读取标签
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE);
        assertEquals(last, ((int[][]) emu.get("book.lines"))[0][0]);
        emu.key(Emu.DOWN);
        assertEquals(last, ((int[][]) emu.get("book.lines"))[0][0]);
    }
}
