package jaltetix.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.Guide;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import localserver.LocalServer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * Plays the device and the user for the tests and the start: a device with storage and its
 * permissions granted, the local server, the launcher activity started as the system starts it,
 * and each activity the app starts brought up in turn.
 */
public final class AppDriver {
    public static LocalServer server;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void prepareDevice() throws Exception {
        endEarlierWork();
        freshProcess();
        server = LocalServer.start();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
    }

    /**
     * The app's threads that an earlier test left running (a bundle copy, a load) end first, and
     * what they posted to the main looper is dropped: a new device runs none of it.
     */
    private static void endEarlierWork() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().entrySet().stream().anyMatch(thread ->
                thread.getKey() != Thread.currentThread() && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("jaltetix.phone.")))) {
            Thread.sleep(50);
        }
        ShadowPausedLooper.resetLoopers();
    }

    /**
     * Each test is a new device, and a new process: the app's classes (and the stand-ins') that
     * earlier tests initialized get fresh objects from their static initializers (robolectric.properties
     * instruments them so these can run again), and their other static fields go back to null, 0 or
     * false, as before their first use. Classes not used yet are fresh already.
     */
    private static void freshProcess() throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        java.lang.reflect.Method fresh = unsafe.getClass().getMethod("shouldBeInitialized", Class.class);
        Path root = Paths.get("target/classes");
        List<Class<?>> used = new ArrayList<>();
        List<Field> unset = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList())) {
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                if (!name.matches("(jaltetix\\.phone|com\\.google\\.firebase|com\\.google\\.android\\.gcm|com\\.crashlytics|io\\.fabric|chinese)\\..*")) {
                    continue;
                }
                Class<?> type = Class.forName(name, false, AppDriver.class.getClassLoader());
                if ((Boolean) fresh.invoke(unsafe, type)) {
                    continue;
                }
                used.add(type);
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, 0);
                List<String> initialized = new ArrayList<>();
                for (MethodNode method : node.methods) {
                    if (method.name.equals("<clinit>")) {
                        for (AbstractInsnNode insn : method.instructions) {
                            if (insn.getOpcode() == Opcodes.PUTSTATIC && ((FieldInsnNode) insn).owner.equals(node.name)) {
                                initialized.add(((FieldInsnNode) insn).name);
                            }
                        }
                    }
                }
                for (FieldNode field : node.fields) {
                    if ((field.access & Opcodes.ACC_STATIC) != 0 && field.value == null && !initialized.contains(field.name)) {
                        unset.add(type.getDeclaredField(field.name));
                    }
                }
            }
        }
        for (Class<?> type : used) {
            try {
                RobolectricInternals.performStaticInitialization(type);
            } catch (IllegalArgumentException noStaticInitializer) {
                // only fields without initializers, given back below
            }
        }
        for (Field field : unset) {
            field.setAccessible(true);
            Class<?> t = field.getType();
            field.set(null, !t.isPrimitive() ? null : t == boolean.class ? (Object) false : t == char.class ? (Object) '\0'
                    : t == long.class ? (Object) 0L : t == float.class ? (Object) 0f : t == double.class ? (Object) 0d
                    : t == byte.class ? (Object) (byte) 0 : t == short.class ? (Object) (short) 0 : (Object) 0);
        }
    }

    /**
     * Starts the manifest's launcher and follows the app until an activity of the given class
     * shows, skipping the first-run pages on the way as a user does.
     */
    public static <T extends Activity> T launchUntil(Class<T> target) throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity current = start(launch);
        while (!target.isInstance(current)) {
            if (current instanceof Guide) {
                current.findViewById(AppResources.IdRes.btn_skip).performClick();
            }
            current = start(nextStartedActivity());
        }
        return target.cast(current);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static Intent nextStartedActivity() {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Lets the main looper and the app's own threads run until the condition holds (20 s at most). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
