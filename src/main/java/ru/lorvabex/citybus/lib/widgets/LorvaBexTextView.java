/*
 * Declares the three standard view constructors and passes each unchanged to LorvaBexBaseTextView,
 * so layouts can inflate this class with or without attributes and a default style; it adds no
 * behaviour of its own.
 */
package ru.lorvabex.citybus.lib.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * TextView со шрифтом из атрибута fontName; вся работа в {@link LorvaBexBaseTextView}, чьи
 * атрибуты (R.styleable.LorvaBexTextView, R.attr.lorvabexTextViewStyle) названы по этому классу.
 */
public class LorvaBexTextView extends LorvaBexBaseTextView {

    public LorvaBexTextView(Context context) {
        super(context);
    }

    public LorvaBexTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LorvaBexTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
