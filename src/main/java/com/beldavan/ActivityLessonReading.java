/*
 * Runs a multiple-choice reading drill for one lesson. onCreate loads the lesson's words through
 * SchemaHelper and wires four answer views. init then shows the current word's getNameEn text with
 * getNameRu options, and showToast scores each tap: a correct tap adds a point and advances
 * wordCounter, and a wrong tap subtracts a point and counts an error. After the last word a dialog
 * reports the result, an error-free pass marks the user's lesson as read, and the drill starts
 * again from the first word. Each step adds the elapsed seconds to today's LessonReport.
 */
package com.beldavan;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beldavan.data.Config;
import com.beldavan.data.Lesson;
import com.beldavan.data.LessonReport;
import com.beldavan.data.SchemaHelper;
import com.beldavan.data.UserLesson;
import com.beldavan.data.Word;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ActivityLessonReading extends AppCompatActivity {

    /**
     * Static, so each onCreate of this activity replaces it; every read and save of config, words,
     * reports and user lessons goes through it.
     */
    private static SchemaHelper dbConnector;

    private List<Word> listWords = new ArrayList<>();
    /**
     * Index into listWords of the word being asked; showToast advances it and sets it back to 0
     * after the last word.
     */
    private int wordCounter = 0;
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private TextView tv4;
    private TextView tvNameEn;
    private TextView tvPoints;
    private SeekBar seekBar;
    private Lesson lesson;
    /**
     * Index 0 to 3 of the answer view (tv1 to tv4) that holds the current word, chosen afresh by
     * each init.
     */
    private int correctPosition;
    /**
     * Counts wrong taps in the current pass; init clears it whenever wordCounter is 0, so it never
     * carries over from an earlier pass.
     */
    private int errorCounter;
    /**
     * Time of the previous step in milliseconds, which init uses to measure study time.
     */
    private long prevTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            dbConnector = new SchemaHelper(getApplicationContext());
            setContentView(R.layout.activity_lesson_reading);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Config config = dbConnector.getConfig();

            Bundle bundle = getIntent().getExtras();
            // The lesson is chosen by the lesson_uuid extra of the starting intent.
            String lessonUuid = bundle.getString("lesson_uuid");
            lesson = dbConnector.getLessonByUuid(lessonUuid);

            // The title shows the lesson name only when the lesson has a parent lesson; otherwise
            // it is left blank.
            Lesson parent = dbConnector.getLessonByUuid(lesson.getParentUuid());
            if (parent != null && lesson != null) {
                setTitle(lesson.getName());
            } else {
                setTitle("");
            }

            // listWords starts empty, so this load always runs on creation.
            if (listWords.size() == 0) {
                listWords = dbConnector.getWordsByLessonUuid(lesson.getUuid(), true);
            }

            tvNameEn = findViewById(R.id.fragment_lesson_readings_tv_name_en);
            tvPoints = findViewById(R.id.fragment_lesson_readings_tv_points);
            seekBar = findViewById(R.id.fragment_lesson_readings_seek_bar);
            // The maximum is the word count, and init sets progress to wordCounter + 1, so with 10
            // words the first word shows as 1 of 10.
            seekBar.setMax(listWords.size());
            // The progress bar only shows progress; user dragging is blocked
            seekBar.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event){
                    return true;
                }
            });
            tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());

            // Maps the four answer views to positions 0 to 3, the same order in which init fills
            // tv1 to tv4 from its option list.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.fragment_lesson_readings_tv_1:
                            showToast(0);
                            break;
                        case R.id.fragment_lesson_readings_tv_2:
                            showToast(1);
                            break;
                        case R.id.fragment_lesson_readings_tv_3:
                            showToast(2);
                            break;
                        case R.id.fragment_lesson_readings_tv_4:
                            showToast(3);
                            break;
                    }
                }
            };

            tv1 = findViewById(R.id.fragment_lesson_readings_tv_1);
            tv1.setOnClickListener(listener);
            tv2 = findViewById(R.id.fragment_lesson_readings_tv_2);
            tv2.setOnClickListener(listener);
            tv3 = findViewById(R.id.fragment_lesson_readings_tv_3);
            tv3.setOnClickListener(listener);
            tv4 = findViewById(R.id.fragment_lesson_readings_tv_4);
            tv4.setOnClickListener(listener);

            // init is skipped with no words because it reads listWords.get(wordCounter).
            if (listWords.size() > 0) {
                init();
            } else {
                tvNameEn.setText("");
            }

            // Starts the study-time clock, so the first step measures from here.
            prevTime = System.currentTimeMillis();
        } catch (Exception error) {
            // A failure during setup is only printed, and the screen stays open with whatever was
            // set up before it.
            error.printStackTrace();
        }
    }

    private void showToast(int position) {
        // Config is read fresh on each tap, so the point change builds on the stored total.
        Config config = dbConnector.getConfig();
        // A match means the tapped view holds the current word's translation.
        if (position == correctPosition) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.right) + " +1 бал", Toast.LENGTH_SHORT).show();
            wordCounter++;
            // Reached once the last word is answered: with 10 words, this happens when wordCounter
            // goes from 9 to 10.
            if (wordCounter >= listWords.size()) {
                final Dialog dialog = new Dialog(ActivityLessonReading.this);
                dialog.setContentView(R.layout.dialog_question);
                TextView tvTitle = dialog.findViewById(R.id.dialog_error_title);
                // Only a pass with no wrong taps stamps the user lesson with the current time and
                // sets its reading flag; otherwise the dialog shows the error count.
                if (errorCounter == 0) {
                    tvTitle.setText(getResources().getString(R.string.lesson_done));
                    UserLesson userLesson = dbConnector.getUserLesson(lesson.getUuid(), config.getUserUuid());
                    userLesson.setWorkDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    userLesson.setIsReading(1);
                    dbConnector.save(userLesson);
                } else {
                    tvTitle.setText(getResources().getString(R.string.lesson_done_with_error) + " " + errorCounter + ".");
                }
                Button dialogButton = dialog.findViewById(R.id.dialog_error_btn_ok);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ActivityLessonReading.this.onBackPressed();
                    }
                });
                dialog.show();
                // Reset before the init call below, so the first word is already shown again
                // behind the dialog and init clears errorCounter.
                wordCounter = 0;
            }
            // The final correct answer earns its point like any other.
            config.setPoints(config.getPoints() + 1);
            dbConnector.save(config);
            tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());
            init();
        } else {
            // A wrong tap leaves the word and options unchanged, so the user answers the same
            // question again.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_right) + " -1 бал. \n" + getResources().getString(R.string.no_right_2), Toast.LENGTH_SHORT).show();
            config.setPoints(config.getPoints() - 1);
            dbConnector.save(config);
            errorCounter++;
        }
        tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());
    }

    private void init() {
        Config config = dbConnector.getConfig();
        if (wordCounter == 0) {
            errorCounter = 0;
        }
        // Bounded by the word count so that the correct slot can be filled when a lesson has fewer
        // than four words. With 10 words, nextInt(4) might return 2, which puts the current word
        // in tv3.
        correctPosition = new Random().nextInt(Math.min(4, listWords.size()));
        Word curWord = listWords.get(wordCounter);

        // Place the current word at the correct position and fill the rest with distinct random words
        List<Word> wordList = new ArrayList<>();
        int i;
        // Draws until three distinct words other than the current one are found, or every word of
        // a lesson with fewer than four words.
        while (wordList.size() < 4 && wordList.size() < listWords.size()) {
            if (correctPosition == wordList.size()) {
                wordList.add(curWord);
            } else {
                // Draws with replacement and rejects the current word and repeats, so it may take
                // several draws to fill a slot.
                i = new Random().nextInt(listWords.size());
                Word word = listWords.get(i);
                if (!word.equals(curWord) && !wordList.contains(word)) {
                    wordList.add(word);
                }
            }
        }

        // Only a full set of four options is shown. With 3 words, wordList ends with 3 entries and
        // all four answer views are cleared.
        if (wordList.size() == 4) {
            tv1.setText(wordList.get(0).getNameRu());
            tv2.setText(wordList.get(1).getNameRu());
            tv3.setText(wordList.get(2).getNameRu());
            tv4.setText(wordList.get(3).getNameRu());
        } else {
            tv1.setText("");
            tv2.setText("");
            tv3.setText("");
            tv4.setText("");
        }

        tvNameEn.setText(curWord.getNameEn());
        seekBar.setProgress(wordCounter + 1);
        // Reports are kept per user, lesson and calendar day, so time spent on different days goes
        // to different reports.
        LessonReport report = dbConnector.getLessonReport(config.getUserUuid(), lesson.getUuid(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        long currentTime = System.currentTimeMillis();
        // Only count study time when less than a minute has passed since the last step
        if (currentTime - prevTime < 60000) {
            // The gap is below 60000 here, so it fits an int before the division, which truncates:
            // 42750 ms adds 42 seconds.
            int seconds = (int) (currentTime - prevTime) / 1000;
            report.setSeconds(report.getSeconds() + seconds);
            dbConnector.save(report);
        }
        // Updated even when the gap was too long, so a long pause is dropped rather than counted
        // at the next step.
        prevTime = currentTime;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
