package at.jaldatec.android.arbeitszeit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system and the user for the app under Robolectric: keeps the activity stack (starts the
 * activities that the app asks for, resumes the one below when the top one finishes), lets the main
 * looper and the background threads run, finds views by their visible text and taps them, and
 * reads the screen back as text and as a PNG.
 */
public class Ui {

    /**
     * The stack is ordered bottom first. foreign holds intents for activities outside the app,
     * which are recorded and never started.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Intent> foreign = new ArrayList<>();

    public Ui start(Class<? extends Activity> launcher) {
        // setup() takes the activity through create, start and resume.
        push(Robolectric.buildActivity(launcher).setup());
        return settle(300);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void push(ActivityController<? extends Activity> c) {
        stack.add(c);
    }

    /** Runs the main looper for about ms milliseconds while background threads go on. */
    public Ui settle(long ms) {
        // The loop runs at least once, even for ms 0. Each round idles the looper, follows what
        // the app started, and sleeps 20 ms so background threads run and real time passes.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        // This last idle handles what the threads posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Waits up to ms for the condition, settling meanwhile. */
    public boolean until(long ms, java.util.function.BooleanSupplier cond) {
        // The condition is checked after each settle of 50 ms. The final check covers an ms of 0,
        // for which the loop never runs.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            settle(50);
            if (cond.getAsBoolean()) return true;
        }
        return cond.getAsBoolean();
    }

    /** Starts what the top activity or the application asked for, and pops finished activities. */
    private void follow() {
        // At most 10 steps are taken per call, so an app that keeps starting things cannot hang
        // the test. Whatever is left is handled in the next settle round.
        for (int guard = 0; guard < 10; guard++) {
            Activity top = top();
            // A start asked for by the top activity is taken before one asked for by the
            // application.
            Intent next = top != null ? shadowOf(top).getNextStartedActivity() : null;
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> cls = local(next);
                if (cls == null) {
                    foreign.add(next);
                    continue;
                }
                // The covered activity is paused and stopped, as the system does when another
                // activity comes on top.
                if (top != null) stack.get(stack.size() - 1).pause().stop();
                push(Robolectric.buildActivity(cls, next).setup());
                continue;
            }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                // The service runs at once on this thread, before anything else is followed.
                run(service);
                continue;
            }
            if (top != null && top.isFinishing()) {
                ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
                c.pause().stop().destroy();
                // The activity below comes back through restart and resume.
                if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                continue;
            }
            return;
        }
    }

    /** Runs a started service of the app as the system would. */
    @SuppressWarnings("unchecked")
    private static void run(Intent i) {
        try {
            // Each start builds a new service instance, created and then given startCommand with
            // flags 0 and startId 1.
            Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(i.getComponent().getClassName());
            Robolectric.buildService(cls, i).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Switches the device's network connection on or off. */
    public static void network(boolean on) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                on ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_MOBILE, 0, true,
                on ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", "MOBILE"); // a device names the type; the shadow leaves it null
        shadowOf(cm).setActiveNetworkInfo(on ? info : null);
        if (!on) { // a device keeps its interfaces, disconnected; the shadow forgets them with the active one
            shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, info);
            shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.DISCONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.DISCONNECTED));
        }
        // and tells the apps, as the system does
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
    }

    /** Sets the battery as the system's sticky broadcast tells it: level in percent, plugged in or not. */
    public static void power(int level, boolean plugged) {
        // The scale is 100, so the level is a percentage.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, level).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, plugged ? android.os.BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(android.os.BatteryManager.EXTRA_PRESENT, true));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> local(Intent i) {
        // An intent without a component, or one naming a class that is not on the classpath,
        // counts as foreign.
        if (i.getComponent() == null) return null;
        try {
            return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The windows on screen, bottom first: the top activity and what it shows over itself. */
    public List<View> windows() {
        List<View> out = new ArrayList<>();
        List<View> all = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View v : all) {
            boolean below = false;
            // Only the decor views of covered activities are dropped. Any other shown window stays
            // in the list.
            for (int i = 0; i < stack.size() - 1; i++) below |= stack.get(i).get().getWindow().getDecorView() == v;
            if (v.isShown() && !below) out.add(v);
        }
        return out;
    }

    /** The visible texts of every window, top-down in view order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View w : windows()) collect(w, out);
        return out;
    }

    /** Shown and at least partly inside the window, not on a neighbouring page of a pager. */
    private static boolean visible(View v) {
        // getGlobalVisibleRect returns false for a view clipped entirely out of its window.
        return v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect());
    }

    private static void collect(View v, List<String> out) {
        if (!visible(v)) return;
        if (v instanceof TextView) {
            // An empty EditText reports its hint, which is what the screen shows.
            CharSequence t = v instanceof EditText && ((EditText) v).length() == 0
                    ? ((EditText) v).getHint() : ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The topmost shown view whose text, content description or id name is the given one. */
    public View find(String what) {
        List<View> ws = windows();
        for (int i = ws.size() - 1; i >= 0; i--) {
            View v = find(ws.get(i), what);
            if (v != null) return v;
        }
        return null;
    }

    /**
     * Children are searched before the view itself, so the deepest match wins over an ancestor
     * with the same description or id name.
     */
    private static View find(View v, String what) {
        if (!visible(v)) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), what);
                if (f != null) return f;
            }
        }
        if (v instanceof TextView && what.contentEquals(((TextView) v).getText())) return v;
        if (what.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        // Views without an id (NO_ID is -1) are skipped. Ids created at run time may have no
        // resource name and throw.
        if (v.getId() > 0) {
            try {
                if (what.equals(v.getResources().getResourceEntryName(v.getId()))) return v;
            } catch (RuntimeException ignored) {
                // an id without a resource name
            }
        }
        return null;
    }

    public View need(String what) {
        View v = find(what);
        if (v == null) throw new AssertionError("not on screen: " + what + " in " + texts());
        return v;
    }

    public Ui tap(String what) {
        return tap(need(what));
    }

    /** Taps the view named what that is nearest to the view named where, e.g. the Start button in a job's row. */
    public Ui tapIn(String where, String what) {
        View v = null;
        // This walks up from where and searches each ancestor's whole subtree, so the match
        // nearest to where wins. It stops after the root.
        for (View p = need(where); v == null && p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            v = find(p, what);
        }
        if (v == null) throw new AssertionError("not on screen: " + what + " near " + where + " in " + texts());
        return tap(v);
    }

    public Ui tap(View v) {
        // performClick returns false without a listener. A row of an AdapterView then gets an item
        // click instead.
        if (!v.performClick() && v.getParent() instanceof android.widget.AdapterView) {
            click((android.widget.AdapterView<?>) v.getParent(), v);
        } else if (!v.hasOnClickListeners()) {
            View p = v;
            while (p.getParent() instanceof View && !(p.getParent() instanceof android.widget.AdapterView)
                    && !p.hasOnClickListeners()) {
                p = (View) p.getParent();
            }
            // the touch goes to the nearest enclosing view that handles clicks, e.g. a list row with its own listener
            if (p.hasOnClickListeners()) p.performClick();
            else if (p.getParent() instanceof android.widget.AdapterView) click((android.widget.AdapterView<?>) p.getParent(), p);
        }
        return settle(200);
    }

    private static void click(android.widget.AdapterView<?> list, View row) {
        int pos = list.getPositionForView(row);
        // The item id is looked up by the row's position in the adapter.
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    }

    /** Waits for the reporting library's login dialog and goes on anonymously, as a user would. */
    public Ui anonymous() {
        // If the dialog does not appear within 5 s, the tap fails through need().
        until(5000, () -> find(AppStart.LOGIN) != null);
        return tap(AppStart.LOGIN);
    }

    /** Shows page n of the main screen's pager. */
    public Ui page(int n) {
        ((android.support.v4.view.ViewPager) need("pager")).setCurrentItem(n, false);
        return settle(300);
    }

    public Ui longTap(String what) {
        need(what).performLongClick();
        return settle(200);
    }

    /** Presses the back key: the top activity gets the key down and up, as from the device's button. */
    public Ui back() {
        top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        return settle(300);
    }

    /** Shakes the device: the accelerometer reports two jolts, each followed by rest. */
    public Ui shake() {
        android.hardware.SensorManager sm = (android.hardware.SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.SENSOR_SERVICE);
        android.hardware.Sensor acc = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        // 30 m/s² is the jolt. 9.81 is the rest value, with gravity alone on the z axis.
        for (float z : new float[] {30f, 9.81f, 30f, 9.81f}) {
            shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(acc).setValues(new float[] {0f, 0f, z}).build());
        }
        return settle(500);
    }

    /** Taps the status-bar notification whose title or text is the given one. */
    public Ui notification(String what) throws android.app.PendingIntent.CanceledException {
        android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            if (what.contentEquals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))
                    || what.contentEquals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) {
                n.contentIntent.send();
                return settle(500);
            }
        }
        throw new AssertionError("no notification: " + what);
    }

    /** Draws with a finger on the view: down at the first point (x y, in the view), moves through the others, up at the last. */
    public Ui drag(String what, float... xy) {
        View v = need(what);
        long t = android.os.SystemClock.uptimeMillis();
        // xy holds x, y pairs and needs at least one pair. Points are 20 ms apart: with 3 points,
        // down is at 0, the moves at 20 and 40, and up at 60.
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + xy.length * 10, android.view.MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
        return settle(200);
    }

    public Ui type(String what, String text) {
        ((EditText) need(what)).setText(text);
        return settle(50);
    }

    /** Draws the windows, bottom first, into a PNG of the screen's size. */
    public File png(File f) throws Exception {
        android.util.DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        View base = top() != null ? top().getWindow().getDecorView() : null; // none: only the home screen and windows over it
        // Math.max(1, ...) is needed because createBitmap refuses a zero width or height, which a
        // decor view has before layout.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, base != null ? base.getWidth() : screen.widthPixels),
                Math.max(1, base != null ? base.getHeight() : screen.heightPixels), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        int[] at = new int[2];
        for (View w : windows()) {
            // Each window is drawn at its own position on screen.
            w.getLocationOnScreen(at);
            c.save();
            c.translate(at[0], at[1]);
            w.draw(c);
            c.restore();
        }
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
