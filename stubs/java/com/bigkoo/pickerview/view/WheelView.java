// Part of the stand-in for Android-PickerView (com.contrarywind:Android-PickerView), which no
// registry here serves: the vertical wheel that OptionsPickerView draws each level with, in place of
// the library's com.contrarywind.view.WheelView. The middle row is the selected item; it is dragged
// or flung and stops on the nearest item.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.contrarywind.interfaces.IPickerViewData;

import java.util.List;

/**
 * Tracks the scroll as a pixel offset, totalScrollY, and draws the row at round(totalScrollY /
 * itemHeight) as the centre. A drag is clamped to 0..(count - 1) * itemHeight. On release, a fast
 * enough swipe flings within the same range, and any other release snaps to the nearest row over
 * 200 ms. Only after that snap does onSettled fix currentItem and call the listener. setItems and
 * setCurrentItem jump straight to a row without calling it. Rows always stop at the first and last
 * item and never wrap, and seven rows are always shown.
 */
class WheelView extends View {

    interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    /*可见的行数, 中间一行为选中项*/
    private static final int VISIBLE_ITEMS = 7;

    private static final int STATE_IDLE = 0;
    private static final int STATE_FLING = 1;
    private static final int STATE_SETTLING = 2;

    private List<?> items;
    private OnItemSelectedListener onItemSelectedListener;
    private int currentItem;
    private int itemHeight;
    /*中间一行对应的位置 = totalScrollY / itemHeight*/
    private int totalScrollY;
    private int state = STATE_IDLE;
    private float lastY;

    private final Paint paintOuterText;
    private final Paint paintCenterText;
    private final Paint paintIndicator;
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    WheelView(Context context) {
        super(context);
        paintOuterText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOuterText.setColor(Color.parseColor("#A8A8A8"));
        paintOuterText.setTextAlign(Paint.Align.CENTER);
        paintCenterText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintCenterText.setTextAlign(Paint.Align.CENTER);
        paintIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    void setItems(List<?> items) {
        this.items = items;
        setCurrentItem(0);
    }

    /**
     * @param size 文字大小(sp)
     */
    void setTextSize(float size) {
        float textSize = getResources().getDisplayMetrics().scaledDensity * size;
        paintOuterText.setTextSize(textSize);
        paintCenterText.setTextSize(textSize);
        itemHeight = (int) (textSize * 2.2f);
        totalScrollY = currentItem * itemHeight;
        requestLayout();
    }

    void setDividerColor(int color) {
        paintIndicator.setColor(color);
    }

    void setTextColorCenter(int color) {
        paintCenterText.setColor(color);
    }

    void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
        scroller.forceFinished(true);
        state = STATE_IDLE;
        totalScrollY = currentItem * itemHeight;
        invalidate();
    }

    int getCurrentItem() {
        return currentItem;
    }

    void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    private int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    private static String getText(Object item) {
        return item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paintIndicator);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paintIndicator);
        int count = getItemsCount();
        int centerPos = Math.round((float) totalScrollY / itemHeight);
        int half = getHeight() / itemHeight / 2 + 1;
        for (int pos = Math.max(0, centerPos - half); pos <= centerPos + half && pos < count; pos++) {
            float itemCenterY = centerY + pos * itemHeight - totalScrollY;
            Paint paint = Math.abs(itemCenterY - centerY) < itemHeight / 2f ? paintCenterText : paintOuterText;
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText(getText(items.get(pos)), getWidth() / 2f, itemCenterY - (fm.ascent + fm.descent) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getItemsCount();
        if (count <= 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                state = STATE_IDLE;
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                totalScrollY += (int) (lastY - event.getY());
                lastY = event.getY();
                totalScrollY = Math.max(0, Math.min((count - 1) * itemHeight, totalScrollY));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityY = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocityY) > minFlingVelocity) {
                    state = STATE_FLING;
                    scroller.fling(0, totalScrollY, 0, (int) -velocityY, 0, 0, 0, (count - 1) * itemHeight);
                    invalidate();
                } else {
                    scrollToNearestItem();
                }
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (state == STATE_IDLE) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            totalScrollY = scroller.getCurrY();
            invalidate();
        }
        if (scroller.isFinished()) {
            if (state == STATE_FLING) {
                scrollToNearestItem();
            } else {
                state = STATE_IDLE;
                onSettled();
            }
        }
    }

    private void scrollToNearestItem() {
        int target = Math.round((float) totalScrollY / itemHeight) * itemHeight;
        state = STATE_SETTLING;
        scroller.startScroll(0, totalScrollY, 0, target - totalScrollY, 200);
        invalidate();
    }

    private void onSettled() {
        int count = getItemsCount();
        currentItem = Math.max(0, Math.min(count - 1, Math.round((float) totalScrollY / itemHeight)));
        totalScrollY = currentItem * itemHeight;
        invalidate();
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(currentItem);
        }
    }
}
