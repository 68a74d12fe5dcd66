package com.dalrira.powermaster.chargetime;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * Keeps the charging samples of one stage as a JSON array in a file of the app's files dir:
 * [{"step":1,"time":60000}, ...].
 */
public class StepItemSerializer {
    private static final String STEP = "step";
    private static final String TIME = "time";

    private final Context mContext;

    public StepItemSerializer(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * An absent file gives an empty list, so learning starts from nothing.
     */
    public LinkedList<StepItem> loadStepItems(String fileName) throws IOException {
        LinkedList<StepItem> items = new LinkedList<StepItem>();
        File file = new File(mContext.getFilesDir(), fileName);
        if (!file.exists()) {
            return items;
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            JSONArray array = new JSONArray(new String(data, 0, read, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                items.add(new StepItem(object.getInt(STEP), object.getLong(TIME)));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return items;
    }

    /**
     * A null list (from a failed load) writes nothing.
     */
    public void saveStepItems(LinkedList<StepItem> items, String fileName) throws JSONException, IOException {
        if (items == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (StepItem item : items) {
            JSONObject object = new JSONObject();
            object.put(STEP, item.getStep());
            object.put(TIME, item.getTime());
            array.put(object);
        }
        OutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), fileName));
        try {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
