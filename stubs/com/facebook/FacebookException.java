/* Stand-in for the Facebook SDK's login (sign-in services are not rebuilt): called members only. */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
