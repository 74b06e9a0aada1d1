/*
 * Turns the loader's response text into a LegalStatus for onSuccess. A JSONException from parsing
 * goes to onError instead. A null response goes to onError as a NullPointerException.
 */
package app.download;

import org.json.JSONException;

import app.legal.model.LegalStatus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class LegalStatusSuccessCallback extends Lambda<Unit> implements Function1<String, Unit> {

    final Function1 onSuccess;
    final Function1 onError;

    LegalStatusSuccessCallback(Function1 successCallback, Function1 errorCallback) {
        super(1);
        onSuccess = successCallback;
        onError = errorCallback;
    }

    @Override
    public Unit invoke(String jsonString) {
        handleResponse(jsonString);
        return Unit.INSTANCE;
    }

    public final void handleResponse(String jsonString) {
        if(jsonString != null) {
            try {
                onSuccess.invoke(new LegalStatus(jsonString));
            } catch(JSONException e) {
                onError.invoke(e);
            }
        } else {
            //noinspection ConstantConditions
            onError.invoke(new NullPointerException("jsonString is null"));
        }
    }
}
