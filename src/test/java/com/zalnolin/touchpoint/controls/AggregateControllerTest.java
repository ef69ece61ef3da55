/*
 * Feeds files to AggregateController.getContent and reads back the what of the message it posts to
 * a main-looper handler. Both unreadable content and a file with no items report 0.
 */
package com.zalnolin.touchpoint.controls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AggregateControllerTest {

    /** Reads the file as TPAggregateDocumentFragment does; returns the message's what. */
    private static int read(AggregateController controller, String content) throws Exception {
        File file = File.createTempFile("aggregate", ".json");
        Files.writeString(file.toPath(), content);
        // A one-element array lets the anonymous handler store the what; -1 marks that no message
        // has arrived yet.
        int[] what = {-1};
        controller.getContent(file, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what[0] = msg.what;
            }
        });
        // Idles the main looper every 20 ms until a message arrives or 10 s pass; on timeout the
        // method returns -1.
        for (long end = System.currentTimeMillis() + 10000; what[0] < 0 && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        return what[0];
    }

    /** A file with items fills pages of three (AggregateDocumentTest); one that is no JSON or has no items fails. */
    @Test
    public void aBadFileOrOneWithoutItemsFails() throws Exception {
        // The instance is created before getInstance fetches it.
        AggregateController.createInstance(RuntimeEnvironment.getApplication());
        AggregateController controller = AggregateController.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(0, read(controller, "not json"));
        // Valid JSON with an empty items array fails the same way as text that is not JSON.
        assertEquals(0, read(controller, "{\"items\": []}"));
    }
}
