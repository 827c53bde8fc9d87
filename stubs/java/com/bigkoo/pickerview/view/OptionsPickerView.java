// Stand-in for com.bigkoo.pickerview.view.OptionsPickerView of Android-PickerView
// (com.contrarywind:Android-PickerView), which no registry here serves. Written from the app's
// calls only: an option picker of one to three linked levels. show() puts it, over a dimmed
// background, at the bottom of the builder's decor view (or of the activity's content); "确定"
// reports the chosen positions to the OnOptionsSelectListener, "取消" just closes it.
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.List;

/**
 * Choosing on the first wheel reloads the second from options2Items and resets it to index 0. That
 * in turn reloads the third from options3Items, using the first wheel's index. An index past the
 * end of either list gives an empty wheel rather than an exception.
 */
public class OptionsPickerView<T> {

    private final OptionsPickerBuilder builder;
    private final ViewGroup decorView;
    private final FrameLayout rootView;
    private final WheelView wheel1;
    private final WheelView wheel2;
    private final WheelView wheel3;

    private List<List<T>> options2Items;
    private List<List<List<T>>> options3Items;

    public OptionsPickerView(OptionsPickerBuilder builder) {
        this.builder = builder;
        Context context = builder.context;
        decorView = builder.decorView != null ? builder.decorView
                : (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);

        rootView = new FrameLayout(context);
        rootView.setBackgroundColor(Color.parseColor("#60000000"));
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OptionsPickerView.this.builder.outSideCancelable) {
                    dismiss();
                }
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setClickable(true);
        rootView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        LinearLayout topBar = new LinearLayout(context);
        topBar.setBackgroundColor(Color.parseColor("#F5F5F5"));
        TextView cancel = createButton(context, "取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView submit = createButton(context, "确定");
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OptionsPickerView.this.builder.optionsSelectListener != null) {
                    OptionsPickerView.this.builder.optionsSelectListener.onOptionsSelect(
                            wheel1.getCurrentItem(), wheel2.getCurrentItem(), wheel3.getCurrentItem(), null);
                }
                dismiss();
            }
        });
        topBar.addView(cancel);
        topBar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        topBar.addView(submit);
        content.addView(topBar);

        LinearLayout wheels = new LinearLayout(context);
        wheel1 = createWheel(context, wheels);
        wheel2 = createWheel(context, wheels);
        wheel3 = createWheel(context, wheels);
        content.addView(wheels);

        wheel1.setOnItemSelectedListener(new WheelView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                onOption1Selected(index);
            }
        });
        wheel2.setOnItemSelectedListener(new WheelView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                onOption2Selected(index);
            }
        });
    }

    private TextView createButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(Color.parseColor("#057DFF"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.subCalSize);
        int padding = (int) (context.getResources().getDisplayMetrics().density * 12);
        button.setPadding(padding * 2, padding, padding * 2, padding);
        return button;
    }

    private WheelView createWheel(Context context, LinearLayout parent) {
        WheelView wheel = new WheelView(context);
        wheel.setTextSize(builder.contentTextSize);
        wheel.setDividerColor(builder.dividerColor);
        wheel.setTextColorCenter(builder.textColorCenter);
        parent.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    /**
     * 只有一级
     */
    public void setPicker(List<T> optionsItems) {
        setPicker(optionsItems, null, null);
    }

    /**
     * 三级联动: options2Items.get(i) 是第一级第 i 项下的第二级, options3Items.get(i).get(j) 是其下的第三级
     */
    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        this.options2Items = options2Items;
        this.options3Items = options3Items;
        wheel2.setVisibility(options2Items == null ? View.GONE : View.VISIBLE);
        wheel3.setVisibility(options3Items == null ? View.GONE : View.VISIBLE);
        wheel1.setItems(options1Items);
        onOption1Selected(0);
    }

    private void onOption1Selected(int index) {
        wheel2.setItems(options2Items != null && index < options2Items.size() ? options2Items.get(index) : null);
        onOption2Selected(0);
    }

    private void onOption2Selected(int index) {
        int index1 = wheel1.getCurrentItem();
        List<List<T>> items3 = options3Items != null && index1 < options3Items.size() ? options3Items.get(index1) : null;
        wheel3.setItems(items3 != null && index < items3.size() ? items3.get(index) : null);
    }

    /**
     * Adds the overlay at once, with no entry animation, unlike the library, whose show animates
     * the panel in from the bottom. A second call while it is shown does nothing.
     */
    public void show() {
        if (rootView.getParent() == null) {
            decorView.addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Private here, so only the cancel and confirm buttons, or an outside tap when
     * outSideCancelable is set, close the picker. In the library dismiss is public and animates
     * the panel out.
     */
    private void dismiss() {
        decorView.removeView(rootView);
    }
}
