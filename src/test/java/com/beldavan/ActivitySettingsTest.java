package com.beldavan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

    @Test
    public void nameIsSavedOnEachChangeAndShownInDrawer() {
        Activity settings = drawer(App.launch(), R.id.nav_settings);
        EditText name = settings.findViewById(R.id.activity_settings_et_user_name);
        name.append("An");
        assertEquals("An", ActivityLessons.getDb().getConfig().getUserName());
        name.append("na");
        assertEquals("Anna", ActivityLessons.getDb().getConfig().getUserName());

        Activity lessons = drawer(settings, R.id.all_lessons);
        assertEquals("Anna", App.text(lessons, R.id.nav_header_activity_lessons_user_name));
    }

    private static Activity drawer(Activity from, int item) {
        ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        App.idle();
        return App.next(from);
    }
}
