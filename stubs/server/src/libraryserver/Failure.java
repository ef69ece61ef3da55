/*
 * Part of the stand-in for the app's server (see LibraryServer): a refused request.
 */
package libraryserver;

/**
 * Answered as {"success": false, "error": {"type", "description", "details"}} with the status
 * (200 for refusals the app reads, 404 or 400 for requests the server cannot place).
 */
final class Failure extends Exception {
    private static final long serialVersionUID = 1L;

    final int status;
    final String type;
    final String description;

    Failure(String type, String description) {
        this(200, type, description);
    }

    Failure(int status, String type, String description) {
        super(type + ": " + description);
        this.status = status;
        this.type = type;
        this.description = description;
    }
}
