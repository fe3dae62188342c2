/*
 * Collects a fake caller's name, number, delay and screen labels, plus optional image and voice
 * files, and schedules the fake call. The make_call button checks three required fields, turns the
 * delay into an absolute time and calls setUpAlarm, which packs every value into a broadcast for
 * FakeCallReceiver and hands it to AlarmManager. The screen also loads a banner ad and an
 * interstitial that is shown as soon as it loads.
 */
package com.fenlatia.fakecallpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

    /**
     * The text fields are read only when setUpAlarm runs, so the alarm carries whatever they hold
     * at scheduling time.
     */
    EditText FakeName, FakePhone, CallAfter, IncCallTxt, AnswTxt, DecTxt, RejMsgTxt;

    /**
     * An empty string means no file was picked; FakeCallActivity compares against the empty string
     * to decide whether to load an image or play a voice clip.
     */
    String CallerImage = "", CallerVoice = "";

    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        final AdView mAdView;

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad));
        requestNewInterstitial();

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }

        });

        // This listener replaces the one set just above, so it alone receives the callbacks: each
        // load is shown at once and each close requests another ad.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });


        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest bannerRequest = new AdRequest.Builder().build();
        mAdView.loadAd(bannerRequest);


        FakeName = (EditText) findViewById(R.id.fake_caller_name);
        FakePhone = (EditText) findViewById(R.id.fake_caller_phone);
        CallAfter = (EditText) findViewById(R.id.fake_call_after);

        IncCallTxt = (EditText) findViewById(R.id.incomming_call_text);
        AnswTxt = (EditText) findViewById(R.id.answer_text);
        DecTxt = (EditText) findViewById(R.id.decline_text);
        RejMsgTxt = (EditText) findViewById(R.id.rej_msg_text);


        final ImageView caller_img = (ImageView) findViewById(R.id.caller_img);

        // The picker filters by extension and stores the path only for an existing file;
        // FakeCallActivity decodes that path again from the alarm's extras.
        caller_img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                FileChooser fc = new FileChooser(MainActivity.this);
                fc.setExtensions(new String[]{"jpg", "png", "bmp", "jpeg", "gif"});
                fc.setFileListener(new FileChooser.FileSelectedListener() {
                    @Override
                    public void fileSelected(final File file) {
                        if (file.exists()) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            caller_img.setImageBitmap(myBitmap);

                            CallerImage = file.getAbsolutePath();

                        }
                    }
                });
                fc.showDialog();
            }
        });


        final TextView voice_name = (TextView) findViewById(R.id.voice_name);
        final Button chose_voice_btn = (Button) findViewById(R.id.chose_voice_btn);

        // Only the absolute path and the displayed file name are kept here; the file is opened
        // later in FakeCallActivity when the call is answered.
        chose_voice_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                FileChooser fc = new FileChooser(MainActivity.this);
                fc.setExtensions(new String[]{"mp3", "mp4", "ogg", "wav", "3gp", "m4a", "aac"});
                fc.setFileListener(new FileChooser.FileSelectedListener() {
                    @Override
                    public void fileSelected(final File file) {
                        if (file.exists()) {

                            CallerVoice = file.getAbsolutePath();

                            voice_name.setText(file.getName());
                        }
                    }
                });
                fc.showDialog();
            }
        });


        final Button make_call = (Button) findViewById(R.id.make_call);

        make_call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The fields are checked in order and only the first empty one shows a message;
                // the labels and media are optional.
                if (FakeName.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), "You must enter a caller name", Toast.LENGTH_SHORT).show();
                } else if (FakePhone.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), "You must enter a phone number", Toast.LENGTH_SHORT).show();
                } else if (CallAfter.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), "You must enter a time", Toast.LENGTH_SHORT).show();
                } else {

                    // all ok
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());

                    // The delay is in seconds and anything zero or below becomes one second, so
                    // "0" schedules now plus 1 s and "30" schedules now plus 30 s.
                    calendar.add(Calendar.SECOND, Integer.parseInt(CallAfter.getText().toString()) <= 0 ? 1 : Integer.parseInt(CallAfter.getText().toString()));
                    long currentFakeTime = calendar.getTimeInMillis();

                    setUpAlarm(currentFakeTime);

                }


            }
        });
    }

    /**
     * Each extra key here must match the one FakeCallReceiver reads, and the time is an absolute
     * wall-clock value in milliseconds.
     */
    void setUpAlarm(long selectedTimeInMilliseconds) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(this, FakeCallReceiver.class);
        intent.putExtra("FAKE_CALLER_NAME", FakeName.getText().toString());
        intent.putExtra("FAKE_CALLER_PHONE", FakePhone.getText().toString());
        intent.putExtra("INCOMMING_CALL", IncCallTxt.getText().toString());
        intent.putExtra("ANSWER_CALL", AnswTxt.getText().toString());
        intent.putExtra("DECLINE_CALL", DecTxt.getText().toString());
        intent.putExtra("REJ_WITH_CALL", RejMsgTxt.getText().toString());
        intent.putExtra("FAKE_CALLER_IMAGE", CallerImage);
        intent.putExtra("FAKE_CALLER_VOICE", CallerVoice);

        // The request code and intent are the same every time, and FLAG_CANCEL_CURRENT cancels any
        // earlier pending broadcast, so only the most recently scheduled call fires.
        PendingIntent fakePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // RTC_WAKEUP reads the time as wall-clock milliseconds and wakes the device when it is
        // reached.
        alarmManager.set(AlarmManager.RTC_WAKEUP, selectedTimeInMilliseconds, fakePendingIntent);

        Toast.makeText(getApplicationContext(), "Your fake call time has been set", Toast.LENGTH_SHORT).show();
    }

    /**
     * A fresh request is built for each load; the listener calls this after every close so that
     * another ad is ready.
     */
    void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);
    }


}
