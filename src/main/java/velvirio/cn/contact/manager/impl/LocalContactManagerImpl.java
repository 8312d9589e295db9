/*
 * Reads the device address book through the contacts content provider into an in-memory list of
 * names and phone numbers, and broadcasts load and reset events to the app's own package. It has
 * no remote source and no table of its own, so the remote load and both batch methods do nothing.
 * ContactManager creates it lazily and recycles it on shutdown.
 */
package velvirio.cn.contact.manager.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.manager.IBaseContactServer;
import velvirio.cn.contact.model.LocalContact;

public class LocalContactManagerImpl implements IBaseContactServer<LocalContact> {
    private static final String TAG = LocalContactManagerImpl.class.getCanonicalName();
    /**
     * Writes lock on the list itself.
     */
    private final List<LocalContact> localContacts = new ArrayList<>();
    private Context context;


    public LocalContactManagerImpl(Context context) {
        this.context = context;
    }

    @Override
    public void loadRemoteData() {

    }

    @Override
    public void loadLocalData() {
        // Appends without clearing first, so calling it twice without clearLocalData adds every
        // contact again. It runs synchronously, with one query for contact ids and one more query
        // per contact for its data rows.
        Log.e(TAG, "loadLocalData");
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(Uri.parse("content://com.android.contacts/contacts"), new String[]{"_id"}, null, null, null);
        // A null cursor ends the load with no event sent.
        if (cursor == null) {
            return;
        }

        int id;
        String name;
        String data;
        String mimeType;
        while (cursor.moveToNext()) {
            id = cursor.getInt(0);
            Cursor dataCursor = resolver.query(Uri.parse("content://com.android.contacts/contacts/" + id + "/data"),
                    new String[]{"data1", "mimetype"}, null, null, null);
            if (dataCursor == null) {
                continue;
            }

            // The name is reset for each contact so a previous contact's name never carries over.
            name = "";
            List<String> numbers = new ArrayList<>();
            while (dataCursor.moveToNext()) {
                data = dataCursor.getString(0);
                mimeType = dataCursor.getString(1);
                // data1 holds the display name or the phone number, depending on the mimetype. Two
                // phone rows give a two-element numbers list.
                if ("vnd.android.cursor.item/name".equals(mimeType)) {
                    name = data;
                } else if ("vnd.android.cursor.item/phone_v2".equals(mimeType)) {
                    numbers.add(data);
                }
            }
            // Closed before the next contact, so only one data cursor is open at a time.
            dataCursor.close();
            LocalContact localContact = new LocalContact(name, numbers);
            synchronized (localContacts) {
                localContacts.add(localContact);
            }
        }
        cursor.close();
        sendEvent(ContactEventArgs.ACTION_LOADED);
    }

    @Override
    public void clearLocalData() {
        synchronized (localContacts) {
            localContacts.clear();
        }
        sendEvent(ContactEventArgs.ACTION_RESET);
    }

    @Override
    public void recycle() {
        context = null;
        synchronized (localContacts) {
            localContacts.clear();
        }
    }

    @Override
    public void batchUpdateSilence(Collection<LocalContact> datas) {

    }

    @Override
    public void batchAddSilence(Collection<LocalContact> datas) {

    }

    @Override
    public void sendEvent(String action, LocalContact localContact) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(ContactEventArgs.EXTRA_ARGS,
                new ContactEventArgs(3, 0L, localContact));
        context.sendBroadcast(intent);
    }

    @Override
    public void sendEvent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(ContactEventArgs.EXTRA_ARGS, new ContactEventArgs(3));
        context.sendBroadcast(intent);
    }

    public List<LocalContact> getAllLocalContacts() {
        // Returns the backing list itself, not a copy, so callers see later loads and clears.
        return localContacts;
    }
}
