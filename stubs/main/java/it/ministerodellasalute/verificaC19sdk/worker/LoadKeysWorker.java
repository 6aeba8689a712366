// Stand-in for the green-pass SDK (verificaC19sdk), which no registry serves.
// The daily worker of the SDK downloads the issuers' keys and the rules from the national server. That
// server can't be had: this worker downloads NOTHING; it only records when the download ran (shared
// preferences "verificaC19sdk", key "keysLoadedAt") and succeeds. For the same reason no signature is checked.
package it.ministerodellasalute.verificaC19sdk.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import dagger.assisted.Assisted;
import dagger.assisted.AssistedInject;

public class LoadKeysWorker extends Worker {

    @AssistedInject
    public LoadKeysWorker(@Assisted Context context, @Assisted WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        loadKeys(getApplicationContext());
        return Result.success();
    }

    /** The stand-in download, also run by FirstViewModel in the foreground. */
    public static void loadKeys(Context context) {
        context.getSharedPreferences("verificaC19sdk", Context.MODE_PRIVATE).edit()
                .putLong("keysLoadedAt", System.currentTimeMillis()).apply();
    }
}
