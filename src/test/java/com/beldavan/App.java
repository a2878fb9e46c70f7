package com.beldavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.beldavan.data.SchemaHelper;
import com.beldavan.data.Word;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: starts activities the way the app does, from the launcher or from the intent that
 * a screen just started, and reads what they show.
 */
final class App {
    private App() {
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher activity, found through the manifest's MAIN/LAUNCHER intent. */
    static Activity launch() {
        return open(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the activity that the screen, or the app context, started last. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(context()).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError("no activity was started from " + from);
        }
        return open(intent);
    }

    /** Touches a view as a finger does: the hubs act on ACTION_DOWN. */
    static void touch(Activity activity, int id) {
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
    }

    /** Taps the first lesson of the list, then the hub's section with this id; returns what it opens. */
    static Activity section(Activity lessons, int sectionId) {
        ((ListView) lessons.findViewById(R.id.activity_lessons_list_view)).performItemClick(null, 0, 0);
        Activity hub = next(lessons);
        touch(hub, sectionId);
        return next(hub);
    }

    /** Picks the drawer item on a screen that has the drawer; returns what it opens. */
    static Activity drawer(Activity from, int item) {
        ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
        return next(from);
    }

    /** Opens the drawer's current-lesson hub from the lesson list, then its section with this id. */
    static Activity currentSection(int sectionId) {
        Activity hub = drawer(launch(), R.id.current_lesson);
        touch(hub, sectionId);
        return next(hub);
    }

    /**
     * Robolectric ignores @Test(timeout), and a screen looping forever on the main thread can't be
     * interrupted: unless closed within a minute, this halts the test JVM, so the run fails with the
     * test class named as crashed instead of hanging.
     */
    static AutoCloseable watchdog() {
        Thread dog = new Thread(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                return;
            }
            Runtime.getRuntime().halt(1);
        });
        dog.setDaemon(true);
        dog.start();
        return dog::interrupt;
    }

    /** Leaves the seeded lesson 1 with its first n words. */
    static void keepWords(int n) {
        new SchemaHelper(context()).getWritableDatabase().delete("words", "lesson_uuid = ? AND position_number > ?",
                new String[]{"91b525b6-7f3e-11ea-ab38-2c4d543be9e1", String.valueOf(n)});
    }

    /** The word of the seeded lesson 1 whose English or Russian name this is. */
    static Word lessonWord(String shown) {
        for (Word word : new SchemaHelper(context()).getWordsByLessonUuid("91b525b6-7f3e-11ea-ab38-2c4d543be9e1", false)) {
            if (shown.equals(word.getNameEn()) || shown.equals(word.getNameRu())) {
                return word;
            }
        }
        throw new AssertionError("no word of lesson 1 is " + shown);
    }

    /** Taps the answer that shows the translation, or, when right is false, one that does not. */
    static void pick(Activity activity, String translation, boolean right, int... answers) {
        for (int id : answers) {
            TextView answer = activity.findViewById(id);
            if (answer.getText().toString().equals(translation) == right) {
                answer.performClick();
                return;
            }
        }
        throw new AssertionError("no answer to pick");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text shown in the view tree. */
    static List<String> texts(View view) {
        List<String> list = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return list;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            list.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                list.addAll(texts(group.getChildAt(i)));
            }
        }
        return list;
    }
}
