/*
 * Shows the downloaded entries in a ListView through MyItemsAdapter. The downloads can arrive
 * before or after the view exists. setDownloads keeps them in cached and pushes them to the
 * adapter only once the adapter has been made. onCreateView hands cached to the new adapter, so
 * the list ends up filled in either order.
 */
package com.dranevan.SabbathSchoolAudio.ui.myitems;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dranevan.SabbathSchoolAudio.AudioFragment;
import com.dranevan.SabbathSchoolAudio.R;
import com.dranevan.SabbathSchoolAudio.billing.PurchaseManager;
import com.dranevan.downloader.DownloadService;
import com.dranevan.downloader.DownloaderDataEntry;

import java.util.ArrayList;

public class MyItemsFragment extends AudioFragment {

    ListView list;
    MyItemsAdapter adapter;
    ArrayList<DownloaderDataEntry> cached = null;

    public static MyItemsFragment create() {
        return new MyItemsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // PurchaseManager.Holder.
        PurchaseManager.Holder h = (PurchaseManager.Holder) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = View.inflate(getActivity(), R.layout.fragment_my_items, null);
        list = v.findViewById(R.id.listview_downloads);
        adapter = new MyItemsAdapter(getActivity());
        // cached is still null if no download list has arrived, and setItems turns that into the
        // empty row.
        adapter.setItems(cached);
        list.setAdapter(adapter);
        return v;
    }

    @Override
    public void expandGroup(int groupPosition) {
    }

    @Override
    public void setDownloadService(DownloadService downloadService) {
        if (adapter != null) {
            adapter.setDownloadService(downloadService);
        }
        ArrayList<DownloaderDataEntry> downloaded = new ArrayList<DownloaderDataEntry>();
        // The service appends DataEntry copies to this new list, so the adapter holds its own list
        // rather than the service's collection.
        downloadService.copyDownloadedCollection(downloaded);
        setDownloads(downloaded);
    }

    public void setDownloads(ArrayList<DownloaderDataEntry> downloaded) {
        cached = downloaded;
        if (adapter != null) {
            adapter.setItems(downloaded);
        }
    }
}
