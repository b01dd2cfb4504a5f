import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Controller.MainMIDlet in MicroEmulator headless, in the emulator's own MIDlet class
 * loader (so resources load as on a phone), presses keys through the emulator's display and reads
 * the game's fields by reflection. One MIDlet per test JVM (surefire forks one per test class).
 */
class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    MIDlet midlet;
    Object game;

    static {
        // RMS files live under user.home (target/home in the build); each test JVM starts empty.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    static void delete(File f) {
        File[] inside = f.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        f.delete();
    }

    static Emu start(int width, int height) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--quiet", "--rms", "file", "--resizableDevice", "" + width, "" + height, "Controller.MainMIDlet"});
        Emu emu = new Emu();
        long end = System.currentTimeMillis() + 10000;
        while (emu.midlet == null && System.currentTimeMillis() < end) {
            emu.midlet = MIDletBridge.getCurrentMIDlet();
            Thread.sleep(50);
        }
        emu.game = emu.get("mainCanvas");
        return emu;
    }

    /** Goes through the start-up load, the logos and the title to the main menu. */
    static Emu toMainMenu(int width, int height) throws Exception {
        Emu emu = start(width, height);
        emu.waitFor("gameState", 0);
        emu.waitFor("gameState", 1);
        emu.key(SOFT_LEFT);
        emu.waitFor("gameState", 3);
        return emu;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, then lets two ticks of the game loop pass. */
    void key(int code) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(200);
    }

    void press(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(200);
    }

    void release(int code) throws Exception {
        display().keyReleased(code);
        Thread.sleep(200);
    }

    /** A field of the game (or of the MIDlet), or a path of fields such as "player.posX". */
    Object get(String path) throws Exception {
        String[] names = path.split("\\.");
        Object at = game != null && has(game.getClass(), names[0]) ? game : midlet;
        for (int i = 0; i < names.length; i++) {
            at = Character.isDigit(names[i].charAt(0)) ? Array.get(at, Integer.parseInt(names[i])) : field(at.getClass(), names[i]).get(at);
        }
        return at;
    }

    static boolean has(Class c, String name) {
        try {
            field(c, name);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    int num(String path) throws Exception {
        Object v = get(path);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? game : get(path.substring(0, dot));
        field(owner.getClass(), path.substring(dot + 1)).set(owner, value);
    }

    /** Calls a method of the game (or of the object at a path) by name and argument count. */
    Object call(String path, Object... args) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? game : get(path.substring(0, dot));
        String name = path.substring(dot + 1);
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits up to 10 s for a field to reach a value; fails with the value it had. */
    void waitFor(String path, int value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (num(path) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(path + " stayed " + num(path) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    static Field field(Class c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
