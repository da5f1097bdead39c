// Part of the library server replacement (see LibraryServer): a reply that is not JSON (a file, an image, a redirect).
package libraryserver;

public class Raw {
    public final int status;
    public final String type;
    public final byte[] body;
    /** The Location header of a redirect, else null. */
    public String location;

    public Raw(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }
}
