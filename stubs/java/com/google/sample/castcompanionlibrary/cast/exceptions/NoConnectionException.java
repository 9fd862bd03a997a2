// Stand-in for the Cast Companion Library's NoConnectionException.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {
}
