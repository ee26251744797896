package com.dranevan.SabbathSchoolAudio.ui;

import com.dranevan.SabbathSchoolAudio.data.LessonIndex;

/**
 * This is shared by list rows to display a lesson's title and subtitle.
 */
public interface TitleAndSubtitleView {

    void setSubtitle(CharSequence subtitle);

    void setTitle(CharSequence title);

    void setLessonIndex(LessonIndex l);

    LessonIndex getLessonIndex();
}
