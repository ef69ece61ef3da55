package com.zalnolin.touchpoint.net;

/**
 * Reply to a login link request. The link itself goes to the user by e-mail, so the app reads
 * nothing from it.
 */
public class TPLoginLinkResponse {
}
