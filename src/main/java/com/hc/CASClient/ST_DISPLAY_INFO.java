/*
 * Passed to CASClient.displayCtrl as decoder information, though it declares no fields.
 */
package com.hc.CASClient;

public class ST_DISPLAY_INFO {
}
