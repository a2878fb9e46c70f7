/*
 * Listening quiz: a lesson's English word is spoken aloud and the user picks its Russian
 * translation from four text slots. onCreate loads the words and starts a TTS data check,
 * onActivityResult creates the engine, and onInit picks an English locale. init builds each round
 * and adds elapsed time to today's report. showToast scores an answer, moves to the next word and,
 * at the end of a pass, shows a result dialog. The fields wordCounter, correctPosition,
 * errorCounter and prevTime carry the quiz state between these calls.
 */
package com.beldavan;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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
import java.util.Locale;
import java.util.Random;

public class ActivityLessonAudio extends AppCompatActivity implements TextToSpeech.OnInitListener, TextToSpeechListener {

    /**
     * Static, yet reassigned on each onCreate; every database read and write in this class goes
     * through it.
     */
    private static SchemaHelper dbConnector;
    /**
     * Stays null until onActivityResult creates it, and onInit sets it back to null when no
     * English locale is available; speak checks for null.
     */
    public TextToSpeech tts;
    private Lesson lesson;
    private TextView tv1, tv2, tv3, tv4;
    private TextView tvPoints;
    private List<Word> listWords = new ArrayList<Word>();
    private int wordCounter = 0;
    private int correctPosition;
    private int errorCounter;
    private SeekBar seekBar;
    private long prevTime;
    /**
     * Request code for the TTS data check; onActivityResult matches on it.
     */
    public int MY_DATA_CHECK_CODE = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        try
        {
            dbConnector = new SchemaHelper(getApplicationContext());
            setContentView(R.layout.activity_lesson_audio);            
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
            Config config = dbConnector.getConfig();		
            
            Bundle extras = getIntent().getExtras();
            String lessonUuid = extras.getString("lesson_uuid");
            lesson = dbConnector.getLessonByUuid(lessonUuid);

            // Если это не урок а параграф в параграфе!
            if (dbConnector.getLessonByUuid(lesson.getParentUuid()) != null && lesson != null)
            {  
                setTitle(lesson.getName());     
            }
            else
            {
                setTitle("");
            }            
            
            
            // The field starts as an empty list, so a fresh onCreate always loads the lesson's
            // words here.
            if (listWords.size() == 0)
            {
                listWords = dbConnector.getWordsByLessonUuid(lesson.getUuid(), true);
            }
            

            // Maps each of the four slots to index 0–3, the same indices init uses for the
            // variants list, so the index can be compared directly with correctPosition.
            View.OnClickListener answerListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch(v.getId())
                    {
                        case R.id.activity_lesson_audio_tv_1:
                            showToast(0);
                        break;
                            
                        case R.id.activity_lesson_audio_tv_2:
                            showToast(1);
                        break;
                            
                        case R.id.activity_lesson_audio_tv_3:
                            showToast(2);
                        break;

                        case R.id.activity_lesson_audio_tv_4:
                            showToast(3);
                        break;                            
                    }
                }
            };
            
            
            tv1 = findViewById(R.id.activity_lesson_audio_tv_1);
            tv1.setOnClickListener(answerListener);
            
            tv2 = findViewById(R.id.activity_lesson_audio_tv_2);
            tv2.setOnClickListener(answerListener);
            
            tv3 = findViewById(R.id.activity_lesson_audio_tv_3);
            tv3.setOnClickListener(answerListener);
            
            tv4 = findViewById(R.id.activity_lesson_audio_tv_4);
            tv4.setOnClickListener(answerListener);
            

            Button volumeButton = findViewById(R.id.activity_lesson_audio_btn_volume);
            
            // The maximum equals the word count and init sets progress to wordCounter + 1. For
            // example, with 10 words, the third word shows 3/10.
            seekBar = findViewById(R.id.fragment_lesson_readings_seek_bar);
            seekBar.setMax(listWords.size());
            // Returning true swallows all touches, so the bar only displays progress and cannot be
            // dragged.
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            
            
            tvPoints = findViewById(R.id.activity_lesson_audio_tv_points);
            tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());            
            
            
    		// With no words, there is no speak handler, no TTS check and no round, so the slots
    		// keep their layout text.
    		if (listWords.size() > 0)
    		{
    		    volumeButton.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) 
    				{
                        // Speaks the word for the current round, so a button press replays the
                        // same word until it is answered correctly.
                        String msg = listWords.get(wordCounter).getNameEn();
                        
                        // для слов в английском по 3 символа писалось так;
                        if (msg.length() == 3 && msg.substring(1,2).equals(" "))
                        {
                         // For example, "a b" is trimmed to "a" before speaking.
                         msg = msg.substring(0,1);
                        }
                        
    					speak(msg);
    				}
    		    });        

                // TTS
    			Intent checkIntent = new Intent(); 
    			// The engine is not created here; it is created in onActivityResult only if this
    			// check reports that voice data is present.
    			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
    	        startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);		
    	        
    	        // The first round is built before TTS is ready, so pressing the volume button this
    	        // early reaches speak's error toast.
    	        init();
    		}
    	
    		
            // Before this line prevTime is still 0, so the init call above finds a gap far over a
            // minute and adds no time. Timing therefore starts here.
            prevTime = System.currentTimeMillis();
    	}
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
    
	@Override
	public void speak(String msg) {

		if (tts != null)
        {
            // API 21 and later use the four-argument overload, with no params and no utterance id.
            // QUEUE_FLUSH drops any speech still playing, so repeated presses do not pile up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
            	tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, null); 
            } 
            else 
            { 
            	tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
            } 	
        }
        else
        {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
	}	
	
    
    @Override
    public void onInit(int status) { 

    	// Locales are tried in the order ENGLISH, UK, US, and the first one available at
    	// LANG_AVAILABLE or better is chosen. The 0.6 rate is slower than the normal 1.0.
    	if (status==TextToSpeech.SUCCESS) 
    	{
            if (tts != null)
            {
        		// Set language
                if(tts.isLanguageAvailable(Locale.ENGLISH) >= TextToSpeech.LANG_AVAILABLE)
                {
        		 tts.setLanguage(Locale.ENGLISH);
                 tts.setSpeechRate(0.6f); //  скорость
                }
                else if(tts.isLanguageAvailable(Locale.UK) >= TextToSpeech.LANG_AVAILABLE)
                {
    	            tts.setLanguage(Locale.UK);
    	            tts.setSpeechRate(0.6f); //  скорость
                }
                else if(tts.isLanguageAvailable(Locale.US) >= TextToSpeech.LANG_AVAILABLE)
                {
    	            tts.setLanguage(Locale.US);
    	            tts.setSpeechRate(0.6f); //  скорость
                }
                else
                {
        			// If no English locale is available, the engine is released and nulled, so
        			// every later speak call shows the error toast instead.
        			tts.shutdown();
        			tts = null;
                }
            }
    	} 
    	else if (status == TextToSpeech.ERROR) 
    	{
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
    	}
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	if (requestCode == MY_DATA_CHECK_CODE) 
    	{
        	if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) 
        	{
    			// Если Text-To-Speech engine доступен
        		tts = new TextToSpeech(this, this, "com.google.android.tts");
        	}
        	else 
        	{
    			// Если Text-To-Speech engine недоступен
    			Intent installIntent = new Intent();
    			// After the install screen the engine is not created; tts stays null for the life
    			// of this activity.
    			installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            	startActivity(installIntent);
        	}
        }
    	super.onActivityResult(requestCode, resultCode, data);
    }

    
    @Override
    protected void onDestroy(){
        // Releases the engine's service connection; without this the bound engine would outlive
        // the activity.
        if (tts != null)
        {
        	tts.stop();
        	tts.shutdown();
        }
        super.onDestroy();
    }    	
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
	        case android.R.id.home:
	            onBackPressed();
	            // Unlike a return, this break still passes the item on to super after going back.
	            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    
    /**
     * The position is a slot index from 0 to 3. A right answer adds one point and moves to the
     * next word. A wrong answer subtracts one point, with no lower bound, and keeps the same round
     * on screen.
     */
    private void showToast(int position)
    {
        Config config = dbConnector.getConfig();

        if (position == correctPosition)
		{
            Toast.makeText(getApplicationContext(),
              getResources().getString(R.string.right) + " +1 бал", Toast.LENGTH_SHORT).show();

            
			// Pre-increment: after the last word, for example word 10 of 10, the counter reaches
			// 10 and the pass ends.
			if (++wordCounter >= listWords.size())
			{
				final Dialog dialog = new Dialog(this);
		        dialog.setContentView(R.layout.dialog_question);
			
		        TextView tvError = dialog.findViewById(R.id.dialog_error_title); 

        		
		        // The listening part is marked done only for a pass with no wrong answers;
		        // otherwise the dialog shows the error count.
		        if (errorCounter == 0)
		        {
        		    tvError.setText(getResources().getString(R.string.lesson_done));
        		    
        		    // отмечаем пройденный урок - прослушивание
            		UserLesson userLesson = dbConnector.getUserLesson(lesson.getUuid(), config.getUserUuid());
                    // Timestamp in the device's default time zone and locale.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dateNow = dateFormat.format(new Date());
                    
                    userLesson.setWorkDate(dateNow);
                    userLesson.setIsListening(1);
                    dbConnector.save(userLesson);
		        }
		        else
		        {
		            tvError.setText(getResources().getString(R.string.lesson_done_with_error) + " " + errorCounter + ".");
		        }
		        
		        
				Button btnOk = dialog.findViewById(R.id.dialog_error_btn_ok);
		        
				btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						onBackPressed();
					}
		        });
		        dialog.show();
		        
				// Resetting to 0 makes the next init restart at the first word and clear
				// errorCounter. That round is built behind the dialog.
				wordCounter = 0;
			}

            config.setPoints(config.getPoints() + 1);
            dbConnector.save(config);

            init();
		}
		else
	    {
            config.setPoints(config.getPoints() - 1);
            dbConnector.save(config);
            
            Toast.makeText(getApplicationContext(),
              getResources().getString(R.string.no_right) + " -1 бал. \n"
                + getResources().getString(R.string.no_right_2), Toast.LENGTH_SHORT).show();
            
			// Counts every wrong tap, including repeated taps on the same word, and is shown in
			// the final dialog.
			errorCounter ++;
	    }

        tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());
    }

    
    private void init()
    {
        Config config = dbConnector.getConfig();
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");                
        String dateNow = dateFormat.format(new Date());
        // The report is keyed by user, lesson and today's date, so time adds up per day.
        LessonReport lessonReport = dbConnector.getLessonReport(config.getUserUuid(), lesson.getUuid(), dateNow);

        
        // wordCounter is 0 only at the start of a pass, so each pass counts errors from zero.
        if (wordCounter == 0)
        {
            errorCounter = 0;    
        }
        

        // The range is 0 to min(4, size) − 1. For example, a two-word lesson gives 0 or 1.
        correctPosition = new Random().nextInt(Math.min(4, listWords.size()));
        Word correctWord = listWords.get(wordCounter);
        List<Word> variants = new ArrayList<Word>();
        
        // Slots fill in order. The correct word goes in when the next index equals
        // correctPosition, and other slots take random words that are neither the correct word nor
        // already chosen. The loop stops early when the lesson has fewer than four words.
        while (variants.size() < 4 && variants.size() < listWords.size())
        {
            if (correctPosition == variants.size())
            {
                variants.add(correctWord);
            }
            else
            {
                Word word = listWords.get(new Random().nextInt(listWords.size()));
                
                if (!word.equals(correctWord) && !variants.contains(word))
                {
                    variants.add(word);
                }
            }
        }


        // With fewer than four words the loop ends early, and all four slots are blanked rather
        // than partly filled.
        if (variants.size() == 4)
        {
           tv1.setText(variants.get(0).getNameRu());
           tv2.setText(variants.get(1).getNameRu());
           tv3.setText(variants.get(2).getNameRu());
           tv4.setText(variants.get(3).getNameRu());
        }
        else 
        {
           tv1.setText("");
           tv2.setText("");
           tv3.setText("");
           tv4.setText("");
        }

        seekBar.setProgress(wordCounter + 1);
        
        
        
        long currentTime = System.currentTimeMillis();
        
        // защита от багов (больше минуты разница не должно быть)
        if (currentTime - prevTime < 60000)
        {
            // Only gaps under a minute are counted, truncated to whole seconds: 42,700 ms adds 42,
            // while 75,000 ms adds nothing. prevTime still moves on, so the next gap is measured
            // from now.
            int seconds = (int) (currentTime - prevTime) / 1000;
            lessonReport.setSeconds(lessonReport.getSeconds() + seconds);
            dbConnector.save(lessonReport);
        }
        
        prevTime = currentTime;
    }
}
