/*
 * Any public method can be called here, static or not, and each interface argument becomes a proxy
 * that only prints, so no C# code ever runs; Unity's CallStatic calls static methods only, and its
 * AndroidJavaProxy passes each call on to C# code.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Unity engine's side of the game, run under Robolectric: it starts an activity,
 * calls its public static methods as AndroidJavaClass.CallStatic does (an interface parameter gets
 * a proxy, as AndroidJavaProxy), and prints what comes back. It also plays the device's part that
 * Robolectric leaves out: activities that the app starts are launched, finished ones are closed,
 * and a few lines starting with "!" stand for the user's touches and the system's lifecycle calls.
 */
public class UnityHost {
    /** How long a call may take before the next line runs, and how long the app must stay quiet. */
    private static final long LIMIT_MS = 15000;
    private static final long QUIET_MS = Long.getLong("driver.quietMs", 800);
    private static final long STEP_MS = 50;
    private static final int TASKS_PER_STEP = 200;

    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final List<String> out = new ArrayList<>();
    private int sentSeen;
    private int toastsSeen;
    private Dialog dialogSeen;
    private volatile int printed;

    public static UnityHost start(Class<? extends Activity> activityClass) {
        CommunityServer.start();
        PlatformServer.start();
        // Android grants the manifest's normal permissions at install; the others are asked at run time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        UnityHost host = new UnityHost();
        host.sentSeen = UnityPlayer.sent.size();
        host.launch(new Intent(RuntimeEnvironment.getApplication(), activityClass));
        host.settle();
        return host;
    }

    public Activity activity() {
        return activities.peek().get();
    }

    /** Runs one line of a calls file and returns what it printed. */
    public List<String> call(String line) {
        out.clear();
        String text = line.contains("#") ? line.substring(0, line.indexOf('#')) : line;
        if (text.trim().isEmpty())
            return new ArrayList<>(out);
        print("CALL " + text.trim());
        try {
            if (text.trim().startsWith("!"))
                hostAction(text.trim().substring(1).split("\\|", -1));
            else
                invoke(text.trim().split("\\|", -1));
        } catch (Throwable e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            print("THROWN " + cause);
        }
        settle();
        return new ArrayList<>(out);
    }

    private void invoke(String[] fields) throws Exception {
        String target = fields[0].trim();
        int dot = target.lastIndexOf('.');
        Class<?> clazz = Class.forName(target.substring(0, dot));
        String name = target.substring(dot + 1);
        String[] args = Arrays.copyOfRange(fields, 1, fields.length);
        for (Method m : clazz.getMethods()) {
            // A method is matched only by its name and by how many non-interface parameters it
            // has, and the first match that getMethods returns is used, in no fixed order. Unity
            // instead picks the overload whose JNI signature fits the types of the C# arguments.
            if (!m.getName().equals(name) || countPlain(m.getParameterTypes()) != args.length)
                continue;
            Object[] values = convert(m.getParameterTypes(), args);
            // A non-static method runs on UnityPlayer.currentActivity, which Unity's CallStatic
            // never does.
            Object self = Modifier.isStatic(m.getModifiers()) ? null : UnityPlayer.currentActivity;
            Object result = m.invoke(self, values);
            if (m.getReturnType() != void.class)
                print("RETURN " + result);
            return;
        }
        throw new NoSuchMethodException(target + " with " + args.length + " arguments");
    }

    private static int countPlain(Class<?>[] types) {
        int n = 0;
        for (Class<?> t : types)
            if (!t.isInterface())
                n++;
        return n;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object[] convert(Class<?>[] types, String[] args) {
        Object[] values = new Object[types.length];
        int a = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (t.isInterface()) {
                values[i] = proxy(t);
                continue;
            }
            String s = args[a++];
            if (t == String.class) values[i] = s;
            else if (t == int.class) values[i] = Integer.parseInt(s.trim());
            else if (t == long.class) values[i] = Long.parseLong(s.trim());
            else if (t == boolean.class) values[i] = Boolean.parseBoolean(s.trim());
            else if (t == float.class) values[i] = Float.parseFloat(s.trim());
            else if (t == double.class) values[i] = Double.parseDouble(s.trim());
            else if (t.isEnum()) values[i] = Enum.valueOf((Class<Enum>) t, s.trim());
            else throw new IllegalArgumentException("can't pass " + t.getName());
        }
        return values;
    }

    private Object proxy(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return p == a[0];
                    case "hashCode": return System.identityHashCode(p);
                    default: return type.getSimpleName() + " proxy";
                }
            }
            // Each interface method only prints CALLBACK and returns null, whatever its return
            // type; an AndroidJavaProxy would run the C# method of that name.
            print("CALLBACK " + m.getName() + (a == null ? "" : " " + Arrays.deepToString(a)));
            return null;
        });
    }

    /**
     * The user's and the system's part: !click|viewIdName, !back, !pause, !resume, !stop,
     * !intent|uri (a new intent for the running activity), !install|package (an app on the device),
     * !show (what the screen shows).
     */
    private void hostAction(String[] fields) {
        ActivityController<? extends Activity> top = activities.peek();
        switch (fields[0].trim()) {
            case "click": {
                View v = find(fields[1].trim());
                if (v == null) print("NO VIEW " + fields[1].trim());
                else v.performClick();
                break;
            }
            case "back":
                Dialog d = foregroundDialog();
                if (d != null) d.onBackPressed();
                else top.get().onBackPressed();
                break;
            case "pause": top.pause(); break;
            case "resume": top.resume(); break;
            case "stop":
                // Home: the launcher's task comes to the top, as ActivityManager.onStop looks for.
                android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
                task.topActivity = new android.content.ComponentName("com.android.launcher", "com.android.launcher.Launcher");
                shadowOf((android.app.ActivityManager) top.get().getSystemService(Activity.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
                top.pause().stop();
                break;
            case "intent": top.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(fields[1].trim()))); break;
            case "install": {
                android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
                info.packageName = fields[1].trim();
                shadowOf(top.get().getPackageManager()).installPackage(info);
                break;
            }
            case "show": show(); break;
            default: print("UNKNOWN !" + fields[0]);
        }
    }

    private Dialog foregroundDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View root() {
        Dialog d = foregroundDialog();
        return d != null ? d.getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    private View find(String idName) {
        Activity a = activity();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        return id == 0 ? null : root().findViewById(id);
    }

    private void show() {
        Dialog d = foregroundDialog();
        print("SCREEN " + activity().getClass().getName() + (d != null ? " with " + d.getClass().getName() : ""));
        dump(root());
    }

    private void dump(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        String id = v.getId() > 0 ? idName(v.getId()) : null;
        if (v instanceof WebView) {
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            print("  WEBVIEW " + id + " " + url + (url == null ? "" : " cookies: " + CookieManager.getInstance().getCookie(url)));
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            print("  IMAGE " + id);
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            print("  " + v.getClass().getSimpleName().toUpperCase() + " " + id + " \"" + ((TextView) v).getText() + "\"");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dump(((ViewGroup) v).getChildAt(i));
    }

    private String idName(int id) {
        try {
            return activity().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    /** Idles the main looper, advancing its clock with real time, until the app stays quiet. */
    private void settle() {
        long start = System.currentTimeMillis();
        long lastChange = start;
        int printedBefore = printed;
        while (System.currentTimeMillis() - start < LIMIT_MS && System.currentTimeMillis() - lastChange < QUIET_MS) {
            runMainLooper();
            if (collect() || printed != printedBefore || requestsRunning()) {
                printedBefore = printed;
                lastChange = System.currentTimeMillis();
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Runs what the main looper has due in the next step, then moves its clock on by the step. A
     * step runs a bounded number of tasks: a view that lays itself out again on every layout pass
     * (ZalvovanDialog's fullscreen listener) would keep Robolectric's idle() going for ever.
     */
    private static void runMainLooper() {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + STEP_MS;
        for (int i = 0; i < TASKS_PER_STEP; i++) {
            Duration next = looper.getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() > end)
                break;
            looper.runOneTask();
        }
        if (SystemClock.uptimeMillis() < end)
            ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    /** OkHttp names a worker thread after the request it runs, and renames it when the request ends. */
    private static boolean requestsRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("OkHttp http"))
                return true;
        return false;
    }

    /** Prints what arrived since the last look; true when anything did. */
    private boolean collect() {
        boolean changed = false;
        synchronized (UnityPlayer.sent) {
            for (; sentSeen < UnityPlayer.sent.size(); sentSeen++) {
                synchronized (out) {
                    out.add("SEND " + UnityPlayer.sent.get(sentSeen));
                }
                changed = true;
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            print("TOAST " + ShadowToast.getTextOfLatestToast());
            changed = true;
        }
        Dialog d = foregroundDialog();
        if (d != null && d != dialogSeen) {
            dialogSeen = d;
            print("DIALOG " + d.getClass().getName());
            changed = true;
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            print("START " + next);
            // An intent for another package is only printed as START and opens nothing, unlike on
            // a device.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
                launch(next);
            changed = true;
        }
        ActivityController<? extends Activity> top = activities.peek();
        // A finishing activity is closed only while another one lies below it, so the bottom
        // activity stays running even after it finishes, where a device would destroy it.
        if (top != null && top.get().isFinishing() && activities.size() > 1) {
            print("FINISH " + top.get().getClass().getName());
            activities.pop();
            top.pause().stop().destroy();
            activities.peek().resume();
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!activities.isEmpty())
                activities.peek().pause();
            activities.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            print("THROWN " + e);
        }
    }

    private void print(String line) {
        synchronized (out) {
            out.add(line);
        }
        printed++;
        System.out.println(line);
    }
}
