/*
 * Loader for sending feedback off the main thread; no parsing or success check happens here, so
 * the caller must interpret the string.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts message and contacts as JSON and returns the raw response string; the constructor starts
 * loading immediately.
 */
public class FeedbackLoader extends AsyncTaskLoader{
     
     private String message;
     private String contacts;
     private String feedbackPath = "/terraria_box/feedback?";

     public FeedbackLoader(Context context,String message, String Contacts) {
          super(context);
          this.message = message;
          this.contacts = Contacts;
          forceLoad();
     }

     public String submitFeedback() {
          JSONObject object = new JSONObject();
          try {
               object.put("message", message);
               object.put("contacts", contacts);
          } catch (JSONException e) {
               e.printStackTrace();
          }
          // A JSONException while building the body is only logged; the request is still sent with
          // whatever fields were set.
          String resultString = ApiClient.postJson(feedbackPath, object.toString());
          return resultString;
     }

     @Override
     public Object loadInBackground() {
          return submitFeedback();
     }



}
