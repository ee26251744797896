/*
 * Supplies one list row per lesson of a quarter for the commentaries list. Each row's layout
 * depends on whether the PurchaseManager reports that lesson as bought for the quarter's year and
 * number, which gives two view types. Because the list recycles a view only into a position with
 * the same type, getView only has to rebind the title and subtitle, reading its TextViews from a
 * Holder stored in the view's tag.
 */
package com.dranevan.SabbathSchoolAudio.ui.commentaries;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranevan.SabbathSchoolAudio.R;
import com.dranevan.SabbathSchoolAudio.billing.PurchaseManager;
import com.dranevan.SabbathSchoolAudio.data.Lesson;
import com.dranevan.SabbathSchoolAudio.data.Quarter;
import com.dranevan.SabbathSchoolAudio.ui.LessonTextCreator;
import com.dranevan.downloader.DownloadService;

public class CommentariesAdapter extends BaseAdapter {

    /**
     * These values double as view type numbers, so they have to stay within 0 to
     * getViewTypeCount() - 1.
     */
    static final int NOT_PURCHASED = 1;
    static final int PURCHASED = 0;
    private DownloadService downloadService;

    Context context;
    Quarter quarter;
    PurchaseManager manager;
    LessonTextCreator textCreator;

    public CommentariesAdapter(Context context, Quarter quarter, PurchaseManager manager) {
        this.quarter = quarter;
        this.context = context;
        this.manager = manager;
        this.textCreator = new LessonTextCreator(context);
    }

    public int getCount() {
        return quarter.lessons.size();
    }

    public Lesson getItem(int position) {
        return quarter.lessons.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        // Negative positions count as purchased without asking the manager. Row 0 is lesson 1.
        if (position < 0 || manager.isPurchased(quarter.year, quarter.quarterNumber, position + 1))
            return PURCHASED;
        return NOT_PURCHASED;
    }

    public int getViewTypeCount() {
        return 2;
    }

    class Holder {
        TextView title;
        TextView subtitle;
    }

    /**
     * Purchased rows use the plain layout with the download status area hidden but still taking
     * its space (INVISIBLE, not GONE). Other rows use the purchase layout. Both layouts need text1
     * and text2 ids for the Holder.
     */
    public View createView(int position, ViewGroup parent) {
        View view;
        if (getItemViewType(position) == PURCHASED) {
            view = View.inflate(parent.getContext(), R.layout.simple_expandable_list_item_2, null);
            view.findViewById(R.id.download_status_container).setVisibility(View.INVISIBLE);
        }
        else {
            view = View.inflate(parent.getContext(), R.layout.simple_expandable_list_item_2_purchase, null);
        }
        Holder holder = new Holder();

        holder.title = view.findViewById(android.R.id.text1);
        holder.subtitle = view.findViewById(android.R.id.text2);

        // Stored under R.id.view_holder so getView can read it back from a recycled view.
        view.setTag(R.id.view_holder, holder);
        return view;
    }

    public void setDownloadService(DownloadService service) {
        downloadService = service;
    }


    /**
     * A non-null convertView was built by createView for a row of the same type, so its Holder
     * matches the layout.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null)
            convertView = createView(position, parent);

        Holder holder = (Holder)convertView.getTag(R.id.view_holder);

        Lesson lesson = getItem(position);

        holder.title.setText(textCreator.getViewTitle(lesson));
        holder.subtitle.setText(textCreator.getViewSubtitle(lesson));

        return convertView;
    }

}
