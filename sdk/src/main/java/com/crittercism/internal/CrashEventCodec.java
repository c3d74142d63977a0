/*
 * Converts session error records to and from versioned JSON files for a file-backed event store.
 * Writing goes through writeEventFields, which fills a caller-supplied JSONObject with the shared
 * record fields and writes it out as UTF-8. Reading goes through read, which picks one of three
 * abstract parsers by the "dataVersion" string; subclasses supply those parsers.
 * populateV201Fields is a helper those parsers can call to restore the throwable and the
 * per-thread data, and each thread carries its own version tag. JSONException is rewrapped as
 * IOException on both paths, so callers see a single failure type.
 */
package com.crittercism.internal;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Strategies for converting journal entries between their serialized
 * form and corresponding in-memory objects.
 */
public abstract class CrashEventCodec<T extends SessionRecord> implements FileEventStore.EventSerializer {
  /**
   * The caller's jsonObject may already hold subclass fields; they are kept and written with these
   * in one JSON document. Any JSONException raised during the puts becomes an IOException that
   * carries only the message.
   */
  public final void writeEventFields(T sessionRecord, OutputStream out, JSONObject jsonObject) throws IOException {
    try {
      jsonObject.put("dataVersion", sessionRecord.dataVersion);
      jsonObject.put("sequenceNumber", sessionRecord.name);
      jsonObject.put("eventId", sessionRecord.uuid.toString());
      jsonObject.put("timestampMillis", sessionRecord.timestamp);
      jsonObject.put("rate", sessionRecord.rate);
      jsonObject.put("clientState", ClientState.toJson(sessionRecord.clientState));
      jsonObject.put("name", sessionRecord.errorName);
      jsonObject.put("reason", sessionRecord.errorReason);
      jsonObject.put("stacktraceStr", sessionRecord.stacktraceStr);
      jsonObject.put("tenant", sessionRecord.tenantOnly);
      jsonObject.put("erredThread", sessionRecord.errorThreadId);
      jsonObject.put("throwable", StackTraceReport.toJson(sessionRecord.throwable));
      // 'threads' may be null
      if (sessionRecord.threads != null) {
        // Each thread is converted with ThreadInfo.toJson and added in list order. When threads is
        // null the key is left out entirely, and populateV201Fields reads that back as null
        // through isNull.
        final JSONArray threads = new JSONArray();
        for (ThreadInfo thread : sessionRecord.threads) {
          threads.put(ThreadInfo.toJson(thread));
        }
        jsonObject.put("threads", threads);
      }
      out.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
    } catch (JSONException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Subclasses implement one parser per supported "dataVersion", and read chooses among them.
   */
  public abstract T parseV211Event(JSONObject json)
      throws JSONException, IOException;

  public abstract T parseV210Event(JSONObject json)
      throws JSONException, IOException;

  public abstract T parseV200Event(JSONObject json)
      throws JSONException, IOException;

  /**
   * Any version other than "2.0.0", "2.1.0" or "2.1.1" fails with IOException. So does a file
   * whose JSON lacks "dataVersion", because getString throws JSONException, which is rewrapped.
   */
  @Override
  public final Identifiable read(File file) throws IOException {
    try {
      SessionRecord sessionRecord;
      final JSONObject jsonObject = new JSONObject(FileUtils.readFileText(file));
      String jsonVersion = jsonObject.getString("dataVersion");
      switch (jsonVersion) {
        case "2.0.0":
          sessionRecord = parseV200Event(jsonObject);
          break;
        case "2.1.0":
          sessionRecord = parseV210Event(jsonObject);
          break;
        case "2.1.1":
          sessionRecord = parseV211Event(jsonObject);
          break;
        default:
          throw new IOException("unsupported data version: generic app error " + jsonVersion);
      }
      return sessionRecord;
    } catch (JSONException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Reads the "throwable" string and the optional "threads" array into result and returns that
   * same object. Each array element is a JSON string parsed on its own. "2.0.0" threads use
   * fromJsonObject alone, and "2.1.0" threads also get stacktraceList, an empty list when that key
   * is absent. Any other version aborts the whole call with IOException. stacktraceStr is cleared
   * at the end, so it never survives this path.
   */
  public final T populateV201Fields(final JSONObject rootObject,
      final T result) throws JSONException, IOException {
    result.throwable = StackTraceReport.fromJson(rootObject.getString("throwable"));

    if (!rootObject.isNull("threads")) {
      List<ThreadInfo> threads = new ArrayList<>();
      final JSONArray threadsJson = rootObject.getJSONArray("threads");
      for (int i=0; i<threadsJson.length(); i++) {
        ThreadInfo threadInfo;
        String threadInfoStr = threadsJson.getString(i);
        try {
          final JSONObject threadJson = new JSONObject(threadInfoStr);
          String jsonVersion = threadJson.getString("dataVersion");
          if ("2.0.0".equals(jsonVersion)) {
            threadInfo = ThreadInfo.fromJsonObject(threadJson);
          } else if ("2.1.0".equals(jsonVersion)) {
            threadInfo = ThreadInfo.fromJsonObject(threadJson);
            JSONArray stacktraceList = threadJson.optJSONArray("stacktraceList");
            List<String> stacktraces = new ArrayList<>();
            if (stacktraceList != null) {
              for (int j=0; j<stacktraceList.length(); j++) {
                stacktraces.add(stacktraceList.getString(j));
              }
            }
            threadInfo.stacktraceList = stacktraces;
          } else {
            throw new IOException("unsupported data version: client state " + jsonVersion);
          }
        } catch (JSONException e) {
          throw new IOException(e.getMessage());
        }
        threads.add(threadInfo);
      }
      result.threads = threads;
    } else {
      result.threads = null;
    }
    result.stacktraceStr = null;
    return result;
  }
}
