/*
 * Shows one survey question with five toggleable answer views and next/back controls, and reports
 * the user's choice through the shared watcher. onFinishInflate binds the views, sends every click
 * to onClick, and resets the selection map so each answer index from 0 to 4 starts unselected.
 * Tapping an answer flips its entry and restyles that view. Next joins the selected indices into a
 * comma-separated string and broadcasts it as a forward event, or shows a toast when nothing is
 * selected; back broadcasts with an empty payload. setProblem relies on the views bound in
 * onFinishInflate, so it must be called after inflation.
 */
package com.nortania.nobali.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.control.IssueKey;
import com.nortania.nobali.control.WatchedImp;
import com.nortania.nobali.utils.PromptUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Problems4Layout extends LinearLayout implements View.OnClickListener{
    /**
     * answer1 to answer5 correspond to indices 0 to 4 in both state and ansList.
     */
    private TextView mProblemName, answer1, answer2, answer3, answer4, answer5;
    /**
     * Selection per answer index from 0 to 4, where true means selected; initButtonState seeds all
     * five keys.
     */
    private HashMap<Integer, Boolean> state;
    /**
     * Answer views in index order, so ansList.get(i) is the view whose selection is stored under
     * state key i.
     */
    private List<TextView> ansList;

    public Problems4Layout(Context context) {
        super(context);
    }

    public Problems4Layout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Problems4Layout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mProblemName = findViewById(R.id.problem_name);
        answer1 = findViewById(R.id.answer_1);
        answer2 = findViewById(R.id.answer_2);
        answer3 = findViewById(R.id.answer_3);
        answer4 = findViewById(R.id.answer_4);
        answer5 = findViewById(R.id.answer_5);

        answer1.setOnClickListener(this);
        answer2.setOnClickListener(this);
        answer3.setOnClickListener(this);
        answer4.setOnClickListener(this);
        answer5.setOnClickListener(this);

        // The argument order fixes each view's index in ansList, and it must match the indices
        // that onClick passes to changeButtonState.
        initViews(answer1,answer2,answer3,answer4,answer5);

        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        // Seeds every index as unselected, because changeButtonState unboxes the stored value and
        // needs each key present.
        initButtonState();
    }

    private void initViews(TextView... views){
        if(ansList == null){
            ansList = new ArrayList<>();
        }
        ansList.clear();
        for(int i=0; i<views.length; i++){
            ansList.add(views[i]);
        }
    }

    private void initButtonState(){
        if(state == null){
            state = new HashMap<>();
        }
        state.clear();
        state.put(0, false);
        state.put(1, false);
        state.put(2, false);
        state.put(3, false);
        state.put(4, false);
    }

    public void setProblem(String problemName,String[] answers,int nextType){
        mProblemName.setText(problemName);
        // A null array or one with fewer than five entries leaves every answer's current text, and
        // entries past the fifth are ignored.
        if(answers!=null&&answers.length>=5){
            answer1.setText(answers[0]);
            answer2.setText(answers[1]);
            answer3.setText(answers[2]);
            answer4.setText(answers[3]);
            answer5.setText(answers[4]);
        }
        // Only nextType 1 relabels the next button; any other value keeps the label from the
        // layout.
        if(nextType == 1){
            ((TextView) findViewById(R.id.next)).setText("继续");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.answer_1:
                changeButtonState(0);
                break;
            case R.id.answer_2:
                changeButtonState(1);
                break;
            case R.id.answer_3:
                changeButtonState(2);
                break;
            case R.id.answer_4:
                changeButtonState(3);
                break;
            case R.id.answer_5:
                changeButtonState(4);
                break;
            case R.id.next:
                String answer = getFormatAnswerString();
                // An empty string means no index is selected, so the forward event is not sent.
                if(TextUtils.isEmpty(answer)){
                    PromptUtils.showToast("请至少选择一项后，继续下一题");
                    return;
                }
                WatchedImp.getInstance().notifyWatchers(IssueKey.PROBLEM_SURVEY_FORWARD,answer);
                break;
            case R.id.back:
                WatchedImp.getInstance().notifyWatchers(IssueKey.PROBLEM_SURVEY_BACK,"");
                break;
            default:
                break;
        }
    }

    /**
     * Builds the forward payload from the selected indices in the map's iteration order. For
     * example, with the second and fourth answers selected, the buffer is "1,3," and the trailing
     * comma is cut to give "1,3"; with none selected, the result is an empty string.
     */
    private String getFormatAnswerString(){
        if(state == null){
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        for(Map.Entry<Integer, Boolean> entry:state.entrySet()){
            int key = entry.getKey();
            boolean value = entry.getValue();
            if(value){
                buffer.append(key).append(",");
            }
        }
        String answer = buffer.toString();
        // A comma is present only when at least one index was appended, and the last character is
        // then always that trailing comma.
        if(answer.contains(",")){
            return answer.substring(0,answer.length()-1);
        }
        return answer;
    }

    /**
     * Flips the selection for index and restyles the matching view: selected gives white text on
     * the blue drawable, and unselected gives blue text on the white drawable. An exception in any
     * step is swallowed, so the click simply has no further effect.
     */
    private void changeButtonState(int index){
        if(state == null) return ;
        try {
            boolean nowState = !state.get(index);
            state.put(index,nowState);
            int textColor,bg;
            if(nowState){
                textColor = Color.parseColor("#ffffff");
                bg = R.drawable.blue_round_btn;
            }else {
                textColor = Color.parseColor("#409eff");
                bg = R.drawable.white_round_btn;
            }
            if(ansList!=null&&ansList.get(index)!=null){
                TextView tv = ansList.get(index);
                tv.setTextColor(textColor);
                tv.setBackgroundResource(bg);
            }
        }catch (Exception e){

        }
    }
}
