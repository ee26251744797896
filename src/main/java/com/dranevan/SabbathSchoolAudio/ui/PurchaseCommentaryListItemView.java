/*
 * A list row that shows one line of text, the title, and carries a LessonIndex for whatever code
 * handles the row. The subtitle that TitleAndSubtitleView passes in is accepted and discarded.
 */
package com.dranevan.SabbathSchoolAudio.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevan.SabbathSchoolAudio.R;
import com.dranevan.SabbathSchoolAudio.data.LessonIndex;

public class PurchaseCommentaryListItemView extends LinearLayout implements TitleAndSubtitleView {

    TextView text1;
    /**
     * This is null until setLessonIndex is called, and getLessonIndex returns it as stored.
     */
    LessonIndex index;

    public PurchaseCommentaryListItemView(Context context){
        super(context);
        init(context);
    }

    public PurchaseCommentaryListItemView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PurchaseCommentaryListItemView(Context context, AttributeSet attrs, int styleAttr){
        super(context, attrs, styleAttr);
        init(context);
    }

    private void init(Context context){
        // Inflates the layout into this LinearLayout, then looks up the text1 view that setTitle
        // writes to.
        inflate(context, R.layout.simple_expandable_list_item_1, this);
        text1=findViewById(android.R.id.text1);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        // nothing
    }

    @Override
    public void setTitle(CharSequence title) {
        text1.setText(title);
    }

    @Override
    public void setLessonIndex(LessonIndex li) {
        this.index=li;
    }

    @Override
    public LessonIndex getLessonIndex() { return index; }
}
