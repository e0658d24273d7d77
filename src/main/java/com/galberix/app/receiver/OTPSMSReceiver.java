/*
 * Listens for SMS broadcasts and decodes each PDU in the intent. When the sender's display address
 * contains "oyetxi" (case-insensitive), it strips the body down to digits and hands the result to
 * the callback supplied at construction.
 */
package com.galberix.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class OTPSMSReceiver extends BroadcastReceiver
{

    private static final String TAG = OTPSMSReceiver.class.getSimpleName();
    /**
     * May be null; onReceive still extracts the code but then delivers it nowhere.
     */
    private OTPReceiverCallback otpReceiverCallback;

    public interface OTPReceiverCallback
    {
        void onOtpReceived(String otp);
    }

    public OTPSMSReceiver(OTPReceiverCallback otpReceiverCallback)
    {
        this.otpReceiverCallback = otpReceiverCallback;
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {

        Bundle extras = intent.getExtras();
        String message;
        String sender;
        if(extras != null)
        {
            try
            {
                // A missing "pdus" extra gives null here, so the loop throws and the catch below
                // only logs it.
                Object[] objects = (Object[]) extras.get("pdus");
                for(Object object : objects)
                {
                    SmsMessage recievedMsg = SmsMessage.createFromPdu((byte[])object);
                    sender = recievedMsg.getDisplayOriginatingAddress();
                    message = recievedMsg.getDisplayMessageBody();
                    Log.e(TAG, "Received SMS, Sender: " + sender);

                    // A PDU from any other sender returns at once, so later PDUs in the same
                    // broadcast are never examined.
                    if(sender.toLowerCase().contains("oyetxi"))
                    {
                        String verificationCode = getVerificationCode(message);
                        Log.e(TAG, "OTP received");
                        if(otpReceiverCallback != null)
                            otpReceiverCallback.onOtpReceived(verificationCode);
                    }
                    else
                        return;
                }
            }
            catch (Exception e)
            {
                Log.e(TAG,"Exception: " + e.getMessage());
            }
        }
    }

    // Keeps only the digits of the message body
    private String getVerificationCode(String message)
    {
        // Example: "Your code is 4821." becomes "4821". Digits anywhere in the text are joined, so
        // "1 of 2: 4821" gives "124821". A body with no digits yields an empty string.
        return message.replaceAll("\\D+","");
    }
}
