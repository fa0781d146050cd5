/*
 * Lets the user choose a day from today up to 90 days ahead and a 24-hour time, then returns that
 * moment as six UTC date fields. initView builds a NumberPicker of day labels and a TimePicker.
 * mCurrentCalendar is moved by each change of the day picker and read back when OK is pressed.
 * Both listeners share mIsSelectedToday to decide whether OK is enabled: they enable it for a
 * later day, or for today only when the picked hour and minute come after the current ones. On OK
 * the fields go into a ReservationTime, and its UTC string array is returned as the result extra.
 */
package com.solrario.android.face.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimePickerActivity extends SherlockFragmentActivity {
	
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	private Menu mMenu;
	
	/** 是否為今天的日期 */
	private boolean mIsSelectedToday = true;
	
	private NumberPicker mDatePicker;
	private TimePicker mTimePicker;
	
	/** 目前數字選擇器選取的 Calendar 物件 */
	private Calendar mCurrentCalendar;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	};
	
	private TextView mMonthTextView;
	private TextView mDayTextView;
	private TextView mPeriodTextView;
	private TextView mTimeTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrario.android.action.XMPP_STATE");
		registerReceiver(mXMPPBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mXMPPBroadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.date_time_picker_menu, menu);
	    // Kept so setCommitButtonEnable can find the OK item.
	    mMenu = menu;
	    
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		
		switch (item.getItemId()) {
		case R.id.date_time_picker_ok:
			// Year, month, day and seconds come from mCurrentCalendar, hour and minute from the
			// time picker.
			Date date = getSelectedDate();
			String year = (new SimpleDateFormat("yyyy",
	        		Locale.getDefault())).format(date);
			String month = (new SimpleDateFormat("MM",
	        		Locale.getDefault())).format(date);
			String day = (new SimpleDateFormat("dd",
	        		Locale.getDefault())).format(date);
			// Picker values are unpadded, for example 9; ReservationTime setters pad them to "09".
			String hour = String.valueOf(mTimePicker.getCurrentHour());
			String minute = String.valueOf(mTimePicker.getCurrentMinute());
			String second = (new SimpleDateFormat("ss",
	        		Locale.getDefault())).format(date);
			
			Log.d("Alex", "year = " + year);
			Log.d("Alex", "month = " + month);
			Log.d("Alex", "day = " + day);
			Log.d("Alex", "hour = " + hour);
			Log.d("Alex", "minute = " + minute);
			Log.d("Alex", "second = " + second);
			
			ReservationTime reservationTime = new ReservationTime();
			reservationTime.setYear(year);
			reservationTime.setMonth(month);
			reservationTime.setDay(day);
			reservationTime.setHour(hour);
			reservationTime.setMinute(minute);
			reservationTime.setSecond(second);
			
			Intent intent = new Intent();
			// The extra's value is the String array from getTime, in year, month, day, hour,
			// minute, second order.
			intent.putExtra("com.solrario.android.extra.RESCERVATION_TIME", reservationTime.getTime());
			setResult(RESULT_OK, intent);
			finish();
			isHandled = true;
			break;
		case android.R.id.home:
			// Up navigation returns RESULT_CANCELED and no extra.
			setResult(RESULT_CANCELED);
			finish();
			isHandled = true;
			break;
		}
		
		return isHandled;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void finish() {
		super.finish();
		
		this.overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
	}

	/**
	 * 初始化這個 Activity 相應的 View
	 */
	private void initView() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Utilities.initLanguage(getApplicationContext(), displayMetrics);
		
		setTitle(R.string.msg_voice_schedule);
		setContentView(R.layout.date_time_picker_activity);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.actionbar_bg));
		
		// Labels use the configuration locale, while the enable checks read the current hour and
		// minute with Locale.getDefault.
		final Locale locale = getResources().getConfiguration().locale;
		Date date = new Date();
		String month = new SimpleDateFormat("MMM",
        		locale).format(date);
		String day = new SimpleDateFormat("d",
				locale).format(date);
		String period = new SimpleDateFormat("a",
				locale).format(date);
        String time = (new SimpleDateFormat("HH:mm",
        		locale)).format(date);
        
        mMonthTextView = (TextView) findViewById(R.id.month);
        mDayTextView = (TextView) findViewById(R.id.day);
        mPeriodTextView = (TextView) findViewById(R.id.period);
        mTimeTextView = (TextView) findViewById(R.id.time);
        
        mMonthTextView.setText(month);
        mDayTextView.setText(day);
        mPeriodTextView.setText(period);
        mTimeTextView.setText(time);
        // Hidden because the picker shows 24-hour time; its text is still updated by the time
        // listener.
        mPeriodTextView.setVisibility(View.INVISIBLE);
        
        mCurrentCalendar = Calendar.getInstance();
        // 91 labels: index 0 is today and index i is i days later.
        final String dates[] = getDatesFromCalender(mCurrentCalendar);
        
        mDatePicker = (NumberPicker) findViewById(R.id.date_picker);
    	mDatePicker.setMinValue(0);
        mDatePicker.setMaxValue(dates.length - 1);
        mDatePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Adds the difference instead of setting a date, so the calendar follows the
				// picker index; moving from 3 to 5 adds 2 days, and with wrapping off the index
				// stays within 0 to 90.
				mCurrentCalendar.add(Calendar.DATE, newVal - oldVal);
				
				String fakeMonth = new SimpleDateFormat("MMM",
		        		locale).format(mCurrentCalendar.getTime());
				String fakeDay = new SimpleDateFormat("d",
						locale).format(mCurrentCalendar.getTime());
				
				mMonthTextView.setText(fakeMonth);
				mDayTextView.setText(fakeDay);
				
				if (newVal == 0) {
					mIsSelectedToday = true;
				} else {
					mIsSelectedToday = false;
				}
				
				/**
				 * 若選擇的不是「第 0 號」日期，也就是說選的是隔天以後的日期，
				 * 可以直接送出
				 */
				if (newVal >= 1) {
					setCommitButtonEnable(true);
				} else {
					// Today is chosen, so the picked time must be strictly after now: at 14:20,
					// 14:25 enables OK, while 14:20 or 13:59 disables it.
					SimpleDateFormat sdf = new SimpleDateFormat("H", Locale.getDefault());
					Calendar c = Calendar.getInstance();
					int nowHour = Integer.valueOf(sdf.format(c.getTime()));
					
					int selectedHour = getSelectedHour();
					if (selectedHour > nowHour) {
						setCommitButtonEnable(true);
					} else if (selectedHour == nowHour) {
						int nowMinute = Integer.valueOf((new SimpleDateFormat("m",
				        		Locale.getDefault())).format(c.getTime()));
						int selectedMinute = getSelectedMinute();
						if (selectedMinute > nowMinute) {
							setCommitButtonEnable(true);
						} else {
							setCommitButtonEnable(false);
						}
					} else {
						setCommitButtonEnable(false);
					}
				}
			}
        });
        
        // Labels are set after the range so their count, 91, covers the 0 to 90 range.
        mDatePicker.setDisplayedValues(dates);
        // Blocks the editable text field, so the value changes only by scrolling.
        mDatePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mDatePicker.setWrapSelectorWheel(false);
        
        /**
         * 預設選擇 dates 字串陣列的第 0 號，也就是今日
         */
        mDatePicker.setValue(0);
        
        mTimePicker = (TimePicker) findViewById(R.id.time_picker);
        mTimePicker.setIs24HourView(true);
        
        mTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Works on a copy so the display labels never change mCurrentCalendar.
				Calendar calendar = ((Calendar)mCurrentCalendar.clone());
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				
				Date date = calendar.getTime();
				String fakePeriod = new SimpleDateFormat("a",
		        		locale).format(date);
		        String fakeTime = (new SimpleDateFormat("HH:mm",
		        		locale)).format(date);
		        
		        mPeriodTextView.setText(fakePeriod);
		        mTimeTextView.setText(fakeTime);
		        
		        /**
		         * 若選擇的不是今日，可以直接送出
		         */
		        if (!mIsSelectedToday) {
		        	setCommitButtonEnable(true);
		        } else {
		        	SimpleDateFormat sdf = new SimpleDateFormat("H", Locale.getDefault());
					Calendar c = Calendar.getInstance();
					int nowHour = Integer.valueOf(sdf.format(c.getTime()));
					if (hourOfDay > nowHour) {
						setCommitButtonEnable(true);
					} else if (hourOfDay == nowHour) {
						int nowMinute = Integer.valueOf((new SimpleDateFormat("m",
				        		Locale.getDefault())).format(c.getTime()));
						int selectedMinute = minute;
						if (selectedMinute > nowMinute) {
							setCommitButtonEnable(true);
						} else {
							setCommitButtonEnable(false);
						}
					} else {
						setCommitButtonEnable(false);
					}
		        }
			}
        	
        });
        
	}
	
	/**
	 * 取得 calendar 目前以及之後 90 天的日期陣列
	 */
	private String[] getDatesFromCalender(Calendar calendar) {
		// Cloned so that stepping through the 90 days leaves the caller's calendar at today.
		Calendar nowCalendar = (Calendar) calendar.clone();
		List<String> dates = new ArrayList<String>();
		
		// Each label shows the short weekday, short month and two-digit day in the configuration
		// locale.
		DateFormat dateFormat = new SimpleDateFormat("EE, MMM dd", getResources().getConfiguration().locale);
		
		// 今日日期
		String date = dateFormat.format(nowCalendar.getTime());
		// Index 0 is today, matching the picker's starting value.
		dates.add(date);
		
		// 接下來的 90 天的日期
		for (int i = 0; i < 90; i++) {
			nowCalendar.add(Calendar.DATE, 1);
			date = dateFormat.format(nowCalendar.getTime());
			dates.add(date);
		}
		
		// toArray returns a new array sized to the list when the given one is smaller, so the
		// result has 91 entries.
		String arrDates[] = dates.toArray(new String[dates.size() - 1]);
		
		return arrDates;
	}
	
	private Date getSelectedDate() {
		return mCurrentCalendar.getTime();
	}
	
	private int getSelectedHour() {
		return mTimePicker.getCurrentHour();
	}
	
	private int getSelectedMinute() {
		return mTimePicker.getCurrentMinute();
	}
	
	private boolean isBefore(Date date) {
		Date currentDate = Calendar.getInstance().getTime();
		return date.before(currentDate);
	}
	
    /**
     * The OK item is looked up in mMenu each time and changed only when its state differs from the
     * one asked for.
     */
    private void setCommitButtonEnable(boolean enabled) {
    	MenuItem commitButton = mMenu.findItem(R.id.date_time_picker_ok);
    	if (enabled) {
    		if (!commitButton.isEnabled()) {
    			commitButton.setEnabled(true);
    		}
    	} else {
    		if (commitButton.isEnabled()) {
    			commitButton.setEnabled(false);
    		}
    	}
    }
    
    /**
     * Finishes the activity when an XMPP state broadcast reports a disconnect whose reason is a
     * conflict; other broadcasts are ignored.
     */
    private class XMPPBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
				if ("disconnected".equals(
						extras.getString("com.solrario.android.extra.ONLINE_STATUS"))) {
					// 若原因為與別台裝置連線衝突
					if ("conflict"
							.equals(extras.getString("com.solrario.android.extra.REASON", ""))) {
						// 結束此 Activity
						finish();
					}
				}
			}
		}
    	
    }
    
    /**
     * Holds the chosen moment as strings. The setters other than setYear parse and zero-pad to two
     * digits, so "7" becomes "07", and a non-numeric value throws NumberFormatException.
     */
    public class ReservationTime {
    	private String year;
    	private String month;
    	private String day;
    	private String hour;
    	private String minute;
    	private String second;
    	
    	ReservationTime() {
    	}
    	
    	/**
    	 * 將使用者輸入的時間
    	 * 轉換為無時區的格林威治時間
    	 */
    	public String[] getTime() {
    		// Fourteen digits with no separators, matching the concatenation order of the fields
    		// below.
    		final String format = "yyyyMMddHHmmss";
    		
    		// No time zone is set here, so the digits are read as the device's local time.
    		SimpleDateFormat sdf= new SimpleDateFormat(format);
    		
    		// Relies on the padded setters: month 3 and hour 9 arrive as "03" and "09", keeping
    		// every field at its fixed width.
    		final String time = year + month + day + hour + minute + second;
    		String now = "";
    		try {
				Date date = sdf.parse(time);
				// Formatting the chosen moment in UTC gives the UTC wall time, daylight saving
				// included: 09:30 at +8 hours becomes 01:30, which can also move to the previous day.
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd-HH-mm-ss");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				now = dateFormat.format(date);
			} catch (ParseException e) {
				// On a parse failure the stack trace is printed and now stays empty.
				e.printStackTrace();
			}
    		
    		// Each part comes from the dash-separated UTC string, in year, month, day, hour,
    		// minute, second order, each part zero-padded by the format.
    		return new String[] {
    			now.split("-")[0],
    			now.split("-")[1],
    			now.split("-")[2],
    			now.split("-")[3],
    			now.split("-")[4],
    			now.split("-")[5]
    		};
    	}
    	
    	public String getYear() {
			return year;
		}
    	
		public void setYear(String year) {
			this.year = year;
		}
		public String getMonth() {
			return month;
		}
		public void setMonth(String month) {
			this.month = String.format("%02d", Integer.valueOf(month)) ;
		}
		public String getDay() {
			return day;
		}
		public void setDay(String day) {
			this.day = String.format("%02d", Integer.valueOf(day)) ;
		}
		public String getHour() {
			return hour;
		}
		public void setHour(String hour) {
			this.hour = String.format("%02d", Integer.valueOf(hour)) ;
		}
		public String getMinute() {
			return minute;
		}
		public void setMinute(String minute) {
			this.minute = String.format("%02d", Integer.valueOf(minute)) ;
		}
		public String getSecond() {
			return second;
		}
		public void setSecond(String second) {
			this.second = String.format("%02d", Integer.valueOf(second)) ;
		}
    }
    
}
