/*
 * Drives MainActivity under Robolectric against the server that AppHost runs, after
 * AppHost.loggedIn("10") in setUp, and shuts everything down after each test. The first test opens
 * the worker screen from a tapped grid cell. It starts and ends breaks with a button and reads the
 * server's periods, then sends raw touch events to tell a tap from a left swipe. The second shows
 * a photo full size and copies it into Downloads. The third builds a PDF from eight workers and
 * checks its text operators and page count.
 */
package com.meltevel.lokitime;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.meltevel.lokitime.helpers.ExportWorkersToPdf;
import com.meltevel.lokitime.model.WorkersInfo;
import com.meltevel.lokitime.roster.RosterActivity;
import com.meltevel.lokitime.ui.FullPhotoFragment;
import com.meltevel.lokitime.ui.WorkerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import server.LokitimeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 31 to 33: the worker screen, the full photo and the PDF export that other code calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.loggedIn("10");
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy follow the Android lifecycle order. The null check is needed
        // because exportsTheWorkersToPdf never builds an activity.
        if (controller != null) controller.pause().stop().destroy();
        AppHost.stop();
    }

    @Test
    public void workerScreenStartsAndEndsABreakThroughTheServer() {
        // The returned server attendance is kept so the test can read the break periods the app
        // sends for worker 101.
        LokitimeServer.Attendance a = AppHost.checkedIn("101", 3600);
        controller = AppHost.startMain();
        // gotoWorker is only called once tapping cell 0 has put the "Detail" fragment in place.
        AppHost.tap(AppHost.grid(controller.get(), 3), 0);
        AppHost.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("Detail") != null);

        controller.get().gotoWorker();
        AppHost.waitFor(() -> AppHost.current(controller.get()) instanceof WorkerFragment);
        TextView name = (TextView) controller.get().findViewById(R.id.text_name);
        // The worker screen shows the first name first, while grid cells show the last name first.
        assertEquals("Anna Berg", name.getText().toString());

        WorkerFragment screen = (WorkerFragment) AppHost.current(controller.get());
        // The wait needs both the server's period and the button's selected state, so the server's
        // answer has reached the screen before the next click.
        screen.getView().findViewById(R.id.button_morning).performClick();
        AppHost.waitFor(() -> a.periods.containsKey("break_morning") && screen.getView().findViewById(R.id.button_morning).isSelected());
        // begun a minute ago, so the server does not take the next break for a repeat of it
        a.periods.get("break_morning").get(0).start -= 60;
        screen.getView().findViewById(R.id.button_morning).performClick();
        // The same button now ends the break, seen as a nonzero end on the first period.
        AppHost.waitFor(() -> a.periods.get("break_morning").get(0).end > 0);
        // a second break of the same kind starts and ends again
        AppHost.waitFor(() -> !screen.getView().findViewById(R.id.button_morning).isSelected());
        // Waiting for the button to be unselected first makes this click start a new break. The
        // size of 2 then shows it was appended as a second period rather than reusing the first.
        screen.getView().findViewById(R.id.button_morning).performClick();
        AppHost.waitFor(() -> a.periods.get("break_morning").size() == 2 && screen.getView().findViewById(R.id.button_morning).isSelected());
        screen.getView().findViewById(R.id.button_morning).performClick();
        AppHost.waitFor(() -> a.periods.get("break_morning").get(1).end > 0);

        // a touch without a swipe stays here; a left swipe opens the roster
        View content = screen.getView().findViewById(R.id.worker_content);
        // Clearing the queue means the null assertion only sees activities started by the touches
        // below.
        shadowOf(controller.get()).clearNextStartedActivities();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 40 ms apart, make a touch with no horizontal travel.
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 20, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 20, 0));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // x falls from 900 to 700 to 400, which is 500 pixels leftward in 40 ms, while y drifts
        // only 4.
        content.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 900, 20, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 120, MotionEvent.ACTION_MOVE, 700, 22, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 140, MotionEvent.ACTION_UP, 400, 24, 0));
        assertEquals(RosterActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullPhotoShowsAndSavesThePhoto() throws Exception {
        controller = AppHost.startMain();
        // The three bytes are not a real image; only the name and the copy are checked.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "1700000000.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The Downloads folder is created so the copy below has a folder to land in, which the
        // final assertion reads.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

        controller.get().showFullPhoto("Anna Berg", photo.getPath());
        AppHost.waitFor(() -> AppHost.current(controller.get()) instanceof FullPhotoFragment);
        assertEquals("Anna Berg", ((TextView) controller.get().findViewById(R.id.text_name)).getText().toString());
        // The download icon should raise the success toast and leave a file of the same name in
        // Downloads.
        controller.get().findViewById(R.id.image_download).performClick();
        assertEquals(controller.get().getString(R.string.file_copied_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), photo.getName()).exists());
    }

    @Test
    public void exportsTheWorkersToPdf() {
        // Only worker 0 gets a card number, so the PDF is built with both a card and seven null
        // cards.
        WorkersInfo.WorkerInfo.List list = new WorkersInfo.WorkerInfo.List();
        for (int i = 0; i < 8; i++) {
            WorkersInfo.WorkerInfo info = new WorkersInfo.WorkerInfo();
            info.first_name = "Worker" + i;
            info.last_name = "Test";
            info.card_number = i == 0 ? "04A1B2C3" : null;
            list.add(info);
        }
        String pdf = new ExportWorkersToPdf(RuntimeEnvironment.getApplication()).exportToPdf("Harbour site", list);
        // The checks read the raw PDF text. Each drawn string appears in parentheses before the Tj
        // operator, and names come last name first.
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("(Harbour site) Tj"));
        assertTrue(pdf.contains("(Test Worker0) Tj"));
        assertTrue(pdf.contains("(04A1B2C3) Tj"));
        assertTrue(pdf.contains("(Test Worker7) Tj"));
        // eight items of 104 points and their spacing need a second A4 page
        assertTrue(pdf.contains("/Count 2"));
    }
}
