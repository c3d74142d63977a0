/*
 * Represents a native crash report that carries its dump file inline as Base64 text and persists
 * as version "2.0.0" JSON. NdkCrashBuilder scans a dump directory, turns a lone dump file into an
 * event and then empties the directory. createStore picks the repository the events go into, and
 * NdkCrashSerializer writes and reads the JSON form that FileEventStore keeps. Each constructor
 * takes a fresh sequence number from IdGenerator, which getName returns as the event's identity.
 */
package com.crittercism.internal;

import android.content.Context;
import android.util.Base64;

import com.crittercism.app.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class NdkCrashEvent2 implements Identifiable {
  public String dataVersion = "2.0.0";
  public String sequenceNumber;
  public UUID eventId;
  public long timestampMillis;
  public float rate = 1.0f;
  public ClientState clientState;
  public String name;
  public String reason;
  /**
   * Dump file's name.
   */
  public String dumpFileName;
  /**
   * Base64-encoded contents of the dump file.
   */
  public String dump;

  /**
   * Used by the parser, which overwrites sequenceNumber and every other field from JSON. eventId
   * stays null until it is set.
   */
  public NdkCrashEvent2() {
    sequenceNumber = IdGenerator.INSTANCE.nextId();
  }

  public NdkCrashEvent2(long timestampMillis, ClientState clientState,
      String dumpFileName, String dump) {
    this.sequenceNumber = IdGenerator.INSTANCE.nextId();
    this.eventId = UUID.randomUUID();
    this.timestampMillis = timestampMillis;
    this.clientState = clientState;
    this.name = "NDK crash";
    this.reason = "";
    this.dumpFileName = dumpFileName;
    this.dump = dump;
  }

  /**
   * In realtime mode events go to an InMemoryEventStore given 1. Otherwise they go to a
   * FileEventStore named "generic_ndk_crashes", built with this serializer and given 5.
   */
  public static Repository<NdkCrashEvent2> createStore(Context context, boolean runtimeRealtimeRecording) {
    return (runtimeRealtimeRecording)
        ? new InMemoryEventStore<NdkCrashEvent2>(1)
        : new FileEventStore<NdkCrashEvent2>(context,
          "generic_ndk_crashes",
            new NdkCrashSerializer(),
            5);
  }

  @Override
  public final String getName() {
    return sequenceNumber;
  }

  /**
   * Serialization methods for saving NDK crash event objects and restoring
   * them later.
   */
  public static final class NdkCrashSerializer implements FileEventStore.EventSerializer {
    public NdkCrashSerializer() {}

    /**
     * Every key is required: a missing one makes getString, getLong or getDouble throw
     * JSONException. "dataVersion" is not read back, so the result keeps its default "2.0.0".
     */
    public static NdkCrashEvent2 parseNdkEvent(
        final JSONObject rootObject)
            throws JSONException, IOException {

      NdkCrashEvent2 result = new NdkCrashEvent2();
      result.sequenceNumber = rootObject.getString("sequenceNumber");
      result.eventId = UUID.fromString(rootObject.getString("eventId"));
      result.timestampMillis = rootObject.getLong("timestampMillis");
      result.rate = (float) rootObject.getDouble("rate");
      result.clientState = ClientState.parse(rootObject.getString("clientState"));
      result.name = rootObject.getString("name");
      result.reason = rootObject.getString("reason");
      result.dumpFileName = rootObject.getString("dumpFileName");
      result.dump = rootObject.getString("dump");
      return result;
    }

    @Override
    public final void write(Identifiable event, OutputStream out) throws IOException {
      NdkCrashEvent2 ndkEvent = (NdkCrashEvent2)event;
      try {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("dataVersion", ndkEvent.dataVersion);
        jsonObject.put("sequenceNumber", ndkEvent.sequenceNumber);
        jsonObject.put("eventId", ndkEvent.eventId.toString());
        jsonObject.put("timestampMillis", ndkEvent.timestampMillis);
        jsonObject.put("rate", ndkEvent.rate);
        jsonObject.put("clientState", ClientState.toJson(ndkEvent.clientState));
        jsonObject.put("name", ndkEvent.name);
        jsonObject.put("reason", ndkEvent.reason);
        jsonObject.put("dumpFileName", ndkEvent.dumpFileName);
        jsonObject.put("dump", ndkEvent.dump);
        out.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
      } catch (JSONException e) {
        throw new IOException(e.getMessage());
      }
    }

    @Override
    public final Identifiable read(File file) throws IOException {
      try {
        final JSONObject jsonObject = new JSONObject(FileUtils.readFileText(file));
        String jsonVersion = jsonObject.getString("dataVersion");
        if ("2.0.0".equals(jsonVersion)) {
          return parseNdkEvent(jsonObject);
        } else {
          throw new IOException("unsupported data version: generic app error "
              + jsonVersion);
        }
      } catch (JSONException e) {
        throw new IOException(e.getMessage());
      }
    }
  }

  public static final class NdkCrashBuilder {
    public File dumpDirectory;

    public DeviceInfo deviceInfo;

    public AppSettings settings;

    public Long timestamp;

    public NdkCrashBuilder() {
    }

    /**
     * dumpDirectory must be set, because it is dereferenced. A missing timestamp is filled from
     * IsoClock and stays on the builder for later calls. An event is produced only when the
     * directory holds exactly one entry, that entry is a regular file and it reads without error.
     * Two dumps, or a single subdirectory, give null.
     */
    public final NdkCrashEvent2 build() {
      ClientState.Builder clientStateBuilder = new ClientState.Builder();
      clientStateBuilder.deviceInfo = deviceInfo;
      clientStateBuilder.settings = settings;
      ClientState clientState = clientStateBuilder.build();
      NdkCrashEvent2 result = null;
      if (timestamp == null) {
        timestamp = IsoClock.INSTANCE.currentMillis();
      }

      if (dumpDirectory.exists() && dumpDirectory.isDirectory()) {
        File[] files = dumpDirectory.listFiles();
        if ((files != null) && (files.length != 0)) {
          if (files.length == 1) {
            final File firstFile = files[0];
            if (firstFile.isFile()) {
              try (RandomAccessFile raf = new RandomAccessFile(firstFile, "r")) {
                byte[] bytes = new byte[(int) raf.length()];
                raf.read(bytes);
                String dumpData = new String(Base64.encode(bytes, Base64.DEFAULT));
                String dumpFileName = firstFile.getName();
                result = new NdkCrashEvent2(timestamp, clientState, dumpFileName, dumpData);
              } catch (ThreadDeath e) {
                throw e;
              } catch (Throwable e) {
                // a dump that can't be read is dropped
              }
            }
          }

          // Every entry is deleted whether or not an event was built, so an unreadable dump or a
          // directory with several dumps is discarded rather than retried.
          for (File file : files) {
            FileUtils.deleteRecursively(file);
          }
        }
      }
      return result;
    }
  }
}
