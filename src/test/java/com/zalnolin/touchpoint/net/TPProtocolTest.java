package com.zalnolin.touchpoint.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.LibraryServerProcess;
import com.zalnolin.touchpoint.TPActivateCodeResponseListener;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.TPAuthenticationResponseListener;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TPProtocolTest extends TPAppTestCase {

    /** Filled from the main thread and, for the terms-of-service calls, from okhttp's. */
    private final Map<String, Object> replies = Collections.synchronizedMap(new HashMap<>());

    private final TPAuthenticationResponseListener authentication = new TPAuthenticationResponseListener() {
        @Override
        public void authenticationWasSuccessful(TPAuthenticationRequest request, TPAuthenticationResponse response) {
            fail("signed in");
        }

        @Override
        public void authenticationDidFail(TPAuthenticationRequest request, FMSWebserviceCommonResponsePayload payload) {
            replies.put("authenticate", payload.error);
        }
    };

    @Test
    public void aFailureReplyReachesDidFailWithTheServersTypeAndDescription() {
        signedIn();
        TPProtocol.sendAuthenticationRequest(new TPAuthenticationRequest("reader@example.com", "wrong"), authentication);
        TPProtocol.sendActivateCodeRequest(new TPActivateCodeRequest("NO-SUCH-CODE"), new TPActivateCodeResponseListener() {
            @Override
            public void activateCodeWasSuccessful(TPActivateCodeRequest request, TPActivateCodeResponse response) {
                fail("activated");
            }

            @Override
            public void activateCodeDidFail(TPActivateCodeRequest request, FMSWebserviceCommonResponsePayload payload) {
                replies.put("activate", payload.error);
            }
        });
        waitFor("both replies", () -> replies.size() == 2);
        assertError("invalid-password", "The e-mail address or the password is wrong.", replies.get("authenticate"));
        assertError("invalid-code", "The code NO-SUCH-CODE is not valid.", replies.get("activate"));
    }

    @Test
    public void anUnreachableServerReachesEachCallersFailurePath() throws Exception {
        LibraryServerProcess.stop();
        TPProtocol.sendAuthenticationRequest(new TPAuthenticationRequest("reader@example.com", "secret"), authentication);
        TPProtocol.sendIndexIdentifierRequest(identifier -> replies.put("index-identifier", identifier));
        TPProtocol.sendAuthidsRequest(ids -> replies.put("authids", ids.length));
        TPProtocol.fetchTermsOfServiceVersion(version -> replies.put("terms", String.valueOf(version)));
        TPProtocol.sendSubmitFormRequest("{}", (status, body) -> replies.put("form", status + " " + body));
        waitFor("every reply", () -> replies.size() == 5);
        assertEquals(TPProtocol.kErrorConnection, ((FMSWebserviceCommonResponsePayload.FMSWebserviceError) replies.get("authenticate")).type);
        assertEquals("", replies.get("index-identifier"));
        assertEquals(0, replies.get("authids"));
        assertEquals("null", replies.get("terms"));
        assertEquals("0 null", replies.get("form"));
    }

    private static void assertError(String type, String description, Object error) {
        FMSWebserviceCommonResponsePayload.FMSWebserviceError e = (FMSWebserviceCommonResponsePayload.FMSWebserviceError) error;
        assertEquals(type, e.type);
        assertEquals(description, e.description);
    }
}
