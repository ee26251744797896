/*
 * Downloads entries one at a time on a single background HandlerThread and tracks which entries
 * are queued, downloading and done. queueEntry copies an entry into the queue, tells the listener
 * and sends the service a start Intent. onStartCommand posts the entry to the handler, which
 * streams the URL to the local path, writes the entry as JSON to its data path, adds it to
 * downloaded and reports the finish. The queue and downloaded collections are guarded by the
 * service's monitor, and readers get copies through the copy methods. Download events reach the
 * single listener on the handler thread; queue and delete events reach it on the caller's thread.
 */
package com.dranevan.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.dranevan.downloader.internal.DataEntry;
import com.dranevan.downloader.internal.DownloaderDataEntryComparator;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public class DownloadService extends Service {

	/**
	 * The service holds at most one listener, set through setDownloadServiceListener.
	 */
	public interface DownloadServiceListener {
		void onBeginDownload(DownloadService service, DownloaderDataEntry entry);

		void onFinishDownload(DownloadService service, DownloaderDataEntry entry);

		void onPublishProgress(DownloadService service, DownloaderDataEntry entry, int progress);

		void onListsRefreshed(DownloadService service);

		void onItemQueued(DownloadService service, DownloaderDataEntry entry);

		void onItemDeleted(DownloadService service, DownloaderDataEntry entry);
	}

	/**
	 * Clients that bind from the same process get the service object itself and call its methods
	 * directly.
	 */
	public class DownloadServiceBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	/**
	 * The handler runs on the HandlerThread's looper, so messages are handled one at a time and
	 * two downloads never overlap.
	 */
	private final class ServiceHandler extends Handler {
		public static final String KEY_DATA = "data";

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		/*
		 * arg1 == 1: download the entry in the message data (arg2 is the start id)
		 * otherwise: refresh the lists from the files on disk
		 */
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				Bundle b = msg.getData();
				if (b == null) {
					// stopSelf with a start id stops the service only if no later start request
					// has arrived, so downloads still waiting keep it alive.
					stopSelf(msg.arg2);
					return;
				}
				DownloaderDataEntry m = (DownloaderDataEntry) b.getSerializable(KEY_DATA);

				downloadDataEntry(m);
				stopSelf(msg.arg2);
			} else {
				Path p = new Path(DownloadService.this);
				p.cleanPath();
				// queueEntry ignores new entries while the last refresh found that downloading is
				// not possible.
				canDownload = p.canDownload;
				try {
					// If the private scan throws, the public scan is skipped. The listener is
					// notified either way. The lists are filled under the service's monitor, as
					// the readers take it.
					synchronized (DownloadService.this) {
						p.populatePrivateDataFiles(downloaded);
						p.populatePublicDataFiles(downloaded);
					}
				} catch (Exception e) {
				}

				if (downloadServiceListener != null) {
					downloadServiceListener.onListsRefreshed(DownloadService.this);
				}
			}
		}

		private void downloadDataEntry(DownloaderDataEntry m) {
			int count;


			// The local path receives the bytes read from the URL, and the data path receives the
			// entry's JSON.
			String localPath = Path.getLocalPath(DownloadService.this, m);
			String dataPath = Path.getDataPath(DownloadService.this, m);

			progress = 0;
			current = m;
			// The entry is removed from the queue before onBeginDownload, so listeners see it
			// leave the queue as it becomes current.
			dequeue(m.getId());
			onBeginDownload();

			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(m.getUrl());
				URLConnection connection = url.openConnection();
				// This connection is used only to read the content length, which is -1 when
				// unknown. The bytes themselves come from a second stream opened by
				// url.openStream().
				connection.connect();
				int lengthOfFile = connection.getContentLength();

				// download the file
				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(localPath);

				// current becomes a DataEntry copy, and the data file is written from this copy.
				current = new DataEntry(m);
				progress = 0;
				publishProgress();

				long total = 0;
				// Progress is recalculated for every 1 KB chunk, but publishProgress limits how
				// often events go out.
				byte data[] = new byte[1024];

				while ((count = input.read(data)) != -1) {
					total += count;
					// Percentage of bytes read, e.g. 51200 of 204800 gives 25. total is a long so
					// total * 100 does not overflow for large files. An unknown length shows 0.
					progress = lengthOfFile > 0 ? (int) ((total * 100) / lengthOfFile) : 0;
					publishProgress();

					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

			} catch (IOException e) {
				e.printStackTrace();
				// On an I/O failure the entry is not added to downloaded and no finish event is
				// sent; the streams are closed, the partial file is removed and the lists are
				// refreshed so the entry no longer shows as downloading.
				try {
					if (input != null) input.close();
					if (output != null) output.close();
				} catch (IOException e2) {
				}
				new File(localPath).delete();
				onFailDownload();
				return;
			}

			// store data
			FileOutputStream fileOutput = null;
			try {
				fileOutput = new FileOutputStream(new File(dataPath));
				OutputStreamWriter out = new OutputStreamWriter(fileOutput);
				// The copy is serialized with DataEntry as its declared type.
				out.write(gson.toJson(current, DataEntry.class));
				out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				try {
					if (fileOutput != null) fileOutput.close();
				} catch (IOException e2) {
				}
				onFailDownload();
				return;
			}

			// The entry joins downloaded only after both files are written, so a failure in either
			// step leaves it out.
			addToCollection(downloaded, m);
			current = null;
			if (downloadServiceListener != null) {
				downloadServiceListener.onFinishDownload(DownloadService.this, m);
			}
		}

		/**
		 * Simulates a download without fetching the URL. Progress rises by 5 every 200 ms,
		 * reaching 100 after about 4 s. A one-byte local file and the data file are then written.
		 */
		private void downloadDataEntryStub(DownloaderDataEntry m) {
			current = m;
			progress = 0;

			if (m == null || m.getId() == null) {
				return;
			}

			dequeue(m.getId());
			onBeginDownload();

			String localPath = Path.getLocalPath(DownloadService.this, m);
			String dataPath = Path.getDataPath(DownloadService.this, m);

			while (progress < 100) {
				try {
					progress += 5;
					publishProgress();

					synchronized (this) {
						wait(200);
					}
				} catch (Exception e) {
					Log.i("dranevan", "wait error", e);
					break;
				}
			}
			
			File fLocal = new File(localPath);
			try {
				FileOutputStream fOut = new FileOutputStream(fLocal);
				fOut.write(1);
				fOut.close();
			} catch (Exception e) {
				Log.i("dranevan", "error writing null file");
			}

			// store data
			try {
				FileOutputStream fileOutput = new FileOutputStream(new File(dataPath));
				OutputStreamWriter out = new OutputStreamWriter(fileOutput);
				out.write(gson.toJson(m, DataEntry.class));
				out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			addToCollection(downloaded, m);
			current = null;
			if (downloadServiceListener != null) {
				downloadServiceListener.onFinishDownload(DownloadService.this, m);
			}
		}
	}

	/**
	 * DownloaderDataEntryComparator orders only the head of this PriorityQueue. Its iterator,
	 * which every reader here uses, does not follow that order.
	 */
	private PriorityQueue<DownloaderDataEntry> downloaded = new PriorityQueue<DownloaderDataEntry>(10, new DownloaderDataEntryComparator());
	/**
	 * Entries waiting to download, in the order queueEntry added them.
	 */
	private ArrayList<DownloaderDataEntry> queue = new ArrayList<DownloaderDataEntry>();

	private boolean canDownload = true;

	/**
	 * current and progress are written on the handler thread and read by isDownloading and
	 * getProgress without taking the monitor.
	 */
	private DownloaderDataEntry current;
	private int progress;

	private ServiceHandler serviceHandler;

	private Gson gson;
	private DownloadServiceListener downloadServiceListener;

	@Override
	public void onCreate() {
		super.onCreate();
		gson = new Gson();

		HandlerThread thread = new HandlerThread("DownloadService",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		Looper serviceLooper = thread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper);

		// arg1 is 0, so the handler's first job is to scan disk for existing downloads.
		Message msg = serviceHandler.obtainMessage();
		msg.arg1 = 0;
		serviceHandler.sendMessage(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system restarts a sticky service with a null intent, and in that case there is
		// nothing to download.
		if (intent == null) {
			return Service.START_STICKY;
		}

		// The extra must be a DataEntry, which is what queueEntry puts there; any other type
		// throws ClassCastException.
		DownloaderDataEntry m = (DataEntry) intent.getSerializableExtra("data");

		Message msg = serviceHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putSerializable(ServiceHandler.KEY_DATA, m);
		msg.setData(b);
		msg.arg1 = 1;
		msg.arg2 = startId;
		serviceHandler.sendMessage(msg);
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the download thread that onCreate started.
		serviceHandler.getLooper().quit();
		Log.i("dranevan", "DownloadService destroyed");
	}

	public boolean canDownload() {
		return canDownload;
	}

	public int getProgress() {
		return progress;
	}

	public boolean isDownloading(String id) {
		// Only current is compared, so an entry still waiting in the queue gives false.
		if (current != null && current.getId().equals(id)) {
			return true;
		} else {
			return false;
		}
	}

	public synchronized boolean isDownloaded(String id) {
		Iterator<DownloaderDataEntry> iter = downloaded.iterator();
		while (iter.hasNext()) {
			DownloaderDataEntry m = iter.next();
			if (m.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isQueued(String id) {
		Iterator<DownloaderDataEntry> iter = queue.iterator();
		while (iter.hasNext()) {
			DownloaderDataEntry m = iter.next();
			if (m.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes the local file and the data file of the first downloaded entry with this id. A
	 * failed delete is only logged and does not stop the method. The entry is then removed and the
	 * listener told. An unknown id does nothing.
	 */
	public synchronized void delete(String id) {
		DownloaderDataEntry m = null;

		Iterator<DownloaderDataEntry> iter = downloaded.iterator();
		while (iter.hasNext()) {
			DownloaderDataEntry n = iter.next();
			if (n.getId().equals(id)) {
				m = n;
				break;
			}
		}

		if (m == null) {
			return;
		}

		String localPath = Path.getLocalPath(DownloadService.this, m);

		File fileLocal = new File(localPath);
		boolean b = fileLocal.delete();
		if (!b) {
			Log.i("dranevan", "Did not delete: " + m.getId());
			Log.i("dranevan", "file path: " + localPath);
		}

		String dataPath = Path.getDataPath(DownloadService.this, m);
		File fileData = new File(dataPath);
		b = fileData.delete();

		if (!b) {
			Log.i("dranevan", "Did not delete data file: " + m.getId());
			Log.i("dranevan", "data file path: " + dataPath);
		}

		removeFromCollection(downloaded, m);
		if (downloadServiceListener != null) {
			downloadServiceListener.onItemDeleted(DownloadService.this, m);
		}
	}

	private synchronized void dequeue(String id) {
		DownloaderDataEntry m = null;
		Iterator<DownloaderDataEntry> iter = queue.iterator();
		while (iter.hasNext()) {
			DownloaderDataEntry n = iter.next();
			// The loop keeps the last match, so if an id appears twice only that entry is removed.
			if (n.getId().equals(id)) {
				m = n;
			}
		}

		if (m == null) {
			return;
		}

		removeFromCollection(queue, m);
	}

	private synchronized void removeFromCollection(Collection<DownloaderDataEntry> collection, DownloaderDataEntry m) {
		collection.remove(m);
	}

	private synchronized void addToCollection(Collection<DownloaderDataEntry> collection, DownloaderDataEntry m) {
		collection.add(m);
	}

	/**
	 * Appends a DataEntry copy of each queued item without clearing the list, so the caller clears
	 * it first to avoid duplicates.
	 */
	public synchronized void copyQueueCollection(List<DownloaderDataEntry> list) {
		Iterator<DownloaderDataEntry> iter = queue.iterator();
		while (iter.hasNext()) {
			list.add(new DataEntry(iter.next()));
		}
	}

	public synchronized void copyDownloadedCollection(List<DownloaderDataEntry> list) {
		Iterator<DownloaderDataEntry> iter = downloaded.iterator();
		while (iter.hasNext()) {
			list.add(new DataEntry(iter.next()));
		}
	}

	public void queueEntry(DownloaderDataEntry m) {
		// While the last refresh reported canDownload false, the entry is dropped and no listener
		// event is sent.
		if (!canDownload) {
			return;
		}

		DataEntry toQueue = new DataEntry(m);
		addToCollection(queue, toQueue);
		if (downloadServiceListener != null) {
			downloadServiceListener.onItemQueued(DownloadService.this, toQueue);
		}

		// Starting itself by Intent puts the service in the started state and delivers the entry
		// to onStartCommand.
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("data", toQueue);
		startService(intent);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return new DownloadServiceBinder();
	}

	private void onBeginDownload() {
		if (current == null) {
			return;
		}

		if (downloadServiceListener != null) {
			downloadServiceListener.onBeginDownload(DownloadService.this, current);
		}
	}

	/**
	 * A download that failed is not downloaded, so it no longer shows as downloading either.
	 */
	private void onFailDownload() {
		current = null;
		if (downloadServiceListener != null) {
			downloadServiceListener.onListsRefreshed(DownloadService.this);
		}
	}

	/**
	 * The clock starts when the service is created, so progress events in the first 500 ms after
	 * creation are dropped as well.
	 */
	long lastPublish = System.currentTimeMillis(); 

	private void publishProgress() {
		long now = System.currentTimeMillis();
		// At most one progress event goes out per 500 ms. Calls in between are dropped, so a late
		// value such as 100 may never be sent.
		if (now - lastPublish < 500) {
			return;
		}

		lastPublish = now;

		if (current == null) {
			return;
		}

		if (downloadServiceListener != null) {
			downloadServiceListener.onPublishProgress(DownloadService.this, current, progress);
		}
	}

	public DownloadServiceListener getDownloadServiceListener() {
		return downloadServiceListener;
	}

	public void setDownloadServiceListener(
			DownloadServiceListener downloadServiceListener) {
		this.downloadServiceListener = downloadServiceListener;
	}

}
