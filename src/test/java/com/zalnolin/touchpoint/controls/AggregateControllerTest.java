package com.zalnolin.touchpoint.controls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalnolin.touchpoint.model.AggregateItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AggregateControllerTest {

    /** Reads the file as TPAggregateDocumentFragment does; returns the message's what. */
    private static int read(AggregateController controller, String content) throws Exception {
        File file = File.createTempFile("aggregate", ".json");
        Files.writeString(file.toPath(), content);
        int[] what = {-1};
        controller.getContent(file, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what[0] = msg.what;
            }
        });
        for (long end = System.currentTimeMillis() + 10000; what[0] < 0 && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        return what[0];
    }

    @Test
    public void itemsFillPagesOfThreeInFileOrderAndABadFileFails() throws Exception {
        AggregateController.createInstance(RuntimeEnvironment.getApplication());
        AggregateController controller = AggregateController.getInstance(RuntimeEnvironment.getApplication());
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= 7; i++)
            items.append(i > 1 ? "," : "").append("{\"content-id\": \"a").append(i).append("\", \"title\": \"T\", \"plain-text\": \"x\"}");
        assertEquals(1, read(controller, "{\"items\": [" + items + "]}"));

        HashMap<Integer, ArrayList<AggregateItem>> pages = controller.getPagesVsItems();
        assertEquals(3, pages.size());
        assertEquals(List.of("a1", "a2", "a3"), ids(pages.get(0)));
        assertEquals(List.of("a4", "a5", "a6"), ids(pages.get(1)));
        assertEquals(List.of("a7"), ids(pages.get(2)));

        assertEquals(0, read(controller, "not json"));
        assertEquals(0, read(controller, "{\"items\": []}"));
    }

    private static List<String> ids(List<AggregateItem> items) {
        List<String> ids = new ArrayList<>();
        for (AggregateItem item : items)
            ids.add(item.getContentId());
        return ids;
    }
}
