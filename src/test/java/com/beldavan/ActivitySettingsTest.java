/*
 * Robolectric test that the settings name field writes the user name to the config on every edit,
 * with no separate save step, and that the lesson list's drawer header then shows it.
 */
package com.beldavan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

    @Test
    public void nameIsSavedOnEachChangeAndShownInDrawer() {
        Activity settings = App.drawer(App.launch(), R.id.nav_settings);
        EditText name = settings.findViewById(R.id.activity_settings_et_user_name);
        // The config is read straight after each append, so the name must already be saved as it
        // is typed.
        name.append("An");
        assertEquals("An", ActivityLessons.getDb().getConfig().getUserName());
        name.append("na");
        assertEquals("Anna", ActivityLessons.getDb().getConfig().getUserName());

        Activity lessons = App.drawer(settings, R.id.all_lessons);
        assertEquals("Anna", App.text(lessons, R.id.nav_header_activity_lessons_user_name));
    }
}
