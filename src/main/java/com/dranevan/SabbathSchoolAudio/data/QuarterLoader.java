/*
 * Loads a Quarter on a background thread, either from an explicit array resource id or, when that
 * id is -1, from the entry at currentQuarterIndex among the ids read from R.array.quarters at
 * construction. The last loaded Quarter is cached in the quarter field and redelivered whenever
 * loading starts. A fresh load is forced only when nothing is cached or the language check reports
 * a change. The two setters switch the source and call forceLoad only when the selection actually
 * changes.
 */
package com.dranevan.SabbathSchoolAudio.data;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.AsyncTaskLoader;

import com.dranevan.SabbathSchoolAudio.R;
import com.dranevan.SabbathSchoolAudio.ui.LanguageDependent;

public class QuarterLoader extends AsyncTaskLoader<Quarter> {
	public static final int LOADER_ID = 7;
	private Quarter quarter = null;

	private LanguageDependent dependent = new LanguageDependent();


	private int quarterIds[];
	private int currentQuarterIndex = 0;
	private int resId = -1;

	public QuarterLoader(Context context, int resId) {
		super(context);
		dependent.checkUpdateLanguage(context);
		this.resId = resId;

		TypedArray a = context.getResources()
				.obtainTypedArray(R.array.quarters);

        quarterIds = new int[a.length()];

		for (int i = 0; i < quarterIds.length; i++) {
            // Entries that are not resource references come back as -1.
            quarterIds[i] = a.getResourceId(i, -1);
		}
		// The TypedArray must be recycled once the ids are copied out.
		a.recycle();
	}

	public void setCurrentQuarter(int resId) {
		if (this.resId != resId) {
			this.resId = resId;
			forceLoad();
		}
	}

	public void setCurrentQuarterIndex(int currentQuarterIndex) {
		// Also reloads when the index is unchanged but an explicit id is set, so calling with the
		// same index switches back to indexed mode.
		if (this.currentQuarterIndex != currentQuarterIndex || this.resId != -1) {
            // Clears any explicit id so loadInBackground falls back to quarterIds[currentQuarterIndex].
            this.resId = -1;
			this.currentQuarterIndex = currentQuarterIndex;
			forceLoad();
		}
	}

	@Override
	public Quarter loadInBackground() {
		// without an explicit resource id, fall back to the indexed quarter
		if (resId == -1)
			return new Quarter(getContext(), quarterIds[currentQuarterIndex]);
        else
            return new Quarter(getContext(), resId);
	}

	@Override
	public void deliverResult(Quarter quarter) {
		if (isReset() && this.quarter != null) {
			onReleaseResources(quarter);
		}

		Quarter oldQuarter = this.quarter;
		this.quarter = quarter;

		if (isStarted()) {
			super.deliverResult(quarter);
		}
		if (oldQuarter != null && oldQuarter != this.quarter)
			onReleaseResources(oldQuarter);
	}

	@Override
	protected void onStartLoading() {
		if (quarter != null) {
			deliverResult(quarter);
		}
		// A language change forces a reload even after the cached quarter has just been delivered.
		if (quarter == null || dependent.checkUpdateLanguage(getContext())){
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Quarter quarter) {
		super.onCanceled(quarter);
		onReleaseResources(quarter);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (quarter != null) {
			onReleaseResources(quarter);
			quarter = null;
		}
	}

	private void onReleaseResources(Quarter quarter) {

	}
}
