/*
 * Fills a guide page with the picture and text for one step, choosing among three fixed setups by
 * index. setViewContent looks up its children by id, so the view must already contain the inflated
 * guide layout. The hasContent flag makes the first call win and every later call a no-op.
 */
package com.nortania.nobali.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortania.nobali.R;

public class GuideToUseLayout extends RelativeLayout {

    private boolean hasContent;

    public GuideToUseLayout(Context context) {
        super(context);
    }

    public GuideToUseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideToUseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setViewContent(int index) {
        if (!hasContent) {

            TextView contentText = findViewById(R.id.guide_content_text);
            ImageView imgA = findViewById(R.id.guide_img_a);
            LinearLayout imgParent = findViewById(R.id.guide_img_parent);
            ImageView imgB = findViewById(R.id.guide_img_b);
            ImageView imgC = findViewById(R.id.guide_img_c);
            ImageView imgD = findViewById(R.id.guide_img_d);

            String content = "";
            // Index 0 shows image A, 1 shows the row holding images B and C, and 2 shows image D.
            // Any other index shows no image and sets empty text, yet still marks the view as
            // filled.
            switch (index) {
                case 0:
                    imgA.setVisibility(View.VISIBLE);
                    imgA.setImageResource(R.drawable.guide_img_a);
                    content = getContext().getString(R.string.guide_string_a);
                    break;
                case 1:
                    imgParent.setVisibility(View.VISIBLE);
                    imgB.setImageResource(R.drawable.guide_img_b);
                    imgC.setImageResource(R.drawable.guide_img_c);
                    content = getContext().getString(R.string.guide_string_b);
                    break;
                case 2:
                    imgD.setVisibility(View.VISIBLE);
                    imgD.setImageResource(R.drawable.guide_img_d);
                    content = getContext().getString(R.string.guide_string_c);
                    break;
            }
            contentText.setText(content);
            // Set after filling, so a second call with a different index, such as 2 after 0,
            // leaves the index 0 picture and text in place.
            hasContent = true;
        }
    }
}
