/*
 * Stand-in for the service's server, written for this project's tests, example and README.
 */
package server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes one packet of one service id. Services register handlers with MilatroServer.on; the server calls them
 * one at a time (under its lock), with the sending connection and the packet's JSON body (empty, never null).
 */
public interface Handler {
    void handle(Connection conn, JSONObject body) throws JSONException;
}
