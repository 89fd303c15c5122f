package com.belronor.android.framework.map.pills;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.wlex.android.weather.R;

/**
 * Capsule-shaped pill with text, an optional right-hand edit or dropdown icon, and a progress area
 * that replaces the button while loading.
 */
public class CustomPillView extends LinearLayout {
    public LinearLayoutCompat buttonLayout;
    public ImageView iconDropdown;
    public ImageView iconEdit;
    public LinearLayoutCompat progressLayout;
    public LinearLayoutCompat rightLayout;
    private View separator;
    private TextView textView;

    public CustomPillView(Context context) {
        super(context);
        init(context);
    }


    /**
     * Inflates into this view itself, so the child lookups below must follow the inflate call.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.pill_view, this, true);
        textView = findViewById(R.id.text_view);
        separator = findViewById(R.id.separator);
        iconEdit = findViewById(R.id.icon_edit);
        iconDropdown = findViewById(R.id.icon_dropdown);
        rightLayout = findViewById(R.id.right_layout);
        buttonLayout = findViewById(R.id.buttonLayout);
        progressLayout = findViewById(R.id.progressLayout);
        setBackgroundResource(R.drawable.capsule_normal);
    }

    public void setCapsuleText(String name) {
        textView.setText(name);
    }

    /**
     * Exactly one of the button and progress layouts is visible after any call.
     */
    public void showProgressAndHideButton(boolean progress) {
        if (progress) {
            buttonLayout.setVisibility(GONE);
            progressLayout.setVisibility(VISIBLE);
        } else {
            buttonLayout.setVisibility(VISIBLE);
            progressLayout.setVisibility(GONE);
        }
    }

    /**
     * "custom" shows the edit icon and "special" shows the dropdown, both with 10dp end padding;
     * any other type hides the right side and pads the end 20dp to keep the text centered. A null
     * type throws.
     */
    public void setRightLayoutVisibility(String type) {
        if (type.equals("custom")) {
            rightLayout.setVisibility(VISIBLE);
            iconDropdown.setVisibility(GONE);
            iconEdit.setVisibility(VISIBLE);
            textView.setPadding(dpToPx(textView.getContext(), 20), dpToPx(textView.getContext(), 7), dpToPx(textView.getContext(), 10), dpToPx(textView.getContext(), 7));
        } else if (type.equals("special")) {
            rightLayout.setVisibility(VISIBLE);
            iconDropdown.setVisibility(VISIBLE);
            iconEdit.setVisibility(GONE);
            textView.setPadding(dpToPx(textView.getContext(), 20), dpToPx(textView.getContext(), 7), dpToPx(textView.getContext(), 10), dpToPx(textView.getContext(), 7));
        } else {
            rightLayout.setVisibility(GONE);
            textView.setPadding(dpToPx(textView.getContext(), 20), dpToPx(textView.getContext(), 7), dpToPx(textView.getContext(), 20), dpToPx(textView.getContext(), 7));
        }
    }

    /**
     * Truncates toward zero: 7dp at density 2.625 gives 18.375, so 18 px.
     */
    private int dpToPx(Context context, int i) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (i * density);
    }

    /**
     * Only the separator reacts to the id; the icon resource itself is not applied.
     */
    public void setIcon(int iconResId) {
        if (iconResId != 0) {
            separator.setBackgroundColor(Color.BLACK);
            separator.setVisibility(VISIBLE);
        } else {
            separator.setVisibility(GONE);
        }
    }

    /**
     * Selected colours override the enabled state; when unselected, the disabled look applies only
     * if the view was disabled first.
     */
    public void setSelectedState(boolean isSelected) {
        if (isSelected) {
            setBackgroundResource(R.drawable.capsule_selected);
            textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.map_carousel_button_selected_text_color));
            iconEdit.setImageResource(R.drawable.map_carousel_button_edit_dark);
            iconDropdown.setImageResource(R.drawable.chevron_down_black);
            separator.setBackgroundColor(ContextCompat.getColor(separator.getContext(), R.color.map_carousel_button_selected_border_color));
        } else {
            if (isEnabled() == true) {
                setBackgroundResource(R.drawable.capsule_normal);
                textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.map_carousel_button_normal_text_color));
            } else {
                setBackgroundResource(R.drawable.capsule_disabled);
                textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.capsule_disable_text_color));

            }
            iconEdit.setImageResource(R.drawable.map_carousel_button_edit_white);
            iconDropdown.setImageResource(R.drawable.chevron_down);
            separator.setBackgroundColor(ContextCompat.getColor(separator.getContext(), R.color.map_carousel_button_normal_border_color));

        }
    }
}
