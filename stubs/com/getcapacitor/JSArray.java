/*
 * Stand-in for Capacitor's JSArray (not served by any registry): a JSONArray.
 */
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
