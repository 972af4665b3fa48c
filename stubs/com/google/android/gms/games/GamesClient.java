/* Stand-in for Play Games' games client: keeps the view that pop-ups would be shown over. */
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    private View viewForPopups;

    public void setViewForPopups(View view) {
        viewForPopups = view;
    }
}
