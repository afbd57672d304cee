/*
 * Extends TextView with a font chosen by name, either from the fontName XML attribute during
 * construction or later through setFontName. The typeface is looked up through
 * LorvaBexTypefaceHelper and applied together with anti-alias and subpixel paint flags.
 */
package ru.lorvabex.citybus.lib.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.helpers.LorvaBexTypefaceHelper;

/**
 * TextView whose font comes from the fontName attribute or from setFontName, loaded through
 * LorvaBexTypefaceHelper.
 */
public class LorvaBexBaseTextView extends TextView {

    public LorvaBexBaseTextView(Context context) {
        this(context, null);
    }

    public LorvaBexBaseTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.lorvabexTextViewStyle);
    }

    public LorvaBexBaseTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, R.attr.lorvabexTextViewStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LorvaBexBaseTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Runs after the superclass constructor, so setTypeface already works. With null attrs, as
     * from the one-argument constructor, no font is read. Any exception while applying the font is
     * only printed, and the TypedArray is recycled in every case.
     */
    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {

        if (attrs != null) {
            TypedArray ta =
                context.obtainStyledAttributes(attrs, R.styleable.LorvaBexTextView,
                    defStyle, defStyleRes);
            try {
                setFontName(ta.getString(R.styleable.LorvaBexTextView_fontName));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ta.recycle();
            }
        }
    }

    private String mFontName;

    public String getFontName() {
        return mFontName;
    }

    public void setFontName(String fontName) {

        // The name is stored even when no typeface is applied, so getFontName reports the
        // requested name rather than the active font. A null name leaves the current typeface
        // unchanged.
        mFontName = fontName;

        // On KitKat and later, names ending in .ttf are skipped and the view keeps its current
        // typeface; on older versions every non-null name goes to the helper.
        if (mFontName != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !mFontName.endsWith(".ttf"))) {
            Typeface typeface = LorvaBexTypefaceHelper.get(getContext(), mFontName);
            // A null result from the helper leaves the previous typeface and paint flags in place.
            if (typeface != null) {
                setTypeface(typeface);
                setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            }
        }
    }
}
