/*
 * Robolectric tests that drive the configure screen and ContactWidget through HomeScreen, which
 * places widgets, adds contacts to the in-memory provider, plays the picker and delivers
 * broadcasts. Results are read back from the widget's rendered views, the configure activity's
 * shadow and the stored contact ids.
 */
package gdev.gcontactswidget;

import static android.Manifest.permission.READ_CONTACTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactWidgetTest {

    /**
     * JUnit makes a new instance per test, so each test registers a fresh ContactsProvider and
     * contact ids restart at 1.
     */
    private final HomeScreen host = new HomeScreen();

    private String text(int appWidgetId) {
        return host.<TextView>view(appWidgetId, R.id.appwidget_text).getText().toString();
    }

    @Test
    public void configureShowsThePickedContact() {
        // The first contact inserted gets id 1, and its lookup URI ends in "1", the segment that
        // configure stores.
        Uri contact = host.addContact("Ada Lovelace", Contacts.Photo.PHOTO, null);
        int id = host.place();

        ContactWidgetConfigureActivity screen = host.configure(id, contact);

        assertEquals("Ada Lovelace", text(id));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void updateShowsThePhotoElseTheNameElseTheLayoutText() throws IOException {
        int[] ids = {host.place(), host.place(), host.place(), host.place(), host.place()};
        // Widgets 1 to 4 get contacts 1 to 4, which arrive later (4 never does); widget 5 stays unconfigured
        for (int i = 0; i < 4; i++) {
            // URIs built from the id alone, before any contact exists, so the stored ids are "1"
            // to "4" while the provider is still empty.
            host.configure(ids[i], Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(i + 1)));
        }
        byte[] face = getClass().getResourceAsStream("/face.png").readAllBytes();
        // Insertion order fixes the ids: Grace Hopper with a display photo becomes 1, Grace Hopper
        // with a thumbnail 2, Ada Lovelace without a photo 3; id 4 is never inserted.
        host.addContact("Grace Hopper", Contacts.Photo.DISPLAY_PHOTO, face);
        host.addContact("Grace Hopper", Contacts.Photo.PHOTO, face);
        host.addContact("Ada Lovelace", Contacts.Photo.PHOTO, null);

        // One update broadcast covers all five ids, including the unconfigured widget whose stored
        // id is "".
        host.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));

        // Contacts 1 and 2 each have only one kind of photo, so either a display photo or a
        // thumbnail must be enough to show the image.
        for (int photoWidget : new int[] {ids[0], ids[1]}) {
            assertEquals(View.VISIBLE, host.view(photoWidget, R.id.appwidget_photo_image).getVisibility());
            assertEquals(View.INVISIBLE, host.view(photoWidget, R.id.appwidget_default_image).getVisibility());
        }
        // Contact 3 has no photo, so its name is expected instead.
        assertEquals("Ada Lovelace", text(ids[2]));
        // Id 4 finds no row and widget 5 has no id, so both keep the layout's own text.
        assertEquals(host.app.getString(R.string.appwidget_text), text(ids[3]));
        assertEquals(host.app.getString(R.string.appwidget_text), text(ids[4]));
    }

    @Test
    public void tapOpensTheQuickContactCardOverTheWholeScreen() {
        Uri contact = host.addContact("Ada Lovelace", Contacts.Photo.PHOTO, null);
        int id = host.place();
        host.configure(id, contact);

        Intent card = host.tap(id);

        assertEquals(android.provider.ContactsContract.QuickContact.ACTION_QUICK_CONTACT, card.getAction());
        assertEquals(contact, card.getData());
        // 320 by 470 is the whole of Robolectric's default screen, so the card is expected to open
        // over the full screen rather than over the widget's bounds.
        assertEquals(new Rect(0, 0, 320, 470), card.getSourceBounds());
    }

    @Test
    public void clickActionWithoutANumberStartsNothing() {
        // The action has the click prefix but no number after it, so receiving it must start no
        // activity and throw nothing.
        new ContactWidget().onReceive(host.app, new Intent("gdev.gcontactswidget.ACTION_CLICK_x"));

        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void removeDeletesOnlyThatWidgetsContactId() {
        Uri contact = host.addContact("Ada Lovelace", Contacts.Photo.PHOTO, null);
        int removed = host.place();
        int kept = host.place();
        host.configure(removed, contact);
        host.configure(kept, contact);

        // Only the removed widget's id is in the broadcast; the other widget must keep its stored
        // id.
        host.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed));

        assertEquals("", ContactWidgetConfigureActivity.loadContactId(host.app, removed));
        // Both widgets were given contact 1, so the kept one still reads "1".
        assertEquals("1", ContactWidgetConfigureActivity.loadContactId(host.app, kept));
    }

    @Test
    public void configureEndsCancelledWhenPickCancelledIdMissingOrPermissionRefused() {
        int id = host.place();
        // A null contact makes the picker answer RESULT_CANCELED.
        ContactWidgetConfigureActivity cancelled = host.configure(id, null);
        // Built without the widget id extra, so onCreate finishes at once.
        ContactWidgetConfigureActivity noId = Robolectric.buildActivity(ContactWidgetConfigureActivity.class).create().get();
        ContactWidgetConfigureActivity refused = host.open(id);
        refused.onRequestPermissionsResult(1, new String[] {READ_CONTACTS}, new int[] {PERMISSION_DENIED});

        // Neither the cancelled pick nor the refusal stored anything for this widget.
        assertEquals("", ContactWidgetConfigureActivity.loadContactId(host.app, id));
        for (Activity screen : new Activity[] {cancelled, noId, refused}) {
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
            // No picker is left pending: noId and refused never started it, and configure already
            // took the cancelled screen's pick request off the queue.
            assertNull(shadowOf(screen).getNextStartedActivityForResult());
        }
    }
}
