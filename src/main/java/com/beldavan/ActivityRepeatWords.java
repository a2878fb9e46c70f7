/*
 * Drills the learned vocabulary words one at a time. Each screen randomly shows either a review
 * card or a four-option test of the word's translation. onCreate loads the words, wires the drawer
 * header and buttons, draws the first word with init() and starts a check for text-to-speech voice
 * data. onActivityResult then creates the engine and onInit picks an English locale. init() draws
 * the word at wordCounter, wraps that index at both ends and adds the elapsed seconds to today's
 * lesson report. Answers and done toggles save the Word through dbConnector straight away.
 */
package com.beldavan;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.beldavan.data.Config;
import com.beldavan.data.LessonReport;
import com.beldavan.data.SchemaHelper;
import com.beldavan.data.Word;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Acts as its own text-to-speech init listener and as the TextToSpeechListener whose speak() is
 * reached through volume().
 */
public class ActivityRepeatWords extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, TextToSpeech.OnInitListener, TextToSpeechListener {

    /**
     * Learned words in the order getLearnedWords returns them; init() replaces the list with a
     * fresh query whenever wordCounter runs past the end.
     */
    private List<Word> listWords = new ArrayList<>();

    /**
     * Static, so every instance of this activity shares it; onCreate assigns it before onStart
     * reads it.
     */
    private static SchemaHelper dbConnector;

    private LinearLayout llNewWord;
    private LinearLayout llTest;

    private TextView tvPoints;

    private TextView tvNameEn;
    private TextView tvTranscription;
    private TextView tvNameRu;
    private TextView tvSentenceEn;
    private TextView tvSentenceRu;

    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private TextView tv4;

    private Button btnPlay;

    private SeekBar seekBar;

    /**
     * Time of the previous init() call, or of the end of onCreate; the gap to the next call is
     * what gets added to the lesson report.
     */
    private long prevTime;

    private Button btnIsDone;

    /**
     * When true, init() speaks each word as it is shown.
     */
    private boolean isAutoVolume = false;
    /**
     * Index into listWords of the word on screen; the prev and next buttons may push it out of
     * range, and init() wraps it back.
     */
    private int wordCounter = 0;
    /**
     * When true, init() posts a delayed step to the next word.
     */
    private boolean isAutoScroll = false;

    public TextToSpeech tts;
    /**
     * Request code shared by the TTS data check started in onCreate and its handling in
     * onActivityResult.
     */
    public int MY_DATA_CHECK_CODE = 0;

    /**
     * Position, from 0 to 3, of the option view that holds the current word's translation in test
     * mode.
     */
    private int correctPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The whole setup sits in this try, so any exception skips the rest of onCreate and is
            // only printed.
            dbConnector = new SchemaHelper(getApplicationContext());

            setContentView(R.layout.activity_repeat_words);

            Toolbar toolbar = findViewById(R.id.activity_repeat_words_toolbar);
            setSupportActionBar(toolbar);

            DrawerLayout drawer = findViewById(R.id.activity_repeat_words_drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.activity_repeat_words_nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            Config config = dbConnector.getConfig();
            View headerLayout = navigationView.getHeaderView(0);
            TextView tvUserName = headerLayout.findViewById(R.id.nav_header_activity_lessons_user_name);
            tvUserName.setText(config.getUserName());
            TextView tvRating = headerLayout.findViewById(R.id.nav_header_activity_lessons_rating);
            tvRating.setText(getResources().getString(R.string.rate) + ": " + config.getRating() + " " + getResources().getString(R.string.position));
            tvPoints = headerLayout.findViewById(R.id.nav_header_activity_lessons_points);
            setTitle(R.string.repeat_words);

            // content
            listWords = dbConnector.getLearnedWords();

            llNewWord = findViewById(R.id.activity_repeat_words_ll_new_word);
            llTest = findViewById(R.id.activity_repeat_words_ll_test);

            tvNameEn = findViewById(R.id.activity_repeat_words_tv_name_en);
            tvTranscription = findViewById(R.id.activity_repeat_words_tv_transcription);
            tvNameRu = findViewById(R.id.activity_repeat_words_tv_name_ua);
            tvSentenceEn = findViewById(R.id.activity_repeat_words_tv_sentence_en);
            tvSentenceRu = findViewById(R.id.activity_repeat_words_tv_sentence_ua);

            seekBar = findViewById(R.id.activity_repeat_words_seek_bar);
            // Returning true consumes every touch, so the bar only shows progress and cannot be
            // dragged.
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // Max is the word count and init() sets progress to wordCounter + 1, so the last word
            // fills the bar: with 10 words, index 9 gives progress 10 of 10.
            seekBar.setMax(listWords.size());

            btnIsDone = findViewById(R.id.activity_repeat_words_btn_is_done);
            btnPlay = findViewById(R.id.activity_repeat_words_btn_play);
            Button btnPrev = findViewById(R.id.activity_repeat_words_btn_prev);
            Button btnNext = findViewById(R.id.activity_repeat_words_btn_next);

            // One shared listener maps the four option views to positions 0 to 3 for showToast.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.activity_repeat_words_tv_1:
                            showToast(0); break;
                        case R.id.activity_repeat_words_tv_2:
                            showToast(1); break;
                        case R.id.activity_repeat_words_tv_3:
                            showToast(2); break;
                        case R.id.activity_repeat_words_tv_4:
                            showToast(3); break;
                    }
                }
            };

            tv1 = findViewById(R.id.activity_repeat_words_tv_1); tv1.setOnClickListener(onClickListener);
            tv2 = findViewById(R.id.activity_repeat_words_tv_2); tv2.setOnClickListener(onClickListener);
            tv3 = findViewById(R.id.activity_repeat_words_tv_3); tv3.setOnClickListener(onClickListener);
            tv4 = findViewById(R.id.activity_repeat_words_tv_4); tv4.setOnClickListener(onClickListener);

            // Button listeners, the first render and the TTS check are set up only when words
            // exist; with an empty list those buttons do nothing and tts stays null.
            if (listWords.size() > 0) {
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        volume();
                    }
                });

                btnPrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        --wordCounter; init();
                    }
                });

                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ++wordCounter; init();
                    }
                });

                // Flips the done flag between 0 and 1, updates the icon and saves the word at
                // once.
                btnIsDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Word word = listWords.get(wordCounter);
                        if (word.getIsDone() == 1) {
                            word.setIsDone(0);
                        } else {
                            word.setIsDone(1);
                        }
                        refreshButtonDone(word);
                        dbConnector.save(word);
                    }
                });

                init();

                // Asks the platform whether TTS voice data is installed; the answer arrives in
                // onActivityResult under MY_DATA_CHECK_CODE.
                Intent checkTTSIntent = new Intent();
                checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);
            } else {
                final Dialog dialogError = new Dialog(this);
                dialogError.setContentView(R.layout.dialog_question);
                TextView tvError = dialogError.findViewById(R.id.dialog_error_title);
                tvError.setText(getResources().getString(R.string.library_empty));
                Button btnClose = dialogError.findViewById(R.id.dialog_error_btn_ok);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogError.dismiss();
                        // Closing the dialog goes to the lessons screen, because there is nothing
                        // to repeat.
                        ActivityLessons.startActivity(getApplicationContext());
                    }
                });
                dialogError.show();

                tvNameEn.setText("");
                tvTranscription.setText("");
                tvNameRu.setText("");
                tvSentenceEn.setText("");
                tvSentenceRu.setText("");
            }

            // The init() call above saw prevTime as 0, so its gap exceeded a minute and nothing
            // was recorded; resetting the value here starts timing from the end of setup.
            prevTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on each start so the header shows the points from the current config rather
        // than those seen in onCreate.
        Config config = dbConnector.getConfig();
        tvPoints.setText(config.getPoints() + " " + getResources().getString(R.string.points_2));
    }

    /**
     * A correct pick advances to the next word. A wrong pick marks the current word not done,
     * saves it and keeps the same index, so init() shows that word again, possibly in the other
     * mode.
     */
    private void showToast(int position) {
        if (position == correctPosition) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.right), Toast.LENGTH_SHORT).show();
            ++wordCounter;
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_right), Toast.LENGTH_SHORT).show();
            Word word = listWords.get(wordCounter);
            word.setIsDone(0);
            dbConnector.save(word);
        }
        init();
    }

    private void init() {
        if (listWords.size() == 0) {
            return;
        }

        Config config = dbConnector.getConfig();
        // Today's lesson report is looked up by user uuid, the no_right string resource and
        // today's date as yyyy-MM-dd; it receives the elapsed seconds at the end of this method.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        LessonReport lessonReport = dbConnector.getLessonReport(
                config.getUserUuid(),
                getResources().getString(R.string.no_right),
                formatter.format(new Date()));

        // Wraps the index both ways: -1 becomes the last index, and an index equal to size becomes
        // 0 with the list queried again, so the next pass uses the database's current contents.
        if (wordCounter < 0) {
            wordCounter = listWords.size() - 1;
        } else if (wordCounter >= listWords.size()) {
            wordCounter = 0;
            listWords = dbConnector.getLearnedWords();
        }

        Word word = listWords.get(wordCounter);

        tvNameEn.setText(word.getNameEn());
        tvTranscription.setText(word.getTranscription());

        // Bolds every occurrence of the English name inside its example sentence: name "cat" in
        // "The cat sleeps" becomes "The <font color=black><b>cat</b></font> sleeps" before
        // Html.fromHtml renders it.
        String sentenceEn = word.getSentenceEn().replace(word.getNameEn(), "<font color=black><b>" + word.getNameEn() + "</b></font>");
        tvSentenceEn.setText(Html.fromHtml(sentenceEn));
        tvSentenceRu.setText(word.getSentenceRu());

        seekBar.setProgress(wordCounter + 1);

        // Each call picks a mode with even odds: test mode hides the card and the done button, and
        // review mode shows the translation and the done button.
        Random rand = new Random();
        boolean isTest = rand.nextBoolean();

        if (isTest) {
            llNewWord.setVisibility(View.GONE);
            llTest.setVisibility(View.VISIBLE);
            btnIsDone.setVisibility(View.GONE);

            Random random = new Random();
            // Bounded by the list size, so with two words correctPosition is 0 or 1.
            correctPosition = random.nextInt(Math.min(4, listWords.size()));
            List<Word> loadedWords = new ArrayList<>();
            // stops early when there are fewer than four learned words
            while (loadedWords.size() < 4 && loadedWords.size() < listWords.size()) {
                // Slot correctPosition gets the current word, and every other slot gets a random
                // word that differs from it and from those already chosen, retrying until one
                // fits. With 10 words and correctPosition 2, slots 0, 1 and 3 hold other words and
                // slot 2 holds this one.
                if (correctPosition == loadedWords.size()) {
                    loadedWords.add(word);
                } else {
                    Word newWord = listWords.get(random.nextInt(listWords.size()));
                    if (!newWord.equals(word) && !loadedWords.contains(newWord)) {
                        loadedWords.add(newWord);
                    }
                }
            }

            // The options are filled only when all four slots were loaded; otherwise all four are
            // blanked.
            if (loadedWords.size() == 4) {
                tv1.setText(loadedWords.get(0).getNameRu());
                tv2.setText(loadedWords.get(1).getNameRu());
                tv3.setText(loadedWords.get(2).getNameRu());
                tv4.setText(loadedWords.get(3).getNameRu());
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

            tvNameEn.setText(word.getNameEn());
            tvTranscription.setText(word.getTranscription());
            tvNameRu.setText(word.getNameRu());
            refreshButtonDone(word);
        }

        if (isAutoVolume)
            volume();

        if (isAutoScroll) {
            final Handler handler = new Handler();
            // Shorter names advance sooner: "cat" (3 characters) waits 2000 ms, and "house" (5
            // characters) waits 4000 ms.
            int delayMillis = word.getNameEn().length() < 5 ? 2000 : 4000;
            // The posted step calls init() itself, which posts the next step while isAutoScroll is
            // still true.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ++wordCounter;
                    init();
                }
            }, delayMillis);
        }

        long currentTime = System.currentTimeMillis();
        // Gaps of a minute or more count as idle and add nothing; a gap of 12,500 ms adds 12
        // seconds.
        if (currentTime - prevTime < 60000) {
            int result = (int) (currentTime - prevTime) / 1000;
            lessonReport.setSeconds(lessonReport.getSeconds() + result);
            dbConnector.save(lessonReport);
        }
        // Updated even when the gap was ignored, so the next interval is measured from now.
        prevTime = currentTime;
    }

    /**
     * A done flag of 0 shows the not-done image; any other value shows the done image.
     */
    private void refreshButtonDone(Word word) {
        if (word.getIsDone() == 0) {
            btnIsDone.setBackgroundResource(R.mipmap.is_not_done);
        } else {
            btnIsDone.setBackgroundResource(R.mipmap.is_done);
        }
    }

    /**
     * Speaks the current word's English name; a three-character name with a space in the middle,
     * such as "x y", is reduced to its first character.
     */
    private void volume() {
        Word word = listWords.get(wordCounter);
        String text = word.getNameEn();
        if (text.length() == 3 && text.substring(1, 2).equals(" ")) {
            text = text.substring(0, 1);
        }
        speak(text);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            if (tts != null) {
                int lang = tts.isLanguageAvailable(Locale.ENGLISH);
                // LANG_AVAILABLE or a closer match such as LANG_COUNTRY_AVAILABLE is accepted. If
                // none of the three locales is available, the engine is shut down, tts becomes null
                // and speak() shows the error toast.
                if (lang >= TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.ENGLISH);
                    // All three locale branches use the same speech rate of 0.6, below the normal
                    // rate of 1.0.
                    tts.setSpeechRate(0.6f);
                } else {
                    lang = tts.isLanguageAvailable(Locale.UK);
                    if (lang >= TextToSpeech.LANG_AVAILABLE) {
                        tts.setLanguage(Locale.UK);
                        tts.setSpeechRate(0.6f);
                    } else {
                        lang = tts.isLanguageAvailable(Locale.US);
                        if (lang >= TextToSpeech.LANG_AVAILABLE) {
                            tts.setLanguage(Locale.US);
                            tts.setSpeechRate(0.6f);
                        } else {
                            tts.shutdown();
                            tts = null;
                        }
                    }
                }
            }
        } else if (status == TextToSpeech.ERROR) {
            // A failed initialization only shows a toast; tts still holds the engine object.
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return ActivityLessons.onNavigationItemSelected(getApplicationContext(), item.getItemId());
    }

    @Override
    public void speak(String text) {
        if (tts != null) {
            // QUEUE_FLUSH drops anything still being spoken. From Lollipop on, the four-argument
            // overload is used with no params and no utterance id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH,  null);
            }
        } else {
            // With no engine, because the data check failed, no locale was accepted or the list
            // was empty, each call only shows the error toast.
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_DATA_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // Binds to the Google TTS engine package, and this activity's onInit finishes the
                // setup.
                tts = new TextToSpeech(this, this, "com.google.android.tts");
            } else {
                // Without voice data the install screen is opened and tts stays null, so later
                // speak() calls show the error toast.
                Intent installTTSIntent = new Intent();
                installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installTTSIntent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Stops any speech and releases the engine with the activity.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_library, menu);

        MenuItem volOn = menu.findItem(R.id.menu_library_action_volume_on);
        MenuItem volOff = menu.findItem(R.id.menu_library_action_volume_off);
        // Exactly one of the two volume items is visible, matching isAutoVolume; autoVolume()
        // calls invalidateOptionsMenu so this method runs again after each toggle.
        if (isAutoVolume) {
            volOn.setVisible(true);
            volOff.setVisible(false);
        } else {
            volOn.setVisible(false);
            volOff.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both volume items toggle the same flag.
        if (id == R.id.menu_library_action_volume_off || id == R.id.menu_library_action_volume_on) {
            autoVolume();
        }

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles auto-scroll and also turns auto-volume on if it was off; init() then redraws the
     * word and, when scrolling is on, schedules the next step.
     */
    private void autoScroll() {
        isAutoScroll = !isAutoScroll;

        if (!isAutoVolume) {
            isAutoVolume = !isAutoVolume;
            invalidateOptionsMenu();
        }

        init();
    }

    private void autoVolume() {
        isAutoVolume = !isAutoVolume;
        invalidateOptionsMenu();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity Context such as an application
     * context.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ActivityRepeatWords.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
