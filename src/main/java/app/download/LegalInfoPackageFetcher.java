/*
 * Runs one LegalInfoFetcher per requested language and gathers their packages into a
 * LegalInfoPackageList tagged with the given LegalStatus. Packages are appended as they complete.
 * onSuccess fires once the list holds as many packages as the language list has entries. An error
 * from any language cancels every fetcher and is passed to onError.
 */
package app.download;

import android.net.Uri;

import app.legal.model.LegalInfoPackage;
import app.legal.model.LegalInfoPackageList;
import app.legal.model.LegalStatus;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Fetches all legal information in all requested languages
 */
public final class LegalInfoPackageFetcher {
    
    // Tasks currently running or have finished/cancelled
    private List<LegalInfoFetcher> fetchers;
    /**
     * Filled in completion order, not in the order of the requested languages, and created anew by
     * each fetch.
     */
    private List<LegalInfoPackage> legalInfoPackageList;
    
    public static final List<LegalInfoPackage> getLegalInfoPackageList(LegalInfoPackageFetcher fetcher) {
        return fetcher.legalInfoPackageList;
    }
    
    /**
     * Each language fetcher in turn cancels its own downloads; before the first fetch the list is
     * null and nothing happens.
     */
    public final void cancelAll() {
        if(fetchers != null)
            for(LegalInfoFetcher fetcher : fetchers) {
                fetcher.cancelAll();
            }
    }
    
    public final void fetch(
            final LegalStatus legalStatus,
            final Uri uri,
            final List<String> legalInfoLanguageList,
            int connectTimeout,
            int readTimeout,
            final Function1<? super LegalInfoPackageList, Unit> onSuccess,
            final Function1<? super Exception, Unit> onError
    ) {
        legalInfoPackageList = new ArrayList<>();
        fetchers = new ArrayList<>();
        
        // An empty language list starts no fetcher, so neither callback is ever invoked. A
        // language listed twice gets two fetchers and counts twice toward completion.
        for(String language : legalInfoLanguageList) {
            //Start a new LegalInfoFetcher process
            LegalInfoFetcher fetcher = new LegalInfoFetcher();
            
            if(fetchers != null)
                fetchers.add(fetcher);
            
            
            final class PackageSuccessCallback extends Lambda<Unit> implements Function1<LegalInfoPackage, Unit> {
                PackageSuccessCallback() { super(1); }
                
                @Override
                public final Unit invoke(LegalInfoPackage legalInfoPackage) {
                    handlePackage(legalInfoPackage);
                    return Unit.INSTANCE;
                }
                
                public final void handlePackage(LegalInfoPackage legalInfoPackage) {
                    if(legalInfoPackage != null) {
                        getLegalInfoPackageList(LegalInfoPackageFetcher.this).add(legalInfoPackage);
                        
                        // The target is read from the caller's list at each callback; for example,
                        // with three languages, onSuccess fires when the third package is added.
                        // The field's list object itself is handed to LegalInfoPackageList.
                        if(getLegalInfoPackageList(LegalInfoPackageFetcher.this).size()
                                == legalInfoLanguageList.size())
                            onSuccess.invoke(
                                    new LegalInfoPackageList(
                                            legalStatus,
                                            getLegalInfoPackageList(LegalInfoPackageFetcher.this)
                                    )
                            );
                    } else {
                        //noinspection ConstantConditions
                        onError.invoke(new NullPointerException("LegalInfoPackage is null"));
                    }
                }
            }
            
            final class PackageErrorCallback extends Lambda<Unit> implements Function1<Exception, Unit> {
                PackageErrorCallback() { super(1); }
                
                @Override
                public final Unit invoke(Exception it) {
                    handleError(it);
                    return Unit.INSTANCE;
                }
                
                /**
                 * Cancelling every fetcher first stops the other languages' downloads before the
                 * error is forwarded.
                 */
                public final void handleError(Exception it) {
                    //Don't make any more requests
                    cancelAll();
                    
                    //Transfer the error up
                    onError.invoke(it);
                }
            }
            
            // The language goes only to the fetcher, which puts it into the package it builds; the
            // callbacks need only the shared list and the caller's callbacks.
            fetcher.fetch(
                    language,
                    uri,
                    connectTimeout,
                    readTimeout,
                    new PackageSuccessCallback(),
                    new PackageErrorCallback()
            );
        }
    }
}
