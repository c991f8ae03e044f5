/*
 * Runs when a widget is placed: it reads the widget id from the launching intent, gets
 * READ_CONTACTS, opens the system contact picker and, on a pick, stores the contact id under a key
 * made from the widget id, refreshes that widget through ContactWidget.updateAppWidget and returns
 * RESULT_OK with the id. Every other path (missing id, refused permission, cancelled pick)
 * finishes with the RESULT_CANCELED set in onCreate. The static load and delete helpers use the
 * same preferences file and key scheme, so other code can read and drop the stored id.
 */
package gdev.gcontactswidget;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;

/**
 * The configuration screen for the {@link ContactWidget} AppWidget: the user picks the contact to show.
 */
public class ContactWidgetConfigureActivity extends Activity {

    private static final String PREFS_NAME = "gdev.gcontactswidget.ContactWidget";
    private static final String PREF_PREFIX_KEY = "appwidget_";
    /**
     * Serves as both the permission request code and the picker request code; neither callback
     * below looks at the code.
     */
    private static final int PICK_CONTACT = 1;

    /**
     * Kept in a field because the later permission and picker callbacks need it; it stays INVALID
     * only when onCreate has already finished the activity.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED: the widget host cancels the placement if the user backs out.
        setResult(RESULT_CANCELED);

        mAppWidgetId = getIntent().getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, PICK_CONTACT);
        } else {
            pickContact();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as a refusal and
        // finishes with the cancelled result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickContact();
        } else {
            finish();
        }
    }

    private void pickContact() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as the user backing out of the picker, stores nothing and leaves
        // RESULT_CANCELED in place.
        if (resultCode == RESULT_OK) {
            // Store the picked contact's id, the last segment of its URI, for this widget
            getSharedPreferences(PREFS_NAME, 0).edit()
                    .putString(PREF_PREFIX_KEY + mAppWidgetId, data.getData().getLastPathSegment()).apply();

            // The preference is written before this update, and apply() changes the in-memory copy
            // at once, so a later loadContactId already sees the new id.
            new ContactWidget().updateAppWidget(this, AppWidgetManager.getInstance(this), mAppWidgetId);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
        }
        finish();
    }

    // The contact id stored for this widget, or "" when none is
    static String loadContactId(Context context, int appWidgetId) {
        return context.getSharedPreferences(PREFS_NAME, 0).getString(PREF_PREFIX_KEY + appWidgetId, "");
    }

    static void deleteContactId(Context context, int appWidgetId) {
        // Removing an absent key changes nothing; afterwards loadContactId gives "" for this
        // widget.
        context.getSharedPreferences(PREFS_NAME, 0).edit().remove(PREF_PREFIX_KEY + appWidgetId).apply();
    }
}
