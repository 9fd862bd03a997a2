/*
 * Declares an empty public class with no fields or methods.
 */
package com.caldavex.helpers.api;

public class PostRequestTask {
}
