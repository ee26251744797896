/*
 * Shows one quarter's lessons and commentary as an expandable list, with optional header and
 * footer rows for the introduction and summary. The arguments set by create are read in onCreate,
 * which starts a QuarterLoader. When the loader delivers a Quarter, onLoadFinished builds a
 * CommentaryHelper, fills the header and footer, and attaches a new adapter. Child and row clicks
 * go to the helper to play audio, and pin clicks download or delete the header or footer entry.
 * The DownloadService can arrive at any time through setDownloadService; it is shared with the
 * adapter, helper and rows, and its callbacks refresh them on the UI thread.
 */
package com.dranevan.SabbathSchoolAudio.ui.lessons;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.dranevan.SabbathSchoolAudio.AudioFragment;
import com.dranevan.SabbathSchoolAudio.LaunchPlayLessonActivity;
import com.dranevan.SabbathSchoolAudio.R;
import com.dranevan.SabbathSchoolAudio.billing.PurchaseManager;
import com.dranevan.SabbathSchoolAudio.data.DataEntry;
import com.dranevan.SabbathSchoolAudio.data.LessonDayTitles;
import com.dranevan.SabbathSchoolAudio.data.LessonIndex;
import com.dranevan.SabbathSchoolAudio.data.Quarter;
import com.dranevan.SabbathSchoolAudio.data.QuarterLoader;
import com.dranevan.SabbathSchoolAudio.ui.LessonAndCommentaryListItemView;
import com.dranevan.SabbathSchoolAudio.ui.LessonTextCreator;
import com.dranevan.downloader.DownloadService;
import com.dranevan.downloader.DownloaderDataEntry;
import com.google.gson.Gson;

// Fragment that shows an expandable list
public class LessonsAndCommentaryFragment extends AudioFragment implements
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupCollapseListener,
        DownloadService.DownloadServiceListener,
        LoaderManager.LoaderCallbacks<Quarter>,
        View.OnClickListener,
        LessonAndCommentaryListItemView.OnPinClickListener {
    /**
     * Quarter resource id handed to QuarterLoader, read from the "quarter" argument or replaced by
     * setResId.
     */
    int resId;

    ExpandableListView listView;
    LessonsAndCommentaryAdapter adapter;
    LessonAndCommentaryListItemView header;
    LessonAndCommentaryListItemView footer;
    View loading;

    /**
     * Created in onCreateLoader and null before that, so the setters below check it before
     * forwarding.
     */
    QuarterLoader loader;

    boolean hasSummary = false;
    boolean hasCommentary = false;
    boolean hasIntroduction = false;

    /**
     * Parses each download entry's JSON payload in onItemStatusChanged to find which quarter it
     * belongs to.
     */
    Gson gson;

    DownloadService downloadService;
    /**
     * Stays null until onLoadFinished accepts a quarter, so the pin and child handlers depend on a
     * finished load.
     */
    Quarter quarter = null;

    private CommentaryHelper commentaryHelper;

    /**
     * The bundle keys here must match those read in onCreate; the quarter id is stored under
     * "quarter", not "resId".
     */
    public static LessonsAndCommentaryFragment create(int resId, boolean hasCommentary, boolean hasIntroduction, boolean hasSummary) {
        Bundle bundle;
        bundle = new Bundle();
        bundle.putInt("quarter", resId);
        bundle.putBoolean("hasSummary", hasSummary);
        bundle.putBoolean("hasCommentary", hasCommentary);
        bundle.putBoolean("hasIntroduction", hasIntroduction);

        LessonsAndCommentaryFragment fragment;
        fragment = new LessonsAndCommentaryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resId = getArguments().getInt("quarter");
        hasSummary = getArguments().getBoolean("hasSummary", false);
        hasCommentary = getArguments().getBoolean("hasCommentary", false);
        hasIntroduction = getArguments().getBoolean("hasIntroduction", false);
        gson = new Gson();

        // resId must be read before this call, because initLoader can call onCreateLoader, which
        // builds the loader from resId.
        getLoaderManager().initLoader(QuarterLoader.LOADER_ID, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The header and footer are built at attach time, before any load, so onLoadFinished and
        // setDownloadService always find them; both send row clicks to onClick and pin clicks to
        // onPinClick.
        header = new LessonAndCommentaryListItemView(activity);
        header.setPinOnClickListener(this);
        header.setOnClickListener(this);
        footer = new LessonAndCommentaryListItemView(activity);
        footer.setPinOnClickListener(this);
        footer.setOnClickListener(this);
    }

    // override: create a view
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lessons, null);

        // On first creation the adapter field is still null; when the view is rebuilt after a
        // load, the existing adapter is attached again at the end of this method.
        listView = view.findViewById(R.id.listview_weeks);

        // The group expander drawable is tinted by multiplying it with the dark theme colour.
        Drawable d = getResources().getDrawable(R.drawable.expander_group_holo_dark);
        if (d != null) {
            d.setColorFilter(getResources().getColor(R.color.color_dark), PorterDuff.Mode.MULTIPLY);
        }
        listView.setGroupIndicator(d);

        d = getResources().getDrawable(R.drawable.expander_group_holo_dark);
        if (d != null) {
            d.setColorFilter(getResources().getColor(R.color.color_dark), PorterDuff.Mode.MULTIPLY);
        }
        // Child rows get no indicator, and dividers are removed below so the rows draw their own
        // separation.
        listView.setChildIndicator(null);

        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setOnChildClickListener(this);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void expandGroup(int position) {
        // Out-of-range positions and calls made before the view exists are ignored instead of
        // passed to the list.
        if (position < 0) {
            return;
        }

        if (listView == null) {
            return;
        }

        if (listView.getCount() <= position) {
            return;
        }

        listView.expandGroup(position);
        listView.setSelectedGroup(position);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        FragmentActivity activity = getActivity();

        // Child type 1 (a commentary not owned) opens the purchase prompt. Lesson numbers are
        // 1-based and days are child positions, so group 0, child 3 plays lesson 1, day 3.
        if (adapter.compatibilityGetChildType(groupPosition, childPosition) == 1) {
            Intent intent = new Intent(activity, LaunchPlayLessonActivity.class);
            intent.putExtra("hasLessons", false);
            intent.putExtra("year", quarter.year);
            intent.putExtra("quarter", quarter.quarterNumber);
            intent.putExtra("lesson", groupPosition + 1);
            intent.putExtra("day", childPosition);
            startActivity(intent);
            return false;
        }
        // A disabled row is ignored unless it sits at child position 0, which goes on to the
        // helper whatever its state.
        if (childPosition > 0 && !v.isEnabled()) {
            return false;
        }

        // The helper exists only after a quarter has loaded, so clicks before that do nothing.
        if (commentaryHelper == null) {
            return false;
        }

        LessonAndCommentaryListItemView itemView = (LessonAndCommentaryListItemView) v;
        LessonIndex lessonIndex = itemView.getLessonIndex();
        Log.e("lesson", String.format("%d", lessonIndex.getLesson()));
        // Returning false in each branch leaves the click unconsumed.
        commentaryHelper.playAudioFile(lessonIndex, getActivity());

        return false;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // Groups with no children are expanded again at once, so they cannot stay collapsed;
        // onLoadFinished expands them at load for the same reason.
        if (adapter.getChildrenCount(groupPosition) == 0) {
            listView.expandGroup(groupPosition);
        }
    }

    @Override
    public void selectToday() {
        if (adapter == null || listView == null) {
            return;
        }
        // The adapter decides which group is the current week; that group is expanded and its
        // first child selected and scrolled into view.
        int position = adapter.getCurrentWeek();
        if (position < 0) {
            return;
        }
        // The position must be below the list's row count, or the call is skipped.
        if (listView.getCount() <= position) {
            return;
        }
        listView.expandGroup(position);
        listView.setSelectedChild(position,0,true);

    }

    @Override
    public void setDownloadService(DownloadService downloadService) {
        // The service is stored even when null, but the listener and the forwarding below happen
        // only for a non-null service.
        this.downloadService = downloadService;

        if (this.downloadService == null) {
            return;
        }

        this.downloadService.setDownloadServiceListener(this);

        if (adapter != null) {
            adapter.setDownloadService(downloadService);
        }
        if (commentaryHelper != null) {
            commentaryHelper.setDownloadService(downloadService);
        }

        if (header != null) {
            header.update(downloadService);
        }
        if (footer != null) {
            footer.update(downloadService);
        }
    }

    @Override
    public void onListsRefreshed(DownloadService downloadService) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final DownloadService ds = downloadService;
        // Download callbacks may come from other threads, and views may only be changed on the UI
        // thread, so the update is posted through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (adapter != null) {
                    // The adapter is given the refreshed service before it is told to redraw.
                    adapter.setDownloadService(ds);
                    adapter.notifyDataSetChanged();
                }

                if (header != null) {
                    header.update(ds);
                }
                if (footer != null) {
                    footer.update(ds);
                }
            }
        });
    }

    /**
     * Each download event below, whether queued, started, progressing, finished or deleted, takes
     * the same refresh path.
     */
    @Override
    public void onItemQueued(DownloadService downloadService, DownloaderDataEntry item) {
        onItemStatusChanged(downloadService, item);
    }

    @Override
    public void onBeginDownload(DownloadService downloadService, DownloaderDataEntry entry) {
        onItemStatusChanged(downloadService, entry);
    }

    @Override
    public void onPublishProgress(DownloadService downloadService, DownloaderDataEntry entry, int progress) {
        onItemStatusChanged(downloadService, entry);
    }

    @Override
    public void onFinishDownload(DownloadService downloadService, DownloaderDataEntry entry) {
        onItemStatusChanged(downloadService, entry);
    }

    @Override
    public void onItemDeleted(DownloadService downloadService, DownloaderDataEntry item) {
        onItemStatusChanged(downloadService, item);
    }

    private void onItemStatusChanged(DownloadService downloadService, DownloaderDataEntry item) {
        // here we need to check if this Item is one of our quarterly stuff...
        LessonDayTitles titles = gson.fromJson(item.jsonData(), LessonDayTitles.class);
        // An entry whose lesson index names another year or quarter is ignored; for example, with
        // quarter 2 loaded, an entry for quarter 3 returns here. Entries without a parsable index,
        // or events before any quarter loads, fall through and refresh everything.
        if (titles != null && titles.getLessonIndex() != null) {
            if (quarter != null) {
                LessonIndex index = titles.getLessonIndex();
                if (index.getYear() != quarter.year || index.getQuarter() != quarter.quarterNumber) {
                    return;
                }
            }
        }

        // okay, here we don't really know what changed, so we need to be really nitpicky..
        // check the header/footer pin, and also fix the adapter
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final DownloadService ds = downloadService;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i("dranevan", "itemstatus changed");
                // Unlike onListsRefreshed, the adapter keeps its current service and is only
                // redrawn.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                if (header != null) {
                    header.update(ds);
                }
                if (footer != null) {
                    footer.update(ds);
                }
            }
        });
    }

    /**
     * Forwarded only once the loader exists; earlier calls have no effect.
     */
    public void setCurrentQuarterIndex(int quarterIndex) {
        if (loader != null) {
            loader.setCurrentQuarterIndex(quarterIndex);
        }
    }

    public void setResId(int resId) {
        // resId is stored even without a loader, so a loader created later starts from this value.
        this.resId = resId;
        if (loader != null) {
            loader.setCurrentQuarter(resId);
        }
    }

    @Override
    public Loader<Quarter> onCreateLoader(int i, Bundle bundle) {
        loader = new QuarterLoader(getActivity(), resId);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Quarter> quarterLoader, Quarter quarter) {
        // no quarter? we're done...
        if (quarter == null) {
            return;
        }

        // ensuring we have everything we need
        if (getActivity() == null) {
            return;
        }
        // The adapter needs the activity's purchase manager, so without a PurchaseManager.Holder
        // the delivered quarter is dropped and nothing is shown.
        if (!(getActivity() instanceof PurchaseManager.Holder)) {
            return;
        }

        // set the quarter
        this.quarter = quarter;
        final Activity activity = getActivity();

        LessonTextCreator creator = new LessonTextCreator(activity);
        // The helper gets downloadService as it is at load time; setDownloadService later updates
        // it with the adapter, header and footer.
        commentaryHelper = new CommentaryHelper(downloadService, this.quarter, creator);
        // The adapter is detached before the header and footer change, since older platform
        // versions accept new header or footer views only while no adapter is set.
        listView.setAdapter((ExpandableListAdapter)null);
        // A quarter delivered again finds the rows of the last delivery still there.
        listView.removeHeaderView(header);
        listView.removeFooterView(footer);

        // Both rows are always filled from the helper, but each is added to the list only when its
        // flag is set: the header for an introduction, the footer for a summary.
        commentaryHelper.populateHeader(header);
        if (hasIntroduction) {
            listView.addHeaderView(header);
        }
        commentaryHelper.populateFooter(footer);
        if (hasSummary) {
            listView.addFooterView(footer);
        }

        // populate the main stuff
        // update the adapter with the new items we just found...
        adapter = new LessonsAndCommentaryAdapter(activity, this.quarter, ((PurchaseManager.Holder)activity).getPurchaseManager());
        // A null service is only logged; setDownloadService passes the service to the adapter when
        // it arrives later.
        if (downloadService == null) {
            Log.i("dranevan", "creating adapter but downloadservice is null");
        }
        adapter.setDownloadService(downloadService);
        listView.setAdapter(adapter);
        // The collapse listener is attached only now, once a real adapter is in place, since
        // onGroupCollapse reads it.
        listView.setOnGroupCollapseListener(this);
        for (int i=0,len=adapter.getGroupCount();i<len;i++) {
            if (adapter.getChildrenCount(i) == 0) {
                listView.expandGroup(i);
            }
        }
        // After the list is rebuilt it opens at the current week.
        selectToday();
    }

    @Override
    public void onLoaderReset(Loader<Quarter> quarterLoader) {
        // Detaching the adapter leaves the list empty until the next delivery.
        listView.setAdapter((ExpandableListAdapter)null);
    }

    @Override
    public void onClick(View view) {
        // Only the header and footer register this listener, so the cast matches the views this
        // method receives.
        final LessonAndCommentaryListItemView itemView = (LessonAndCommentaryListItemView)view;
        // Disabled rows and clicks before the first load do nothing.
        if (itemView.isEnabled()) {
            if (commentaryHelper != null) {
                commentaryHelper.playAudioFile(itemView.getLessonIndex(), getActivity());
            }
        }
    }

    @Override
    public void onPinClick(LessonAndCommentaryListItemView view) {
        LessonIndex index = view.getLessonIndex();
        Activity activity = getActivity();
        if (activity == null || downloadService == null) {
            return;
        }
        // The entry id from the lesson index decides the toggle: a downloaded entry is deleted,
        // otherwise one is queued.
        final String id = index.getId(activity);

        if (downloadService.isDownloaded(id)) {
            downloadService.delete(id);
        } else {
            // The header queues the introduction; any other view, in practice the footer, queues
            // the summary.
            if (view == header) {
                downloadService.queueEntry(DataEntry.createIntroduction(activity, quarter));
            }
            else {
                downloadService.queueEntry(DataEntry.createSummary(activity, quarter));
            }
        }
    }

}
