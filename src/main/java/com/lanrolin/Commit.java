/*
 * Holds one commit's message, repo, sha1 and device-specific flag, read from a JSON object or
 * passed in directly, and builds its web address.
 */
package com.lanrolin;

import org.json.JSONException;
import org.json.JSONObject;

public class Commit {

    private final String message;
    private final String repo;
    private final String sha1;
    private final boolean isDeviceSpecific;

    /**
     * Throws JSONException if any of the four keys is missing or has the wrong type, so one bad
     * entry stops the caller's parse.
     */
    public Commit(JSONObject commit) throws JSONException {

        message = commit.getString("message");
        repo = commit.getString("repo");
        sha1 = commit.getString("sha1");
        isDeviceSpecific = commit.getBoolean("isDeviceSpecific");
    }

    public Commit(String message, String repo, String sha1, boolean isDeviceSpecific) {

        this.isDeviceSpecific = isDeviceSpecific;
        this.message = message;
        this.sha1 = sha1;
        this.repo = repo;
    }

    public String getMessage() {
        return message;
    }

    public String getLinkUrl() {
        // Joined without escaping; repo "r" and sha1 "s" give a path ending in "/r/commit/s".
        return "https://github.com/lineageos/" + repo + "/commit/" + sha1;
    }

    public String getRepo() {
        return repo;
    }

    public boolean isDeviceSpecific() {
        return isDeviceSpecific;
    }

}
