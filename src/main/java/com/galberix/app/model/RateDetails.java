/*
 * Holds private version and Context fields; the constructor takes a Context.
 */
package com.galberix.app.model;

import android.content.Context;

public class RateDetails {


    private String version;
    private Context mCtx;


    public RateDetails(Context context){
    }



}
