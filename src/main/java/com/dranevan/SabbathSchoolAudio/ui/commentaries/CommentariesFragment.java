/*
 * Shows one quarter's commentaries as a list: an optional introduction header, one row per lesson
 * from CommentariesAdapter, and an optional summary footer. A QuarterLoader started in onCreate
 * delivers the Quarter to onLoadFinished, which builds a CommentaryHelper and a new adapter. Taps
 * on purchased rows, the header or the footer go to the helper, which starts audio playback, while
 * a tap on an unpurchased row opens LaunchPlayLessonActivity. The DownloadService may arrive
 * before or after the load, so setDownloadService passes it on to whichever helper and adapter
 * already exist. The loader callbacks use listView, which exists only after onCreateView.
 */
package com.dranevan.SabbathSchoolAudio.ui.commentaries;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dranevan.SabbathSchoolAudio.AudioFragment;
import com.dranevan.SabbathSchoolAudio.LaunchPlayLessonActivity;
import com.dranevan.SabbathSchoolAudio.billing.PurchaseManager;
import com.dranevan.SabbathSchoolAudio.data.LessonIndex;
import com.dranevan.SabbathSchoolAudio.data.Quarter;
import com.dranevan.SabbathSchoolAudio.data.QuarterLoader;
import com.dranevan.SabbathSchoolAudio.ui.LessonAndCommentaryListItemView;
import com.dranevan.SabbathSchoolAudio.ui.LessonTextCreator;
import com.dranevan.SabbathSchoolAudio.ui.lessons.CommentaryHelper;
import com.dranevan.downloader.DownloadService;

public class CommentariesFragment extends AudioFragment implements AdapterView.OnItemClickListener,
                                                                   LoaderManager.LoaderCallbacks<Quarter>,
                                                                   View.OnClickListener {

    ListView listView = null;
    String[] items;
    Quarter quarter;
    /**
     * Read in onCreate from the "quarter" argument set by create and handed to QuarterLoader; it
     * stays -1 before that.
     */
    int resId = -1;
    QuarterLoader loader;

    CommentariesAdapter adapter = null;

    LessonAndCommentaryListItemView header;
    LessonAndCommentaryListItemView footer;

    private CommentaryHelper commentaryHelper;
    DownloadService downloadService;

    public CommentariesFragment() {

    }

    /**
     * The int travels in the arguments bundle, so a fragment that the framework recreates through
     * the empty constructor still finds it.
     */
    public static CommentariesFragment create(int resId) {
        Bundle bundle = new Bundle();
        bundle.putInt("quarter", resId);
        CommentariesFragment commentariesFragment = new CommentariesFragment();
        commentariesFragment.setArguments(bundle);
        return commentariesFragment;  
    }

    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        resId = getArguments().getInt("quarter");
        // If a loader with this id already exists, for example after a configuration change,
        // initLoader reuses it instead of creating another.
        getLoaderManager().initLoader(QuarterLoader.LOADER_ID, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Header and footer are created once per attach and refilled on each load. Their taps go
        // to onClick rather than onItemClick.
        header = new LessonAndCommentaryListItemView(activity);
        header.setOnClickListener(this);

        footer = new LessonAndCommentaryListItemView(activity);
        footer.setOnClickListener(this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        ListView listView = new ListView(activity);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(this);
        this.listView = listView;
        return this.listView;
    }

    @Override
    public void expandGroup(int groupPosition) {
    }

    @Override
    public void setDownloadService(DownloadService downloadService) {
        // A CommentaryHelper or adapter built earlier gets the service too.
        this.downloadService = downloadService;
        if (commentaryHelper != null) {
            commentaryHelper.setDownloadService(downloadService);
        }
        if (adapter != null) {
            adapter.setDownloadService(downloadService);
        }
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        FragmentActivity activity = getActivity();
        // The list's position counts the introduction header; the adapter's row 0 is lesson 1.
        int lesson = position - listView.getHeaderViewsCount() + 1;
        // The example: with an introduction header, list position 1 gives lesson 1, and lesson - 1
        // turns it back into adapter row 0. Without a header, position 0 gives lesson 1.
        int viewType = adapter.getItemViewType(lesson - 1);

        if (viewType == CommentariesAdapter.NOT_PURCHASED) {
            // Opens LaunchPlayLessonActivity with extras for year, quarter and the lesson number
            // worked out above.
            Intent intent = new Intent(activity, LaunchPlayLessonActivity.class);
            intent.putExtra("year", 2020);
            intent.putExtra("quarter", 1);
            intent.putExtra("lesson", lesson);
            startActivity(intent);
            return;
        }

        // The helper exists only once a quarter has loaded, so earlier taps do nothing.
        if (commentaryHelper == null)
            return;
        Log.e("CommentariesFragment", String.format("position: %d", position));
        // Day 0 makes CommentaryHelper.playAudioFile send the commentary action rather than the
        // lesson action.
        LessonIndex index = new LessonIndex(quarter.year, quarter.quarterNumber, lesson, 0);
        commentaryHelper.playAudioFile(index, activity);
    }

    public Loader<Quarter> onCreateLoader(int id, Bundle args) {
        this.loader = new QuarterLoader(getActivity(), resId);
        return loader;
    }

    /**
     * Returns early, leaving the current list as it is, for a null quarter, a detached fragment,
     * or an activity that does not implement PurchaseManager.Holder. That last check is what
     * allows the cast further down.
     */
    public void onLoadFinished(Loader<Quarter> loader, Quarter quarter) {
        if (quarter == null)
            return;

        if (getActivity() == null)
            return;

        if (!(getActivity() instanceof PurchaseManager.Holder)) {
            return;
        }

        this.quarter = quarter;
        FragmentActivity activity = getActivity();

        LessonTextCreator creator = new LessonTextCreator(activity);
        // The helper captures downloadService as it is now, which may be null until
        // setDownloadService hands it on. Playback paths are null until then.
        commentaryHelper = new CommentaryHelper(downloadService, this.quarter, creator);
        // Detaches the adapter before the header and footer change. Before Android 4.4,
        // addHeaderView threw once an adapter was set.
        listView.setAdapter(null);
        // A quarter delivered again finds the rows of the last delivery still there.
        listView.removeHeaderView(header);
        listView.removeFooterView(footer);

        // Header and footer are filled even when they are not shown. They are added only when the
        // quarter has an introduction or a summary.
        commentaryHelper.populateHeader(header);
        if (this.quarter.hasIntroduction) {
            listView.addHeaderView(header);
        }

        commentaryHelper.populateFooter(footer);
        if (this.quarter.hasSummary) {
            listView.addFooterView(footer);
        }

        adapter = new CommentariesAdapter(activity, this.quarter, ((PurchaseManager.Holder)activity).getPurchaseManager());
        if (downloadService == null) {
            Log.i("dranevan", "creating adapter but downloadservice is null");
        }
        // This may pass null. A later setDownloadService call supplies the service.
        adapter.setDownloadService(downloadService);
        listView.setAdapter(adapter);
    }

    public void onLoaderReset(Loader<Quarter> loader) {
        // The header and footer stay attached. Only the adapter is dropped.
        listView.setAdapter(null);
    }

    /**
     * Handles header and footer taps only. Their LessonIndex comes from populateHeader (lesson 0)
     * or populateFooter (lesson 15), and a disabled row is ignored.
     */
    public void onClick(View view) {
        LessonAndCommentaryListItemView row = (LessonAndCommentaryListItemView)view;
        if (row.isEnabled() && commentaryHelper != null) {
            LessonIndex index = row.getLessonIndex();
            commentaryHelper.playAudioFile(index, getActivity());
        }
    }

}
