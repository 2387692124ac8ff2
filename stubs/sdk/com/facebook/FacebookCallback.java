// Stand-in for the Facebook SDK's result callback (here: of a Facebook Login).
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
