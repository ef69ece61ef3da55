/*
 * Checks that with the library server stopped, each of five TPProtocol calls still answers its
 * callback with the empty or failure value its caller sees. Each callback writes its own key into
 * the shared map, and the test waits until all five keys are present before comparing values.
 */
package com.zalnolin.touchpoint.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.LibraryServerProcess;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.TPAuthenticationResponseListener;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TPProtocolTest extends TPAppTestCase {

    /** Filled from the main thread and, for the terms-of-service calls, from okhttp's. */
    private final Map<String, Object> replies = Collections.synchronizedMap(new HashMap<>());

    @Test
    public void anUnreachableServerReachesEachCallersFailurePath() throws Exception {
        LibraryServerProcess.stop();
        // Only the failure callback may run; the success one fails the test.
        TPProtocol.sendAuthenticationRequest(new TPAuthenticationRequest("reader@example.com", "secret"), new TPAuthenticationResponseListener() {
            @Override
            public void authenticationWasSuccessful(TPAuthenticationRequest request, TPAuthenticationResponse response) {
                fail("signed in");
            }

            @Override
            public void authenticationDidFail(TPAuthenticationRequest request, FMSWebserviceCommonResponsePayload payload) {
                replies.put("authenticate", payload.error);
            }
        });
        TPProtocol.sendIndexIdentifierRequest(identifier -> replies.put("index-identifier", identifier));
        TPProtocol.sendAuthidsRequest(ids -> replies.put("authids", ids.length));
        TPProtocol.fetchTermsOfServiceVersion(version -> replies.put("terms", String.valueOf(version)));
        TPProtocol.sendSubmitFormRequest("{}", (status, body) -> replies.put("form", status + " " + body));
        // The keys are distinct, so a size of 5 means every call has answered at least once; a
        // repeated answer would only overwrite its key.
        waitFor("every reply", () -> replies.size() == 5);
        assertEquals(TPProtocol.kErrorConnection, ((FMSWebserviceCommonResponsePayload.FMSWebserviceError) replies.get("authenticate")).type);
        assertEquals("", replies.get("index-identifier"));
        assertEquals(0, replies.get("authids"));
        // String.valueOf turns a null version into the text "null".
        assertEquals("null", replies.get("terms"));
        assertEquals("0 null", replies.get("form"));
    }
}
