/* Stand-in for Google Sign-In (sign-in services are not rebuilt): called members only. */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
