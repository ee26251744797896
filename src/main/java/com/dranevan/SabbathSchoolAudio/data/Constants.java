/*
 * App-wide constants for the current lesson quarter, its drawable resource and the number of
 * quarters.
 */
package com.dranevan.SabbathSchoolAudio.data;

import com.dranevan.SabbathSchoolAudio.R;

public class Constants {
	public final static int CURRENT_YEAR = 2020;
	public final static int CURRENT_QUARTER = 1;

	public final static int CURRENT_QUARTER_ID = R.drawable.q35;

	public final static int QUARTER_COUNT = 4;
}
