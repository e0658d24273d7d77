/*
 * Builds a share message with the driver's phone number and vehicle details for a booking and
 * opens a system chooser to send it. The number first gets the +91 prefix if needed, then one of
 * four message templates is picked from the cab number and model. The chooser's main target is an
 * rfc822 email intent, and installed SMS, WhatsApp and messaging apps that accept plain text are
 * added as extra entries, each with its own copy of the text.
 */
package com.galberix.app.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.galberix.app.model.MyBookingData;

import java.util.ArrayList;
import java.util.List;

public class Share {
    private Context mCtx;
    private String mDriverNumber;
    private MyBookingData mBookingResponse;
    private String mCabNumber;
    private String mCabModel;

    /**
     * Copies the three fields from the booking at once, so later changes to it are not seen;
     * response must not be null.
     */
    public Share(Context ctx, MyBookingData response) {
        this.mCtx = ctx;
        this.mBookingResponse = response;
        mDriverNumber = mBookingResponse.getDriverNumber();
        mCabModel = mBookingResponse.getCabModel();
        mCabNumber = mBookingResponse.getCabNumber();
    }

    public Share(Context ctx, String driverNumber, String cabNumber, String cabModel) {
        this.mCtx = ctx;
        this.mDriverNumber = driverNumber;
        this.mCabModel = cabModel;
        this.mCabNumber = cabNumber;
    }

    public void onShareClick(String carrier) {
        String shareBody = null;
        // Numbers starting with 0 or already with +91 are kept; others gain the prefix, so
        // 9876543210 becomes +919876543210. The field is rewritten, so repeated clicks do not add
        // it twice.
        if (mDriverNumber != null && !mDriverNumber.startsWith("0")) {
            if (!mDriverNumber.startsWith("+91"))
                mDriverNumber = "+91" + mDriverNumber;
        }
        // Picks the template: with a cab number, a model other than Auto (ignoring case) is named,
        // and without one only the driver line is sent; a null driver number prints as null.
        if (mCabNumber != null) {
            if (mCabModel != null && !mCabModel.equalsIgnoreCase("Auto"))
                shareBody = "Thanks for choosing Galberix. Your vehicle, " + mCabModel + ", number is "
                        + mCabNumber + ". Contact your " + carrier + " cab driver at " + mDriverNumber + ".";
            else
                shareBody = "Thanks for choosing Galberix. Your vehicle number is " + mCabNumber
                        + ". Contact your " + carrier + " driver at " + mDriverNumber + ".";
        } else if (mCabModel != null && !mCabModel.equalsIgnoreCase("Auto"))
            shareBody = "Thanks for choosing Galberix. Contact your " + carrier + " driver at " + mDriverNumber + ".";
        else
            shareBody = "Thanks for choosing Galberix. Contact your " + carrier + " cab driver at " + mDriverNumber + ".";
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        intent.setType("message/rfc822");
        final PackageManager pm = mCtx.getPackageManager();
        final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        Intent openInChooser = Intent.createChooser(intent, "Share details via");
        // Lists every app that takes a plain-text send and sorts matches by package-name
        // substrings; other apps appear only if they accept the chooser's own email intent.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // An email package narrows the main intent to that app, so the last such match
            // decides.
            if (packageName.contains("android.email")) {
                intent.setPackage(packageName);
            } else if (packageName.contains("mms") || packageName.contains("com.whatsapp")
                    || packageName.contains("apps.messaging")) {
                Intent it = new Intent();
                it.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                it.setAction(Intent.ACTION_SEND);
                it.setType("text/plain");
                it.putExtra(Intent.EXTRA_TEXT, shareBody);
                intentList.add(new LabeledIntent(it, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        mCtx.startActivity(openInChooser);
    }
}
