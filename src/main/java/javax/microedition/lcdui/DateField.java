/*
 * Builds the Android views for a date and time entry: a black vertical layout holding a label and,
 * depending on the mode, a date picker, a time picker or both. The year, month, day, hour and
 * minute fields start from the calendar's current time. Each picker change copies its values into
 * those fields, rewrites the label and rebuilds date through the shared calendar. getDate returns
 * null until a picker changes or setDate is called, because init never sets date.
 */
package javax.microedition.lcdui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.briviro.core.ApplicationManager;

public class DateField extends Item {

	public static final int DATE = 1;
	public static final int TIME = 2;
	public static final int DATE_TIME = 3;

	private int mode;
	private Date date;
	/**
	 * Month is zero-based, as Calendar and DatePicker use it, so the label adds one to it.
	 */
	private int year, month, day;
	private int hour, minute;
	private String label;

	private LinearLayout container;
	private TextView labelView;
	private DatePicker datePicker;
	private TimePicker timePicker;
	/**
	 * Holds the time zone for both init and updateDate, so the three-argument constructor must set
	 * it before init runs.
	 */
	private Calendar calendar;

	public DateField(String label, int mode) {
		super(label);
		init(label, mode);
	}

	public DateField(String label, int mode, TimeZone timeZone) {
		super(label);
		// init keeps the zone of this calendar; a null zone is the device's.
		calendar = Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone);
		init(label, mode);
	}

	public Date getDate() {
		return date;
	}

	@Override
	public View getView() {
		return getContainer();
	}

	public LinearLayout getContainer() {
		return container;
	}

	public int getMode() {
		return mode;
	}

	public void init(String label, int mode) {
		this.label = label;
		this.mode = mode;
		Activity context = ApplicationManager.getActivity();
		// Reuses the zone of a calendar that is already set, otherwise the device default, and
		// takes a fresh current time from it on each init.
		calendar = Calendar.getInstance(calendar == null ? TimeZone.getDefault() : calendar.getTimeZone());
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DATE);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		container = new LinearLayout(context);
		container.setBackgroundColor(Color.BLACK);
		container.setOrientation(LinearLayout.VERTICAL);
		labelView = new TextView(context);
		labelView.setText(label);
		container
				.addView(labelView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		datePicker = new DatePicker(context);
		timePicker = new TimePicker(context);
		timePicker.setOnTimeChangedListener(timeChangedListener);
		// Only the date picker is given the starting values here; hour and minute are not passed
		// to the time picker.
		datePicker.init(year, month, day, dateChangedListener);
		// A mode other than 1, 2 or 3 adds no picker, which leaves only the label.
		switch (mode) {
		case DATE:
			container.addView(datePicker, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			break;
		case TIME:
			container.addView(timePicker, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			break;
		case DATE_TIME:
			container.addView(datePicker, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			container.addView(timePicker, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			break;
		}
	}

	DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {

		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			DateField.this.year = year;
			DateField.this.month = monthOfYear;
			DateField.this.day = dayOfMonth;
			// The text is the label followed by the date, so month 0 and day 5 in year y show as
			// label + y + "/1/5".
			labelView.setText(label + year + "/" + (month + 1) + "/" + day);
			updateDate();
		}
	};

	TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			DateField.this.hour = hourOfDay;
			DateField.this.minute = minute;
			// Minutes are not zero-padded, so hour 9 and minute 5 show as "9:5".
			labelView.setText(label + hour + ":" + minute);
			updateDate();
		}
	};

	private void updateDate() {
		// This set call does not touch seconds or milliseconds, so date keeps the ones the
		// calendar had when it was created.
		calendar.set(year, month, day, hour, minute);
		date = calendar.getTime();
	}

	/**
	 * Only stores the value for getDate. The pickers keep what they show until the next edit,
	 * which sets the date from them.
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Only stores the mode; the pickers that init added stay as they are.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
}
