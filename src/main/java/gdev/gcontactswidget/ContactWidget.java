/*
 * Renders a home-screen widget for one saved contact and opens that contact's quick-contact card
 * when the widget is tapped. On each update, the contact id stored for a widget is resolved to a
 * lookup URI. The contact's photo is shown if one can be loaded; otherwise the contact's display
 * name is shown. A broadcast back to this provider is attached as the click handler, and its
 * action string carries the widget id as a suffix so onReceive can reload the same stored contact
 * id. Deleting a widget removes its stored id.
 */
package gdev.gcontactswidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Implementation of App Widget functionality.
 */
public class ContactWidget extends AppWidgetProvider {

    private static final String TAG = ContactWidget.class.getSimpleName();
    /**
     * Only a prefix: the widget id is appended to form one action per widget, e.g. widget 42 gets
     * "gdev.gcontactswidget.ACTION_CLICK_42".
     */
    private static final String ACTION_CLICK = "gdev.gcontactswidget.ACTION_CLICK_";

    /**
     * Builds the complete RemoteViews for one widget and pushes it to the manager. Any exception
     * is logged, and the widget then gets no update from this call.
     */
    public void updateAppWidget(
        Context context, AppWidgetManager appWidgetManager,
        int appWidgetId) {

        try {
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.contact_widget);

            // Check if we have an image for the contact
            Bitmap bitmap = null;
            String contactId = ContactWidgetConfigureActivity.loadContactId(context, appWidgetId);
            // An empty stored id skips the photo lookup entirely, so such a widget falls through
            // to the text branch.
            if(contactId.length() > 0) {
                Uri uri = getContactUri(context, contactId);
                if(uri != null) {
                    bitmap = loadContactPhoto(context, uri);
                }
            }

            // With a photo, the layout background becomes transparent and the photo view replaces
            // the default image. The text view's visibility is left as the layout defines it.
            if(bitmap != null) {
                views.setInt(R.id.widget_layout, "setBackgroundColor", Color.TRANSPARENT);
                views.setViewVisibility(R.id.appwidget_default_image, View.INVISIBLE);
                views.setImageViewBitmap(R.id.appwidget_photo_image, bitmap);
                views.setViewVisibility(R.id.appwidget_photo_image, View.VISIBLE);
            } else {
                // Without a photo, the name is shown as text. The URI is looked up again because
                // the first lookup's result lives only inside the earlier if block.
                views.setViewVisibility(R.id.appwidget_text, View.VISIBLE);

                // Get the contact uri
                String name = "";
                Uri uri = getContactUri(context, contactId);
                if(uri != null) {
                    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                    // If the query yields no row, no text is set and the text view keeps whatever
                    // the layout provides.
                    if(cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        views.setTextViewText(R.id.appwidget_text, name);
                    }
                    cursor.close();
                }
            }

            // Catch widget click
            views.setOnClickPendingIntent(R.id.widget_layout, getPendingSelfIntent(context, appWidgetId, ACTION_CLICK + appWidgetId));

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        catch(Exception ex)
        {
            // Errors are only logged, so one failing widget does not stop onUpdate from updating
            // the others.
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void onUpdate(
        Context context, AppWidgetManager appWidgetManager,
        int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Each id is updated independently, with its own stored contact and its own click
            // action.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        for (int appWidgetId : appWidgetIds) {
            // Drops the stored contact id, so a later widget that reuses this id starts with
            // nothing saved.
            ContactWidgetConfigureActivity.deleteContactId(context, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Calls super first so the standard widget broadcasts are still dispatched to onUpdate and
        // onDeleted.
        super.onReceive(context, intent);
        try {
            // Manage onClick of the widget: Show contact!
            if (intent.getAction().startsWith(ACTION_CLICK)) {
                // Recovers the widget id from the action suffix:
                // "gdev.gcontactswidget.ACTION_CLICK_7" yields 7. A non-numeric suffix throws
                // NumberFormatException, which the catch below logs.
                int appWidgetId = Integer.parseInt(intent.getAction().substring(ACTION_CLICK.length()));
                String contactId =
                        ContactWidgetConfigureActivity.loadContactId(context, appWidgetId);
                Uri contactUri = getContactUri(context, contactId);

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                Point size = new Point();
                display.getSize(size);

                Log.d(TAG, size.x + ", " + size.y);
                // The quick-contact window is anchored to a rectangle covering the whole default
                // display; a 1080x1920 screen gives Rect(0, 0, 1080, 1920).
                Rect areaRect = new Rect(0, 0, size.x, size.y);
                ContactsContract.QuickContact.showQuickContact(context, areaRect, contactUri, ContactsContract.QuickContact.MODE_SMALL, null);
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    private PendingIntent getPendingSelfIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);

        // Every widget uses request code 0. The intents still stay distinct because their actions
        // differ, and FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent instead of
        // creating a second one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Resolves a phone number through the PhoneLookup filter URI and returns the lookup URI of the
     * first match. The number is URI-encoded so characters such as '+' or spaces survive as one
     * path segment.
     */
    private Uri getContactUriForNumber(Context context, String number)
    {
        final String[] PROJECTION =
                {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup._ID };
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,PROJECTION,null,null,null);

            if (cursor == null) {
                return null;
            } else if (cursor.moveToFirst()) {
                // These column indices follow the PROJECTION order: 2 is _ID and 1 is LOOKUP_KEY.
                long id = cursor.getLong(2);
                String lookupKey =cursor.getString(1);
                return ContactsContract.Contacts.getLookupUri(id, lookupKey);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Queries Contacts by _ID with a bound argument and combines the row's id and lookup key into
     * a lookup URI. It returns null when the provider gives no cursor or no row.
     */
    private Uri getContactUri(Context context, String contactId)
    {
        final String[] PROJECTION =
                {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                PROJECTION,
                ContactsContract.Contacts._ID + " = ? ", new String[] {contactId}, null);

            if (cursor == null) {
                return null;
            } else if (cursor.moveToFirst()) {
                // The indices again follow PROJECTION order, so the DISPLAY_NAME column is fetched
                // but never read.
                long id = cursor.getLong(2);
                String lookupKey =cursor.getString(1);
                return ContactsContract.Contacts.getLookupUri(id, lookupKey);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns null when the contact has no PHOTO_ID or when any step throws. Otherwise it returns
     * the decoded photo, preferring the high-resolution image.
     */
    private Bitmap loadContactPhoto(Context context, Uri contactUri) {

        Cursor cursor = null;
        AssetFileDescriptor afd = null;
        try {
            // Retrieve the image id
            final String[] PHOTO_PROJ = {ContactsContract.Contacts.PHOTO_ID};
            cursor = context.getContentResolver().query(contactUri, PHOTO_PROJ, null, null, null);
            // If the query yields no row, the PHOTO_ID check is skipped and the photo files are
            // still tried.
            if (cursor.moveToFirst()) {
                String idStr = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                if(idStr == null || idStr.length() == 0) {
                    return null;
                }
            }

            // Tries the full-size display photo first. If opening it throws, the smaller photo
            // under CONTENT_DIRECTORY is opened instead, and a failure there goes to the outer
            // catch.
            try {
                // High-Res Photo
                Uri displayPhotoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
                afd = context.getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
            }
            catch(Exception ex)
            {
                // Thumbnail
                Uri thumbnailUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                afd = context.getContentResolver().openAssetFileDescriptor(thumbnailUri, "r");
            }

            FileDescriptor fd = afd.getFileDescriptor();
            if (fd != null) {
                // With no Options the whole image is decoded at full size. The decoder returns
                // null if the data is not a decodable image.
                return BitmapFactory.decodeFileDescriptor(fd, null, null);
            }

            return null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            // Closes both the cursor and the descriptor on every path, including the early return
            // for a missing PHOTO_ID.
            if (cursor != null) {
                cursor.close();
            }
            if (afd != null) {
                try {
                    // A failure while closing is ignored, because any bitmap has already been
                    // decoded and returned by this point.
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
