// Stand-in for the green-pass SDK (verificaC19sdk), which no registry serves.
// Runs the key download in the foreground when the app asks for it (MainApplication.prepareForDownload);
// the download itself is LoadKeysWorker's stand-in, which fetches nothing (see there).
package it.ministerodellasalute.verificaC19sdk.model;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import dagger.hilt.android.lifecycle.HiltViewModel;
import dagger.hilt.android.qualifiers.ApplicationContext;

import it.ministerodellasalute.verificaC19sdk.worker.LoadKeysWorker;

import javax.inject.Inject;

@HiltViewModel
public class FirstViewModel extends ViewModel {
    private final Context context;
    /** Downloads run since the last reset. */
    private int currentRetry;
    private boolean shouldInitDownload;

    @Inject
    public FirstViewModel(@ApplicationContext Context context) {
        this.context = context;
    }

    public void resetCurrentRetry() { currentRetry = 0; }

    public void setShouldInitDownload(boolean shouldInitDownload) { this.shouldInitDownload = shouldInitDownload; }

    /** Runs the download once if one was asked for. */
    public void setDownloadAsAvailable() {
        if (shouldInitDownload) {
            currentRetry++;
            shouldInitDownload = false;
            LoadKeysWorker.loadKeys(context);
        }
    }
}
