/*
 * Downloads one HTML document per LegalInfoType for a single language, all at the same time on the
 * shared task executor, and assembles them into a LegalInfoPackage. fetch resets the task list and
 * the document map, then starts one HttpTextLoader per type. Each successful response is stored
 * with the current Date, and once the map holds an entry for every type, onSuccess receives the
 * package. An error from any loader cancels every task and is passed to onError.
 */
package app.download;

import android.net.Uri;

import app.legal.model.LegalInfoDocument;
import app.legal.model.LegalInfoPackage;
import app.legal.model.LegalInfoType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Fetches all legal information of a single language concurrently
 */
public final class LegalInfoFetcher {
    
    //Tasks currently running or have finished/cancelled
    private List<HttpTextLoader> tasks;
    //Downloaded documents by legal info type
    private ConcurrentHashMap<LegalInfoType, LegalInfoDocument> legalInfoMap;
    
    /**
     * fetch must have run first, because the map is only created there.
     */
    public static final boolean isComplete(LegalInfoFetcher fetcher) { return fetcher.checkComplete(); }
    
    public static final ConcurrentHashMap<LegalInfoType, LegalInfoDocument> getLegalInfoMap(LegalInfoFetcher fetcher) {
        return fetcher.legalInfoMap;
    }
    
    //True once a document has been stored for every legal info type
    private final boolean checkComplete() { return legalInfoMap.size() == LegalInfoType.values().length; }
    
    /**
     * Does nothing before the first fetch, while the task list is still null.
     */
    public final void cancelAll() {
        if(tasks != null)
            for(HttpTextLoader task : tasks) {
                task.cancel(true);
            }
    }
    
    public final void fetch(
            final String legalInfoLanguage,
            final Uri uri,
            int connectTimeout,
            int readTimeout,
            final Function1<? super LegalInfoPackage, Unit> onSuccess,
            final Function1<? super Exception, Unit> onError
    ) {
        // A new fetch replaces both collections, so cancelAll afterwards reaches only this call's
        // tasks, and completion counts only this call's documents.
        tasks = new ArrayList<>();
        legalInfoMap = new ConcurrentHashMap<>();
        
        for(final LegalInfoType type : LegalInfoType.values()) {
            // For base path /legal, type TERMS_OF_USE and language de, this yields
            // /legal/TERMS_OF_USE/de.
            Uri resourceUri = uri.buildUpon().appendPath(type.name()).appendPath(legalInfoLanguage).build();
            
            final class HtmlContentCallback extends Lambda<Unit> implements Function1<String, Unit> {
                HtmlContentCallback() { super(1); }
                
                @Override
                public final Unit invoke(String htmlContent) {
                    handleHtmlContent(htmlContent);
                    return Unit.INSTANCE;
                }
                
                /**
                 * Each type's task writes only its own key, so the map size matches the number of
                 * types only after every type has stored a document; the package is then read back
                 * from the map type by type.
                 */
                public final void handleHtmlContent(String htmlContent) {
                    // A null body goes to onError while the other tasks keep running; that type
                    // never gets stored, so the package is never completed.
                    if(htmlContent != null) {
                        //Add this resource to the map
                        legalInfoMap.put(type, new LegalInfoDocument(htmlContent, new Date()));
                        
                        //Check to see if all resources have been completed
                        //Invoke onSuccess if completed
                        if(isComplete(LegalInfoFetcher.this)) {
                            //noinspection ConstantConditions
                            onSuccess.invoke(
                                    new LegalInfoPackage(
                                            legalInfoLanguage,
                                            getLegalInfoMap(LegalInfoFetcher.this).get(LegalInfoType.INFORMATION_ABOUT),
                                            getLegalInfoMap(LegalInfoFetcher.this).get(LegalInfoType.APP_DESCRIPTION),
                                            getLegalInfoMap(LegalInfoFetcher.this).get(LegalInfoType.TERMS_OF_USE),
                                            getLegalInfoMap(LegalInfoFetcher.this).get(LegalInfoType.DATA_PROTECTION_NOTICE),
                                            getLegalInfoMap(LegalInfoFetcher.this).get(LegalInfoType.FOSS_INFORMATION),
                                            getLegalInfoMap(LegalInfoFetcher.this).get(LegalInfoType.THIRD_PARTY_CONTENT),
                                            getLegalInfoMap(LegalInfoFetcher.this).get(LegalInfoType.LEGAL_NOTICE)
                                    )
                            );
                        }
                    } else {
                        //noinspection ConstantConditions
                        onError.invoke(new NullPointerException("HtmlContent is null"));
                    }
                }
            }
            
            
            final class ErrorCallback extends Lambda<Unit> implements Function1<Exception, Unit> {
                ErrorCallback() { super(1); }
                
                @Override
                public final Unit invoke(Exception it) {
                    handleError(it);
                    return Unit.INSTANCE;
                }
                
                /**
                 * Cancels the remaining downloads before forwarding the error, so one failure ends
                 * the whole fetch.
                 */
                public final void handleError(Exception it) {
                    //Don't make any more requests
                    cancelAll();
                    
                    //Transfer the error up
                    onError.invoke(it);
                }
            }
            
            // Each loader gets its own pair of callbacks bound to this loop's type, which is how a
            // response finds its map key.
            HttpTextLoader task = new HttpTextLoader(new HtmlContentCallback(), new ErrorCallback());
            
            if(tasks != null)
                tasks.add(task);
            
            //noinspection ConstantConditions
            task.executeOnExecutor(
                    CallbackAsyncTask.EXECUTOR_HOLDER.getExecutor(),
                    new ResourceRequest(resourceUri, connectTimeout, readTimeout)
            );
        }
        
    }
}
