package com.zalnolin.touchpoint.controls;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.touchpoint.model.AggregateItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads an aggregate document's data file and splits its items into pages. One controller is
 * kept per context (activity).
 */
public class AggregateController {

    /**
     * Items on one page: two in the left column and one in the right.
     */
    public static final int ITEMS_PER_PAGE = 3;

    private static final Map<Context, AggregateController> instances = new WeakHashMap<>();

    /**
     * Page index (from 0) to the items of that page.
     */
    private HashMap<Integer, ArrayList<AggregateItem>> pagesVsItems = new HashMap<>();

    /**
     * Creates a new, empty controller for the context, replacing any earlier one.
     */
    public static synchronized void createInstance(Context context) {
        instances.put(context, new AggregateController());
    }

    /**
     * The controller of the context; an empty one is created when there is none.
     */
    public static synchronized AggregateController getInstance(Context context) {
        AggregateController controller = instances.get(context);
        if (controller == null) {
            controller = new AggregateController();
            instances.put(context, controller);
        }
        return controller;
    }

    /**
     * Reads and pages the file on a worker thread, then sends the handler an empty message:
     * what == 1 when the pages are ready, what == 0 when the file could not be read or has no
     * items.
     */
    public void getContent(File file, Handler handler) {
        new Thread(() -> {
            HashMap<Integer, ArrayList<AggregateItem>> pages = readPages(file);
            if (pages != null) {
                synchronized (AggregateController.this) {
                    pagesVsItems = pages;
                }
            }
            handler.sendEmptyMessage(pages != null ? 1 : 0);
        }).start();
    }

    /**
     * The pages read by the last successful getContent, keyed by page index from 0.
     */
    public synchronized HashMap<Integer, ArrayList<AggregateItem>> getPagesVsItems() {
        return pagesVsItems;
    }

    /**
     * Items keep the file's order and fill the pages ITEMS_PER_PAGE at a time. Null when the file
     * is not valid or holds no item.
     */
    private static HashMap<Integer, ArrayList<AggregateItem>> readPages(File file) {
        try {
            JSONArray items = new JSONObject(FMSFile.stringFromFile(file)).getJSONArray("items");
            if (items.length() == 0) {
                return null;
            }

            HashMap<Integer, ArrayList<AggregateItem>> pages = new HashMap<>();
            for (int i = 0; i < items.length(); i++) {
                int page = i / ITEMS_PER_PAGE;
                ArrayList<AggregateItem> pageItems = pages.get(page);
                if (pageItems == null) {
                    pageItems = new ArrayList<>();
                    pages.put(page, pageItems);
                }
                pageItems.add(new AggregateItem(items.getJSONObject(i)));
            }
            return pages;
        } catch (Exception e) {
            Log.d(FMSApplication.APP_LOG_TAG, "Aggregate data could not be read from " + file + ": " + e);
            return null;
        }
    }
}
