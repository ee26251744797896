/*
 * Feeds an expandable list with one group per lesson of a quarter and one child per lesson day.
 * When the quarter has commentary, an extra commentary child comes first. Each child gets one of
 * seven view types from three sources in turn: the purchase state, today's lesson (outside
 * English, later lessons of the current quarter are disabled), and the download state reported by
 * LessonAndCommentaryListItemView.getViewType. getChildView binds titles and a LessonIndex to each
 * row and reapplies its type's state. A pin tap deletes a downloaded entry or queues its download
 * through the DownloadService, and setting that service refreshes the list.
 */
package com.dranevan.SabbathSchoolAudio.ui.lessons;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dranevan.SabbathSchoolAudio.R;
import com.dranevan.SabbathSchoolAudio.billing.PurchaseManager;
import com.dranevan.SabbathSchoolAudio.data.DataEntry;
import com.dranevan.SabbathSchoolAudio.data.Date;
import com.dranevan.SabbathSchoolAudio.data.Lesson;
import com.dranevan.SabbathSchoolAudio.data.LessonDay;
import com.dranevan.SabbathSchoolAudio.data.LessonIndex;
import com.dranevan.SabbathSchoolAudio.data.Quarter;
import com.dranevan.SabbathSchoolAudio.ui.LessonAndCommentaryListItemView;
import com.dranevan.SabbathSchoolAudio.ui.LessonTextCreator;
import com.dranevan.SabbathSchoolAudio.ui.PurchaseCommentaryListItemView;
import com.dranevan.SabbathSchoolAudio.ui.TitleAndSubtitleView;
import com.dranevan.downloader.DownloadService;

import java.util.Calendar;

public class LessonsAndCommentaryAdapter extends BaseExpandableListAdapter implements LessonAndCommentaryListItemView.OnPinClickListener {

    /**
     * These are child view types. Together they use every value from 0 to 6, matching
     * getChildTypeCount, so a new type needs both a free number and a larger count.
     */
    public static final int PURCHASED = 0;
    public static final int NOT_PURCHASED = 1;

    public static final int QUEUED = 4;
    public static final int DOWNLOADING = 2;
    public static final int DOWNLOADED = 3;

    public static final int NO_DOWNLOAD = 5;
    public static final int DISABLED = 6;

    /**
     * Today's LessonIndex, set in the constructor and refreshed by getCurrentWeek only while today
     * falls in this quarter. The disabling rule in compatibilityGetChildType compares against it.
     */
    LessonIndex currentIndex;

    DownloadService downloadService;
    Quarter quarter;
    Context context;
    PurchaseManager manager;
    LessonTextCreator textCreator;

    class Holder {
        TextView title;
        TextView subtitle;
    }

    public LessonsAndCommentaryAdapter(Context context, Quarter quarter, PurchaseManager manager) {
        this.quarter = quarter;
        this.context = context;
        this.manager = manager;
        this.textCreator = new LessonTextCreator(context);
        currentIndex = getCurrentIndex();
    }

    public String getTitle(int groupPosition, int childPosition) {
        return quarter.lessons.get(groupPosition).days.get(childPosition).title;
    }

    public LessonIndex getCurrentIndex() {
        // Calendar.MONTH counts from 0 for January and is handed to Date as is.
        Calendar calendar = Calendar.getInstance();
        Date today = new Date(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return today.getLessonIndex();
    }

    /**
     * Returns the zero-based group of today's lesson, or -1 when today is in another year or
     * quarter. For example, lesson 5 of this quarter gives 4.
     */
    public int getCurrentWeek() {
        LessonIndex index = getCurrentIndex();
        if (index.getYear() == quarter.year) {
            if (index.getQuarter() == quarter.quarterNumber) {
                currentIndex = index;
                return currentIndex.getLesson() - 1;
            }
        }
        return -1;
    }

    public int getGroupCount() {
        return quarter.lessons.size();
    }


    public int getChildrenCount(int groupPosition) {
        // Without commentary, days entry 0 (the commentary slot) is left out: a lesson with 8
        // entries shows 7 children.
        if (quarter.hasCommentary)
            return quarter.lessons.get(groupPosition).days.size();
        return quarter.lessons.get(groupPosition).days.size() - 1;
    }

    public Lesson getGroup(int groupPosition) {
        return quarter.lessons.get(groupPosition);
    }


    public LessonDay getChild(int groupPosition, int childPosition) {
        if (quarter.hasCommentary)
            return quarter.lessons.get(groupPosition).days.get(childPosition);
        // Shifts by one to match getChildrenCount, so child 0 reads days.get(1).
        return quarter.lessons.get(groupPosition).days.get(childPosition + 1);
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * The same child position gives the same id in every group. The list combines it with the
     * group id.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public boolean hasStableIds() {
        return true;
    }

    public void setDownloadService(DownloadService downloadService) {
        this.downloadService = downloadService;
        // Redraws visible rows so their download state reflects the new service.
        notifyDataSetChanged();
    }

    /* now, we want to return an  int for every entry that has information */
    public int getChildType(int groupPosition, int childPosition) {
        return compatibilityGetChildType(groupPosition, childPosition);
    }

    public int getGroupType(int groupPosition) {
        return 0;
    }

    public int getGroupTypeCount() {
        return 1;
    }

    public int getChildTypeCount() {
        return 7;
    }

    public int compatibilityGetChildType(int groupPosition, int childPosition) {
        // Only the commentary child (child 0 of a quarter with commentary) can be NOT_PURCHASED.
        // The lesson number is the group plus one.
        if (quarter.hasCommentary && childPosition == 0 && !manager.isPurchased(quarter.year, quarter.quarterNumber, (groupPosition + 1)))
            return NOT_PURCHASED;

        LessonIndex index = getLessonIndex(groupPosition, childPosition);

        // Outside English, lesson days later than today's lesson in the current quarter are
        // disabled. With today in lesson 5, lesson 6 day 2 becomes DISABLED. A commentary (day 0)
        // is never disabled here.
        if (!context.getString(R.string.current_language).equals("en") && index != null && index.getLessonDay() != 0) {
            if (index.getYear() == currentIndex.getYear() && index.getQuarter() == currentIndex.getQuarter()) {
                if (index.getLesson() > currentIndex.getLesson())
                    return DISABLED;
            }
        }
        return LessonAndCommentaryListItemView.getViewType(LessonIndex.getId(context, index), downloadService);         
    }

    @Override
    public void onPinClick(LessonAndCommentaryListItemView view) {
        // Toggles the entry: a downloaded file is deleted, anything else is queued as a DataEntry
        // for that day. downloadService must be set before a pin can be tapped, because it is used
        // here without a check.
        LessonIndex lessonIndex = view.getLessonIndex();
        String id = lessonIndex.getId(context);
        if (downloadService.isDownloaded(id))
            downloadService.delete(id);
        else {
            LessonDay day = quarter.getLessonDay(lessonIndex);
            downloadService.queueEntry(new DataEntry(context, day));
        }

    }

    /**
     * Only called for a new view. getChildView reapplies the state of the row's type to every view
     * it binds, since a recycled view may have been bound under another type.
     */
    protected View createChildView(int type) {
        View view;
        switch (type) {
            // NOT_PURCHASED, and any value not listed, gets the purchase row.
            default:
                view = new PurchaseCommentaryListItemView(context);
                break;
            case PURCHASED:
            case DOWNLOADED:
            case QUEUED:
            case DOWNLOADING:
            case NO_DOWNLOAD:
                LessonAndCommentaryListItemView commentaryView = new LessonAndCommentaryListItemView(context);
                commentaryView.setPinOnClickListener(this);
                commentaryView.updateByViewType(type, downloadService);
                view = commentaryView;
                break;
            case DISABLED:
                LessonAndCommentaryListItemView disabledView = new LessonAndCommentaryListItemView(context);
                disabledView.setPinOnClickListener(null);
                // A disabled row gets no pin listener and no service, so it offers no download
                // action.
                disabledView.updateByViewType(type, null);
                view = disabledView;
                break;
        }
        return view;
    }

    protected View createGroupView(ViewGroup parent) {
        View convertView = View.inflate(parent.getContext(), R.layout.simple_expandable_list_item_2_title, null);
        Holder holder = new Holder();

        holder.title = convertView.findViewById(android.R.id.text1);
        holder.subtitle = convertView.findViewById(android.R.id.text2);
        convertView.setTag(R.id.view_holder, holder);
        return convertView;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = createGroupView(parent);
        // Background and enabled state are set on every bind, for new and recycled views alike.
        convertView.setBackgroundResource(R.drawable.background_group);
        convertView.setEnabled(true);
        Lesson lesson = getGroup(groupPosition);
        Holder holder = (Holder)convertView.getTag(R.id.view_holder);
        if (lesson != null) {
            holder.title.setText(textCreator.getViewTitle(lesson));
            holder.subtitle.setText(textCreator.getViewSubtitle(lesson));
        }
        return convertView;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The type is worked out first so a new view is built for it. The list hands back a
        // recycled view only from the pool of the same type.
        int type = getChildType(groupPosition, childPosition);

        if (convertView == null)
            convertView = createChildView(type);

        LessonDay day = getChild(groupPosition, childPosition);
        // Every view from createChildView has to be a TitleAndSubtitleView for this cast to
        // succeed.
        TitleAndSubtitleView tsView = (TitleAndSubtitleView)convertView;
        tsView.setTitle(textCreator.getViewTitle(day));
        tsView.setSubtitle(textCreator.getViewSubtitle(day));
        LessonIndex index = getLessonIndex(groupPosition, childPosition);
        tsView.setLessonIndex(index);

        // A DOWNLOADING row shows the service's current download progress, as getProgress takes no id.
        if (convertView instanceof LessonAndCommentaryListItemView)
            ((LessonAndCommentaryListItemView)convertView).updateByViewType(type, downloadService);

        return convertView;

    }

    private LessonIndex getLessonIndex(int groupPosition, int childPosition) {
        if (quarter == null)
            return null;
        // The lesson number is the group plus one. Without commentary the day shifts by one, so
        // child 0 maps to day 1; with commentary, child 0 is day 0, the commentary.
        return new LessonIndex(quarter.year, quarter.quarterNumber, groupPosition + 1, childPosition + (quarter.hasCommentary ? 0 : 1));   
    }

    /**
     * Rows whose entry is queued or downloading cannot be selected. With no service yet, every row
     * can be.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        LessonIndex index = getLessonIndex(groupPosition, childPosition);
        String id = index.getId(context);

        if (downloadService == null)
            return true;

        if (downloadService.isQueued(id) || downloadService.isDownloading(id)) {
            return false;
        }
        return true;
    }

    /**
     * Returning false makes the list ask isChildSelectable for each row.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

}
