/*
 * Flash-card screen that steps through the library words of the user's current course, showing
 * each word's two names, a position counter and a photo from app storage, and can speak the word.
 * onCreate loads the word list, wires the prev and next buttons that move wordCounter and call
 * init, and starts a text-to-speech data check. The check result creates the engine, and onInit
 * then picks an English locale. init wraps the counter, redraws the card and adds the time spent
 * on the previous card to today's library report. With an empty list no card is drawn and a dialog
 * sends the user to the lessons list.
 */
package com.beldavan;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityLibrary extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, TextToSpeech.OnInitListener, TextToSpeechListener {
    private static SchemaHelper dbConnector;
    private TextView tvPoints;
    private TextView tvNameEn;
    private TextView tvNameRu;
    private TextView tvCounter;
    private RoundedImageView ivPhoto;
    /**
     * Order comes from getWordsInLibrary, shuffled when isRandom is set; wordCounter indexes it
     * and init pulls the counter back into range.
     */
    private List<Word> listWords = new ArrayList<>();
    private String courseUuid;
    /**
     * When set, init blanks the matching text view instead of showing that name.
     */
    private boolean isHideRu = false;
    private boolean isHideEn = false;
    /**
     * Toggled from the options menu; while set, every card drawn by init is also spoken.
     */
    private boolean isAutoVolume = false;
    private int wordCounter = 0;
    private boolean isRandom = true;
    private boolean isViewNewWords = false;
    public TextToSpeech tts;
    /**
     * Request code that pairs the TTS data check with its result in onActivityResult.
     */
    public int MY_DATA_CHECK_CODE = 0;
    /**
     * Time the current card appeared, used by init to measure how long it was viewed.
     */
    private long prevTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is caught and printed, so the activity stays open with
        // whatever was set up before it.
        try {
            dbConnector = new SchemaHelper(getApplicationContext());
            setContentView(R.layout.activity_library);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setTitle(R.string.library);
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            Config config = dbConnector.getConfig();
            View headerView = navigationView.getHeaderView(0);
            TextView tvUserName = headerView.findViewById(R.id.nav_header_activity_lessons_user_name);
            tvUserName.setText(config.getUserName());
            TextView tvRating = headerView.findViewById(R.id.nav_header_activity_lessons_rating);
            tvRating.setText(getResources().getString(R.string.rate) + ": " + config.getRating()
                    + " " + getResources().getString(R.string.position));
            tvPoints = headerView.findViewById(R.id.nav_header_activity_lessons_points);
            courseUuid = config.getCourseUuid();
            listWords = dbConnector.getWordsInLibrary(courseUuid, isRandom, isViewNewWords);

            tvNameEn = findViewById(R.id.fragment_lesson_library_tv_name_en);
            tvNameRu = findViewById(R.id.fragment_lesson_library_tv_name_ua);
            tvCounter = findViewById(R.id.fragment_lesson_library_tv_counter);
            ivPhoto = findViewById(R.id.fragment_lesson_library_iv_photo);
            Button btnPrev = findViewById(R.id.fragment_lesson_library_btn_prev);
            Button btnNext = findViewById(R.id.fragment_lesson_library_btn_next);

            // Listeners and the first init are set up only for a non-empty list, because init and
            // volume index listWords directly.
            if (listWords.size() > 0) {
                ivPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        volume();
                    }
                });
                btnPrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The counter may reach -1 here; init wraps it to the last word.
                        wordCounter--;
                        init();
                    }
                });
                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wordCounter++;
                        init();
                    }
                });
                // The first card is drawn before any engine exists; isAutoVolume starts false, so
                // nothing is spoken yet.
                init();
                // The check result arrives in onActivityResult under MY_DATA_CHECK_CODE.
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
            } else {
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_question);
                TextView tvMessage = dialog.findViewById(R.id.dialog_error_title);
                tvMessage.setText(getResources().getString(R.string.library_empty));
                Button btnNo = dialog.findViewById(R.id.dialog_error_btn_ok);
                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                        // The dialog button opens the lessons list; this activity is not finished
                        // here.
                        ActivityLessons.startActivity(getApplicationContext());
                    }
                });
                dialog.show();

                tvNameEn.setText("");
                tvNameRu.setText("");
                ivPhoto.setVisibility(View.GONE);
            }

            // Starts timing the first card, so the first navigation measures from the end of
            // setup.
            prevTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the card at wordCounter and records viewing time; it assumes listWords is not empty.
     */
    private void init() {
        Config config = dbConnector.getConfig();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        String date = sdfDate.format(now);
        // The localized library title is used as the lesson key of the report, so each user gets
        // one library report per date.
        String uuid = getResources().getString(R.string.library);
        LessonReport lessonReport = dbConnector.getLessonReport(config.getUserUuid(), uuid, date);
        // Wraps in both directions: with 5 words, a counter of -1 becomes 4 and a counter of 5
        // becomes 0.
        if (wordCounter < 0) {
            wordCounter = listWords.size()-1;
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
        // This second branch sets the first name again, so the first name is shown or blanked
        // according to isHideEn.
        if (isHideEn) {
            tvNameEn.setText("");
        } else {
            tvNameEn.setText(word.getNameEn());
        }
        tvCounter.setText((wordCounter+1) + "/" + listWords.size());
        // Photos are looked up by uuid with spaces turned into underscores; for example, uuid "ab
        // cd" maps to "ab_cd.jpg", and a missing file clears the image.
        String fileName = word.getUuid().replace(" ", "_") + ".jpg";
        String fullPath = getApplicationContext().getFilesDir() + File.separator + "GoodEnglishPhoto" + File.separator + fileName;
        File file = new File(fullPath);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
            ivPhoto.setImageBitmap(bitmap);
        } else {
            ivPhoto.setImageBitmap(null);
        }

        if (isAutoVolume) {
            volume();
        }

        // Only count time spent on the previous word if it was under a minute
        long curTime = System.currentTimeMillis();
        // Example: a card shown at 10,000 ms and left at 52,700 ms adds 42 seconds, because
        // integer division drops the 700 ms; a 75,000 ms gap adds nothing, but prevTime is still
        // reset. The gap stays under 60,000 ms, so the int cast cannot overflow.
        if (curTime - prevTime < 60*1000) {
            int seconds = ((int) (curTime - prevTime)) / 1000;
            lessonReport.setSeconds(lessonReport.getSeconds() + seconds);
            dbConnector.save(lessonReport);
        }
        prevTime = curTime;
    }

    /**
     * Speaks the getNameEn text of the current card; a three-character name with a space in the
     * middle, such as "a b", is cut to its first character.
     */
    private void volume() {
        Word word = listWords.get(wordCounter);
        String text = word.getNameEn();
        if (text.length() == 3 && text.substring(1, 2).equals(" ")) {
            text = text.substring(0, 1);
        }
        speak(text);
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ActivityLibrary.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Reuses the lessons screen's static dispatcher so both drawers open the same screens.
        return ActivityLessons.onNavigationItemSelected(getApplicationContext(), item.getItemId());
    }

    /**
     * Tries ENGLISH, then UK, then US at 0.6 rate. LANG_AVAILABLE or a closer match counts; if
     * none matches, the engine is shut down and tts cleared so speak() shows the error toast.
     */
    @Override
    public void onInit(int initStatus) {
        if (initStatus == TextToSpeech.SUCCESS && this.tts != null) {
            if (this.tts.isLanguageAvailable(Locale.ENGLISH) >= TextToSpeech.LANG_AVAILABLE) {
                this.tts.setLanguage(Locale.ENGLISH);
                this.tts.setSpeechRate(0.6f);
                return;
            }
            if (this.tts.isLanguageAvailable(Locale.UK) >= TextToSpeech.LANG_AVAILABLE) {
                this.tts.setLanguage(Locale.UK);
                this.tts.setSpeechRate(0.6f);
                return;
            }
            if (this.tts.isLanguageAvailable(Locale.US) >= TextToSpeech.LANG_AVAILABLE) {
                this.tts.setLanguage(Locale.US);
                this.tts.setSpeechRate(0.6f);
                return;
            }
            this.tts.shutdown();
            this.tts = null;
        }
        if (initStatus == TextToSpeech.ERROR) {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A passing check creates the engine with this activity as its init listener; any other
        // result opens the install-data screen and leaves tts null, so speak shows the error
        // toast.
        if (requestCode == MY_DATA_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                this.tts = new TextToSpeech(this, this, "com.google.android.tts");
            } else {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void speak(String text) {
        if(tts != null) {
            // From API 21 the four-argument speak is used and older versions use the
            // three-argument form; QUEUE_FLUSH cuts off any word still being spoken.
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
    protected void onDestroy() {
        // Stops speech and releases the engine before the activity goes away.
        if (this.tts!=null) {
            this.tts.stop();
            this.tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Config config = dbConnector.getConfig();
        // Refreshed on every start, so points earned in other screens are shown.
        tvPoints.setText(config.getPoints() + " " + getResources().getString(R.string.points_2));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_library, menu);
        MenuItem volumeOn = menu.findItem(R.id.menu_library_action_volume_on);
        MenuItem volumeOff = menu.findItem(R.id.menu_library_action_volume_off);
        // Only the item for the current state is visible; invalidateOptionsMenu from autoVolume
        // runs this method again, which swaps the two items.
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
        // Both items call the same toggle, so pressing either one flips the state.
        switch (id) {
            case R.id.menu_library_action_volume_on:
                autoVolume();
                break;
            case R.id.menu_library_action_volume_off:
                autoVolume();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void autoVolume() {
        isAutoVolume = !isAutoVolume;
        invalidateOptionsMenu();
    }

    /**
     * Flips the ordering, reloads the list from the database and restarts at the first word,
     * drawing it at once.
     */
    private void random() {
        isRandom = !isRandom;
        listWords = dbConnector.getWordsInLibrary(courseUuid, isRandom, isViewNewWords);
        wordCounter = 0;
        init();
    }
}
