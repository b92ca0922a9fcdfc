package org.galvivo.foundation.localnotifications;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

// A central store keeping track of all scheduled unfired notifications
final class NotificationIdStore {

    // Holds the in-memory copy of the file
    private static ArrayList<String> ids = null;

    // Loads and keeps the ID list in memory
    public static ArrayList<String> getIds(Context context) {

        // Avoid work if we have fetched it before
        if (ids != null) {
            // Returns the cached list itself, not a copy; add and remove change it in place and
            // then call save.
            return ids;
        }
        // Assigned before the read, so a missing or unreadable file is cached as an empty list and
        // not read again until clear.
        ids = new ArrayList<>();

        // Read the IDs from file and put them on ArrayList
        FileInputStream fileInputStream = null;
        BufferedReader bufferedReader = null;
        try {
            fileInputStream = context.getApplicationContext().openFileInput(
                "hiveLocalNotifications"
            );
            bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            String line;
            // One ID per line; an ID containing a line break would come back as several IDs.
            while ((line = bufferedReader.readLine()) != null) {
                ids.add(line);
            }
            bufferedReader.close();
            fileInputStream.close();
        } catch (Throwable ignored) {
            // A missing or unreadable file leaves the list empty
        }
        return ids;
    }

    // Saves the notification IDs list
    private static void save(Context context) {
        ArrayList<String> idsArrayList = getIds(context);
        // An empty list deletes the file rather than writing an empty one.
        if (idsArrayList.size() == 0) {
            clear(context);
            return;
        }

        // Write the IDs to file, one per line
        FileOutputStream fileOutputStream = null;
        BufferedWriter bufferedWriter = null;
        try {
            // MODE_PRIVATE truncates, so every save rewrites the whole list.
            fileOutputStream = context.getApplicationContext().openFileOutput(
                "hiveLocalNotifications", Context.MODE_PRIVATE
            );
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            for (String id : idsArrayList) {
                bufferedWriter.write(id);
                bufferedWriter.newLine();
            }
            bufferedWriter.close();
            fileOutputStream.close();
        } catch (Throwable ignored) {
            // Write failures are ignored
        }
    }

    // Remove the notification ID store
    public static void clear(Context context) {
        // The cache is reset too, so getIds does not return IDs whose file was just deleted.
        ids = new ArrayList<>();
        try {
            context.getApplicationContext().deleteFile(
                "hiveLocalNotifications"
            );
        } catch (Throwable ignored) {
            // Delete failures are ignored
        }
    }

    // Adds the given notification ID to the tracking store
    public static void add(Context context, String id) {

        // Get a list of all stored IDs
        ArrayList<String> idsArrayList = getIds(context);

        // Add the ID if not already in the list
        if (!idsArrayList.contains(id)) {
            // Duplicates are skipped, so each ID is stored at most once and a single remove drops
            // it completely.
            idsArrayList.add(id);
            save(context);
        }
    }

    // Removes the given notification ID from the tracking store
    public static boolean remove(Context context, String id) {

        // Get a list of all stored IDs and remove the desired one
        ArrayList<String> idsArrayList = getIds(context);
        // When the ID is absent, nothing is written and false is returned.
        if (idsArrayList.remove(id)) {
            save(context);
            return true;
        }
        return false;
    }
}
