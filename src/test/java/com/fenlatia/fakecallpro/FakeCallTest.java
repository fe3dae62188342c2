/*
 * Robolectric tests that carry a scheduled call from the form through the alarm to the call
 * screen. fireAlarm fills the form with MainActivityTest.schedule, sends the first scheduled
 * PendingIntent, idles the main looper so the receiver runs, and returns the activity intent it
 * started. ring then registers media info for the default ringtone and the voice clip and builds
 * FakeCallActivity from that intent, so the tests run the screen exactly as the alarm would start
 * it. Elapsed call time is simulated by idling the main looper for a set duration, and results are
 * read from views, the audio service, call-log inserts and started intents.
 */
package com.fenlatia.fakecallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The alarm fires, and the call screen it starts. */
@RunWith(RobolectricTestRunner.class)
public class FakeCallTest {

    /**
     * The test application; both the form and the call screen are built in it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Never written: only its path and URI are used, because the shadow player takes the clip's
     * length from the media info registered in ring.
     */
    private final File voice = new File(app.getCacheDir(), "hello.mp3");

    /** Schedules a call on the form, fires its alarm and returns the intent the receiver started. */
    private Intent fireAlarm(String image, String voicePath) throws Exception {
        MainActivity form = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set directly rather than through the pickers, which MainActivityTest covers.
        form.CallerImage = image;
        form.CallerVoice = voicePath;
        MainActivityTest.schedule(form, "Mum", "5550100", "5");
        // Sending the PendingIntent stands in for the alarm going off; get(0) relies on schedule
        // leaving exactly one alarm.
        MainActivityTest.alarms(form).get(0).operation.send();
        // Idling delivers the broadcast, so the receiver has started its activity before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the started intent off the application's queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The call screen as the fired alarm starts it; the device knows the ringtone and the clip. */
    private FakeCallActivity ring(String image, String voicePath) throws Exception {
        Intent started = fireAlarm(image, voicePath);
        // Must be registered before the activity is built; MediaInfo(30000, 0) gives a 30000 ms
        // ringtone that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new MediaInfo(30000, 0));
        // A 100000 ms clip, so the voice ends 100 s after it starts; the answer test idles exactly
        // that long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(voice)), new MediaInfo(100000, 0));
        // setup runs create, start and resume, so the screen is ringing when returned.
        return Robolectric.buildActivity(FakeCallActivity.class, started).setup().get();
    }

    private static String text(FakeCallActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    private static int icon(FakeCallActivity call, int id) {
        // Compares icons by the drawable resource they were created from, not by pixels.
        return shadowOf(((ImageView) call.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void tap(FakeCallActivity call, int id) {
        call.findViewById(id).performClick();
    }

    /** The one call-log entry's duration, after checking its number, name and type. */
    private static int loggedSeconds(FakeCallActivity call) {
        // Keeps only inserts into the call log, so any other content writes do not change the
        // count.
        List<ContentValues> entries = shadowOf(call.getContentResolver()).getInsertStatements().stream()
                .filter(s -> s.getUri().equals(CallLog.Calls.CONTENT_URI)).map(s -> s.getContentValues()).toList();
        assertEquals(1, entries.size());
        assertEquals("5550100", entries.get(0).getAsString(CallLog.Calls.NUMBER));
        assertEquals("Mum", entries.get(0).getAsString(CallLog.Calls.CACHED_NAME));
        // Unboxed so both sides compare as int values.
        assertEquals(CallLog.Calls.INCOMING_TYPE, (int) entries.get(0).getAsInteger(CallLog.Calls.TYPE));
        return entries.get(0).getAsInteger(CallLog.Calls.DURATION);
    }

    private static void assertBackOnTheForm(FakeCallActivity call) {
        // Consumes one started intent from the call screen's queue.
        assertEquals(MainActivity.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
        assertTrue(call.isFinishing());
    }

    @Test
    public void firedAlarmStartsTheCallScreenInANewTaskWithRenamedExtras() throws Exception {
        // The receiver copies the form's extras under new keys; the photo path need not exist
        // here.
        Intent started = fireAlarm("/photo.png", voice.getPath());

        assertEquals(FakeCallActivity.class.getName(), started.getComponent().getClassName());
        // An activity started from a receiver's context needs FLAG_ACTIVITY_NEW_TASK, since no
        // task exists to join.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Pairs of key then expected value, read two at a time by the loop.
        String[] extras = {"caller_name", "Mum", "caller_phone", "5550100", "incomming_call", "Incoming call",
                "answer_call", "Answer", "decline_call", "Decline", "reject_with_msg", "Reject with message",
                "caller_image", "/photo.png", "caller_voice", voice.getPath()};
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i + 1], started.getStringExtra(extras[i]));
        }
    }

    @Test
    public void incomingCallShowsTheCallerAndRings() throws Exception {
        // A nonempty photo path is enough to show the photo view, as the next asserts check.
        FakeCallActivity call = ring("/photo.png", "");

        assertEquals("Mum", text(call, R.id.caller_name));
        assertEquals("5550100", text(call, R.id.caller_ph));
        assertEquals("Incoming call", text(call, R.id.inc_call));
        assertEquals("Answer", text(call, R.id.acc_call));
        assertEquals("Decline", text(call, R.id.dec_call));
        assertEquals("Reject with message", text(call, R.id.rej_call));
        assertEquals(View.VISIBLE, call.findViewById(R.id.profile_image).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.profile_image_def).getVisibility());
        // The ringtone must be started and looping until the call is answered or declined.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(call.ringtonePlayer).getState());
        assertTrue(call.ringtonePlayer.isLooping());

        FakeCallActivity noPhoto = ring("", "");
        assertEquals(View.GONE, noPhoto.findViewById(R.id.profile_image).getVisibility());
        assertEquals(View.VISIBLE, noPhoto.findViewById(R.id.profile_image_def).getVisibility());

        // Recreating destroys this instance; its ringtone player reaching END shows it was
        // released on destroy.
        noPhoto.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(noPhoto.ringtonePlayer).getState());
    }

    @Test
    public void answerStopsTheRingShowsTheCallAndEndsWhenTheVoiceEnds() throws Exception {
        // With a voice clip, so answering also starts the voice player.
        FakeCallActivity call = ring("", voice.getPath());
        tap(call, R.id.accept_call);

        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(call.ringtonePlayer).getState());
        assertEquals(View.VISIBLE, call.findViewById(R.id.chrono).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_buttons).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.incall_buttons).getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(call.voicePlayer).getState());

        // Advancing 100 s reaches the clip's end, and the screen then logs the call and returns to
        // the form on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals(100, loggedSeconds(call));
        assertBackOnTheForm(call);
    }

    @Test
    public void declineLogsAZeroLengthCallAndGoesBack() throws Exception {
        // Declined while ringing, so no answered time exists and 0 s is logged.
        FakeCallActivity call = ring("", "");
        tap(call, R.id.decline);

        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(call.ringtonePlayer).getState());
        assertEquals(0, loggedSeconds(call));
        assertBackOnTheForm(call);
    }

    @Test
    public void callScreenWorksWithNoDefaultRingtone() throws Exception {
        // As on a device, start and stop on a player with no source report an error and don't throw.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Built without ring, so no media info is registered for the default ringtone.
        FakeCallActivity call = Robolectric.buildActivity(FakeCallActivity.class, fireAlarm("", "")).setup().get();
        tap(call, R.id.decline);

        assertEquals(0, loggedSeconds(call));
    }

    @Test
    public void rejectWithMessageAlsoOpensTheSmsComposer() throws Exception {
        FakeCallActivity call = ring("", "");
        // Logs and returns to the form like decline, then also asks for a text to the caller.
        tap(call, R.id.rej_with_msg);

        assertEquals(0, loggedSeconds(call));
        assertBackOnTheForm(call);
        // assertBackOnTheForm has taken the form's intent, so the one read here is the SMS intent.
        Intent sms = shadowOf(call).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.fromParts("sms", "5550100", null), sms.getData());
    }

    @Test
    public void endingTheCallLogsTheSecondsSinceItWasAnswered() throws Exception {
        FakeCallActivity call = ring("", voice.getPath());
        // Ten seconds of ringing first; these must not count, so 63 rather than 73 is logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        tap(call, R.id.accept_call);
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        // Answering switches the device to communication mode; ending the call must set it back to
        // normal.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // Still within the 100 s clip, so the call is ended by the button, not by the voice
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(63));
        tap(call, R.id.end_current_call);

        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(call.voicePlayer).getState());
        assertEquals(63, loggedSeconds(call));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertBackOnTheForm(call);
    }

    @Test
    public void muteTogglesItsLabelAndIcon() throws Exception {
        FakeCallActivity call = ring("", "");
        // Each tap flips the label and icon; two taps must restore the first state.
        tap(call, R.id.mute);
        assertEquals("Unmute", text(call, R.id.mut_txt));
        assertEquals(R.drawable.microphone, icon(call, R.id.mut));
        tap(call, R.id.mute);
        assertEquals("Mute", text(call, R.id.mut_txt));
        assertEquals(R.drawable.microphone_off, icon(call, R.id.mut));
    }

    @Test
    public void speakerTogglesTheSpeakerphone() throws Exception {
        FakeCallActivity call = ring("", "");
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        // The speaker button switches the real speakerphone setting along with its label and icon.
        tap(call, R.id.speaker);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("Microphone", text(call, R.id.spkr_txt));
        assertEquals(R.drawable.volume_off, icon(call, R.id.spkr));
        tap(call, R.id.speaker);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals("Speaker", text(call, R.id.spkr_txt));
        assertEquals(R.drawable.volume_high, icon(call, R.id.spkr));
    }

    @Test
    public void contactsOpensTheContactsApp() throws Exception {
        FakeCallActivity call = ring("", "");
        tap(call, R.id.show_contacts);

        // Only the package is checked, not the screen opened within it.
        assertEquals("com.android.contacts", shadowOf(call).getNextStartedActivity().getComponent().getPackageName());
    }
}
