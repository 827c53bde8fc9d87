/*
 * Draws a vertical wheel of numbers from a NumericWheelAdapter, with the scroll offset
 * totalScrollY in pixels and each row itemHeight tall. A drag moves the offset directly. On
 * release, either an OverScroller fling (STATE_FLING) or a short snap to the nearest row
 * (STATE_SETTLING) runs, advanced frame by frame in computeScroll. A finished fling starts a snap,
 * and a finished snap calls onSettled, which turns the offset into currentItem and informs the
 * listener. In loop mode row positions wrap around the item count; otherwise the offset is clamped
 * between the first and last item.
 */
package com.nortania.nobali.view.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.nortania.nobali.view.pickerview.adapter.NumericWheelAdapter;
import com.nortania.nobali.view.pickerview.listener.OnItemSelectedListener;

/**
 * 竖直滚轮: 中间一行是选中项, 上下拖动或快速滑动, 松手后停在最近的一项, 再回调 OnItemSelectedListener
 */
public class WheelView extends View {

    /*可见的行数, 奇数, 中间一行为选中项*/
    private static final int VISIBLE_ITEMS = 7;

    /**
     * computeScroll does work only outside STATE_IDLE; a fling always ends in a settle, and only a
     * settle ends in onSettled.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_FLING = 1;
    private static final int STATE_SETTLING = 2;

    private NumericWheelAdapter adapter;
    private OnItemSelectedListener onItemSelectedListener;
    /*是否循环滚动*/
    private boolean isLoop = true;
    /**
     * The selected index as of the last settle or setCurrentItem; it is not updated during a drag.
     */
    private int currentItem;
    private int itemHeight;
    /*中间一行对应的位置 = totalScrollY / itemHeight*/
    private int totalScrollY;
    private int state = STATE_IDLE;
    /**
     * The Y of the previous touch event, so each ACTION_MOVE adds only the movement since the one
     * before.
     */
    private float lastY;

    private Paint paintOuterText;
    private Paint paintCenterText;
    private Paint paintIndicator;
    private OverScroller scroller;
    private VelocityTracker velocityTracker;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // 用在深色背景的页面上, 文字为白色
        paintOuterText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOuterText.setColor(Color.parseColor("#80FFFFFF"));
        paintOuterText.setTextAlign(Paint.Align.CENTER);
        paintCenterText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintCenterText.setColor(Color.WHITE);
        paintCenterText.setTextAlign(Paint.Align.CENTER);
        paintIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintIndicator.setColor(Color.parseColor("#4DFFFFFF"));
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // Besides the text size, this also gives itemHeight a nonzero value, which onDraw and
        // onSettled divide by.
        setTextSize(18);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        isLoop = cyclic;
    }

    /**
     * @param size 文字大小(dp)
     */
    public void setTextSize(float size) {
        if (size > 0) {
            float textSize = getResources().getDisplayMetrics().density * size;
            paintOuterText.setTextSize(textSize);
            paintCenterText.setTextSize(textSize);
            // Example: at density 3 and size 18 the text is 54 px, and each row is (int) 118.8 =
            // 118 px.
            itemHeight = (int) (textSize * 2.2f);
            // Keeps the current item centred when the row height changes.
            totalScrollY = currentItem * itemHeight;
            requestLayout();
            invalidate();
        }
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
        // Stops any fling or settle so a running animation cannot overwrite the new offset; the
        // listener is not called.
        scroller.forceFinished(true);
        state = STATE_IDLE;
        totalScrollY = currentItem * itemHeight;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted height is seven rows, e.g. 7 × 118 = 826 px, which resolveSize cuts down when
        // the parent allows less.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        if (count <= 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        // 选中框的上下两条线
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paintIndicator);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paintIndicator);

        // Rounding picks the row nearest the centre: an offset of 177 with 118-px rows is 1.5,
        // which rounds to row 2.
        int centerPos = Math.round((float) totalScrollY / itemHeight);
        // Rows drawn on each side of the centre, one more than half the rows that fit, so partly
        // visible edge rows are drawn too: 826/118 = 7, /2 = 3, +1 = 4.
        int half = getHeight() / itemHeight / 2 + 1;
        for (int pos = centerPos - half; pos <= centerPos + half; pos++) {
            int index = pos;
            if (isLoop) {
                // The double modulo keeps the index non-negative under Java's signed %: pos -1
                // with 12 items gives (-1 + 12) % 12 = 11.
                index = (pos % count + count) % count;
            } else if (pos < 0 || pos >= count) {
                continue;
            }
            // Row pos sits pos*itemHeight below row 0 and is moved up by the scroll offset,
            // measured from the view's centre line.
            float itemCenterY = centerY + pos * itemHeight - totalScrollY;
            // Only the row within half a row of the centre gets the opaque centre paint.
            Paint paint = Math.abs(itemCenterY - centerY) < itemHeight / 2f ? paintCenterText : paintOuterText;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Subtracting the mean of ascent and descent centres the glyphs on itemCenterY instead
            // of placing the baseline there.
            canvas.drawText(String.valueOf(adapter.getItem(index)), getWidth() / 2f, itemCenterY - (fm.ascent + fm.descent) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getItemsCount();
        if (count <= 0) {
            // With no items, touches are not consumed and pass to the views below.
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
                // 竖直拖动时不让外层(ViewPager等)拦截
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up (smaller Y) raises the offset, which brings later items to
                // the centre.
                totalScrollY += (int) (lastY - event.getY());
                lastY = event.getY();
                if (!isLoop) {
                    // Without looping, the centre stays between item 0 and the last item; for
                    // example, 12 items of 118 px allow 0..1298.
                    totalScrollY = Math.max(0, Math.min((count - 1) * itemHeight, totalScrollY));
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second, capped at the system's maximum fling speed.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityY = velocityTracker.getYVelocity();
                // The tracker is returned on every up or cancel and obtained again on the next
                // touch event.
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocityY) > minFlingVelocity) {
                    // Half of the int limits gives the looping fling an effectively unbounded
                    // range.
                    int minY = isLoop ? Integer.MIN_VALUE / 2 : 0;
                    int maxY = isLoop ? Integer.MAX_VALUE / 2 : (count - 1) * itemHeight;
                    state = STATE_FLING;
                    // The velocity is negated so that a downward finger speed (positive Y) lowers
                    // the offset, the same direction as in ACTION_MOVE.
                    scroller.fling(0, totalScrollY, 0, (int) -velocityY, 0, 0, minY, maxY);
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
        // The framework calls this on each draw; the scroller is advanced only after this view has
        // started it.
        if (state == STATE_IDLE) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            totalScrollY = scroller.getCurrY();
            invalidate();
        }
        // A stopped fling hands over to a settle, and a stopped settle ends in onSettled, so the
        // listener hears only about the final row.
        if (scroller.isFinished()) {
            if (state == STATE_FLING) {
                scrollToNearestItem();
            } else {
                state = STATE_IDLE;
                onSettled();
            }
        }
    }

    /**
     * 滚到离中间最近的一项
     */
    private void scrollToNearestItem() {
        // Example with 118-px rows: offset 300 is 2.54 rows, which rounds to 3, giving a target of
        // 354 and a 54-px snap over 200 ms.
        int target = Math.round((float) totalScrollY / itemHeight) * itemHeight;
        state = STATE_SETTLING;
        scroller.startScroll(0, totalScrollY, 0, target - totalScrollY, 200);
        invalidate();
    }

    private void onSettled() {
        int count = getItemsCount();
        int pos = Math.round((float) totalScrollY / itemHeight);
        // In loop mode the offset can be many turns away from 0, so the position is wrapped into
        // range and the offset is reset to it. Example: pos 14 with 12 items gives item 2 and an
        // offset of 236.
        currentItem = isLoop ? (pos % count + count) % count : Math.max(0, Math.min(count - 1, pos));
        totalScrollY = currentItem * itemHeight;
        invalidate();
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(currentItem);
        }
    }
}
