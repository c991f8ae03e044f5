package gdev.gcontactswidget;

import static android.Manifest.permission.READ_CONTACTS;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start, under Robolectric: does the home screen's and the contacts picker's part around ContactWidget.
 * mvn -q test -Dtest=HomeScreen -Dcontact="Ada Lovelace" -Dphoto=src/test/resources/face.png (photo optional)
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));

    public HomeScreen() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        home.setAlwaysRecreateViewsDuringUpdate(true);
    }

    Uri addContact(String name, String photoColumn, byte[] photo) {
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, name);
        values.put(photoColumn, photo);
        return app.getContentResolver().insert(Contacts.CONTENT_URI, values);
    }

    int place() {
        return home.createWidget(ContactWidget.class, R.layout.contact_widget);
    }

    // Opens the widget's configure screen, which asks for reading contacts first
    ContactWidgetConfigureActivity open(int appWidgetId) {
        ContactWidgetConfigureActivity screen = Robolectric.buildActivity(ContactWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).create().get();
        // The request is just taken off the queue; on a device a permission dialog would show and
        // wait for the user.
        shadowOf(screen).getNextStartedActivityForResult(); // the permission request
        return screen;
    }

    // The user allows reading contacts and picks the contact (null: cancels)
    ContactWidgetConfigureActivity configure(int appWidgetId, Uri contact) {
        ContactWidgetConfigureActivity screen = open(appWidgetId);
        shadowOf(app).grantPermissions(READ_CONTACTS);
        screen.onRequestPermissionsResult(1, new String[] {READ_CONTACTS}, new int[] {PERMISSION_GRANTED});
        ShadowActivity shadow = shadowOf(screen);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
                contact != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().setData(contact));
        // The widget stays placed whatever the result, unlike a real home screen, which drops a
        // widget whose configure screen ends with RESULT_CANCELED.
        return screen;
    }

    <T extends View> T view(int appWidgetId, int viewId) {
        return home.getViewFor(appWidgetId).findViewById(viewId);
    }

    // Returns the activity that a tap on the widget started, or null
    Intent tap(int appWidgetId) {
        home.getViewFor(appWidgetId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent.setClass(app, ContactWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws IOException {
        String photo = System.getProperty("photo");
        Uri contact = addContact(System.getProperty("contact", "Ada Lovelace"), Contacts.Photo.DISPLAY_PHOTO,
                photo != null ? Files.readAllBytes(Paths.get(photo)) : null);
        int id = place();
        configure(id, contact);
        ImageView image = view(id, R.id.appwidget_photo_image);
        System.out.println(image.getVisibility() == View.VISIBLE
                ? "Shows the photo, " + image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight()
                : "Shows the text: " + this.<TextView>view(id, R.id.appwidget_text).getText());
        Intent card = tap(id);
        System.out.println("A tap starts " + card.getAction() + " " + card.getData() + " " + card.getSourceBounds());
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        System.out.println("Removed; stored id: \"" + ContactWidgetConfigureActivity.loadContactId(app, id) + "\"");
    }
}
