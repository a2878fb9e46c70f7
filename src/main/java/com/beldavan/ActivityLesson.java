/*
 * Lesson hub screen: it loads the lesson named by the "lesson_uuid" extra, sets the toolbar title,
 * and moves the stored current-lesson pointer forward when this lesson lies further along. Six
 * section rows each start their own activity with the same uuid. The touch listeners read the
 * lesson field only when touched, so they depend on onCreate having loaded it. Any failure during
 * setup is printed and swallowed, which leaves the screen partly wired.
 */
package com.beldavan;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beldavan.data.Config;
import com.beldavan.data.Lesson;
import com.beldavan.data.SchemaHelper;

/**
 * Lesson hub screen. Each of the six sections opens its own activity and passes the same
 * "lesson_uuid" key that this screen was started with.
 */
public class ActivityLesson extends AppCompatActivity {

    /**
     * Static, yet replaced on every onCreate, so it always points at the helper made by the most
     * recently created instance.
     */
    private static SchemaHelper dbConnector;
    private Lesson lesson;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        try
        {
            dbConnector = new SchemaHelper(getApplicationContext());
            setContentView(R.layout.activity_lesson);            
            Toolbar toolbar = findViewById(R.id.activity_lesson_toolbar);
            setSupportActionBar(toolbar); 
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);            
            
            Bundle extras = getIntent().getExtras();
            String lessonUuid = extras.getString("lesson_uuid");
            lesson = dbConnector.getLessonByUuid(lessonUuid);
            
            
            // Если это не урок а параграф в параграфе!
            if (dbConnector.getLessonByUuid(lesson.getParentUuid()) != null && lesson != null)
            {  
                // The lesson's name becomes the title only when its parent uuid resolves to a
                // stored lesson; otherwise the title is left empty.
                setTitle(lesson.getName());     
            }
            else
            {
                setTitle("");
            }
            
            if (lesson != null)
            {
                // The stored pointer only moves forward: with the current lesson at position 3,
                // opening position 5 saves this uuid, while opening position 2 leaves the config
                // as it was. Nothing is saved when no current lesson is found.
                Lesson currentLesson = dbConnector.getCurrentLesson();
                
                if (currentLesson != null && lesson.getPositionNumber() > currentLesson.getPositionNumber())
                {
                    Config config = dbConnector.getConfig();
                    config.setCurrentLessonUuid(lesson.getUuid());
                    dbConnector.save(config);
                }
            }

            
            
            // Each section row reacts to ACTION_DOWN alone and returns true, consuming the whole
            // gesture so the following move and up events cannot launch the activity a second
            // time.
            LinearLayout layoutNewWords = findViewById(R.id.activity_lesson_ll_new_words);
            layoutNewWords.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_DOWN fires once per touch, so a single press opens exactly one
                    // activity.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        Intent intent = new Intent(getApplicationContext(), ActivityLessonNewWords.class);
                        intent.putExtra("lesson_uuid", lesson.getUuid());
                        startActivity(intent);
                    }
                    return true;
                }
            });
            
            
            LinearLayout layoutReading = findViewById(R.id.activity_lesson_ll_reading);
            layoutReading.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        Intent intent = new Intent(getApplicationContext(), ActivityLessonReading.class);
                        intent.putExtra("lesson_uuid", lesson.getUuid());
                        startActivity(intent);
                    }
                    return true;
                }
            });
            
            
            LinearLayout layoutAudio = findViewById(R.id.activity_lesson_ll_audio);
            layoutAudio.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        Intent intent = new Intent(getApplicationContext(), ActivityLessonAudio.class);
                        intent.putExtra("lesson_uuid", lesson.getUuid());
                        startActivity(intent);
                    }
                    return true;
                }
            });
            
            
            LinearLayout layoutWrite = findViewById(R.id.activity_lesson_ll_write);
            layoutWrite.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        Intent intent = new Intent(getApplicationContext(), ActivityLessonWrite.class);
                        intent.putExtra("lesson_uuid", lesson.getUuid());
                        startActivity(intent);
                    }
                    return true;
                }
            });
            

            LinearLayout layoutSpeak = findViewById(R.id.activity_lesson_ll_speak);
            layoutSpeak.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        Intent intent = new Intent(getApplicationContext(), ActivityLessonSpeak.class);
                        intent.putExtra("lesson_uuid", lesson.getUuid());
                        startActivity(intent);
                    }
                    return true;
                }
            });            


            LinearLayout layoutSentence = findViewById(R.id.activity_lesson_ll_sentence);
            layoutSentence.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        Intent intent = new Intent(getApplicationContext(), ActivityLessonSentence.class);
                        intent.putExtra("lesson_uuid", lesson.getUuid());
                        startActivity(intent);
                    }
                    return true;
                }
            });
            
    	}
        catch(Exception e)
        {
        	// Exceptions, such as a missing extras bundle, are only logged; listeners after the
        	// failing step are never attached.
        	e.printStackTrace();
        }
    }

    /**
     * The home item is the up arrow enabled in onCreate, and it behaves exactly like the back
     * button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
	        case android.R.id.home:
	            onBackPressed();
	            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
