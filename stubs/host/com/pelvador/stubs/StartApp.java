package com.pelvador.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvador.cantonfair.module.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * The app's start here: runs the launcher, LoginActivity, under Robolectric (the Android host)
 * against the running stub server and prints what the screen shows. -Dsteps takes input, e.g.
 * "type:et_phone:13800138001;click:btn_getcode;wait:2;click:btn_start#1" (#n: the n-th such view),
 * "back", "leave" and "return" (the app goes to the background and comes back), "grant" grants
 * what the screen last asked for; or "@file" takes the steps, one a line, from a file as they are
 * written to it, up to "quit".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private String lastToast;

    @Test
    public void start() throws Exception {
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        stack.push(Robolectric.buildActivity(LoginActivity.class).setup());
        settle(1);
        print(stack.peek().get(), "start");
        String steps = System.getProperty("steps", "");
        BufferedReader input = steps.startsWith("@") ? new BufferedReader(new FileReader(steps.substring(1))) : null;
        Iterator<String> given = Arrays.asList(steps.split(";")).iterator();
        while (input != null || given.hasNext()) {
            String step = input == null ? given.next() : input.readLine();
            if (step == null) {
                settle(1);
                continue;
            }
            if (step.trim().equals("quit")) break;
            if (step.trim().isEmpty()) continue;
            String[] p = step.trim().split(":", 3);
            Activity activity = stack.peek().get();
            if (p[0].equals("wait")) {
                settle(Integer.parseInt(p[1]));
            } else if (p[0].equals("back")) {
                // Only the latest dialog is checked; an older dialog still showing gets no back
                // press here.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else {
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            } else if (p[0].equals("leave")) {
                stack.peek().pause().stop();
            } else if (p[0].equals("return")) {
                stack.peek().restart().resume();
            } else if (p[0].equals("grant")) {
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                // All zeros are PERMISSION_GRANTED; every requested permission is granted without
                // the system dialog Android would show.
                int[] results = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            } else {
                View v = find(activity, p[1]);
                if (v == null) throw new IllegalArgumentException("no view " + p[1]);
                if (p[0].equals("type")) ((TextView) v).setText(p[2]);
                // a tap lands on the nearest view that takes it, e.g. a list row around a text
                while (!p[0].equals("type") && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                if (!p[0].equals("type")) v.performClick();
            }
            settle(1);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
                } else if (!stack.peek().get().isFinishing()) {
                    stack.peek().pause().stop();
                }
                stack.push(Robolectric.buildActivity(c, next).setup());
                settle(1);
            }
            while (stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (stack.isEmpty()) return;
                stack.peek().restart().resume();
                settle(1);
            }
            print(stack.peek().get(), step);
        }
    }

    private void settle(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        return roots;
    }

    private View find(Activity activity, String name) {
        String[] n = name.split("#");
        int id = activity.getResources().getIdentifier(n[0], "id", activity.getPackageName());
        List<View> found = new ArrayList<>();
        for (View root : roots(activity)) collect(root, id, found);
        int index = n.length > 1 ? Integer.parseInt(n[1]) : 0;
        return index < found.size() ? found.get(index) : null;
    }

    private void collect(View view, int id, List<View> found) {
        if (view.getId() == id && view.isShown()) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    private void print(Activity activity, String step) {
        System.out.println("== " + step + " -> " + activity.getClass().getSimpleName());
        for (View root : roots(activity)) print(root, "  ");
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: " + toast);
        lastToast = toast;
    }

    private void print(View view, String indent) {
        if (!view.isShown()) return;
        String name = null;
        try {
            if (view.getId() > 0) name = view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            // an id made at run time has no name
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            String text = t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")";
            if (t.getError() != null) text += "  error: " + t.getError();
            if (view instanceof CompoundButton) text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
            System.out.println(indent + (name == null ? "" : name + ": ") + text);
        } else if (name != null && !(view instanceof ViewGroup)) {
            System.out.println(indent + name);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
