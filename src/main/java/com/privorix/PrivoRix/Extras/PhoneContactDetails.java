/*
 * Turns a contact-picker result Intent into a contact's display name, first phone number and first
 * email address, held in three public string fields. ReadResponse runs two independent lookups
 * against the contacts provider. First it reads the email rows of the contact whose id is the
 * URI's last path segment. Then it reads the picked contact row itself and, if it reports a phone
 * number, that contact's phone rows. Each lookup catches its own exceptions, so a failure in one
 * still lets the other fill its fields, and unset fields keep their "" default.
 */
package com.privorix.PrivoRix.Extras;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class PhoneContactDetails {
    public String name = "";
    public String phone = "";
    public String email = "";

    public PhoneContactDetails(String name, String phone, String email){
        this.name = name;
        this.phone = phone;
        this.email = email;
    }

    /**
     * The name from the email row wins. The phone row's display name is used only when no email
     * row supplied one, so a contact without email still gets a name.
     */
    public static PhoneContactDetails ReadResponse(Context context, Intent data){
        String username = "";
        String phone = "";
        String email = "";

        Cursor emailCursor = null;
        try {
            Uri contactUri = data.getData();
            // The last path segment of the picked URI is taken as the CONTACT_ID and bound as a
            // selection argument.
            String id = contactUri.getLastPathSegment();
            emailCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id}, null);

            // retrieve the indices of the appropriate columns
            int nameIdx = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
            int emailIdx = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

            // "if" because a cursor is initially positioned
            // before the first row, so we need to position it
            // at the first row
            if (emailCursor.moveToFirst()) {

                // retrieve the result
                email = emailCursor.getString(emailIdx);
                // Only the first row is read, so a contact with several addresses yields whichever
                // one the provider returns first.
                username = emailCursor.getString(nameIdx);
            }
        }catch (Exception ignored){
        }finally {
            // emailCursor is still null when getData or the query threw before assignment.
            if (emailCursor != null){
                emailCursor.close();
            }
        }

        Uri contactData = data.getData();
        Cursor cursor = context.getContentResolver().query(contactData, null, null, null, null);
        try {
            // On a fresh cursor moveToNext lands on the first row, the same as moveToFirst.
            if (cursor.moveToNext()){
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                // HAS_PHONE_NUMBER is read as a string, so it is compared against the text "1".
                if (hasNumber.equalsIgnoreCase("1")) {
                    Cursor numbers = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
                    if (numbers.moveToNext()) {
                        phone = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Fallback so a contact with a phone but no email row still gets a name.
                        if (username.isEmpty()) {
                            username = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        }
                    }
                    numbers.close();
                }
            }
        }catch (Exception ignored){
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }

        return new PhoneContactDetails(username, phone, email);
    }
}
