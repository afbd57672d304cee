/*
 * Inflates view_schedule_hour into this FrameLayout and exposes its hour and minutes text views
 * through two setters that replace their text. Every constructor runs initializeViews, so both
 * text views are looked up before any setter can be called.
 */
package ru.lorvabex.citybus.lib.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.lorvabex.citybus.lib.R;

public class LorvaBexScheduleHourView extends FrameLayout {

    private TextView mTextViewHour;
    private TextView mTextViewMinutes;

    public LorvaBexScheduleHourView(Context context) {
        super(context);
        initializeViews(context);
    }

    public LorvaBexScheduleHourView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LorvaBexScheduleHourView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LorvaBexScheduleHourView(Context context, AttributeSet attrs,
                                int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's views as children, which is why
        // findViewById on this view finds them.
        inflater.inflate(R.layout.view_schedule_hour, this);

        mTextViewHour = (TextView)findViewById(R.id.textViewHour);
        mTextViewMinutes = (TextView)findViewById(R.id.textViewMinutes);
    }

    /**
     * The text is set exactly as given; neither setter formats or checks the hour or minutes.
     */
    public void setHour(String hour) {
        mTextViewHour.setText(hour);
    }

    public void setMinutes(String minutes) {
        mTextViewMinutes.setText(minutes);
    }
}
