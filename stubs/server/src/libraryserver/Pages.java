/*
 * Part of the stand-in for the app's server (see LibraryServer): the HTML pages it makes itself.
 */
package libraryserver;

import java.io.IOException;

/**
 * The library-details page (title, preamble and the library's details.html) and the page a login
 * link shows in a browser.
 */
final class Pages {

    private Pages() {
    }

    static String libraryDetails(Library library) throws IOException {
        return page(library.title(),
                "<h1>" + escape(library.title()) + "</h1>\n"
                        + (library.preamble().isEmpty() ? "" : "<p>" + escape(library.preamble()) + "</p>\n")
                        + library.detailsHtml());
    }

    /** Shown when a login link is opened outside the app; opening it does not use the token. */
    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + escape(title) + "</title>\n"
                + "<style>body { font-family: sans-serif; margin: 16px; line-height: 1.4; }</style>\n"
                + "</head>\n<body>\n" + body + "</body>\n</html>\n";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
