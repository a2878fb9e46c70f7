/*
 * Drills a lesson's words by spelling. Each step shows a word's getNameRu text and lays out its
 * getNameEn letters, shuffled, as tappable tiles in llTask, with one empty slot per letter in
 * llAnswer. One click listener serves every tile. Tapping a task tile fills the next answer slot,
 * tapping the last filled slot undoes it, and once all slots are filled the answer is checked
 * letter by letter. init rebuilds the tiles for the word at wordCounter and adds study time to
 * today's LessonReport, while finishRound ends a pass with a dialog whose OK button leaves the
 * screen.
 */
package com.beldavan;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ActivityLessonWrite extends AppCompatActivity {
    /**
     * Replaced at the start of onCreate by a new SchemaHelper on the application context, which
     * all later reads and saves use.
     */
    private SchemaHelper dbConnector = ActivityLessons.getDb();
    private List<Word> listWords = new ArrayList<>();
    private int wordCounter = 0;
    /**
     * Wrong answers in the current pass; finishRound shows the count and resets it to 0.
     */
    private int errorCounter;
    private Lesson lesson;

    private TextView tvNameRu;
    private TextView tvPoints;
    private SeekBar seekBar;
    private LinearLayout llAnswer;
    private LinearLayout llTask;
    /**
     * Number of answer slots filled so far, which is also the index of the next slot to fill; only
     * the slot just below it can be emptied.
     */
    private int currentLetterIndex = 0;
    /**
     * Rebuilt by init for each word; both lists hold one LetterButton per letter, so each has the
     * word's length.
     */
    private ArrayList<LetterButton> listLettersAnswer;
    private ArrayList<LetterButton> listLettersTask;
    /**
     * Created once in onCreate and attached to every tile in both rows, so it works out which list
     * the tapped view belongs to.
     */
    private View.OnClickListener clickListener;
    private long prevTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_write);

        try {
            dbConnector = new SchemaHelper(getApplicationContext());
            Toolbar myToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Config config = dbConnector.getConfig();

            // getExtras() must be non-null and carry lesson_uuid; exceptions in this block are
            // caught at the end of onCreate and only printed.
            String uuid = getIntent().getExtras().getString("lesson_uuid");
            lesson = dbConnector.getLessonByUuid(uuid);
            Lesson parentLesson = dbConnector.getLessonByUuid(lesson.getParentUuid());

            // Unlike the speaking screen, the title shows only the lesson's own name.
            if(parentLesson != null && lesson != null){
                setTitle(lesson.getName());
            }else {
                setTitle("");
            }

            if(listWords.size() == 0){
                listWords = dbConnector.getWordsByLessonUuid(lesson.getUuid(), true);
            }

            tvNameRu = findViewById(R.id.fragment_lesson_writing_tv_name_ua);
            llAnswer = findViewById(R.id.fragment_lesson_writing_ll_answer);
            llTask = findViewById(R.id.fragment_lesson_writing_ll_task);
            tvPoints = findViewById(R.id.fragment_lesson_writing_tv_points);
            tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());
            seekBar = findViewById(R.id.fragment_lesson_writing_seek_bar);
            // init sets progress to wordCounter + 1, so the last word fills the bar.
            seekBar.setMax(listWords.size());
            // Returning true consumes every touch, so the bar only displays progress.
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    boolean isRightChar;

                    // Every tap on any tile vibrates, even one that changes nothing, such as a
                    // tile already used.
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // A 15 ms pulse at the default amplitude.
                        v.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
                    }else {
                        v.vibrate(15);
                    }

                    // A task tile can be used once: it turns green and its letter goes into the
                    // next empty slot. For "CAT" shuffled to T, C, A, tapping C then A fills slots
                    // 0 and 1 and sets currentLetterIndex to 2.
                    for(LetterButton lb:listLettersTask){
                        if(lb.getTextView().equals(view)){
                            if(!lb.isDone()){
                                lb.getTextView().setBackgroundResource(R.drawable.tv_border_green);
                                lb.setDone(true);

                                // currentLetterIndex is always below the slot count here, because
                                // filling the last slot triggers the check below, which resets it
                                // to 0.
                                LetterButton lb2 = listLettersAnswer.get(currentLetterIndex);
                                lb2.setLetter(lb.getLetter());
                                lb2.getTextView().setText(lb2.getLetter());
                                lb2.setDone(true);

                                currentLetterIndex++;
                            }
                            break;
                        }
                    }

                    // Only the last filled slot reacts; with slots C and A filled (index 2),
                    // tapping A empties it and the index drops to 1, while tapping C or an empty
                    // slot does nothing.
                    for(LetterButton lb:listLettersAnswer){
                        if(lb.getTextView().equals(view)){
                            int cur = listLettersAnswer.indexOf(lb);
                            if(cur + 1  == currentLetterIndex){
                                String letter = lb.getLetter();
                                lb.setLetter("");
                                lb.getTextView().setText(lb.getLetter());
                                lb.setDone(false);
                                // The tile to release is found by letter, not by identity: the
                                // first green tile with that letter in task order is reset. With
                                // repeated letters, like the two O tiles in BOOK, this may not be
                                // the tile that was tapped, but both show the same letter.
                                for(LetterButton lb2:listLettersTask){
                                    if(lb2.getLetter().equals(letter)){
                                        if(lb2.isDone()){
                                            lb2.getTextView().setBackgroundResource(R.drawable.tv_border);
                                            lb2.setDone(false);
                                            break;
                                        }
                                    }
                                }

                                currentLetterIndex--;
                            }
                            break;
                        }
                    }

                    // All answer slots are filled
                    if(listLettersAnswer.size() == currentLetterIndex){

                        Word word = ActivityLessonWrite.this.listWords.get(wordCounter);

                        String originalWord = word.getNameEn();

                        isRightChar = true;

                        Config config = dbConnector.getConfig();

                        // Compares case-sensitively one character at a time and stops at the first
                        // mismatch. The slots hold exactly the word's letters, so a mismatch means
                        // they are in the wrong order.
                        for (int i = 0; i < originalWord.length(); i++) {
                            String s1 = originalWord.substring(i, i + 1);
                            String s2 = listLettersAnswer.get(i).getLetter();
                            if (!s1.equals(s2)) {
                                isRightChar = false;
                                break;
                            }
                        }

                        // A correct word earns 2 points and advances. A wrong one costs 1 point
                        // and keeps wordCounter, so init reshuffles the same word for another try.
                        if(isRightChar){
                            wordCounter++;
                            config.setPoints(config.getPoints() + 2);
                            dbConnector.save(config);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.right) + " +2 бал", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_right) + " -1 бал. \n" + getResources().getString(R.string.no_right_2), Toast.LENGTH_SHORT).show();
                            config.setPoints(config.getPoints() - 1);
                            errorCounter++;
                            dbConnector.save(config);

                        }

                        // Reset before the rebuild because the new slots start empty.
                        currentLetterIndex = 0;
                        // finishRound sets wordCounter to 0, so the init that follows shows the
                        // first word behind the dialog.
                        if(wordCounter >= ActivityLessonWrite.this.listWords.size()){
                            finishRound();
                        }
                        init();
                        tvPoints.setText(getResources().getString(R.string.points) + ": " + config.getPoints());
                    }
                }
            };
            // With no words no tiles are built and the prompt is blank.
            if(listWords.size() > 0)
                init();
            else
                tvNameRu.setText("");

            // Set after the first init, whose gap is measured from the default 0 and so is never
            // counted.
            prevTime = System.currentTimeMillis();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void init(){

        Config config = dbConnector.getConfig();

        // Reaching the end calls finishRound, which resets wordCounter and the error count to 0
        // before the word lookup below; a wrong answer rebuilds the word here and keeps its error.
        if(wordCounter >= listWords.size()){
            finishRound();
        }

        // Clears the previous word's tiles; the LetterButton lists are replaced when the new tiles
        // are built.
        llTask.removeAllViews();
        llAnswer.removeAllViews();
        Word word = listWords.get(wordCounter);
        String originalWord = word.getNameEn();
        // Words longer than 10 letters are skipped
        if(originalWord.length() > 10){
            // The skip recurses, so several long words in a row each add a nested call. A lesson
            // with no shorter word ends its pass at the last word instead of starting over.
            wordCounter++;
            // True when at least one word in the whole lesson has 10 letters or fewer.
            boolean hasShortWord = false;
            for(Word w : listWords){
                hasShortWord = hasShortWord || w.getNameEn().length() <= 10;
            }
            // With three words where only word 0 is short, a call at word 1 moves to 2 and
            // recurses. Word 2 then moves to 3 and recurses again, and that call finishes the
            // round at the top and builds word 0.
            if(hasShortWord || wordCounter < listWords.size()){
                init();
            }else {
                finishRound();
            }
        }else {
            ArrayList<String> list = new ArrayList<>();
            listLettersTask = new ArrayList<>();
            listLettersAnswer = new ArrayList<>();
            tvNameRu.setText(word.getNameRu());
            seekBar.setProgress(wordCounter + 1);
            Resources r = getResources();
            // Tiles are 32 by 45 dp, converted to pixels for this screen's density, while
            // setMargins takes raw pixels. Every tile shares one params object.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, r.getDisplayMetrics());
            int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px2);
            params.setMargins(5,2,5,2);
            for(int i = 0; i < originalWord.length(); i++){
                String s = originalWord.substring(i, i + 1);
                list.add(s);
            }
            // The shuffle can leave the letters in their original order.
            Collections.shuffle(list);

            for(String s2:list){

                TextView textView = new TextView(getApplicationContext());
                textView.setText(s2);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                textView.setGravity(Gravity.CENTER);
                textView.setLayoutParams(params);
                // Unused task tiles are white; a used tile turns green, and an undone one gets the
                // tv_border background.
                textView.setBackgroundResource(R.drawable.tv_border_white);
                textView.setOnClickListener(clickListener);
                llTask.addView(textView);
                listLettersTask.add(new LetterButton(s2, textView));

                TextView textView2 = new TextView(getApplicationContext());
                textView2.setText("");
                textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                textView2.setGravity(Gravity.CENTER);
                textView2.setLayoutParams(params);
                textView2.setBackgroundResource(R.drawable.tv_border);
                textView2.setOnClickListener(clickListener);
                llAnswer.addView(textView2);
                listLettersAnswer.add(new LetterButton("", textView2));

            }
        }

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        // Today's report for this user and lesson, keyed by the yyyy-MM-dd date string.
        LessonReport lessonReport = dbConnector.getLessonReport(config.getUserUuid(), lesson.getUuid(), sdf2.format(date));

        // Count time spent only if the previous step was less than a minute ago
        long curTime = System.currentTimeMillis();
        if(curTime - prevTime < 60000){
            // The cast applies before the division, which is harmless for gaps under 60000; 45700
            // ms adds 45 seconds. Nested calls from the long-word skip each save too, adding only
            // the short gap since the inner call.
            int seconds = (int) (curTime - prevTime) / 1000;
            lessonReport.setSeconds(lessonReport.getSeconds() + seconds);
            dbConnector.save(lessonReport);
        }
        // Updated even after a long pause, so that pause is skipped rather than carried into the
        // next step.
        prevTime = curTime;
    }

    private void finishRound(){
        final Dialog dialog = new Dialog(ActivityLessonWrite.this);
        dialog.setContentView(R.layout.dialog_question);
        TextView tvTitle = dialog.findViewById(R.id.dialog_error_title);
        // Only an error-free pass stamps the UserLesson with the current date and time and sets
        // its writing flag.
        if(errorCounter == 0){
            tvTitle.setText(R.string.lesson_done);
            Config config = dbConnector.getConfig();
            UserLesson userLesson = dbConnector.getUserLesson(lesson.getUuid(), config.getUserUuid());
            Date current = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            userLesson.setWorkDate(sdf.format(current));
            userLesson.setIsWriting(1);
            dbConnector.save(userLesson);
        }else {
            tvTitle.setText(getResources().getString(R.string.lesson_done_with_error) + " " + errorCounter + ".");
        }
        Button btnOk = dialog.findViewById(R.id.dialog_error_btn_ok);
        // Dismissing the dialog also leaves the screen, so a finished pass does not continue here.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ActivityLessonWrite.this.onBackPressed();
            }
        });
        dialog.show();
        wordCounter = 0;
        // Clearing errors here makes the next pass count from zero whichever path called
        // finishRound.
        errorCounter = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as Back.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
