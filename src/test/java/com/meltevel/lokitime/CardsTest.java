/*
 * Drives the workers list of the first site from the site list, with login prefs but no site
 * chosen. One test adds a card to a worker without one across two screen rotations. The other
 * replaces a card after a password prompt, and is refused a card that already belongs to another
 * worker. Cards are read by sending the activity NFC intents with mock tags. The results are
 * checked both in the list rows and in the server's stored workers.
 */
package com.meltevel.lokitime;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltevel.lokitime.ui.ReadCardFragment;
import com.meltevel.lokitime.ui.WorkersFragment;
import com.meltevel.lokitime.ui.WorkersListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 13 and 14: the workers list with card numbers, adding and replacing a card.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    /**
     * Set by openList, which every test calls first, so tearDown can close the activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // No site is stored, so the app opens at the site list.
        AppHost.loggedIn(null);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppHost.stop();
    }

    private ListView openList() {
        controller = AppHost.startMain();
        MainActivity activity = controller.get();
        ListView sites = (ListView) activity.findViewById(R.id.list_sites);
        // The seed gives the logged-in user two sites.
        AppHost.waitFor(() -> sites.getAdapter() != null && sites.getAdapter().getCount() == 2);
        AppHost.tap(sites, 0);
        AppHost.waitFor(() -> AppHost.current(activity) instanceof WorkersFragment);
        // Switches from the worker grid to the worker list.
        activity.findViewById(R.id.image_list).performClick();
        AppHost.waitFor(() -> AppHost.current(activity) instanceof WorkersListFragment);
        ListView list = (ListView) activity.findViewById(R.id.list_workers);
        // Three workers of the first site.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Harbour site", ((TextView) activity.findViewById(R.id.text_name)).getText().toString());
        return list;
    }

    private String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private void readCard(byte... id) {
        // A tag holding only the given id bytes, with no technologies.
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
        // Delivers the tag as a discovered-tag intent to the running activity, the way NFC
        // dispatch does.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    @Test
    public void addsACardToAWorkerWithout() {
        ListView list = openList();
        assertEquals("Berg Anna", row(list, 0, R.id.name));
        assertEquals("04A1B2C3", row(list, 0, R.id.card_number));
        // A worker with no card shows the add-card text in place of a number.
        assertEquals(controller.get().getString(R.string.add_card_description), row(list, 1, R.id.card_number));

        // the screen turns: rows come from the new activity, and a card read after another turn
        // still goes to the chosen worker
        controller.recreate();
        ListView turned = (ListView) controller.get().findViewById(R.id.list_workers);
        AppHost.waitFor(() -> turned.getAdapter() != null && turned.getAdapter().getCount() == 3);
        // The row's context must be the recreated activity, which shows the adapter does not keep
        // the old one.
        assertSame(controller.get(), turned.getAdapter().getView(1, null, turned).getContext());
        turned.getAdapter().getView(1, null, turned).performClick();
        AppHost.waitFor(() -> AppHost.current(controller.get()) instanceof ReadCardFragment);
        // A second rotation while the card reader is open, before the card arrives.
        controller.recreate();
        readCard((byte) 0x01, (byte) 0x02, (byte) 0xAB);
        AppHost.waitFor(() -> AppHost.current(controller.get()) instanceof WorkersListFragment);
        ListView refreshed = (ListView) controller.get().findViewById(R.id.list_workers);
        // The bytes 0x01, 0x02 and 0xAB read as upper-case hex give "0102AB".
        AppHost.waitFor(() -> "0102AB".equals(row(refreshed, 1, R.id.card_number)));
        assertEquals("0102AB", AppHost.server.state.workers.get(1).card_number);
    }

    @Test
    public void replacingACardAsksThePasswordAndRefusesATakenCard() {
        // This gives a second worker the card that is read later in this test, so that reading it
        // is a duplicate.
        AppHost.server.state.workers.get(1).card_number = "0102AB";
        ListView list = openList();

        // The first row already has a card, so tapping it asks for the password before it can be
        // replaced.
        list.getAdapter().getView(0, null, list).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_password)).setText("wrong");
        dialog.findViewById(R.id.button_ok).performClick();
        // A wrong password leaves the dialog open, so the same fields can be used again.
        assertEquals(controller.get().getString(R.string.error_wrong_password), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_password)).setText("secret");
        // "secret" is the password that AppHost.loggedIn hashed into the prefs.
        dialog.findViewById(R.id.button_ok).performClick();
        AppHost.waitFor(() -> AppHost.current(controller.get()) instanceof ReadCardFragment);

        readCard((byte) 0x01, (byte) 0x02, (byte) 0xAB);
        AppHost.waitFor(() -> "The card belongs to Ben Carlsson".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the reader stays open, waiting for another card.
        assertTrue(AppHost.current(controller.get()) instanceof ReadCardFragment);

        // 0x0F and 0xEE give "0FEE", a card no worker holds, so the replacement goes through and
        // the list returns.
        readCard((byte) 0x0F, (byte) 0xEE);
        AppHost.waitFor(() -> AppHost.current(controller.get()) instanceof WorkersListFragment);
        assertEquals("0FEE", AppHost.server.state.workers.get(0).card_number);
    }
}
