/*
 * Stand-in for the video cloud SDK's error object: the code and text of a failure, also handed as
 * Message.obj with a player's failure message (its JSON holds errorCode).
 */
package com.videogo.exception;

public class ErrorInfo {
    public int errorCode;
    public String description;

    public ErrorInfo(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
