/*
 * Walks the user through the words of one lesson in two alternating passes: a study pass that
 * shows each word with its transcription and example sentences, and a test pass that quizzes words
 * marked done by asking for their Russian meaning among four choices. onCreate loads the lesson
 * and its words through SchemaHelper, wires the buttons and asks for a text-to-speech data check;
 * the result creates the engine, onInit picks an English locale, and volume and speak use it. init
 * is the central render step called after every counter change: it wraps the counter, switches
 * pass at the end of the list and adds the time spent to a daily LessonReport. Marking a word done
 * is saved and refreshLessonDone recomputes the lesson status for the user. Each onStart runs a
 * background sync that pages lesson and word changes from a server into the database and stores
 * the newest change time in Config.
 */
package com.beldavan;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.Menu;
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

import com.google.android.material.navigation.NavigationView;
import com.beldavan.data.Config;
import com.beldavan.data.Lesson;
import com.beldavan.data.LessonReport;
import com.beldavan.data.SchemaHelper;
import com.beldavan.data.UserLesson;
import com.beldavan.data.Word;
import com.beldavan.utils.FileLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityLessonNewWords extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        TextToSpeech.OnInitListener, TextToSpeechListener {

    private TextView tvNameEn, tvNameRu, tvTranscription, tvSentenceRu, tvSentenceEn;
    /**
     * Answer choices of the test pass; a click on one of them is turned into slot 0 to 3 and
     * compared with correctPosition in showToast.
     */
    private TextView tv1, tv2, tv3, tv4;
    private Button btnIsDone, btnPlay, btnPrev, btnNext;
    /**
     * Kept as a field so the delayed Runnable posted by volume reads the value set by the latest
     * volume call.
     */
    private String speakWord;
    private Lesson lesson;
    /**
     * Words in display order; init reloads them from the database each time the counter wraps past
     * the end.
     */
    private List<Word> listWords = new ArrayList<>();
    private boolean isAutoVolume = false;
    /**
     * Index of the shown word; the buttons move it without bounds checks and init wraps it back
     * into range before any use.
     */
    private int wordCounter = 0;
    public TextToSpeech tts;
    /**
     * Static, so it is shared by every instance of the activity and replaced on each onCreate.
     */
    private static SchemaHelper dbConnector;
    /**
     * Passed to every getWordsByLessonUuid call made here.
     */
    private boolean isRandom = true;
    private LinearLayout llTest, llNewWord;
    /**
     * Pass flag: false for the study pass, true for the test pass; init flips it whenever the
     * counter runs past the last word.
     */
    private boolean isTest = false;
    /**
     * Slot 0 to 3 holding the right answer of the current test question, chosen in init.
     */
    private int correctPosition;
    private SeekBar seekBar;
    /**
     * Time of the previous render, or of onCreate, used to measure how long the last word stayed
     * on screen.
     */
    private long prevTime;

    /**
     * Request code sent with the voice data check and matched in onActivityResult.
     */
    public int MY_DATA_CHECK_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The helper has to exist before the lesson, config or words are read below.
            dbConnector = new SchemaHelper(getApplicationContext());

            setContentView(R.layout.activity_lesson_new_words);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Bundle arguments = getIntent().getExtras();
            String lessonUuid = arguments.getString("lesson_uuid");
            // The caller must put the lesson uuid in the intent extras under "lesson_uuid".
            lesson = dbConnector.getLessonByUuid(lessonUuid);

            Config config = dbConnector.getConfig();
            isAutoVolume = config.isAutoVolume();

            // Brings the stored lesson status in line with the current done flags of its words
            // before anything is shown.
            refreshLessonDone();

            // The title is shown only when the lesson's parent can also be found; otherwise it is
            // blank.
            Lesson localLesson = dbConnector.getLessonByUuid(lesson.getParentUuid());
            if (localLesson != null && lesson != null) {
                setTitle(lesson.getName());
            } else {
                setTitle("");
            }

            // listWords starts empty, so on creation this always loads the lesson's words.
            if (listWords.size() == 0) {
                listWords = dbConnector.getWordsByLessonUuid(lesson.getUuid(), isRandom);
            }

            llNewWord = findViewById(R.id.fragment_lesson_new_words_ll_new_word);
            llTest = findViewById(R.id.fragment_lesson_new_words_ll_test);
            tvNameEn = findViewById(R.id.fragment_lesson_new_words_tv_name_en);
            tvTranscription = findViewById(R.id.fragment_lesson_new_words_tv_transcription);
            tvNameRu = findViewById(R.id.fragment_lesson_new_words_tv_name_ru);
            tvSentenceEn = findViewById(R.id.fragment_lesson_new_words_tv_sentence_en);
            tvSentenceRu = findViewById(R.id.fragment_lesson_new_words_tv_sentence_ru);

            seekBar = findViewById(R.id.fragment_lesson_new_words_seek_bar);
            // Max is the word count while progress is the index, so with 10 words the last word
            // shows progress 9 of 10.
            seekBar.setMax(listWords.size());
            // The seek bar only shows progress; user touches are consumed
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            btnIsDone = findViewById(R.id.fragment_lesson_new_words_btn_is_done);
            btnPlay = findViewById(R.id.fragment_lesson_new_words_btn_play);
            btnPrev = findViewById(R.id.fragment_lesson_new_words_btn_prev);
            btnNext = findViewById(R.id.fragment_lesson_new_words_btn_next);

            // One listener serves all four answer views; the view id decides the slot passed to
            // showToast.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.fragment_lesson_new_words_tv_1:
                            showToast(0);
                            break;
                        case R.id.fragment_lesson_new_words_tv_2:
                            showToast(1);
                            break;
                        case R.id.fragment_lesson_new_words_tv_3:
                            showToast(2);
                            break;
                        case R.id.fragment_lesson_new_words_tv_4:
                            showToast(3);
                            break;
                        default:
                            break;
                    }
                }
            };
            tv1 = findViewById(R.id.fragment_lesson_new_words_tv_1);
            tv1.setOnClickListener(onClickListener);
            tv2 = findViewById(R.id.fragment_lesson_new_words_tv_2);
            tv2.setOnClickListener(onClickListener);
            tv3 = findViewById(R.id.fragment_lesson_new_words_tv_3);
            tv3.setOnClickListener(onClickListener);
            tv4 = findViewById(R.id.fragment_lesson_new_words_tv_4);
            tv4.setOnClickListener(onClickListener);

            // The handlers below all index listWords, so they are attached only when the lesson
            // has words.
            if (listWords.size() > 0) {
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        volume();
                    }
                });

                btnPrev.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        vibration(5);
                        // Can reach -1; init turns that into the last index.
                        wordCounter--;
                        init();
                    }
                });

                btnNext.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        vibration(5);
                        // Can reach the list size; init turns that into 0 and switches pass.
                        wordCounter++;
                        init();
                    }
                });

                btnIsDone.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        vibration(15);

                        // Toggles the shown word's done flag, repaints the button and saves the
                        // word; the save has to come before refreshLessonDone because that reads
                        // the words back from the database.
                        Word word = listWords.get(wordCounter);

                        if (word.getIsDone() == 1) {
                            word.setIsDone(0);
                        } else {
                            word.setIsDone(1);
                        }
                        refreshButtonDone(word);
                        dbConnector.save(word);
                        refreshLessonDone();
                    }
                });

                // The engine's answer comes back in onActivityResult, which creates tts; speak
                // shows an error toast while tts is still null.
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);

                init();
            } else {
                // Empty lesson: a one-button dialog is shown, and its OK button closes it and
                // opens the lessons screen.
                final Dialog d = new Dialog(ActivityLessonNewWords.this);
                d.setContentView(R.layout.dialog_question);
                ((TextView) d.findViewById(R.id.dialog_error_title)).setText(
                        getResources().getString(R.string.library_empty));
                ((Button) d.findViewById(R.id.dialog_error_btn_ok)).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                d.dismiss();
                                ActivityLessons.startActivity(getApplicationContext());
                            }
                        }
                );
                d.show();

                tvNameEn.setText("");
                tvTranscription.setText("");
                tvNameRu.setText("");
                tvSentenceEn.setText("");
                tvSentenceRu.setText("");
            }

            // Starts the timer for the time the first word is on screen.
            prevTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A right answer moves to the next word. A wrong one leaves the counter as it is and clears,
     * saves and rechecks the word's done flag, so init shows the same word again in study form,
     * because only words marked done are quizzed.
     */
    private void showToast(int position) {
        if (position == correctPosition) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.right),
                    Toast.LENGTH_SHORT).show();
            wordCounter++;
        } else {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.no_right),
                    Toast.LENGTH_SHORT).show();
            Word word = listWords.get(wordCounter);
            word.setIsDone(0);
            dbConnector.save(word);
            refreshLessonDone();
        }
        init();
    }

    /**
     * Reads the words from the database rather than listWords, so recent saves count; an empty
     * lesson also gives 2. The UserLesson is written only when its value actually changes.
     */
    private void refreshLessonDone() {
        // 2 - all words of the lesson are done, 1 - some are not
        int isDone = 2;
        for (Word word : dbConnector.getWordsByLessonUuid(lesson.getUuid(), isRandom)) {
            if (word.getIsDone() == 0) {
                isDone = 1;
                break;
            }
        }

        Config config = dbConnector.getConfig();
        UserLesson userLesson = dbConnector.getUserLesson(lesson.getUuid(), config.getUserUuid());
        if (userLesson.getIsDone() != isDone) {
            userLesson.setIsDone(isDone);
            dbConnector.save(userLesson);
        }
    }

    /**
     * One-button dialog with the lesson_words_done text; OK only closes it.
     */
    private void showDoneDialog() {
        final Dialog d = new Dialog(ActivityLessonNewWords.this);
        d.setContentView(R.layout.dialog_question);
        ((TextView) d.findViewById(R.id.dialog_error_title)).setText(
                getResources().getString(R.string.lesson_words_done));
        ((Button) d.findViewById(R.id.dialog_error_btn_ok)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                    }
                }
        );
        d.show();
    }

    /**
     * Short haptic tick: 5 ms for moving between words, 15 ms for toggling the done flag.
     */
    private void vibration(int milliseconds) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Для каждого API своя версия метода Vibrate
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(milliseconds);
        }
    }

    /**
     * Renders the word at wordCounter and is the only place the counter is brought back into
     * range, so every button handler must call it after changing the counter.
     */
    private void init() {
        if (listWords.size() == 0) {
            return;
        }

        Config config = dbConnector.getConfig();
        @SuppressLint("SimpleDateFormat") String strCurrentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Today's report is looked up by user, lesson and a yyyy-MM-dd date, so time spent on
        // different days is stored separately.
        LessonReport lessonReport = dbConnector.getLessonReport(config.getUserUuid(),
                lesson.getUuid(), strCurrentDate);

        // With 5 words, a counter of -1 becomes 4 and a counter of 5 becomes 0; only running past
        // the end flips the pass, stepping back past the start does not.
        if (wordCounter < 0) {
            wordCounter = listWords.size() - 1;
        } else if (wordCounter >= listWords.size()) {
            wordCounter = 0;
            isTest = !isTest;
            // Reloading here also picks up done flags changed during the pass just finished.
            listWords = dbConnector.getWordsByLessonUuid(lesson.getUuid(), isRandom);
        }

        Word word = listWords.get(wordCounter);
        tvNameEn.setText(word.getNameEn());

        tvTranscription.setText(word.getTranscription());
        // String.replace is literal and case-sensitive, so every exact occurrence of the English
        // word in the sentence is wrapped in bold black markup and other spellings are left as
        // they are.
        String sentenceEnReplaced = word.getSentenceEn().replace(word.getNameEn(),
                "<font color=black><b>" + word.getNameEn() + "</b></font>");
        tvSentenceEn.setText(Html.fromHtml(sentenceEnReplaced));
        tvSentenceRu.setText(word.getSentenceRu());

        // This local shadows the field: a word is quizzed only during the test pass and only when
        // it is marked done; every other word gets the study layout.
        boolean isTest = false;
        if (word.getIsDone() == 1 && this.isTest) {
            isTest = true;
        }

        seekBar.setProgress(wordCounter);

        if (isTest) {
            llNewWord.setVisibility(View.GONE);
            llTest.setVisibility(View.VISIBLE);

            btnIsDone.setVisibility(View.GONE);
            btnPrev.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);

            // In the test layout the navigation and done buttons are hidden, so the only way on is
            // to answer.
            Random random = new Random();
            // The right slot lies in 0 to min(4, size) - 1; with 3 words it is 0, 1 or 2.
            correctPosition = random.nextInt(Math.min(4, listWords.size()));
            List<Word> listWordsRandom = new ArrayList<>();
            // Slots are filled in order: the slot equal to correctPosition gets the shown word,
            // and every other slot gets a random word. A draw is thrown away and repeated if it
            // equals the shown word or a word already chosen.
            while (listWordsRandom.size() < 4 && listWordsRandom.size() < listWords.size()) {
                if (correctPosition == listWordsRandom.size()) {
                    listWordsRandom.add(word);
                } else {
                    Word tempWord = listWords.get(random.nextInt(listWords.size()));
                    if (!tempWord.equals(word) && !listWordsRandom.contains(tempWord)) {
                        listWordsRandom.add(tempWord);
                    }
                }
            }

            // Only a full set of four fills the choices; with fewer than four words in the lesson
            // all four are blank.
            if (listWordsRandom.size() == 4) {
                tv1.setText(listWordsRandom.get(0).getNameRu());
                tv2.setText(listWordsRandom.get(1).getNameRu());
                tv3.setText(listWordsRandom.get(2).getNameRu());
                tv4.setText(listWordsRandom.get(3).getNameRu());
            } else {
                tv1.setText("");
                tv2.setText("");
                tv3.setText("");
                tv4.setText("");
            }
        } else {
            llNewWord.setVisibility(View.VISIBLE);
            llTest.setVisibility(View.GONE);
            btnIsDone.setVisibility(View.VISIBLE);
            btnPrev.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.VISIBLE);
            // The English name is set again here, alongside the Russian name that only the study
            // layout shows.
            tvNameEn.setText(word.getNameEn());
            tvNameRu.setText(word.getNameRu());

            refreshButtonDone(word);
        }

        // With auto volume on, every rendered word is spoken in both passes.
        if (isAutoVolume) volume();

        long currentTime = System.currentTimeMillis();
        // Time counts only when the gap is under one minute, so long idle periods are dropped;
        // 42,500 ms adds 42 seconds, while 75,000 ms adds nothing. prevTime is reset either way.
        if ((currentTime - prevTime) < (1000 * 60) ) {
            int seconds = (int) (currentTime - prevTime) / 1000;
            lessonReport.setSeconds(lessonReport.getSeconds() + seconds);
            dbConnector.save(lessonReport);
        }
        prevTime = currentTime;
    }

    /**
     * Icon of the done button follows the word's flag: 0 shows is_not_done, any other value
     * is_done.
     */
    private void refreshButtonDone(Word word) {
        if (word.getIsDone() == 0) {
            btnIsDone.setBackgroundResource(R.mipmap.is_not_done);
        } else {
            btnIsDone.setBackgroundResource(R.mipmap.is_done);
        }
    }

    private void volume() {
        // A three-character name with a space in the middle is cut to its first character, so "a
        // b" is spoken as "a".
        speakWord = listWords.get(wordCounter).getNameEn();
        if (speakWord.length() == 3 && speakWord.substring(1, 2).equals(" ")) speakWord = speakWord.substring(0, 1);
        // Speech starts 500 ms later on a Handler for the current thread, reading speakWord when
        // it runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                speak(speakWord);
            }
        }, 500);
    }

    @Override
    public void onInit(int status) {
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
        // Navigation is handled by the shared handler in ActivityLessons.
        return ActivityLessons.onNavigationItemSelected(getApplicationContext(), item.getItemId());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void speak(String text) {
        if (tts != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        } else {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_DATA_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                tts = new TextToSpeech(this, this, "com.google.android.tts");
            } else {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Stops any speech in progress and releases the engine before the activity goes away.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_library, menu);

        // Exactly one of the two volume items is visible, showing the current setting; autoVolume
        // calls invalidateOptionsMenu so this runs again after a toggle.
        MenuItem volumeOn = menu.findItem(R.id.menu_library_action_volume_on);
        MenuItem volumeOff = menu.findItem(R.id.menu_library_action_volume_off);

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

        // Either volume item toggles the setting, whichever one is visible.
        if (id == R.id.menu_library_action_volume_off || id == R.id.menu_library_action_volume_on) {
            autoVolume();
        }

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Flips the setting, saves it in Config so later screens and sessions start with it, then
     * rebuilds the menu.
     */
    private void autoVolume() {
        isAutoVolume = !isAutoVolume;
        Config config = dbConnector.getConfig();
        config.setAutoVolume(isAutoVolume);
        dbConnector.save(config);
        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start runs a sync with an empty course uuid, which is the case where paging
        // continues and the newest change time gets saved.
        LessonsTask lessonsTask = new LessonsTask();
        lessonsTask.execute("");
    }

    /**
     * Runs on the background thread. It asks for pages at offsets 0, 100, 200 and so on for as
     * long as runExchange reports a full page.
     */
    public void performExchange(String courseUuid) {
        Config config = dbConnector.getConfig();
        String lastTimeReceiveData = config.getLastTimeChange();
        // runExchange raises this to the largest date_change it sees and clears it when a page
        // fails.
        newTimeReceiveData = "";
        // A stored value of exactly ten characters gets " 00:00:00" appended, so a bare date is
        // sent as that day at midnight.
        if (lastTimeReceiveData.length() == 10) lastTimeReceiveData = lastTimeReceiveData + " 00:00:00";
        try {
            int lastId = 0;
            while (runExchange(lastId, lastTimeReceiveData, courseUuid)) {
                lastId = lastId + 100;
            }

            // An empty value means a failed page or a course sync, and then the stored change time
            // is left as it was.
            if (!newTimeReceiveData.equals("")) {
                config = dbConnector.getConfig();
                config.setLastTimeChange(newTimeReceiveData);
                dbConnector.save(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLog.e(e.getMessage());
        }
    }

    /**
     * Sends one page request and applies the reply; returns true only when a further page should
     * be requested.
     */
    private boolean runExchange(int lastId, String lastTimeReceiveData, String courseUuid) throws Exception {
        Config config = dbConnector.getConfig();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("last_time_receive_data", lastTimeReceiveData);
        jsonObject.put("last_id", lastId);
        // The user uuid is sent under the "imei" key.
        jsonObject.put("imei", config.getUserUuid());
        jsonObject.put("device_name", "test");
        jsonObject.put("user_name", config.getUserName());
        jsonObject.put("points", String.valueOf(config.getPoints()));
        jsonObject.put("type", "to_android");
        jsonObject.put("course_uuid", courseUuid);

        JSONObject jsonObjectForSend = new JSONObject();
        // The server expects the request wrapped under a "data" key.
        jsonObjectForSend.put("data", jsonObject);
        String json = jsonObjectForSend.toString();

        String jsonResponse = sendData(json, false, "");

        // A failed page ends the exchange without saving the newest change time, so the next
        // exchange asks for the same changes again.
        if (jsonResponse.equals("")) {
            newTimeReceiveData = "";
            return false;
        }

        JSONObject jsonResult = null;
        try {
            jsonResult = new JSONObject(jsonResponse);
        } catch (Exception e) {
            newTimeReceiveData = "";
            return false;
        }

        // Rating is always overwritten from the reply, and becomes 0 when the key is missing; the
        // user name is taken only when the local one is still empty.
        config.setRating(jsonResult.optInt("rating"));
        String strUserName = jsonResult.optString("user_name");
        if (config.getUserName().equals("")) {
            config.setUserName(strUserName);
        }
        dbConnector.save(config);

        int countResult = 0;

        JSONArray jsonArrayTemp = jsonResult.optJSONArray("lessons");
        // A missing "lessons" array counts as zero lessons.
        countResult = jsonArrayTemp == null ? 0 : jsonArrayTemp.length();
        for (int i = 0; i < countResult; i++) {
            JSONObject jsonTempObj = jsonArrayTemp.getJSONObject(i);

            String strName = jsonTempObj.optString("name");
            String strUuid = jsonTempObj.optString("uuid");
            String strParentUuid = jsonTempObj.optString("parent_uuid");
            String dateChange = jsonTempObj.optString("date_change");
            int level = jsonTempObj.optInt("level");
            int positionNumber = jsonTempObj.optInt("position_number");

            // Stores each lesson from the reply with the name, parent, level and position it
            // carries.
            dbConnector.updateLesson(strUuid, strName, strParentUuid, level, positionNumber, "");

            // date_change strings are compared as text, which orders them by time only as long as
            // they all share one fixed-width format.
            if (dateChange.compareTo(newTimeReceiveData) > 0) {
                newTimeReceiveData = dateChange;
            }
        }

        jsonArrayTemp = jsonResult.optJSONArray("words");
        if (jsonArrayTemp != null) {
            int countResultTemp = jsonArrayTemp.length();
            // Words are added to the lesson count, so the page size test below counts both kinds
            // of record.
            countResult += countResultTemp;
            for (int i = 0; i < countResultTemp; i++) {
                JSONObject jsonTempObj = jsonArrayTemp.getJSONObject(i);

                String strUuid = jsonTempObj.optString("uuid");
                String lessonUuid = jsonTempObj.optString("lesson_uuid");
                String strNameEn = jsonTempObj.optString("name_en");
                String strNameRu = jsonTempObj.optString("name_ru");
                String transcription = jsonTempObj.optString("transcription");
                transcription = convertTranscription(transcription);
                String dateChange = jsonTempObj.optString("date_change");
                int positionNumber = jsonTempObj.optInt("position_number");
                String sentenceEn = jsonTempObj.optString("sentence_en");
                String sentenceRu = jsonTempObj.optString("sentence_ru");
                int isWord = jsonTempObj.optInt("is_word");

                // A word already stored keeps its local library and done flags while the server
                // supplies every other field; a new word starts with both at 0.
                Word word;
                Word tempWord = dbConnector.getWordByUuid(strUuid);
                if (tempWord == null) {
                    word = new Word(strUuid, lessonUuid, positionNumber, strNameEn, strNameRu,
                            sentenceEn, sentenceRu, isWord, 0, 0, transcription);
                } else {
                    word = new Word(strUuid, lessonUuid, positionNumber, strNameEn, strNameRu,
                            sentenceEn, sentenceRu, isWord,
                            tempWord.getIsInLibrary(), tempWord.getIsDone(), transcription);
                }
                dbConnector.save(word);

                if (dateChange.compareTo(newTimeReceiveData) > 0) {
                    newTimeReceiveData = dateChange;
                }
            }
        }

        // A course-specific sync never asks for a second page and never moves the saved change
        // time.
        if (!courseUuid.equals("")) {
            newTimeReceiveData = "";
            countResult = 0;
        }

        // A page of 60 lessons and 40 words counts as full and asks for the next offset; 99
        // records in all ends the loop.
        return (countResult >= 100);
    }

    // Replaces mis-encoded phonetic symbols with the proper IPA characters
    private String convertTranscription(String transcription) {
        // Replacements run in this order, and each one works on the output of the ones before it.
        transcription = transcription.replace("\u0419\u2122", "\u0259");
        transcription = transcription.replace("\u0419\u0404", "\u026a");
        transcription = transcription.replace("\u0413\u00b0", "\u00f0");
        transcription = transcription.replace("\u0413\u00a6", "\u00e6");
        transcription = transcription.replace("\u0419\u2019", "\u0252");
        transcription = transcription.replace("\u041b\u20ac", "\u02c8");
        transcription = transcription.replace("\u041a\u0453", "\u0283");
        transcription = transcription.replace("\u0419\u201d", "\u0254");
        transcription = transcription.replace("\u041b\u0452", "\u02d0");
        transcription = transcription.replace("\u0419\u040e", "\u0261");
        transcription = transcription.replace("\u041a\u2019", "\u0292");
        transcription = transcription.replace("\u041a\u0409", "\u028a");
        transcription = transcription.replace("\u041a\u040a", "\u028c");
        transcription = transcription.replace("\u041e\u0451", "\u03b8");
        transcription = transcription.replace("\u0419\u2018", "\u0251");
        transcription = transcription.replace("\u2039k", "\u014b");
        transcription = transcription.replace("\u0415\u2039", "\u014b");
        transcription = transcription.replace("\u0419\u045a", "\u025c");
        // The result is always wrapped in square brackets, so an empty transcription is stored as
        // "[]".
        transcription = "[" + transcription + "]";
        return transcription;
    }

    /**
     * Newest date_change seen during the current exchange; only performExchange and runExchange
     * write it, on the background thread.
     */
    private String newTimeReceiveData = "";

    /**
     * Runs performExchange off the main thread with params[0] as the course uuid; the pre and post
     * steps are empty, so the screen is not updated after a sync.
     */
    public class LessonsTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            performExchange(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Every sync POST goes to this address; it is public and static, so one assignment changes it
     * for the whole process.
     */
    public static String strURL = "http://sync.example/sync_android.php";

    /**
     * Sends the JSON form-encoded as a single "json" field. The reply's lines are joined without
     * separators, and any exception gives an empty string, which runExchange treats as a failed
     * page.
     */
    private String sendData(String json, boolean saveToFile, String name) {
        FileLog.d("------------------------");
        FileLog.d(" send: " + json);
        String result = "";
        try {
            URL url = new URL(strURL);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            String data = URLEncoder.encode("json", "UTF-8")
                    + "=" + URLEncoder.encode(json, "UTF-8");
            wr.write(data);
            wr.flush();

            // With saveToFile the reply body is written to name.jpg in an app-private folder, a
            // .nomedia marker is created when that folder is first made, and an empty string is
            // returned.
            if (saveToFile) {
                File dir = getApplicationContext().getFilesDir();
                File file = new File(dir, "GoodEnglishPhoto");
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        FileLog.e("Problem creating Image folder");
                    } else {
                        File file1 = new File(file + File.separator + ".nomedia");
                        if (!file1.exists()) {
                            file1.createNewFile();
                        }
                    }
                }

                InputStream is = conn.getInputStream();
                DataInputStream dis = new DataInputStream(is);
                byte[] buffer = new byte[1024];
                int length;

                File file2 = new File(file, name + ".jpg");
                FileOutputStream fos = new FileOutputStream(file2);
                // Copies the reply in chunks of up to 1024 bytes until read reports no more data.
                while ((length = dis.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                return result;
            } else {
                // Получаем ответ от сервера
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                StringBuffer sb = new StringBuffer();
                String line;
                // readLine drops the line breaks, so a multi-line reply is joined into one line.
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();

                FileLog.d(" response: " + result);
                wr.close();
                rd.close();

                return result;
            }
        } catch (Exception e) {
            FileLog.e(e.getMessage());
        }
        return result;
    }
}
