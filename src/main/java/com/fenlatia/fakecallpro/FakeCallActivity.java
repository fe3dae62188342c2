/*
 * Shows a simulated incoming-call screen whose caller details and button labels come from the
 * extras FakeCallReceiver sets. onCreate wires every button and starts the ringtone. Answering
 * swaps the button rows, starts the chronometer and, if an audio file was chosen, plays it on the
 * voice-call stream. Declining or rejecting logs a zero-length incoming call, while ending logs
 * the seconds elapsed since the answer. Both paths reach goToHome, which opens MainActivity and
 * finishes this activity so that onDestroy releases the two players.
 */
package com.fenlatia.fakecallpro;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.markushi.ui.CircleButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

/**
 * Full-screen imitation of an incoming call, started by FakeCallReceiver. Caller details and
 * button labels come from the extras that receiver puts in, and the ringtone plays until the
 * call is answered, declined or rejected.
 */
public class FakeCallActivity extends AppCompatActivity {

    /**
     * Controls on the answered-call screen; their listeners are set in onCreate and none of them
     * touches the ringtone except end_current_call.
     */
    RelativeLayout show_contacts, end_current_call, speaker, mute;
    /**
     * ringtonePlayer loops from onCreate until a call button stops it; voicePlayer gets a data
     * source only after the call is answered and a voice file was chosen.
     */
    MediaPlayer ringtonePlayer, voicePlayer;

    /**
     * Holds the string keys FakeCallReceiver puts in (caller_name, caller_phone, caller_image,
     * caller_voice and the four labels); the button handlers read it again later.
     */
    Bundle extras;

    /**
     * incall_buttons is the row shown while ringing and call_buttons the row shown after
     * answering; the accept handler hides the first and shows the second.
     */
    LinearLayout incall_buttons, call_buttons;

    /**
     * Its base is set to the moment of answering, and endCurrentCall subtracts that base from the
     * current time to get the logged duration.
     */
    Chronometer chrono;

    /**
     * Used both for the speaker toggle and for switching to communication mode while a voice clip
     * plays; endCurrentCall puts the mode back to normal.
     */
    AudioManager m_amAudioManager;

    /**
     * Only drives the mute label and icon; no audio setting is changed when it flips.
     */
    boolean isMuted = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_call);

        m_amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        extras = getIntent().getExtras();


        show_contacts = (RelativeLayout) findViewById(R.id.show_contacts);
        end_current_call = (RelativeLayout) findViewById(R.id.end_current_call);
        speaker = (RelativeLayout) findViewById(R.id.speaker);
        mute = (RelativeLayout) findViewById(R.id.mute);

        show_contacts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setComponent(new ComponentName("com.android.contacts", "com.android.contacts.DialtactsContactsEntryActivity"));
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(i);
            }
        });

        // Both players are stopped before the call is logged, so no sound continues while
        // MainActivity opens.
        end_current_call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ringtonePlayer.stop();
                voicePlayer.stop();
                endCurrentCall();
            }
        });

        final TextView mut_txt = (TextView) findViewById(R.id.mut_txt);

        final CircleButton mut = (CircleButton) findViewById(R.id.mut);

        mute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                isMuted = !isMuted;

                // The label and icon show the action the next tap performs: once muted the text
                // reads Unmute and the plain microphone icon is shown.
                mut_txt.setText(isMuted ? "Unmute" : "Mute");
                mut.setImageDrawable(getResources().getDrawable(isMuted ? R.drawable.microphone : R.drawable.microphone_off));
            }
        });


        final TextView spkr_txt = (TextView) findViewById(R.id.spkr_txt);
        final CircleButton spkr = (CircleButton) findViewById(R.id.spkr);

        speaker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips the real speakerphone state and then reads it back, so the label and icon
                // follow the device state; with the speaker on, the text reads Microphone and the
                // icon is volume_off.
                m_amAudioManager.setSpeakerphoneOn(!m_amAudioManager.isSpeakerphoneOn());
                spkr_txt.setText(m_amAudioManager.isSpeakerphoneOn() ? "Microphone" : "Speaker");
                spkr.setImageDrawable(getResources().getDrawable(m_amAudioManager.isSpeakerphoneOn() ? R.drawable.volume_off : R.drawable.volume_high));
            }
        });

        incall_buttons = (LinearLayout) findViewById(R.id.incall_buttons);
        call_buttons = (LinearLayout) findViewById(R.id.call_buttons);

        // Uses the voice-call stream so a clip sounds like the other party; looping is off so the
        // completion listener fires once and ends the call.
        voicePlayer = new MediaPlayer();
        voicePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        voicePlayer.setLooping(false);

        chrono = (Chronometer) findViewById(R.id.chrono);

        TextView caller_name = (TextView) findViewById(R.id.caller_name);
        TextView caller_ph = (TextView) findViewById(R.id.caller_ph);

        final TextView inc_call = (TextView) findViewById(R.id.inc_call);
        TextView acc_call = (TextView) findViewById(R.id.acc_call);
        TextView rej_call = (TextView) findViewById(R.id.rej_call);
        TextView dec_call = (TextView) findViewById(R.id.dec_call);

        caller_name.setText(extras.getString("caller_name"));
        caller_ph.setText(extras.getString("caller_phone"));


        inc_call.setText(extras.getString("incomming_call"));
        acc_call.setText(extras.getString("answer_call"));
        rej_call.setText(extras.getString("reject_with_msg"));
        dec_call.setText(extras.getString("decline_call"));


        CircleImageView cimgv = (CircleImageView) findViewById(R.id.profile_image);
        CircleImageView cimgvdef = (CircleImageView) findViewById(R.id.profile_image_def);

        // MainActivity leaves the image path as an empty string when no picture was picked, in
        // which case the default profile view stays visible; otherwise the custom view replaces
        // it.
        if (!extras.getString("caller_image").equals("")) {
            try {
                cimgv.setVisibility(View.VISIBLE);
                cimgvdef.setVisibility(View.GONE);
                Bitmap myBitmap = BitmapFactory.decodeFile(extras.getString("caller_image"));

                cimgv.setImageBitmap(myBitmap);

            } catch (Exception e) {
            }


        }

        // The default ringtone loops on the music stream until a call button stops it. With no
        // default ringtone set, create returns null and the call comes in silently.
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtonePlayer = MediaPlayer.create(getApplicationContext(), ringtone);
        // An empty player stands in when no ringtone exists, so the later stop and release calls
        // still have an object to act on.
        if (ringtonePlayer == null) ringtonePlayer = new MediaPlayer();
        ringtonePlayer.setLooping(true);
        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        ringtonePlayer.start();

        CircleButton accept_call = (CircleButton) findViewById(R.id.accept_call);
        CircleButton decline_call = (CircleButton) findViewById(R.id.decline);
        CircleButton rej_with_msg = (CircleButton) findViewById(R.id.rej_with_msg);

        rej_with_msg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                declineCall(true);
            }
        });

        accept_call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {



                // The ringtone is stopped first, then the chronometer base is set to now so the
                // logged duration counts from the answer and not from the first ring.
                ringtonePlayer.stop();

                chrono.setVisibility(View.VISIBLE);
                inc_call.setVisibility(View.GONE);
                chrono.setBase(SystemClock.elapsedRealtime());
                chrono.start();
                incall_buttons.setVisibility(View.GONE);
                call_buttons.setVisibility(View.VISIBLE);

                // A voice clip plays only when a file was chosen; communication mode with the
                // speaker off routes it to the earpiece like a real call.
                if (!extras.getString("caller_voice").equals("")) {

                    m_amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    m_amAudioManager.setSpeakerphoneOn(false);

                    try {


                        voicePlayer.setDataSource(getApplicationContext(),Uri.fromFile(new File(extras.getString("caller_voice"))));
                        voicePlayer.prepare();
                        voicePlayer.start();
                        // When the clip finishes the call ends on its own, so the logged duration
                        // is roughly the clip length.
                        voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {

                                endCurrentCall();
                            }
                        });

                    } catch (Exception e) {
                    }

                }

            }
        });


        decline_call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                declineCall(false);

            }
        });


    }

    @Override
    protected void onDestroy() {
        // Runs after goToHome calls finish; release frees the native player resources held since
        // onCreate.
        ringtonePlayer.release();
        voicePlayer.release();
        super.onDestroy();
    }

    /**
     * Shared by the decline and reject-with-message buttons: it stops both players, logs an
     * incoming call of zero seconds, optionally opens an SMS composer addressed to the caller's
     * number through an sms: URI, then returns to MainActivity.
     */
    void declineCall(boolean withMSG) {
        ringtonePlayer.stop();
        voicePlayer.stop();

        insertIntoCallLog(extras.getString("caller_phone"), extras.getString("caller_name"), 0);
        if (withMSG) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", extras.getString("caller_phone"), null)));
        }
        goToHome();
    }

    void endCurrentCall() {
        // timer
        chrono.stop();

        // For example, answering at a base of 100,000 ms and ending at 165,400 ms gives 65,400 ms,
        // which the integer division turns into 65 seconds.
        long elapsedMillis = SystemClock.elapsedRealtime()
                - chrono.getBase();
        // call log durations are in seconds
        insertIntoCallLog(extras.getString("caller_phone"), extras.getString("caller_name"), (int) (elapsedMillis / 1000));
        m_amAudioManager.setMode(AudioManager.MODE_NORMAL);
        goToHome();
    }


    void goToHome() {
        // Opening MainActivity and then finishing means Back does not return to the fake call
        // screen.
        Intent homeIntent = new Intent(this, MainActivity.class);
        startActivity(homeIntent);
        finish();
    }

    /**
     * Writes one row into the system call log as an incoming call with the current time, marked
     * NEW so it appears as unseen; the cached name makes the entry show the fake caller's name.
     */
    void insertIntoCallLog(String number, String name, int duration) {
        final ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        values.put(CallLog.Calls.NEW, 1);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

}
