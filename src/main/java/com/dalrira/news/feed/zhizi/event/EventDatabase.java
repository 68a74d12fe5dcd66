/*
 * addEventAndClose inserts one Gson-serialized event and, for an immediate one, starts
 * triggerReportAndClose. That method reads the chosen rows oldest first, joins their stored JSON
 * into one array and posts it as form fields. When the gate answers 200, deleteEvents removes
 * exactly the ids that were sent. Inserts, reads and deletes are synchronized on this helper,
 * while the network call runs outside that lock.
 */
package com.dalrira.news.feed.zhizi.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrira.news.feed.zhizi.ZhiziRequestParams;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.PreferencesCache;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stores zhizi events in a small SQLite table and posts them to the gate as a JSON array in the
 * data field of the report parameters. Rows are deleted once the gate answers 200; each post
 * counts up the session's seq and stamps its access time.
 */
public class EventDatabase extends SQLiteOpenHelper {
    private static final String TAG = "EventDatabase";
    private static final String REPORT_URL = "https://360.inveno.com/gate/action";

    private final Context context;
    private final OkHttpClient client;
    private final ZhiziRequestParams params;
    private final PreferencesCache prefs;
    private final Gson gson = new Gson();

    public EventDatabase(Context context, OkHttpClient client, ZhiziRequestParams params) {
        super(context, "zhizi_events.db", null, 1);
        this.context = context;
        this.client = client;
        this.params = params;
        this.prefs = new PreferencesCache(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids grow with each insert, which lets the report query order events oldest
        // first. The immediately column holds 1 or 0 so the query can select by it.
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, immediately INTEGER, body TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addEvent(Event event) {
        addEventAndClose(event, false);
    }

    /**
     * An immediate event is sent at once: with checkCache, together with every stored event.
     */
    public synchronized void addEventAndClose(Event event, boolean close) {
        ContentValues values = new ContentValues();
        // The flag is copied into its own column because Gson leaves transient fields out of body,
        // so it could not be read back from the JSON.
        values.put("immediately", event.isImmediately() ? 1 : 0);
        values.put("body", gson.toJson(event));
        getWritableDatabase().insert("events", null, values);
        if (event.isImmediately()) {
            triggerReportAndClose(event.isCheckCache(), close);
        } else if (close) {
            close();
        }
    }

    public void triggerReport(boolean all) {
        triggerReportAndClose(all, false);
    }

    /**
     * Sends every stored event when all is set, else only the immediate ones.
     */
    public synchronized void triggerReportAndClose(boolean all, final boolean close) {
        final List<Long> ids = new ArrayList<>();
        StringBuilder data = new StringBuilder("[");
        // A null selection returns every row; otherwise only rows whose immediately column is 1
        // are returned.
        Cursor cursor = getReadableDatabase().query("events", new String[]{"_id", "body"},
                all ? null : "immediately = ?", all ? null : new String[]{"1"}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                // A comma goes before every body except the first: bodies {a} and {b} give
                // [{a},{b}] once the closing bracket is appended.
                data.append(ids.size() > 1 ? "," : "").append(cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        // With no rows there is no post, no seq increment and no session touch; the database is
        // closed here if asked.
        if (ids.isEmpty()) {
            if (close) {
                close();
            }
            return;
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.getReportParams(context, data.append("]").toString()).entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        // enqueue returns at once, and the callback runs later on an OkHttp thread outside this
        // method's lock.
        client.newCall(new Request.Builder().url(REPORT_URL).post(form.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.logDebugWithTag(TAG, "report failed %s", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only the status code is used, so the body is closed right away; the code stays
                // readable after closing.
                response.close();
                Logger.logDebugWithTag(TAG, "report %d events code= %d", ids.size(), response.code());
                // On any other code, or on a failure, the rows stay stored and go out again with a
                // later report that selects them.
                if (response.code() == 200) {
                    deleteEvents(ids, close);
                }
            }
        });
        // These run as soon as the call is queued, before its outcome is known, so seq advances
        // even for a post that later fails.
        params.incrementSeq();
        ZhiziRequestParams.touchSessionAccess(prefs);
    }

    /**
     * Synchronized like the insert and read paths, so it waits for any running insert. Rows added
     * after the read are not in ids and survive the delete.
     */
    private synchronized void deleteEvents(List<Long> ids, boolean close) {
        SQLiteDatabase db = getWritableDatabase();
        for (Long id : ids) {
            db.delete("events", "_id = ?", new String[]{String.valueOf(id)});
        }
        if (close) {
            close();
        }
    }
}
