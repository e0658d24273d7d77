/*
 * Shares an outstation trip's driver name and number through a system chooser. The number gets a
 * +91 prefix unless it starts with 0 or already has it, and the text names the driver only when a
 * name is known. An rfc822 email intent is the chooser's target, and SMS and WhatsApp apps that
 * take plain text are added as labelled extra entries.
 */
package com.galberix.app.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class ShareOutstation {

    private Context mCtx;
    private String driverName;
    private String driverNumber;

    public ShareOutstation(Context ctx, String name, String number) {
        this.mCtx = ctx;
        this.driverName = name;
        this.driverNumber = number;
    }

    public void onShareClick(String carrier) {
        String shareBody = null;
        // Example: 9876543210 becomes +919876543210 while 0987 stays as is; the field keeps the
        // prefix for later calls.
        if (driverNumber != null && !driverNumber.startsWith("0") && !driverNumber.startsWith("+91")) {
            driverNumber = "+91" + driverNumber;
        }
        if (driverName != null) {
            shareBody = "Thanks for choosing Galberix. Your driver is " + driverName +
                    ". Contact your " + carrier + " driver at " + driverNumber + ".";
        } else {
            shareBody = "Thanks for choosing Galberix." +
                    "Contact your " + carrier + " driver at " + driverNumber + ".";
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        intent.setType("message/rfc822");
        final PackageManager pm = mCtx.getPackageManager();
        final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        Intent openInChooser = Intent.createChooser(intent, "Share details via");
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.contains("android.email")) {
                intent.setPackage(packageName);
            } else if (packageName.contains("mms") || packageName.contains("com.whatsapp")) {
                // Each matching app gets an explicit intent to its own activity carrying the
                // message text, labelled with the app's name and icon.
                Intent it = new Intent();
                it.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                it.setAction(Intent.ACTION_SEND);
                it.setType("text/plain");
                it.putExtra(Intent.EXTRA_TEXT, shareBody);
                intentList.add(new LabeledIntent(it, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        // An empty list still yields a zero-length array, so the chooser opens with just the email
        // targets.
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        mCtx.startActivity(openInChooser);
    }
}
