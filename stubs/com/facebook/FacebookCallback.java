/* Stand-in for the Facebook SDK's login (sign-in services are not rebuilt): called members only. */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
