/*
 * Inflates a bar with a mode button and a date button for switching between MODE_GPS and MODE_PLAN
 * and for picking a date. A click toggles the mode or opens a date picker. Each change first
 * updates the view through setMode or setDate and then reports the new value to the delegate. The
 * delegate is held through a WeakReference, so callbacks stop once nothing else holds it strongly.
 * The date button is visible only in plan mode, and mDate holds a date from construction on.
 */
package ru.lorvabex.citybus.lib.widgets;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.lorvabex.citybus.lib.R;

public class LorvaBexScheduleBarView extends FrameLayout {

    public interface ScheduleBarDelegate {
        void modeChanged(LorvaBexScheduleBarView scheduleBar, int mode);
        void dateChanged(LorvaBexScheduleBarView scheduleBar, Date date);
    }

    public static final int MODE_GPS = 0;
    public static final int MODE_PLAN = 1;

    private WeakReference<ScheduleBarDelegate> mDelegate;
    private TextView mTextDate;
    private TextView mTextMode;
    private DateFormat mDateFormat;
    private int mMode;
    private DatePickerDialog mDatePicker;
    private Date mDate;

    /**
     * Any mode other than MODE_GPS switches to MODE_GPS, not just MODE_PLAN. The delegate is told
     * after setMode, so it sees the updated labels and mMode.
     */
    private View.OnClickListener actionChangeMode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mMode == MODE_GPS)
                setMode(MODE_PLAN);
            else
                setMode(MODE_GPS);

            ScheduleBarDelegate delegate = mDelegate.get();
            if (delegate != null)
                delegate.modeChanged(LorvaBexScheduleBarView.this, mMode);
        }
    };

    private View.OnClickListener actionPickDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // mDate is never null here because setDate substitutes the current date, so the
            // Calendar always has a year, month and day for the dialog.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mDate);

            // The dialog is created once and reused. updateDate on every click resets it to mDate,
            // because a later setDate call or an earlier pick may have changed the date since the
            // dialog was built.
            if (mDatePicker == null) {
                mDatePicker = new DatePickerDialog(getContext(),
                    actionDateChanged,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            }

            mDatePicker.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
            mDatePicker.show();

        }
    };

    private DatePickerDialog.OnDateSetListener actionDateChanged = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Calendar.getInstance starts at the current moment and set replaces only year, month
            // and day, so the new date keeps the current time of day. DatePicker months are
            // zero-based, as Calendar expects.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth);
            setDate(calendar.getTime());
            ScheduleBarDelegate delegate = mDelegate.get();
            if (delegate != null)
                delegate.dateChanged(LorvaBexScheduleBarView.this, mDate);
        }
    };

    public LorvaBexScheduleBarView(Context context) {
        this(context, null);
    }

    public LorvaBexScheduleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LorvaBexScheduleBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LorvaBexScheduleBarView(Context context, AttributeSet attrs,
                                int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_schedule_bar, this);

        // An empty reference rather than null lets the click handlers call get() before any
        // delegate is set.
        mDelegate = new WeakReference<ScheduleBarDelegate>(null);

        // Uses the medium date style for the default locale.
        mDateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);

        mTextDate = (TextView)view.findViewById(R.id.buttonPickDate);
        mTextMode = (TextView)view.findViewById(R.id.buttonChangeMode);

        mTextDate.setOnClickListener(actionPickDate);
        mTextMode.setOnClickListener(actionChangeMode);

        // Starts in GPS mode, with the date button hidden and today's date.
        setMode(MODE_GPS);
        setDate(null);
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {

        mMode = mode;

        // In the layout editor only mMode is stored, and the labels keep their inflated text.
        if (!isInEditMode()) {
            if (mMode == MODE_GPS) {
                mTextMode.setText(R.string.text_gps);
                mTextDate.setVisibility(GONE);
            } else {
                mTextMode.setText(R.string.text_plan);
                mTextDate.setVisibility(VISIBLE);
            }
        }
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {

        mDate = date;

        // A null date means now, which keeps mDate non-null for the date picker and the label.
        if (date == null)
            mDate = new Date();

        if (!isInEditMode())
            mTextDate.setText(mDateFormat.format(mDate));
    }

    /**
     * Replaces the previous delegate; passing null stops callbacks.
     */
    public void setDelegate(ScheduleBarDelegate delegate) {
        mDelegate = new WeakReference<ScheduleBarDelegate>(delegate);
    }

    public ScheduleBarDelegate getDelegate() {
        return mDelegate.get();
    }
}
