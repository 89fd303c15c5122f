package com.belronor.customfonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.wlex.android.weather.R;

/** A TextView whose customFont attribute names a font file in assets/fonts ("<name>.ttf"). */
public class CustomFontTextView extends AppCompatTextView {
    public CustomFontTextView(Context context) {
        this(context, null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        // Passing textViewStyle keeps the theme's default TextView style, as the platform
        // constructor does.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With defStyleAttr a theme style can supply customFont too.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView, defStyleAttr, 0);
        String font = a.getString(R.styleable.CustomFontTextView_customFont);
        // Recycled once the string is read; the array must not be used after this.
        a.recycle();
        if (font != null) {
            // A name with no matching asset makes createFromAsset throw during inflation; each
            // view makes its own Typeface.
            setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + font + ".ttf"));
        }
    }
}
