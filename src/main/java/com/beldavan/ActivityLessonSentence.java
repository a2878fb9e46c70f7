/*
 * Shows a lesson's sentences one at a time as English and Russian text, with previous and next
 * buttons that wrap around the list, and reads the English text aloud with Android TextToSpeech.
 * onCreate loads the sentences and, when there are any, starts a voice-data check.
 * onActivityResult then creates the engine, onInit picks an English locale, and speak plays text
 * only once tts is set. An options-menu toggle makes each step speak automatically, and each step
 * adds the elapsed seconds to today's LessonReport for the user and lesson.
 */
package com.beldavan;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.beldavan.data.Config;
import com.beldavan.data.Lesson;
import com.beldavan.data.LessonReport;
import com.beldavan.data.SchemaHelper;
import com.beldavan.data.Word;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityLessonSentence extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        TextToSpeech.OnInitListener,
        TextToSpeechListener
{

    /**
     * Static, so each onCreate replaces it; config, sentences and reports are all read through it.
     */
    private static SchemaHelper dbConnector;

    private List<Word> listWords = new ArrayList<>();
    private boolean isHideRu = false;
    private boolean isHideEn = false;
    /**
     * When true, init speaks each sentence it shows; the options menu toggles it.
     */
    private boolean isAutoVolume = false;
    /**
     * Index of the shown sentence; the buttons move it by one and init wraps it back into range.
     */
    private int wordCounter = 0;
    private TextView tvNameRu;
    private TextView tvNameEn;
    private TextView tvCounter;
    private boolean isRandom = false;
    /**
     * Request code that links the voice-data check started in onCreate to its result in
     * onActivityResult.
     */
    public int MY_DATA_CHECK_CODE = 0;
    /**
     * Stays null until the voice-data check passes, and becomes null again when no English locale
     * is available; speak tests it before each use.
     */
    public TextToSpeech tts;
    private Lesson lesson;
    /**
     * Time of the previous step in milliseconds, which init uses to measure study time.
     */
    private long prevTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            dbConnector = new SchemaHelper(getApplicationContext());
            setContentView(R.layout.activity_lesson_sentence);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Config config = dbConnector.getConfig();

            Bundle bundle = getIntent().getExtras();
            String lessonUuid = bundle.getString("lesson_uuid");
            lesson = dbConnector.getLessonByUuid(lessonUuid);
            // The "parent / lesson" title needs both lessons; otherwise the title is blank.
            Lesson parent = dbConnector.getLessonByUuid(lesson.getParentUuid());
            if (parent != null && lesson != null) {
                setTitle(parent.getName() + " / " + lesson.getName());
            } else {
                setTitle("");
            }

            if (listWords.size() == 0) {
                // The order follows the random flag of the stored config.
                listWords = dbConnector.getSentencesByLessonUuid(lesson.getUuid(), config.isRandom());
            }

            tvNameEn = findViewById(R.id.fragment_lesson_library_tv_name_en);
            tvNameRu = findViewById(R.id.fragment_lesson_library_tv_name_ua);
            tvCounter = findViewById(R.id.fragment_lesson_library_tv_counter);
            Button btnPrev = findViewById(R.id.fragment_lesson_library_btn_prev);
            Button btnNext = findViewById(R.id.fragment_lesson_library_btn_next);

            if (listWords.size() > 0) {

                // Tapping either text speaks the current English sentence.
                tvNameEn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLessonSentence.this.volume();
                    }
                });
                tvNameRu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLessonSentence.this.volume();
                    }
                });

                btnPrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The counter may reach -1, and init wraps it to the last sentence: with 5
                        // sentences it becomes 4 and shows 5/5.
                        wordCounter--;
                        init();
                    }
                });

                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stepping past the end wraps the counter to 0 in init.
                        wordCounter++;
                        init();
                    }
                });

                init();

                // The engine is created only when this check returns in onActivityResult, so until
                // then speak shows the error toast.
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
            } else {
                // With no sentences, a dialog reports an empty library and its button opens the
                // lesson list; no voice check runs, so tts stays null.
                final Dialog dialog = new Dialog(ActivityLessonSentence.this);
                dialog.setContentView(R.layout.dialog_question);
                TextView tvTitle = dialog.findViewById(R.id.dialog_error_title);
                tvTitle.setText(getResources().getString(R.string.library_empty));
                Button dialogButton = dialog.findViewById(R.id.dialog_error_btn_ok);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ActivityLessons.startActivity(ActivityLessonSentence.this.getApplicationContext());
                    }
                });
                dialog.show();
                tvNameEn.setText("");
                tvNameRu.setText("");
            }

            prevTime = System.currentTimeMillis();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private void init() {
        // Returns early so an empty list is never indexed.
        if (listWords.size() == 0) {
            return;
        }
        Config config = dbConnector.getConfig();
        // Fetched before the index is wrapped; the report is per user, lesson and day.
        LessonReport report = dbConnector.getLessonReport(config.getUserUuid(), lesson.getUuid(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // Wrap around at both ends of the list
        if (wordCounter < 0) {
            wordCounter = listWords.size() - 1;
        } else if (wordCounter >= listWords.size()) {
            wordCounter = 0;
        }
        Word word = listWords.get(wordCounter);
        tvNameEn.setText(word.getNameEn());

        if (isHideRu) {
            tvNameRu.setText("");
        } else {
            tvNameRu.setText(word.getNameRu());
        }
        
        if (isHideEn) {
            tvNameEn.setText("");
        } else {
            tvNameEn.setText(word.getNameEn());
        }

        // Shown one-based, so index 0 of 12 reads 1/12.
        tvCounter.setText((wordCounter + 1) + "/" + listWords.size());

        if (isAutoVolume) {
            volume();
        }
        long currentTime = System.currentTimeMillis();
        // Only count study time when less than a minute has passed since the last step
        if (currentTime - prevTime < 60000) {
            // Truncates to whole seconds, so 59999 ms adds 59.
            int seconds = (int) (currentTime - prevTime) / 1000;
            report.setSeconds(report.getSeconds() + seconds);
            dbConnector.save(report);
        }
        // Updated even after a long gap, so a pause of a minute or more is dropped.
        prevTime = currentTime;
    }

    private void volume() {
        // Always reads the sentence at wordCounter, so it speaks what init last showed.
        String word = listWords.get(wordCounter).getNameEn();
        // For entries like "a b", only the first letter is spoken
        if (word.length() == 3 && word.substring(1, 2).equals(" ")) {
            word = word.substring(0, 1);
        }
        speak(word);
    }

    /**
     * Tries ENGLISH, then UK, then US. LANG_AVAILABLE or a closer match is accepted, and speech
     * runs at 0.6 of normal rate.
     */
    public void onInit(int status) {
        // On success with no English variant, the engine is shut down and cleared, so every later
        // speak shows the error toast. Statuses other than SUCCESS and ERROR are ignored.
        if (status == TextToSpeech.SUCCESS) {
            if (tts != null) {
                if (tts.isLanguageAvailable(Locale.ENGLISH) >= TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.ENGLISH);
                    tts.setSpeechRate(0.6f);
                } else if (tts.isLanguageAvailable(Locale.UK) >= TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.UK);
                    tts.setSpeechRate(0.6f);
                } else if (tts.isLanguageAvailable(Locale.US) >= TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.US);
                    tts.setSpeechRate(0.6f);
                } else {
                    tts.shutdown();
                    tts = null;
                }
            }
        } else if (status == TextToSpeech.ERROR) {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Navigation-drawer choices are handled by a static method of ActivityLessons, using the
        // app context.
        return ActivityLessons.onNavigationItemSelected(getApplicationContext(), item.getItemId());
    }

    @Override
    public void speak(String word) {
        if (tts != null) {
            // The four-argument speak exists from API 21, and older devices use the three-argument
            // form. QUEUE_FLUSH drops any speech still playing, so quick steps do not pile up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
            }
        } else {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_DATA_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // The activity is its own init listener, so onInit runs once this engine is ready;
                // the engine package is named explicitly.
                tts = new TextToSpeech(this, this, "com.google.android.tts");
            } else {
                // Opens the system screen for installing voice data. Nothing here creates the
                // engine when that screen returns, so tts stays null for this activity.
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Stops speech and frees the engine before the activity goes away.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_library, menu);
        MenuItem volumeOn = menu.findItem(R.id.menu_library_action_volume_on);
        MenuItem volumeOff = menu.findItem(R.id.menu_library_action_volume_off);
        // Only the item matching the current auto-speech state is shown; autoVolume calls
        // invalidateOptionsMenu, so this runs again after each toggle.
        if (isAutoVolume) {
            volumeOn.setVisible(true);
            volumeOff.setVisible(false);
        } else {
            volumeOn.setVisible(false);
            volumeOff.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both items toggle the same flag.
        if (id == R.id.menu_library_action_volume_off || id == R.id.menu_library_action_volume_on) {
            autoVolume();
        }
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void autoVolume() {
        // Flips the flag and rebuilds the menu so that the visible item follows the new state.
        isAutoVolume = !isAutoVolume;
        invalidateOptionsMenu();
        if (isAutoVolume && listWords.size() > 0) {
            // When turned on, the current sentence, if the lesson has any, is spoken immediately
            // rather than on the next step.
            volume();
        }
    }

    private void random() {
        isRandom = !isRandom;
        listWords = dbConnector.getSentencesByLessonUuid(lesson.getUuid(), isRandom);
        wordCounter = 0;
        init();
    }
}
