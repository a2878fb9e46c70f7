/*
 * Home screen for the current lesson: it shows the lesson name, offers one tile per exercise
 * section, and a tile to move to the next lesson. The current lesson comes from the database in
 * onCreate and is reloaded by uuid in onStart, so its done status reflects work finished in the
 * section screens. Each section tile starts its activity with the lesson uuid in the "lesson_uuid"
 * extra. The next-lesson tile appears only when the lesson's status is 2; tapping it stores the
 * following lesson as current and relaunches this screen.
 */
package com.beldavan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.beldavan.data.Config;
import com.beldavan.data.Lesson;
import com.beldavan.data.SchemaHelper;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static, so shared by all instances and replaced with a new helper on each onCreate.
     */
    private static SchemaHelper dbConnector;
    private LinearLayout llNewWords;
    private LinearLayout llReading;
    private LinearLayout llAudio;
    private LinearLayout llWrite;
    private LinearLayout llSpeak;
    private LinearLayout llNextLesson;
    /**
     * Read by the tile listeners at tap time, so they always use whatever lesson onStart last
     * loaded.
     */
    private Lesson lesson;
    private TextView tvLesson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.activity_main_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                                                                 R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        dbConnector = new SchemaHelper(getApplicationContext());
        Config config = dbConnector.getConfig();

        View hView =  navigationView.getHeaderView(0);
        TextView name = hView.findViewById(R.id.nav_header_activity_lessons_user_name);
        name.setText(config.getUserName());
        TextView rating = hView.findViewById(R.id.nav_header_activity_lessons_rating);
        rating.setText(getResources().getString(R.string.rate) + ": " + config.getRating() + " " +
                       getResources().getString(R.string.position));

        tvLesson    = findViewById(R.id.fragment_lesson_new_words_tv_name_en);
        llReading   = findViewById(R.id.main_activity_reading);
        llAudio     = findViewById(R.id.main_activity_audio);
        llWrite     = findViewById(R.id.main_activity_write);
        llSpeak     = findViewById(R.id.main_activity_speak);
        llNextLesson   = findViewById(R.id.main_activity_go_to_next_lesson);

        llNewWords = findViewById(R.id.main_activity_new_words);
        llNewWords.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts on the first touch (ACTION_DOWN) instead of a completed click; returning
                // true consumes every event of the gesture, so the tile gets no click or press
                // handling.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    Intent intent = new Intent(getApplicationContext(), ActivityLessonNewWords.class);
                    intent.putExtra("lesson_uuid", lesson.getUuid());
                    startActivity(intent);
                }
                return true;
            }
        });

        llReading.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    Intent intent = new Intent(getApplicationContext(), ActivityLessonReading.class);
                    intent.putExtra("lesson_uuid", lesson.getUuid());
                    startActivity(intent);
                }
                return true;
            }
        });

        llAudio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    Intent intent = new Intent(getApplicationContext(), ActivityLessonAudio.class);
                    intent.putExtra("lesson_uuid", lesson.getUuid());
                    startActivity(intent);
                }
                return true;
            }
        });

        llWrite.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    Intent intent = new Intent(getApplicationContext(), ActivityLessonWrite.class);
                    intent.putExtra("lesson_uuid", lesson.getUuid());
                    startActivity(intent);
                }
                return true;
            }
        });

        llSpeak.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    Intent intent = new Intent(getApplicationContext(), ActivityLessonSpeak.class);
                    intent.putExtra("lesson_uuid", lesson.getUuid());
                    startActivity(intent);
                }
                return true;
            }
        });

        llNextLesson.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    // The next lesson is the one whose position number is one higher; on the last
                    // lesson there is none and the tap does nothing.
                    Lesson newLesson = dbConnector.getLessonByPositionNumber(lesson.getPositionNumber() + 1);

                    if(newLesson != null){
                        Config config = dbConnector.getConfig();
                        // Moves the stored current lesson forward by one position; the relaunched
                        // screen picks it up through getCurrentLesson in its onCreate.
                        config.setCurrentLessonUuid(newLesson.getUuid());
                        dbConnector.save(config);
                    
                        // Uses the static starter, which adds FLAG_ACTIVITY_NEW_TASK because the
                        // application context is not an activity.
                        MainActivity.startActivity(getApplicationContext());
                    }
                }
                return true;
            }
        });

        // Loaded last in onCreate; the listeners above only run after onCreate returns, so the
        // field is set before any tap.
        lesson = dbConnector.getCurrentLesson();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloads the lesson by uuid on every start so status changes saved by the section
        // activities are seen here.
        lesson = dbConnector.getLessonByUuid(lesson.getUuid());
        if (lesson != null) {
            tvLesson.setText(lesson.getName());
        }

        // Status 2 shows the next-lesson tile; 0, 1 and any other value hide it, and GONE also
        // frees its layout space.
        if (lesson.getIsDone() == 2){
            llNextLesson.setVisibility(View.VISIBLE);
        } else {
            llNextLesson.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Drawer navigation is shared with the other screens through one static handler keyed by
        // menu item id.
        return ActivityLessons.onNavigationItemSelected(getApplicationContext(), item.getItemId());
    }

   public static void startActivity(Context context) {
       Intent intent = new Intent(context, MainActivity.class);
       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       context.startActivity(intent);
   }
}
