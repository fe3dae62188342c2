/*
 * Robolectric tests of the scheduling form: its photo and voice pickers and the alarm it sets.
 * schedule fills name, phone and delay and taps the make-call button, and alarms reads the alarms
 * the shadow AlarmManager holds; both are static so FakeCallTest reuses them. Picker tests create
 * files under the test's external storage folder, open the picker dialog, and tap list entries by
 * name. scheduleIn brackets the tap with clock readings so the alarm's trigger time can be checked
 * without controlling the clock.
 */
package com.fenlatia.fakecallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The form's pickers and the scheduled alarm. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance per test, so each test starts with a fresh form and no alarms.
     */
    private final MainActivity form = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Package-private so the call-screen tests drive the form the same way.
     */
    static void schedule(MainActivity form, String name, String phone, String delay) {
        form.FakeName.setText(name);
        form.FakePhone.setText(phone);
        form.CallAfter.setText(delay);
        // The click runs the form's handler at once, so alarms and toasts can be checked right
        // after.
        form.findViewById(R.id.make_call).performClick();
    }

    static List<ScheduledAlarm> alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private ListView pickerList() {
        // The latest dialog is the picker; it must still be showing for its list to be read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The picker sets its list as the whole content view, so the list is the content frame's
        // only child.
        return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private List<String> entries(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add((String) list.getItemAtPosition(i));
        }
        return names;
    }

    private void pick(ListView list, String name) {
        // The click handler uses only the position, so a null view is enough.
        list.performItemClick(null, entries(list).indexOf(name), 0);
    }

    /** Schedules through the form and checks that the one alarm fires the given seconds from now. */
    private ScheduledAlarm scheduleIn(String name, String delay, long seconds) {
        long before = System.currentTimeMillis();
        schedule(form, name, "5550100", delay);
        long after = System.currentTimeMillis();
        assertEquals(1, alarms(form).size());
        ScheduledAlarm alarm = alarms(form).get(0);
        // With before at 1000 ms and 30 s, the trigger must fall between 31000 ms and after plus
        // 30000 ms.
        assertTrue(alarm.getTriggerAtMs() >= before + seconds * 1000 && alarm.getTriggerAtMs() <= after + seconds * 1000);
        return alarm;
    }

    @Test
    public void photoPickerListsImagesAndFoldersAndShowsThePickedPhoto() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File photos = new File(storage, "Photos");
        photos.mkdirs();
        // Neither a folder nor an image, so it must not be listed.
        new File(storage, "notes.txt").createNewFile();
        // Upper-case name, listed because the picker compares extensions on the lowercased name.
        new File(storage, "SHOT.JPG").createNewFile();
        File photo = new File(photos, "mum.png");
        // A real 2 by 2 PNG, so picking it can yield a decoded bitmap on the form.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));

        ImageView callerImg = form.findViewById(R.id.caller_img);
        callerImg.performClick();
        ListView list = pickerList();
        // ".." comes first because the storage folder has a parent; notes.txt is filtered out.
        assertEquals(List.of("..", "Photos", "SHOT.JPG"), entries(list));

        pick(list, "Photos");
        // Opening a folder replaces the list in the same dialog rather than opening a new one.
        assertEquals(List.of("..", "mum.png"), entries(list));
        pick(list, "mum.png");

        // Picking a file closes the picker.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(callerImg.getDrawable() instanceof BitmapDrawable);
        schedule(form, "Mum", "5550100", "5");
        // The saved intent is the broadcast the alarm will send, so its extras are what the
        // receiver gets.
        Intent broadcast = shadowOf(alarms(form).get(0).operation).getSavedIntent();
        assertEquals(photo.getAbsolutePath(), broadcast.getStringExtra("FAKE_CALLER_IMAGE"));
    }

    @Test
    public void voicePickerShowsTheClipNameAndTheAlarmCarriesItsPath() throws Exception {
        File clip = new File(Environment.getExternalStorageDirectory(), "hello.mp3");
        // Nothing else in this test creates the storage folder.
        clip.getParentFile().mkdirs();
        clip.createNewFile();

        form.findViewById(R.id.chose_voice_btn).performClick();
        pick(pickerList(), "hello.mp3");

        // Only the clip's name is shown, while the alarm carries the full path.
        assertEquals("hello.mp3", ((TextView) form.findViewById(R.id.voice_name)).getText().toString());
        schedule(form, "Mum", "5550100", "5");
        Intent broadcast = shadowOf(alarms(form).get(0).operation).getSavedIntent();
        assertEquals(clip.getAbsolutePath(), broadcast.getStringExtra("FAKE_CALLER_VOICE"));
    }

    @Test
    public void makeCallSetsOneWakeUpAlarmCarryingEveryField() {
        form.AnswTxt.setText("Pick up");
        // Changed from its default so the test shows edited labels reach the alarm.
        ScheduledAlarm alarm = scheduleIn("Mum", "30", 30);

        // A wake-up alarm, so the call fires even while the device sleeps.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(FakeCallReceiver.class.getName(), broadcast.getComponent().getClassName());
        // Nothing was picked, so image and voice travel as empty strings, while other labels keep
        // their defaults.
        String[] extras = {"FAKE_CALLER_NAME", "Mum", "FAKE_CALLER_PHONE", "5550100", "INCOMMING_CALL", "Incoming call",
                "ANSWER_CALL", "Pick up", "DECLINE_CALL", "Decline", "REJ_WITH_CALL", "Reject with message",
                "FAKE_CALLER_IMAGE", "", "FAKE_CALLER_VOICE", ""};
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i + 1], broadcast.getStringExtra(extras[i]));
        }
        assertEquals("Your fake call time has been set", ShadowToast.getTextOfLatestToast());

        // A delay of 0 fires 1 s from now, and the new schedule replaces the earlier one.
        ScheduledAlarm replacement = scheduleIn("Dad", "0", 1);
        // The earlier alarm's PendingIntent is cancelled, and scheduleIn has already checked only
        // one alarm remains.
        assertTrue(shadowOf(alarm.operation).isCanceled());
        assertEquals("Dad", shadowOf(replacement.operation).getSavedIntent().getStringExtra("FAKE_CALLER_NAME"));
    }

    @Test
    public void makeCallNamesTheMissingFieldAndSetsNoAlarm() {
        // Each case leaves exactly one field empty and expects the message naming it.
        String[][] cases = {
                {"", "5550100", "5", "You must enter a caller name"},
                {"Mum", "", "5", "You must enter a phone number"},
                {"Mum", "5550100", "", "You must enter a time"},
        };
        for (String[] c : cases) {
            // The same form is refilled for each case, so every field is set each time.
            schedule(form, c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            // After any refused case no alarm may exist.
            assertTrue(alarms(form).isEmpty());
        }
    }
}
