/*
 * Holds a list of stack frames plus an optional cause report, so reports form a chain, and
 * converts that chain to and from JSON text tagged with dataVersion 2.0.0. toJson writes each
 * frame through StackFrame.toJson and nests the cause as a string made by a recursive toJson call,
 * not as an object. fromJson checks the version, then fromJsonObject reads frames back with
 * StackFrame.fromJson and the cause back through fromJson. The public entry points turn
 * JSONException into IOException.
 */
package com.crittercism.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StackTraceReport {
    public StackTraceReport cause;
    public List<StackFrame> stackTrace;

    public StackTraceReport(List<StackFrame> stackTrace, StackTraceReport cause) {
        this.stackTrace = stackTrace;
        this.cause = cause;
    }

    public StackTraceReport() {
    }

    public static String toJson(StackTraceReport report) throws IOException {
        try {
            JSONObject json = new JSONObject();
            json.put("dataVersion", "2.0.0");
            // A null list writes no stacktrace key, which fromJsonObject reads back as a null list
            // rather than an empty one.
            if (report.stackTrace != null) {
                JSONArray stackFrames = new JSONArray();
                for (StackFrame frame : report.stackTrace) {
                    // Null frames are kept as JSON null, so the other frames keep their positions
                    // through the round trip.
                    if (frame == null) {
                        stackFrames.put(JSONObject.NULL);
                    } else {
                        stackFrames.put(StackFrame.toJson(frame));
                    }
                }
                json.put("stacktrace", stackFrames);
            }
            if (report.cause != null) {
                // The cause is stored as a JSON string holding its own full document, version tag
                // included, which is why fromJsonObject parses it with fromJson.
                json.put("cause", toJson(report.cause));
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    public static StackTraceReport fromJson(String json) throws IOException {
        try {
            JSONObject root = new JSONObject(json);
            String dataVersion = root.getString("dataVersion");
            // Any other version fails with IOException, and so does a missing dataVersion key,
            // through the JSONException branch.
            if ("2.0.0".equals(dataVersion)) {
                return fromJsonObject(root);
            }
            throw new IOException("unsupported data version: client state " + dataVersion);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    public static StackTraceReport fromJsonObject(JSONObject root) throws JSONException, IOException {
        StackTraceReport report = new StackTraceReport();
        JSONArray stackFrames = root.optJSONArray("stacktrace");
        if (stackFrames != null) {
            List<StackFrame> stack = new ArrayList<>();
            for (int i = 0; i < stackFrames.length(); i++) {
                // Frames are read as strings; a string equal to JSONObject.NULL's text, "null",
                // becomes a null frame.
                String frame = stackFrames.getString(i);
                if (JSONObject.NULL.toString().equals(frame)) {
                    stack.add(null);
                } else {
                    stack.add(StackFrame.fromJson(frame));
                }
            }
            report.stackTrace = stack;
        } else {
            report.stackTrace = null;
        }
        // optString with a null fallback gives null when the cause key is absent; otherwise the
        // nested document goes through the same version check as the top level.
        String cause = root.optString("cause", null);
        if (cause != null) {
            report.cause = fromJson(cause);
        } else {
            report.cause = null;
        }
        return report;
    }
}
