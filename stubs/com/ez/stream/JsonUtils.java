/*
 * Stand-in for the video stream library's JSON helper.
 */
package com.ez.stream;

import com.google.gson.Gson;

public class JsonUtils {
    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }
}
