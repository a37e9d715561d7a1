/*
 * Parses SMS Retriever broadcasts: only a retrieved-SMS action with extras and a SUCCESS status is
 * read, and the first run of four digits in the message goes to a statically held listener set by
 * bindListener and cleared by unbindListener.
 */
package com.mivaria.playrabbits.Comman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.mivaria.playrabbits.Interfaces.SmsListner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS Retriever broadcast and hands the four OTP digits of the message to the bound
 * listener.
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * Also matches inside longer digit runs: in "code 123456" find() returns "1234".
     */
    private static final Pattern OTP_PATTERN = Pattern.compile("\\d{4}");
    /**
     * Static, so it outlives receiver instances; it stays set until unbindListener is called.
     */
    private static SmsListner mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
            // A missing message is matched as empty text, so it yields no code rather than
            // throwing.
            Matcher matcher = OTP_PATTERN.matcher(message == null ? "" : message);
            if (matcher.find() && mListener != null) {
                mListener.messageReceived(matcher.group());
            }
        }
    }

    public static void bindListener(SmsListner listener) {
        mListener = listener;
    }

    public static void unbindListener() {
        mListener = null;
    }
}
