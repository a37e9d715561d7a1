/*
 * Builds a styled, non-cancelable spinner dialog showing the given message, returned unshown for
 * the caller to show and dismiss.
 */
package com.mivaria.playrabbits.Comman;

import android.app.ProgressDialog;
import android.content.Context;

import com.mivaria.playrabbits.R;

public class ProgressBarUtils {

    public static ProgressDialog showProgressDialog(Context ctx, String title) {
        ProgressDialog progressBar = new ProgressDialog(ctx, R.style.ProgresColor);
        progressBar.setMessage(title);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back presses cannot close it, so the caller must dismiss it.
        progressBar.setCancelable(false);
        return progressBar;
    }
}
