/*
 * Turns the alarm broadcast scheduled by MainActivity into a launch of FakeCallActivity. onReceive
 * reads eight string extras and copies each one onto the activity intent under a different key, so
 * the key names here must match both setUpAlarm and FakeCallActivity.
 */
package com.fenlatia.fakecallpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FakeCallReceiver extends BroadcastReceiver {


    public FakeCallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String getFakeName = intent.getStringExtra("FAKE_CALLER_NAME");
        String getFakeNumber = intent.getStringExtra("FAKE_CALLER_PHONE");
        String getIncCall = intent.getStringExtra("INCOMMING_CALL");
        String getAnswCall = intent.getStringExtra("ANSWER_CALL");
        String getDecCall = intent.getStringExtra("DECLINE_CALL");
        // The key REJ_WITH_CALL carries the reject-with-message label and is renamed to
        // reject_with_msg below.
        String getRejCall = intent.getStringExtra("REJ_WITH_CALL");
        String getFakeImg = intent.getStringExtra("FAKE_CALLER_IMAGE");
        String getFakeVoice = intent.getStringExtra("FAKE_CALLER_VOICE");

        // start FakeCallActivity with the caller details

        Intent intentObject = new Intent(context.getApplicationContext(), FakeCallActivity.class);

        // A receiver's context is not an activity, so the launch has to ask for a new task.
        intentObject.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intentObject.putExtra("caller_name", getFakeName);
        intentObject.putExtra("caller_phone", getFakeNumber);
        intentObject.putExtra("incomming_call", getIncCall);
        intentObject.putExtra("answer_call", getAnswCall);
        intentObject.putExtra("decline_call", getDecCall);
        intentObject.putExtra("reject_with_msg", getRejCall);
        intentObject.putExtra("caller_image", getFakeImg);
        intentObject.putExtra("caller_voice", getFakeVoice);

        context.startActivity(intentObject);


    }
}
