/*
 * Shows the lessons of the user's chosen course as a list, with a navigation drawer header that
 * shows the user name, rating and points stored in Config. onCreate opens a SchemaHelper into a
 * static field that getDb exposes, then loads the course whose uuid Config holds. If no course
 * matches, a single-choice dialog lists every course, saves the pick back to Config and fills the
 * list. onStart reloads points and lessons each time the screen returns and then may prompt for a
 * store rating. The static onNavigationItemSelected maps drawer ids to screens, so other
 * activities can share it.
 */
package com.beldavan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.beldavan.data.Config;
import com.beldavan.data.Lesson;
import com.beldavan.data.SchemaHelper;
import com.beldavan.data.Word;
import com.beldavan.utils.FileLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityLessons extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    public static String strURL = "http://words-sync.example/sync_android.php";
    /**
     * Static, and replaced with a new SchemaHelper on every onCreate; it is null until this screen
     * has been created at least once, and getDb returns whichever instance was set last.
     */
    private static SchemaHelper dbConnector;
    private ListView listView;
    private TextView tvPoints;
    /**
     * Current course, or null until a stored uuid resolves or the user picks one in the dialog;
     * onStart refreshes the list only while it is set.
     */
    private Lesson course;
    /**
     * Courses offered in the selection dialog, added to its adapter in this same order.
     */
    private List<Lesson> listCourses;
    private ProgressDialog pDialog;
    private String newTimeReceiveData = "";

    public static SchemaHelper getDb() {
        return dbConnector;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbConnector = new SchemaHelper(getApplicationContext());
        Config config = dbConnector.getConfig();
        setContentView(R.layout.activity_lessons);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            View headerView = navigationView.getHeaderView(0);
            TextView tvUserName = headerView.findViewById(R.id.nav_header_activity_lessons_user_name);
            tvUserName.setText(config.getUserName());
            TextView tvRating = headerView.findViewById(R.id.nav_header_activity_lessons_rating);
            tvRating.setText(getResources().getString(R.string.rate) + ": " + config.getRating()
                    + " " + getResources().getString(R.string.position));
            tvPoints = headerView.findViewById(R.id.nav_header_activity_lessons_points);
        }
        // A uuid with no matching row leaves course null, so the list starts empty and the
        // selection dialog below is shown.
        String courseUuid = config.getCourseUuid();
        course = dbConnector.getLessonByUuid(courseUuid);
        List<Lesson> lessons = new ArrayList<>();
        if (course != null) {
            lessons = dbConnector.getLessons(course.getUuid());
        }
        // The adapter starts with the course's lessons or an empty list; later code swaps its
        // contents through setList rather than creating a new adapter.
        adapter = new LessonsListAdapter(this, lessons, getApplicationContext());
        listView  = findViewById(R.id.activity_lessons_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's current list, which setList may have replaced
                // after a course was chosen.
                Lesson l = adapter.getList().get(position);
                // Only rows with level 2 open a lesson; taps on rows of any other level do
                // nothing.
                if (l.getLevel() == 2) {
                    List<Word> listWords = dbConnector.getWordsByLessonUuid(l.getUuid(), false);
                    // A lesson opens only with 4 or more words; with 0 to 3 words a short toast
                    // appears and no screen is started.
                    if (listWords.size() >= 4) {
                        Intent intent = new Intent(getApplicationContext(), ActivityLesson.class);
                        intent.putExtra("lesson_uuid", l.getUuid());
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.no_words, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // With no course resolved, the user must pick one before any lessons can be listed.
        if (course == null) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setTitle(R.string.select_course);
            listCourses = dbConnector.getCourses();
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                    this,
                    android.R.layout.select_dialog_singlechoice
            );
            // The loop variable shadows the course field; the dialog shows only names, so the
            // choice is mapped back by name below.
            for (Lesson course: listCourses) {
                arrayAdapter.add(course.getName());
            }
            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The clicked name is matched against every course; if two courses share that
                    // name, each is saved in turn and the last match becomes the current course.
                    String strName = arrayAdapter.getItem(which);
                    for (Lesson course : listCourses) {
                        if (course.getName().equals(strName)) {
                            Config config = dbConnector.getConfig();
                            config.setCourseUuid(course.getUuid());
                            dbConnector.save(config);
                            ActivityLessons.this.course = course;
                        }
                    }
                    dialog.dismiss();
                    // If no name matched, course stays null and the list keeps its old contents,
                    // although notifyDataSetChanged still runs.
                    if (ActivityLessons.this.course != null) {
                        List<Lesson> lessons = dbConnector.getLessons(ActivityLessons.this.course.getUuid());
                        adapter.setList(lessons);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            builderSingle.show();
        } else {
            setTitle(course.getName());
        }
    }

    /**
     * Shows a rate-the-app dialog at most once per calendar day once points exceed 35, until the
     * user picks rate. RatingDate holds either the day of the last later press or the marker DONE,
     * which stops all prompts. Example: with 40 points and a rating date equal to today's string
     * the dialog is skipped; the next day the strings differ and it shows again.
     */
    private void rating() {
        Config config = dbConnector.getConfig();
        if (config.getRatingDate().equals("DONE")) {
            return;
        }
        // This pattern must match the value the later button stores so that the string comparison
        // detects the same day; it uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        final Date date = new Date();
        final String curDate = sdf.format(date);
        if (config.getPoints() > 35 && !config.getRatingDate().equals(curDate)) {
            final Dialog dialog = new Dialog(ActivityLessons.this);
            dialog.setContentView(R.layout.dialog_rating);
            Button btnLate = dialog.findViewById(R.id.dialog_rating_btn_late);
            btnLate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // config is captured from the enclosing method; storing today's date hides the
                    // prompt until the date string changes.
                    config.setRatingDate(curDate);
                    dbConnector.save(config);
                    dialog.dismiss();
                }
            });
            Button btnRate = dialog.findViewById(R.id.dialog_rating_btn_rating);
            btnRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // DONE is saved before the store is opened, so the prompt never returns even
                    // when no store app can be found.
                    config.setRatingDate("DONE");
                    dbConnector.save(config);
                    dialog.dismiss();
                    // The market scheme targets this app's own package; if no app handles it,
                    // startActivity throws ActivityNotFoundException, which is caught below.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(
                                getApplicationContext(),
                                " unable to find market app",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Runs on every return to this screen, so points and lessons changed in other screens are
     * shown before the rating check runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Config config = dbConnector.getConfig();
        tvPoints.setText(config.getPoints() + " " + getResources().getString(R.string.points_2));
        if (course != null) {
            List<Lesson> lessons = dbConnector.getLessons(course.getUuid());
            adapter.setList(lessons);
            adapter.notifyDataSetChanged();
        }
        rating();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only a second press leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_units, menu);
        return true;
    }

    /**
     * Declared here but assigned in onCreate, before any click listener or onStart can use it.
     */
    private LessonsListAdapter adapter;

    /**
     * Passes the application context to the shared dispatcher, so the starters it calls must be
     * able to launch from a non-activity context.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return onNavigationItemSelected(getApplicationContext(), item.getItemId());
    }

    /**
     * Static so that other screens' drawers can reuse one mapping; returns true for a known item
     * id and logs and returns false for any other, marking the selection as not handled.
     */
    public static boolean onNavigationItemSelected(Context context, int id) {
        if (id == R.id.all_lessons) {
            // Reopens this screen through the static starter below.
            startActivity(context);
        } else if (id == R.id.current_lesson) {
            MainActivity.startActivity(context);
        } else if (id == R.id.nav_library) {
            ActivityLibrary.startActivity(context);
        } else if (id == R.id.nav_repeat_words) {
            ActivityRepeatWords.startActivity(context);
        } else if (id == R.id.nav_reports) {
            ActivityReports.startActivity(context);
        } else if (id == R.id.nav_settings) {
            ActivitySettings.startActivity(context);
        } else if(id == R.id.nav_share) {
            send(context);
        } else {
            FileLog.d("Unknown drawer item selected");
            return false;
        }
        return true;
    }

    /**
     * Builds a plain-text email intent with the database file attached as a file Uri; the chooser
     * opens only when that file exists and can be read, and otherwise the method returns silently.
     */
    public static void sendDb(Context context) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        String[] emails = {"support@mail.example"};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Service mail");

        String sign = "Device: ";
        emailIntent.putExtra(Intent.EXTRA_TEXT, sign);

        File dbFile = new File("/data/user/0/com.example.goodenglish/databases/goodenglish_data.db");
        if(dbFile.exists() && dbFile.canRead()){
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dbFile));
            context.startActivity(Intent.createChooser(emailIntent,"Pick an Email provider"));
        }
    }

    /**
     * Shares a fixed store link as plain text through the system chooser; NEW_TASK is needed
     * because the dispatcher passes the application context.
     */
    public static void send(Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.goodenglish");
        sendIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(shareIntent);
    }

    /**
     * Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which is why
     * the flag is added here.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ActivityLessons.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sets the locale on the shared Resources configuration, then logs the requested language
     * beside the one actually in effect.
     */
    private void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        FileLog.d(" ### ActivityLessons change locale: " + lang + " -> "
                + getResources().getConfiguration().locale.getLanguage());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
