/*
 * Detail screen that, after the base title bar setup, makes the my-shows instance list
 * non-selectable.
 */
package tv.simple.ui.activity;

import android.os.Bundle;

public class DetailMyShows extends Detail {
	private static final String TAG = "DETAIL-MY-SHOWS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        getMyShowsInstanceList().setSelectable(false);
    }
}
