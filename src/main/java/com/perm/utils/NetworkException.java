package com.perm.utils;

import java.io.IOException;

/** A reply that is not HTTP at all (no status code), raised by the API and Last.fm clients. */
public class NetworkException extends IOException {
    public NetworkException(String message) {
        super(message);
    }
}
