// Part of the library server replacement (see LibraryServer): a reply that is not JSON (a file, an image).
package libraryserver;

public class Raw {
    public final int status;
    public final String type;
    public final byte[] body;

    public Raw(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }
}
