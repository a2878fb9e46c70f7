/*
 * Drills a lesson's words by speech. Each step shows a word's getNameRu text and stored photo, and
 * the user speaks the word. The system speech recognizer's top result is then compared with the
 * word's getNameEn text. onCreate loads the lesson and its words from the intent's lesson_uuid,
 * wires the buttons and calls init. init renders the word at wordCounter and adds elapsed study
 * time to today's LessonReport. onActivityResult scores each attempt in the Config points and
 * advances wordCounter on a match; after the last word it shows a completion dialog and, only when
 * errorCounter is zero, sets the UserLesson's listening flag.
 */
package com.beldavan;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.beldavan.data.Config;
import com.beldavan.data.Lesson;
import com.beldavan.data.LessonReport;
import com.beldavan.data.SchemaHelper;
import com.beldavan.data.UserLesson;
import com.beldavan.data.Word;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityLessonSpeak extends AppCompatActivity implements TextToSpeech.OnInitListener, TextToSpeechListener {
    /**
     * Replaced at the start of onCreate by a new SchemaHelper on the application context; every
     * later read and save goes through that instance.
     */
    private SchemaHelper dbConnector = ActivityLessons.getDb();
    private List<Word> listWords = new ArrayList<>();
    /**
     * Index into listWords of the word on screen; init turns any value past either end back into
     * 0.
     */
    private int wordCounter = 0;
    private Lesson lesson;
    /**
     * onInit sets this to null when no English locale is available; speak and onDestroy check for
     * null before using it.
     */
    public TextToSpeech tts;

    private RoundedImageView ivPhoto;
    private Button btnSpeak;
    private TextView tvNameRu;
    private TextView tvError;
    private TextView tvPoints;
    private SeekBar seekBar;
    /**
     * Wrong attempts in the current pass; init resets it whenever the first word is shown, so a
     * pass counts errors from word 0 onward.
     */
    private int errorCounter;

    /**
     * Request code that onActivityResult matches to recognize its own speech result.
     */
    private final static int RECOGNIZER_RESULT = 1234;
    /**
     * Epoch milliseconds of the previous init call; init measures study time as the gap from this
     * value.
     */
    private long prevTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_speak);

        try {
            dbConnector = new SchemaHelper(getApplicationContext());
            Toolbar myToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Config config = dbConnector.getConfig();

            // getExtras() must be non-null and carry lesson_uuid; any exception in this block is
            // caught at the end of onCreate and only printed.
            String uuid = getIntent().getExtras().getString("lesson_uuid");
            lesson = dbConnector.getLessonByUuid(uuid);
            Lesson parentLesson = dbConnector.getLessonByUuid(lesson.getParentUuid());

            if(parentLesson != null && lesson != null){
                setTitle(parentLesson.getName() + " / " + lesson.getName());
            }else {
                setTitle("");
            }

            // listWords starts empty, so this load always runs; the repeated check further down
            // only reloads if this query returned no words.
            if(listWords.size() == 0){
                listWords = dbConnector.getWordsByLessonUuid(lesson.getUuid(), true);
            }

            ivPhoto = findViewById(R.id.fragment_lesson_speek_iv_photo);
            btnSpeak = findViewById(R.id.fragment_lesson_speak_btn_speak);
            tvNameRu = findViewById(R.id.fragment_lesson_speak_tv_name_ua);
            tvError = findViewById(R.id.fragment_lesson_speak_tv_error);
            seekBar = findViewById(R.id.fragment_lesson_speak_seek_bar);
            // Progress is set to wordCounter + 1, so with 5 words the third word shows 3 of 5 and
            // the last word fills the bar.
            seekBar.setMax(listWords.size());
            // Returning true consumes every touch, so the bar only displays progress and cannot be
            // dragged.
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
            final Button btnBack = findViewById(R.id.fragment_lesson_speak_btn_prev);
            final Button btnNext = findViewById(R.id.fragment_lesson_speak_btn_next);
            tvPoints = findViewById(R.id.fragment_lesson_speak_tv_points);
            tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());

            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On the first word this gives -1, which init clamps to 0, so the first word
                    // stays on screen.
                    wordCounter--;
                    ActivityLessonSpeak.this.init();
                }
            });

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On the last word this gives listWords.size(), which init turns into 0,
                    // wrapping to the first word.
                    wordCounter++;
                    ActivityLessonSpeak.this.init();
                }
            });

            if(listWords.size() == 0){
                listWords = dbConnector.getWordsByLessonUuid(lesson.getUuid(), true);
            }

            // With no words the speak button gets no listener and init is not called, so no word
            // is shown.
            if(listWords.size() > 0){
                btnSpeak.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSpeakDialog();
                    }
                });
                init();
            }

            // Set after the first init, whose gap is measured from the default 0 and is far over a
            // minute, so no time is counted for it.
            prevTime = System.currentTimeMillis();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showSpeakDialog(){
        // Asks the platform speech recognizer for free-form English; the result arrives in
        // onActivityResult under RECOGNIZER_RESULT.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
        intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, "en");
        startActivityForResult(intent, RECOGNIZER_RESULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Read before the request check because the points label at the end is refreshed for every
        // result, including cancelled ones.
        Config config = dbConnector.getConfig();
        if(requestCode == RECOGNIZER_RESULT && resultCode == RESULT_OK){
            ArrayList<String> listReadWords = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first result, the recognizer's best match, is checked.
            String readWord = listReadWords.get(0);
            Word word = listWords.get(wordCounter);
            // The match ignores case but not extra words: "apple" matches "Apple", while a result
            // of "an apple" does not.
            if(readWord.toUpperCase().equals(word.getNameEn().toUpperCase())){
                tvError.setText(getResources().getString(R.string.right) + " +3 бала");
                tvError.setTextColor(ContextCompat.getColor(this, R.color.blue));
                wordCounter++;
                // Passing the last word ends the pass; the dialog shows either success or the
                // error count.
                if(wordCounter >= listWords.size()){
                    final Dialog dialog = new Dialog(ActivityLessonSpeak.this);
                    dialog.setContentView(R.layout.dialog_question);
                    TextView tvTitle = dialog.findViewById(R.id.dialog_error_title);
                    // Only an error-free pass stamps the UserLesson with the current date and time
                    // and sets its listening flag.
                    if(errorCounter == 0){
                        tvTitle.setText(getResources().getString(R.string.lesson_done));
                        final UserLesson userLesson = dbConnector.getUserLesson(lesson.getUuid(), config.getUserUuid());
                        Date current = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        userLesson.setWorkDate(sdf.format(current));
                        userLesson.setIsListening(1);
                        dbConnector.save(userLesson);
                    }else {
                        tvTitle.setText(getResources().getString(R.string.lesson_done_with_error) + " " + errorCounter + ".");
                    }
                    Button btnOk = dialog.findViewById(R.id.dialog_error_btn_ok);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // Restarting at 0 also makes the next init clear errorCounter, starting a
                    // fresh pass.
                    wordCounter = 0;
                }
                // init runs 500 ms later so the success message stays visible before init clears
                // tvError and shows the next word.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ActivityLessonSpeak.this.init();
                    }
                }, 500);

                // A correct word earns 3 points, saved at once.
                config.setPoints(config.getPoints() + 3);
                dbConnector.save(config);
            }else {
                // A miss costs 1 point and leaves wordCounter unchanged, so the same word is asked
                // again.
                config.setPoints(config.getPoints() - 1);
                dbConnector.save(config);
                tvError.setText(getResources().getString(R.string.no_right) + " -1 бал. \n" + getResources().getString(R.string.no_right_2));
                tvError.setTextColor(Color.RED);
                errorCounter++;
            }
        }

        tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());
    }

    private void init(){
        try {
            Config config = dbConnector.getConfig();
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            // Today's report for this user and lesson, keyed by the yyyy-MM-dd date string.
            LessonReport lessonReport = dbConnector.getLessonReport(config.getUserUuid(), lesson.getUuid(), sdf2.format(date));

            // Opens ActivityLesson for the same lesson; the get below then throws on the empty
            // list, so the catch block also leaves this screen.
            if(listWords.size() == 0){
                Intent intent = new Intent(getApplicationContext(), ActivityLesson.class);
                intent.putExtra("lesson_uuid", lesson.getUuid());
                startActivity(intent);
            }
            // Wraps past-the-end values and clamps negative ones to the first word.
            if (wordCounter >= listWords.size()){
                wordCounter = 0;
            }
            if (wordCounter < 0){
                wordCounter = 0;
            }
            if(wordCounter == 0){
                errorCounter = 0;
            }

            Word word = listWords.get(wordCounter);
            tvNameRu.setText(word.getNameRu());
            tvError.setText("");
            // Photos are looked up under the app's private files dir by word uuid with spaces
            // replaced by underscores, so uuid "ab c" maps to "ab_c.jpg"; a missing file clears
            // the image.
            String fileName = word.getUuid().replace(" ", "_") + ".jpg";
            String pathToFile = getApplicationContext().getFilesDir() + File.separator + "GoodEnglishPhoto"  + File.separator + fileName;
            File file = new File(pathToFile);
            if(file.exists()){
                Bitmap bitmap = BitmapFactory.decodeFile(pathToFile);
                ivPhoto.setImageBitmap(bitmap);
            }else {
                ivPhoto.setImageBitmap(null);
            }
            seekBar.setProgress(wordCounter + 1);

            // Count time spent only if the previous step was less than a minute ago
            long curTime = System.currentTimeMillis();
            if(curTime - prevTime < 60000){
                // The cast applies before the division, which is harmless since the gap is under
                // 60000; a gap of 45700 ms adds 45 seconds and drops the rest.
                int seconds = (int) (curTime - prevTime) / 1000;
                lessonReport.setSeconds(lessonReport.getSeconds() + seconds);
                dbConnector.save(lessonReport);
            }
            // Updated even when the gap was too long, so a long pause is skipped rather than
            // carried into the next step.
            prevTime = curTime;

        }catch (Exception e){
            // Any failure while showing a word, including an empty list, shows please_wait and
            // leaves the screen.
            Toast.makeText(ActivityLessonSpeak.this, R.string.please_wait, Toast.LENGTH_LONG).show();
            onBackPressed();
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            if (tts != null) {
                // Tries generic English, then UK, then US, accepting only an exact LANG_AVAILABLE
                // result; a rate of 0.6 speaks slower than the normal 1.0.
                if(tts.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE){
                    tts.setLanguage(Locale.ENGLISH);
                    tts.setSpeechRate(0.6f);
                }else if(tts.isLanguageAvailable(Locale.UK) == TextToSpeech.LANG_AVAILABLE){
                    tts.setLanguage(Locale.UK);
                    tts.setSpeechRate(0.6f);
                }else if(tts.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_AVAILABLE){
                    tts.setLanguage(Locale.US);
                    tts.setSpeechRate(0.6f);
                }else {
                    // From here on speak shows error_speak instead of speaking.
                    tts = null;
                }

            }
        } else if (status == TextToSpeech.ERROR) {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void speak(String s) {
        if(tts != null){
            // The four-argument speak with an utterance id exists from API 21; older devices use
            // the three-argument form. QUEUE_FLUSH drops anything still being spoken.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                tts.speak(s, TextToSpeech.QUEUE_FLUSH, null, null);
            else
                tts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
        }else {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops speech and frees the engine before the activity is destroyed.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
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
