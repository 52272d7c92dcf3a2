/*
 * Runs a timed tap counter. A start button begins a session of 30 minutes or one hour, as chosen
 * in the options, and each accepted tap on the count view adds one. Taps that come sooner than the
 * chosen minimum interval are rejected with a warning tip and a sound. Screens sit in two nested
 * pagers: a horizontal one holding the options page and a main page, and a vertical one inside the
 * main page holding the count page and the saved-sessions list. A Timer posts a message every
 * second to a UI-thread Handler, which shows the remaining time and, once it runs out, saves a
 * record through CountDBHelper and refreshes the list. Options and volume persist in
 * SharedPreferences, and the session state is shared through the Date fields, which clearCount
 * resets.
 */
package com.dordavia.fmcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dordavia.adp.adpManager;
import com.dordavia.controls.ListViewThreeColAdapter;
import com.dordavia.controls.PagerAdapter;
import com.dordavia.controls.SegmentedRadioGroup;
import com.dordavia.controls.VerticalViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RootActivity extends Activity {
	private VerticalViewPager vViewPager;
	private ViewPager hViewPager;
	private ArrayList<View> vViewList;
	private ArrayList<View> hViewList;
	private View countView;
	private View optionView;
	private View listView;
	private View mainView;
	private TimerTask taskMain;
	private Timer timerMain;
	private TimerTask taskUpdateTip;
	private Timer timerUpdateTip;
	private Handler handler;
	/**
	 * Whole seconds left until finishTime, recomputed on every tick; integer division drops the
	 * fraction, so 999 ms left reads as 0 and ends the session.
	 */
	private long remainingSeconds;
	private ImageButton btStart,btRestart,btAbandon;
	private Button btnEditList;
	private TextView countTextView;
	private TextView remainingTimeTextView;
	private TextView beginTimeTextView;
	private TextView minIntervalTextView;
	private TextView lastCountTimeTextView;
	private TextView textViewTip;
	private SegmentedRadioGroup segmentCountTime;
	private SegmentedRadioGroup segmentMinInterval;
	private ListView lvCounts;
	private CountDBHelper dbHelper;
	/**
	 * Session length code: 0 means 30 minutes and 1 means one hour, set from the segment control
	 * and stored under "countTime".
	 */
	private int countTime;
	/**
	 * Minimum gap code between accepted taps: 0 = 30 s, 1 = 1 min, 2 = 2 min, 3 = 5 min, as read
	 * by calNextTime.
	 */
	private int minInterval;
	/**
	 * Makes the list load from the database the first time the list page is shown, rather than in
	 * onCreate.
	 */
	private boolean isFirstLoadList;
	private ImageButton btOptionToCountOrList;
	private ImageButton btCountToList;
	private ImageButton btCountToOption;
	private ImageButton btListToCount;
	private ImageButton btListToOption;
	private SeekBar sbVolume;
	/**
	 * Volume used by playSound, read from preferences and updated only when the seek bar thumb is
	 * released.
	 */
	private int volume;
	private SoundPool soundPool;
	/**
	 * Maps the names "n", "y" and "finish" to SoundPool sample ids, so playSound can be called by
	 * name.
	 */
	private HashMap<String,Integer> soundMap;
	
	/**
	 * Session timing state: a non-null finishTime means a session is running, which the restart
	 * and abandon buttons and the option listener check; nextTime is the earliest moment the next
	 * tap is accepted.
	 */
	Date beginTime;
	Date lastCountTime;
	Date nextTime;
	Date curTime;
	Date finishTime;
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Taps accepted in the current session; reset to 0 by clearCount.
	 */
	private int count = 0;
	private static final String CONFIG_FILE_NAME = "config";
	/**
	 * The single dialog currently shown; each new dialog cancels the previous one before replacing
	 * it, so dialogs never stack.
	 */
	private AlertDialog alertDialog;
	private LinearLayout layoutTopButtons;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the screen on for as long as this window is visible, so the display does not sleep
		// during a session.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_root);
		
		
		initViews();
		// Must run before initEvents: the check() calls here fire no listener yet, so the
		// start-up does not call calFinishTime or rewrite preferences, which is why
		// updateMinIntervalText is called by hand below.
		loadConfig();
		initEvents();
		initSounds();
		
		// Opened after the views exist but before any list load, which happens only through the
		// vertical pager listener or finishCount.
		dbHelper = new CountDBHelper(this);
		isFirstLoadList = true;
		
		//AD Position
		adpManager.getAdpInstance(this, "YOUR_ADP_APP_ID", "z").getAdpMessage();
	}


	@Override
	protected void onDestroy() {
		// Stops the tick and tip timers and drops queued handler messages, so no tick reaches
		// views of a destroyed activity.
		clearTimer();
		soundPool.release();
		dbHelper.close();
		super.onDestroy();
	}
	private void initViews() {

		LayoutInflater inflater = LayoutInflater.from(this);
		// All four pages are inflated once and kept for the activity's lifetime; the pager
		// adapters only attach and detach these same instances.
		mainView = inflater.inflate(R.layout.activity_main,null);
		optionView = inflater.inflate(R.layout.activity_option, null);
		
		LayoutInflater inflaterMain = LayoutInflater.from(mainView.getContext());
		listView = inflaterMain.inflate(R.layout.activity_list, null);
		countView = inflaterMain.inflate(R.layout.activity_count, null);
		
		
		//init hViewPager
        hViewList=new ArrayList<View>();
        hViewList.add(optionView);
        hViewList.add(mainView);
        
        // Horizontal pages: index 0 is options and index 1 is the main page, which starts as the
        // current page.
        hViewPager = findViewById(R.id.hViewPager);
        hViewPager.setAdapter(new HPagerAdapter());
        hViewPager.setCurrentItem(1);		
		
        //init vViewPager
        vViewList=new ArrayList<View>();
        vViewList.add(countView);
        vViewList.add(listView);
        
        // The vertical pager lives inside the main page's layout, so it is looked up in mainView
        // rather than in the activity; index 0 is the count page and index 1 is the list.
        vViewPager = mainView.findViewById(R.id.vViewPager);
        vViewPager.setAdapter(new VPagerAdapter());

        btStart = countView.findViewById(R.id.btStart);
        
		countTextView = countView.findViewById(R.id.countTextView);
		remainingTimeTextView = countView.findViewById(R.id.textLastTime);
		beginTimeTextView = countView.findViewById(R.id.textBeginTime);
		minIntervalTextView = countView.findViewById(R.id.textMinInterval);
		lastCountTimeTextView = countView.findViewById(R.id.textLastCountTime);
		textViewTip = countView.findViewById(R.id.textViewTip);
		
		segmentCountTime = optionView.findViewById(R.id.segmentCountTime);
		segmentMinInterval = optionView.findViewById(R.id.segmentMinInterval);
		
		lvCounts = listView.findViewById(R.id.listViewCounts);

		btRestart = countView.findViewById(R.id.btRestart);
		btAbandon = countView.findViewById(R.id.btAbandon);
		
		btOptionToCountOrList = optionView.findViewById(R.id.btOptionToCountOrList);
		btCountToOption = countView.findViewById(R.id.btCountToOption);
		btCountToList = countView.findViewById(R.id.btCountToList);
		btListToCount = listView.findViewById(R.id.btListToCount);
		btListToOption = listView.findViewById(R.id.btListToOption);
		
		btnEditList = listView.findViewById(R.id.btnEditList);

		sbVolume = optionView.findViewById(R.id.sbVolume);

	}

	private void initSounds() {
		// Up to 10 simultaneous streams on the system audio stream; sample ids are stored so later
		// plays can find them by name.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundMap = new HashMap<String,Integer>();
		
		int id = soundPool.load(this, R.raw.n, 1);
		soundMap.put("n", id);
		id = soundPool.load(this, R.raw.y, 1);
		soundMap.put("y", id);
		id = soundPool.load(this, R.raw.finish, 1);
		soundMap.put("finish", id);
		
		// Silent looping playback
		soundPool.play(soundMap.get("y"), 0, 0, 0, -1, 1);
	}
	
	private void playSound(String soundName){
		// Scales the 0 to 100 volume to SoundPool's 0.0 to 1.0 range; for example, the default 50
		// plays at 0.5 on both channels.
		float leftVolume = (float)volume/100;
		float rightVolume = (float)volume/100;
		
		soundPool.play(soundMap.get(soundName), leftVolume, rightVolume, 0, 0, 1);
	}
	private void initTimer() {
		// Called from startCount; the Handler below is also what showMinIntervalWarning posts to,
		// so tips can only be reverted once a session has started.
		timerMain = new Timer();
		
		// Created on the UI thread, so messages sent from the Timer's background thread are
		// handled where views may be touched.
		handler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                // Tick: recomputes time left, e.g. finish 10:30:00 at 10:27:55 gives 125 s, shown
                // as 2 and 5 from /60 and %60; under 60 s only the seconds are shown.
                case 0:
                	curTime = new Date(System.currentTimeMillis());
                	
                	if(finishTime != null){
	                	remainingSeconds = (finishTime.getTime() - curTime.getTime()) / 1000;
	                	
	                	if(remainingSeconds <= 0)
	                	{
	                		// finishCount calls clearCount, which cancels the timer and drops
	                		// queued messages; the break skips the label update for this tick.
	                		finishCount();
	                		break;
	                	}
	                	else if(remainingSeconds >= 60){
	                		remainingTimeTextView.setText(String.format("%d\u5206 %d\u79d2",
	                				remainingSeconds / 60, remainingSeconds % 60));
	                	}
	                	else{
	                		remainingTimeTextView.setText(String.format("%d\u79d2",
	                				remainingSeconds % 60));
	                	
	                	}
                	}
                	
                	break;
                // Posted by the tip timer 3 s after a rejected tap, to restore the normal counting
                // tip.
                case 1:
                	textViewTip.setText(R.string.tip_count);
                	break;
                }
                
                super.handleMessage(msg);
            }
            
        };
        
		taskMain = new TimerTask(){
			
			@Override
			public void run() {
				Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
				
			}
			
		};
		
		// First tick at delay 0 so the remaining time shows at once, then every 1000 ms;
		// finishTime must already be set by startCount.
		timerMain.schedule(taskMain,0,1000);
	}
	private void initEvents() {
		
		btStart.setOnClickListener(onBtStartClick());
		btStart.setOnTouchListener(onTouch());
		
		btRestart.setOnClickListener(onBtRestartClick());
		btAbandon.setOnClickListener(onBtAbandonClick());
		btRestart.setOnTouchListener(onTouch());
		btAbandon.setOnTouchListener(onTouch());
		vViewPager.setOnPageChangeListener(onVViewPagerChange());
		
		countTextView.setOnClickListener(onCountTextViewClick());

		// One listener serves both segment groups; it tells them apart by comparing the group
		// instance.
		segmentCountTime.setOnCheckedChangeListener(onCheckedChanged());
		segmentMinInterval.setOnCheckedChangeListener(onCheckedChanged());
		
		lvCounts.setOnTouchListener(onTouch());

		countTextView.setOnTouchListener(onTouch());
		btOptionToCountOrList.setOnTouchListener(onTouch());
		btCountToList.setOnTouchListener(onTouch());
		btCountToOption.setOnTouchListener(onTouch());
		btListToCount.setOnTouchListener(onTouch());
		btListToOption.setOnTouchListener(onTouch());

		btnEditList.setOnClickListener(onBtnEditListClick());
		
		sbVolume.setOnTouchListener(onTouch());
		sbVolume.setOnSeekBarChangeListener(onSbVolumeChange());
		
		layoutTopButtons = countView.findViewById(R.id.layoutTopButtons);
		
		layoutTopButtons.setOnTouchListener(onTouch());
	}
	
	private View.OnTouchListener onTouch() {
		View.OnTouchListener onTouchListener = new View.OnTouchListener(){
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Controls on the count page block the vertical pager from taking over the gesture
				// while a finger is down and release it on ACTION_UP, so taps and holds are not
				// read as page swipes.
				if (v.getId() == R.id.layoutTopButtons || v.getId()==R.id.btStart || v.getId()==R.id.countTextView ||
						v.getId()==R.id.btRestart || v.getId()==R.id.btAbandon) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						vViewPager.requestDisallowInterceptTouchEvent(false);
						break;
					default:
						vViewPager.requestDisallowInterceptTouchEvent(true);
						break;
					}
					
					// Consumes the whole touch sequence on the button bar's background so it does
					// not reach the pager; the other views return false so their click listeners
					// still fire.
					if(v.getId()==R.id.layoutTopButtons) return true;
				} else if (!(v instanceof ListView) && (v instanceof ImageButton)) {
					// Nudge the pager slightly while a navigation button is held down
					int scrollX = 10;
					int scrollY = 20;
					
					// Each nudge on ACTION_DOWN is undone on ACTION_UP with the opposite offset,
					// so the pager ends where it started; the sign points toward the button's
					// target page.
					if (v.getId() == R.id.btOptionToCountOrList) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							hViewPager.scrollBy(scrollX, 0);
							break;
						case MotionEvent.ACTION_UP:
							hViewPager.scrollBy(-scrollX, 0);
							break;
						default:
							break;
						}
					} else if(v.getId()==R.id.btCountToList){
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							vViewPager.scrollBy(0, scrollY);
							break;
						case MotionEvent.ACTION_UP:
							vViewPager.scrollBy(0, -scrollY);
							break;
						default:
							break;
						}
					} else if(v.getId()==R.id.btCountToOption){
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							hViewPager.scrollBy(-scrollX, 0);
							break;
						case MotionEvent.ACTION_UP:
							hViewPager.scrollBy(scrollX, 0);
							break;
						default:
							break;
						}
					} else if(v.getId()==R.id.btListToCount){
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							vViewPager.scrollBy(0, -scrollY);
							break;
						case MotionEvent.ACTION_UP:
							vViewPager.scrollBy(0, scrollY);
							break;
						default:
							break;
						}
					} else if(v.getId()==R.id.btListToOption){
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							hViewPager.scrollBy(-scrollX, 0);
							break;
						case MotionEvent.ACTION_UP:
							hViewPager.scrollBy(scrollX, 0);
							break;
						default:
							break;
						}
					}
				}else if(v instanceof ListView){
					switch(v.getId()){
						case R.id.listViewCounts:
							switch(event.getAction()){
							case MotionEvent.ACTION_UP:
								vViewPager.requestDisallowInterceptTouchEvent(false);
								break;
							default:						
								vViewPager.requestDisallowInterceptTouchEvent(true);
								break;
							}
							break;
					}
				}else if(v instanceof SeekBar){
					switch(v.getId()){
						case R.id.sbVolume:
							switch(event.getAction()){
								case MotionEvent.ACTION_UP:
									vViewPager.requestDisallowInterceptTouchEvent(false);
									break;
								default:
									vViewPager.requestDisallowInterceptTouchEvent(true);
									break;
							}
							break;
					}
				}
				
				return false;
				
			}
		};
		
		return onTouchListener;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first press of a held back key opens the dialog. The back key is consumed;
		// other keys, such as volume, go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			
			// The positive choice stops the timers before finishing, so the session timer does not
			// outlive the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirm_quit_title);
			builder.setMessage(R.string.confirm_quit_msg);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton(R.string.confirm_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							clearTimer();
							RootActivity.this.setResult(RESULT_OK, null);
							finish();
						}
					});
			builder.setNegativeButton(R.string.confirm_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
			if (alertDialog != null) {
				alertDialog.cancel();
			}
			alertDialog = builder.create();
			alertDialog.show();
		}

		// Returning true for the back key stops the default back action, so the activity closes
		// only through the dialog.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	private VerticalViewPager.OnPageChangeListener onVViewPagerChange() {
		VerticalViewPager.OnPageChangeListener onPageChangeListener = new VerticalViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The options page's navigation button shows which vertical page is current, page
				// 0 for counting or page 1 for the list.
				switch (position) {
				case 0:
					btOptionToCountOrList.setImageResource(R.drawable.babyfoot);
					btOptionToCountOrList.setBackgroundResource(R.color.count_back);
					break;
				case 1:
					{
						if(isFirstLoadList){
							loadCountList(false);
							isFirstLoadList=false;
						}
						
						btOptionToCountOrList.setImageResource(R.drawable.list);
						btOptionToCountOrList.setBackgroundResource(R.color.list_back);
					}
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
		return onPageChangeListener;
	}
	/**
	 * Order matters: beginTime is set before calFinishTime reads it, and finishTime exists before
	 * the timer's first tick at delay 0.
	 */
	private void startCount(){

		layoutTopButtons.setVisibility(View.VISIBLE);
		btStart.setVisibility(View.INVISIBLE);
		countTextView.setText("0");
		
		curTime = new Date(System.currentTimeMillis());
		beginTime = curTime;
		beginTimeTextView.setText(simpleDateFormat.format(curTime));
		
		calFinishTime();
		
		initTimer();
		
		// The count view is enabled only between startCount and clearCount, so taps are counted
		// only during a session.
		countTextView.setEnabled(true);
		
		textViewTip.setText(R.string.tip_count);
	}
	
	/**
	 * Finish time is beginTime plus 30 minutes (countTime 0) or 1 hour (countTime 1); e.g. begin
	 * 10:00:00 with countTime 0 gives 10:30:00. Any other countTime adds nothing, so finish equals
	 * begin. Also called when the option changes while a count runs, so it is re-timed from its
	 * own start.
	 */
	private void calFinishTime(){
		
		curTime = new Date(System.currentTimeMillis());
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(beginTime==null? curTime:beginTime);
		
		switch(countTime){
		case 0:
			cal.add(Calendar.MINUTE, 30);
			break;
		case 1:
			cal.add(Calendar.HOUR_OF_DAY, 1);
			break;
		}
		
		finishTime = cal.getTime();
		
		textViewTip.setText(R.string.tip_count);
	}
	
	/**
	 * Next allowed tap is lastCountTime plus the interval; e.g. last tap 10:00:00 with minInterval
	 * 3 gives 10:05:00. Nothing changes while lastCountTime is null.
	 */
	private void calNextTime(){
		if(lastCountTime != null){
			curTime = new Date(System.currentTimeMillis());
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(lastCountTime);
			
			switch(minInterval){
			case 0:
				cal.add(Calendar.SECOND, 30);
				break;
			case 1:
				cal.add(Calendar.MINUTE, 1);
				break;
			case 2:
				cal.add(Calendar.MINUTE, 2);
				break;
			case 3:
				cal.add(Calendar.MINUTE, 5);
				break;
			}
			
			nextTime = cal.getTime();	
		}
	}

	/**
	 * The record and the dialog message are built before clearCount, because clearCount sets count
	 * back to 0 and nulls finishTime.
	 */
	private void finishCount(){

		playSound("finish");
		
		addCountRecord(new CountRecord(beginTime.getTime(),finishTime.getTime(),count));
		
		loadCountList(false);
		
		String msg = String.format(
				getText(R.string.info_finish_msg).toString(),
				count);
		clearCount();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.info_finish_title);
		builder.setMessage(msg);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(R.string.confirm_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK brings the user to the main page and then to the list, where the new
						// record now shows.
						if (hViewPager.getCurrentItem() != 1){
							hViewPager.setCurrentItem(1,true);
							
						}
						vViewPager.setCurrentItem(1, true);
						
					}
				});

		if (alertDialog != null) {
			alertDialog.cancel();
		}
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Returns the count page to its idle state: start button visible, top buttons hidden, and the
	 * tap view disabled.
	 */
	private void clearCount(){
		clearTimer();
		
		finishTime = null;
		nextTime = null;
		
		beginTimeTextView.setText("");
		countTextView.setText("");
		lastCountTimeTextView.setText("");
		remainingTimeTextView.setText("");
		countTextView.setEnabled(false);
		count = 0;
		layoutTopButtons.setVisibility(View.INVISIBLE);
		btStart.setVisibility(View.VISIBLE);
		
		textViewTip.setText(R.string.tip_start);
	}
	
	private void clearTimer(){
		if(taskMain!=null){
			taskMain.cancel();
			taskMain=null;
		}
		
		if(timerMain!=null){
			timerMain.cancel();
			timerMain=null;
		}
		
		if(timerUpdateTip!=null){
			timerUpdateTip.cancel();
			timerUpdateTip=null;
		}
		
		if(handler!=null){
			// A null token removes every pending message and callback, so a tick or tip queued
			// before cancellation does not run afterward.
			handler.removeCallbacksAndMessages(null);
		}

	}
	private View.OnClickListener onBtStartClick() 
	{
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				startCount();
			}
		};
		return onClickListener;
	}
	
	private View.OnClickListener onBtRestartClick() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Acts only while a session runs; confirming calls clearCount and then startCount,
				// which resets the count and starts new timing from the current time.
				if(finishTime!=null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(RootActivity.this);
					builder.setTitle(R.string.confirm_restart_title);
					builder.setMessage(getString(R.string.confirm_restart_msg));
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton(R.string.confirm_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									clearCount();
									startCount();
								}
							});
					builder.setNegativeButton(R.string.confirm_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							});

					if (alertDialog != null) {
						alertDialog.cancel();
					}
					alertDialog = builder.create();
					alertDialog.show();
					
				}
			}
		}; 
		
		return onClickListener;
	}
	
	private View.OnClickListener onBtAbandonClick() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Acts only while a session runs; confirming discards the session without saving a
				// record and shows the list.
				if(finishTime!=null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(RootActivity.this);
					builder.setTitle(getString(R.string.confirm_abandon_title));
					builder.setMessage(getString(R.string.confirm_abandon_msg));
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton(R.string.confirm_ok,
							new DialogInterface.OnClickListener() {
			
								@Override
								public void onClick(DialogInterface dialog, int which) {
									clearCount();
									vViewPager.setCurrentItem(1, true);
								}
							});
					builder.setNegativeButton(R.string.confirm_cancel,
							new DialogInterface.OnClickListener() {
			
								@Override
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							});
			
					if (alertDialog != null) {
						alertDialog.cancel();
					}
					alertDialog = builder.create();
					alertDialog.show();
					
				}
			}
		}; 
		
		return onClickListener;
	}
	
	private View.OnClickListener onCountTextViewClick() {
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				curTime = new Date(System.currentTimeMillis());
				
				// A tap counts if no interval is pending or the next allowed time is strictly
				// earlier than now; otherwise the count is unchanged.
				if(nextTime==null || nextTime.before(curTime)){
					count++;
					lastCountTime = curTime;
					countTextView.setText(String.valueOf(count));
					lastCountTimeTextView.setText(simpleDateFormat.format(lastCountTime));
					
					// Must follow setting lastCountTime, since calNextTime measures from it.
					calNextTime();
					
					textViewTip.setText(R.string.tip_count);
					
					playSound("y");
				}else{
					showMinIntervalWarning();
										
					playSound("n");
				}
				
			}
		};
		return onClickListener;
	}
	

	private RadioGroup.OnCheckedChangeListener onCheckedChanged() {
		RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				SharedPreferences settings = getSharedPreferences(
						RootActivity.CONFIG_FILE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				if (group == segmentCountTime) {
					switch (checkedId) {
					case R.id.rbtCountTime1:
						countTime = 0;
						break;
					case R.id.rbtCountTime2:
						countTime = 1;
						break;
					}
					
					// During a session the end time is moved to match the new length, measured
					// from the session's own begin time; the choice is saved either way.
					if(finishTime!=null) calFinishTime();
					editor.putInt("countTime", countTime);
				} else if (group == segmentMinInterval) {
					switch (checkedId) {
					case R.id.rbtMinInterval1:
						minInterval = 0;
						break;
					case R.id.rbtMinInterval2:
						minInterval = 1;
						break;
					case R.id.rbtMinInterval3:
						minInterval = 2;
						break;
					case R.id.rbtMinInterval4:
						minInterval = 3;
						break;
					}

					editor.putInt("minInterval", minInterval);
					
					// Also recomputes nextTime from the last accepted tap, so a changed interval
					// applies to the very next tap.
					updateMinIntervalText();
					
					calNextTime();
				}

				// commit writes synchronously on the UI thread; the one editor carries whichever
				// key this group changed.
				editor.commit();
			}

		};
		return onCheckedChangeListener;
	}
	
	private void updateMinIntervalText(){
		// Copies the checked button's label onto the count page; showMinIntervalWarning later
		// formats this same text into its tip.
		RadioButton btChecked = optionView.findViewById(segmentMinInterval.getCheckedRadioButtonId());
		minIntervalTextView.setText(btChecked.getText());
	}

	private void loadConfig() {
		SharedPreferences settings = getSharedPreferences(
				RootActivity.CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		
		// Defaults when nothing is stored: volume 50, countTime 1 (one hour) and minInterval 3
		// (five minutes).
		volume = settings.getInt("volume", 50);
		sbVolume.setProgress(volume);
		
		countTime = settings.getInt("countTime", 1);
		switch (countTime) {
		case 0:
			segmentCountTime.check(R.id.rbtCountTime1);
			break;
		case 1:
			segmentCountTime.check(R.id.rbtCountTime2);
			break;

		}
		minInterval = settings.getInt("minInterval", 3);
		switch (minInterval) {
		case 0:
			segmentMinInterval.check(R.id.rbtMinInterval1);
			break;
		case 1:
			segmentMinInterval.check(R.id.rbtMinInterval2);
			break;
		case 2:
			segmentMinInterval.check(R.id.rbtMinInterval3);
			break;
		case 3:
			segmentMinInterval.check(R.id.rbtMinInterval4);
			break;
		}
		
		updateMinIntervalText();
	}


	private void loadCountList(boolean editable) {
		// Every stored record becomes one row: start and finish time, tap count, and its database
		// id under "_id".
		List<CountRecord> counts = dbHelper.query();

		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		
		// Pattern without year or seconds, e.g. 3-7 09:05.
		SimpleDateFormat sdf = new SimpleDateFormat("M-d HH:mm");
		for (CountRecord countRecord : counts) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("col1", sdf.format(countRecord.startTime));
			row.put("col2", sdf.format(countRecord.finishTime));
			row.put("col3", String.valueOf(countRecord.count));
			row.put("_id", String.valueOf(countRecord.count_id));

			list.add(row);
		}
		
		// The edit button is shown only when there is at least one record.
		btnEditList.setVisibility(list.size()>0? View.VISIBLE:View.INVISIBLE);
		
		lvCounts.setAdapter(new ListViewThreeColAdapter(this,
				list,editable));
	}
	
	private void addCountRecord(CountRecord countRecord) {

		dbHelper.addCount(countRecord);
	}
	
	/**
	 * Shows the formatted warning, then replaces any pending revert timer, so the normal tip
	 * returns 3000 ms after the latest rejected tap.
	 */
	private void showMinIntervalWarning(){
		textViewTip.setText(String.format(getString(R.string.tip_min_interval_warning),minIntervalTextView.getText()));
		
		if(taskUpdateTip!=null){
			taskUpdateTip.cancel();
			taskUpdateTip=null;
		}
		if(timerUpdateTip!=null){
			timerUpdateTip.cancel();
			timerUpdateTip=null;
		}
		
		taskUpdateTip = new TimerTask(){
			@Override
			public void run() {
				Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
			}
			
		};
		
		timerUpdateTip = new Timer();
		timerUpdateTip.schedule(taskUpdateTip, 3000);
	}
	
	private View.OnClickListener onBtnEditListClick() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println(lvCounts.getBottom());
				Button btn=(Button)v;
				// The button's own label holds the mode: while it shows its first fixed string, a
				// press switches it to the second and reloads the list as editable.
				if(btn.getText().toString().equals("\u7f16\u8f91")){
					btn.setText("\u5b8c\u6210");
					
					loadCountList(true);
				}else{
					btn.setText("\u7f16\u8f91");
					loadCountList(false);
				}
			}
		};
		
		return onClickListener;
	}
	

	SeekBar.OnSeekBarChangeListener onSbVolumeChange() {

		SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Volume and its preference are updated only when the drag ends, not on every progress
			// change.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				volume = seekBar.getProgress();
				
				SharedPreferences settings = getSharedPreferences(
						RootActivity.CONFIG_FILE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				editor.putInt("volume", volume);
				editor.commit();
			}
		};

		return onSeekBarChangeListener;

	}

	
	
	/**
	 * Both adapters serve a fixed list of pre-inflated views; each page's key object is the view
	 * itself, which is why isViewFromObject compares by identity.
	 */
	private class HPagerAdapter extends android.support.v4.view.PagerAdapter {
		@Override
		public int getCount() {
			return hViewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = hViewList.get(position);
			container.addView(view);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView(hViewList.get(position));
		}

	}

	
	/**
	 * Same scheme as HPagerAdapter, but built on the project's own PagerAdapter, which
	 * VerticalViewPager uses.
	 */
	private class VPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return vViewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(vViewList.get(position));
			return vViewList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(vViewList.get(position));
		}
	}	
}
