/*
 * Requests the legal status from the base URI's status path through one HttpTextLoader; the two
 * LegalStatus callbacks do the parsing and error routing. Only the latest task is kept, so cancel
 * reaches just the most recent fetch.
 */
package app.download;

import android.net.Uri;

import app.legal.model.LegalStatus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LegalStatusFetcher {
    
    private HttpTextLoader currentTask;
    
    public final void cancel() {
        if(currentTask != null)
            currentTask.cancel(true);
    }
    
    public final void fetch(
            int last,
            Uri uri,
            int connectTimeout,
            int readTimeout,
            Function1<? super LegalStatus, Unit> onSuccess,
            Function1<? super Exception, Unit> onError
    ) {
        Uri.Builder uriBuilder = uri.buildUpon().appendPath("status");
        // The unset revision sentinel is sent as 0 and any other value as is; for example, last 12
        // gives status?revision=12.
        uriBuilder.appendQueryParameter(
                "revision",
                LegalStatus.CREATOR.getUnsetRevision() == last ? "0" : String.valueOf(last)
        );
        currentTask = new HttpTextLoader(
                new LegalStatusSuccessCallback(onSuccess, onError),
                new LegalStatusErrorCallback(onError)
        );
        if(currentTask != null)
            currentTask.executeOnExecutor(CallbackAsyncTask.EXECUTOR_HOLDER.getExecutor(), new ResourceRequest(
                    uriBuilder.build(), connectTimeout, readTimeout));
    }
}
