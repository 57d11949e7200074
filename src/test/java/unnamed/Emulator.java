package unnamed;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness: runs MicroEmulator in-process and headless, as org.microemu.app.Headless does (its
 * Common, a J2SEDevice, a memory record store; here a 176x208 screen), and starts AlbeVio.Launcher
 * once per JVM. The MIDlet class loader defines, instrumented, the classes of target/classes and
 * target/test-classes (so game code reads "/0", "/1"... as from a jar); every other class (java,
 * javax.microedition, org.microemu, org.junit, and this one) comes from the test's class loader.
 * Code that touches game classes must run in the MIDlet class loader: write it as a Runnable class
 * without lambdas (MicroEmulator's ASM 3 cannot read them) and call {@link #run(Class)}. The other
 * helpers use emulator classes only, so they work on both sides.
 */
public final class Emulator {
    public static final String LAUNCHER = "AlbeVio.Launcher";
    public static final long TIMEOUT = 10000;

    private static String midletClass = LAUNCHER;
    private static Common common;
    private static ClassLoader loader;

    private Emulator() {
    }

    /** Starts the emulator and the MIDlet on first use; returns the MIDlet class loader. */
    public static synchronized ClassLoader boot() {
        if (loader != null) {
            return loader;
        }
        try {
            if (common == null) {
                System.setProperty("java.awt.headless", "true");
                common = (Common) field(Headless.class, "emulator").get(new Headless());
                String path = root("AlbeVio/AlbeVio.class") + File.pathSeparator
                        + root("unnamed/Emulator.class");
                List<String> args = new ArrayList<String>(Arrays.asList("--logCallLocation",
                        "false", "--rms", "memory", "--resizableDevice", "176", "208",
                        "--appclassloader", "delegating", "--appclasspath", path, midletClass));
                common.initParams(args, new DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            }
            common.initMIDlet(true);
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            boolean up = m != null && m.getClass().getName().equals(LAUNCHER);
            if (midletClass.equals(LAUNCHER) && !up) {
                throw new IllegalStateException(LAUNCHER + " did not start; running: " + m);
            }
            // The "delegating" loader would define its own copy of any class that its parent can
            // read: make it take from its parent all but the classes of its own two directories.
            final MIDletClassLoader l = (MIDletClassLoader) MIDletResourceLoader.classLoader;
            l.disableClassPreporcessing(Emulator.class);
            Field names = field(MIDletClassLoader.class, "noPreporcessingNames");
            names.set(l, new HashSet<Object>((Set<?>) names.get(l)) {
                public boolean contains(Object name) {
                    return super.contains(name)
                            || l.findResource(((String) name).replace('.', '/') + ".class") == null;
                }
            });
            loader = l;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        sync();
        return loader;
    }

    /**
     * Destroys the running MIDlet and starts it again in a new MIDlet class loader: all game
     * classes and statics are fresh, the record store is kept.
     */
    public static synchronized void restart() {
        loader = null;
        boot();
    }

    /**
     * Starts another MIDlet class (AlbeVio.AlbeVio starts as a phone starts it) on a new emulator
     * with an empty record store; {@code start(LAUNCHER)} goes back to the launcher.
     */
    public static synchronized void start(String midlet) {
        midletClass = midlet;
        common = null;
        restart();
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The class path directory that holds the given class file. */
    private static String root(String classFile) {
        try {
            File f = new File(Emulator.class.getClassLoader().getResource(classFile).toURI());
            for (int i = classFile.split("/").length; i > 0; i--) {
                f = f.getParentFile();
            }
            return f.getPath();
        } catch (Exception e) {
            throw new IllegalStateException("not on the class path: " + classFile, e);
        }
    }

    /** Creates the named Runnable in the MIDlet class loader and runs it on this thread. */
    public static void run(String className) {
        ClassLoader midletLoader = boot();
        Runnable r;
        try {
            Constructor<?> c = Class.forName(className, true, midletLoader)
                    .getDeclaredConstructor();
            c.setAccessible(true);
            r = (Runnable) c.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + className
                    + " in the MIDlet class loader (no lambdas there)", e);
        }
        r.run();
    }

    public static void run(Class<? extends Runnable> c) {
        run(c.getName());
    }

    /** The running MIDlet (MicroEmulator's own launcher once the game has ended). */
    public static MIDlet midlet() {
        boot();
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** A key press as the device sends it; returns once the canvas's keyPressed has run. */
    public static void press(int keyCode) {
        boot();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        sync();
    }

    public static void release(int keyCode) {
        boot();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sync();
    }

    /** Press, 60 ms, release: the game sees them in different frames. */
    public static void key(int keyCode) {
        press(keyCode);
        sleep(60);
        release(keyCode);
    }

    /** Waits until the display's event thread has handled the events queued so far. */
    public static void sync() {
        final boolean[] done = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        long end = System.currentTimeMillis() + TIMEOUT;
        synchronized (done) {
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Polls the condition every 20 ms until it returns true; fails after TIMEOUT. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        Exception last = null;
        while (true) {
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what, last);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen as last painted: ARGB, row by row, 176 wide; null before the first paint. */
    public static int[] screen() {
        Image img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (img == null) {
            return null;
        }
        int[] argb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(argb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return argb;
    }

    /** How many different colours the screen shows (0 before the first paint). */
    public static int colours() {
        int[] s = screen();
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; s != null && i < s.length; i++) {
            seen.add(s[i]);
        }
        return seen.size();
    }
}
