// Part of the library server replacement (see LibraryServer): one endpoint. Returns a JSONObject (sent as JSON) or a Raw.
package libraryserver;

public interface Handler {
    Object handle(Req req) throws Exception;
}
