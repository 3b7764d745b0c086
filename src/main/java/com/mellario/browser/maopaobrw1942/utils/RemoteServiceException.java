package com.mellario.browser.maopaobrw1942.utils;

/** A request to a server failed: no address, a network error or an HTTP error. */
public class RemoteServiceException extends Exception {

    public RemoteServiceException(String message) {
        super(message);
    }

    public RemoteServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
