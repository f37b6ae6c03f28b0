// Stand-in for the Play billing helper's result of a request.
package com.quavotec.cooperTest.util.google_play_billing;

public class IabResult {
    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
