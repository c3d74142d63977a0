/*
 * Turns a native crash dump left in a directory into an event that holds the dump as Base64 text,
 * and stores that event as versioned JSON. NdkCrashEventBuilder collects device info, settings and
 * the dump directory. Its build reads the directory, creates an event only when the directory
 * holds exactly one regular file, and then deletes the directory's entries.
 * NdkCrashEventSerializer writes UTF-8 JSON and reads back only data version 2.0.0. getName
 * exposes the sequence number as the event's identity.
 */
package com.crittercism.internal;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import com.crittercism.app.AppSettings;

/**
 * An NDK crash event.
 */
public final class NdkCrashEvent implements Identifiable {
  public UUID           eventId;
  public ClientState    clientState;
  public long           timestampMillis;
  public float          rate = 1.0F;
  /**
   * sequenceNumber doubles as the event's name through getName; reason is always the empty string
   * for built events.
   */
  String                dataVersion = "2.0.0", sequenceNumber, reason;
  public String         name, dumpFileName, dump;

  /**
   * Used only for parsing: the sequence id assigned here is replaced by the stored one, and
   * eventId stays null until it is set from JSON.
   */
  private NdkCrashEvent() {
    this.sequenceNumber = IdGenerator.INSTANCE.nextId();
  }
  private NdkCrashEvent(long timestampMillis, ClientState clientState, String name,
                        String reason, String dumpFileName, String dump) {
    this.sequenceNumber = IdGenerator.INSTANCE.nextId();
    this.eventId = UUID.randomUUID();
    this.timestampMillis = timestampMillis;
    this.clientState = clientState;
    this.name = name;
    this.reason = reason;
    this.dumpFileName = dumpFileName;
    this.dump = dump;
  }

  @Override
  public final String getName() {
    return this.sequenceNumber;
  }

  public static final class NdkCrashEventSerializer implements Repository.EventSerializer {
    @Override
    public final void write(Identifiable value, OutputStream out) throws IOException {
      final NdkCrashEvent event = (NdkCrashEvent) value;
      try {
        final JSONObject json = new JSONObject();
        json.put("dataVersion", event.dataVersion);
        json.put("sequenceNumber", event.sequenceNumber);
        json.put("eventId", event.eventId.toString());
        json.put("timestampMillis", event.timestampMillis);
        json.put("rate", event.rate);
        json.put("clientState", ClientState.toJson(event.clientState));
        json.put("name", event.name);
        json.put("reason", event.reason);
        json.put("dumpFileName", event.dumpFileName);
        json.put("dump", event.dump);
        // Stored as UTF-8 JSON text; parse reads the file back with FileUtils.readFileText.
        out.write(json.toString().getBytes("UTF8"));
      } catch (JSONException e) {
        throw new IOException(e.getMessage());
      }
    }
    @Override
    public final Identifiable read(File file) throws IOException {
      return parse(file);
    }
    private static NdkCrashEvent parse(File file) throws IOException {
      try {
        final JSONObject json = new JSONObject(FileUtils.readFileText(file));
        final String dataVersion = json.getString("dataVersion");
        // Only 2.0.0 is accepted; any other tag, newer ones included, makes read fail with
        // IOException.
        if (!"2.0.0".equals(dataVersion))
          throw new IOException("unsupported data version: generic app error " + dataVersion);
        final NdkCrashEvent event = new NdkCrashEvent();
        event.sequenceNumber = json.getString("sequenceNumber");
        event.eventId = UUID.fromString(json.getString("eventId"));
        event.timestampMillis = json.getLong("timestampMillis");
        event.rate = (float) json.getDouble("rate");
        event.clientState = ClientState.parse(json.getString("clientState"));
        event.name = json.getString("name");
        event.reason = json.getString("reason");
        event.dumpFileName = json.getString("dumpFileName");
        event.dump = json.getString("dump");
        return event;
      } catch (JSONException e) {
        throw new IOException(e.getMessage());
      }
    }
  }

  /**
   * Step interfaces fix the call order (device info, settings, dump dir) before build becomes
   * reachable.
   */
  public interface DeviceInfoStep {
    SettingsStep withDeviceInfo(DeviceInfo deviceInfo);
  }
  public interface SettingsStep {
    DumpDirStep withSettings(AppSettings settings);
  }
  public interface DumpDirStep {
    NdkCrashEventBuilder withDumpDir(File dumpDir);
  }
  public static final class NdkCrashEventBuilder
      implements DeviceInfoStep, SettingsStep, DumpDirStep {
    private DeviceInfo deviceInfo;
    private AppSettings settings;
    private Long timestamp;
    private File dumpDir;

    @Override
    public final SettingsStep withDeviceInfo(DeviceInfo deviceInfo) {
      this.deviceInfo = deviceInfo;
      return this;
    }
    @Override
    public final DumpDirStep withSettings(AppSettings settings) {
      this.settings = settings;
      return this;
    }
    @Override
    public final NdkCrashEventBuilder withDumpDir(File dumpDir) {
      this.dumpDir = dumpDir;
      return this;
    }
    /**
     * dumpDir must have been set, since it is dereferenced without a null check.
     */
    public final NdkCrashEvent build() {
      // The client state is assembled before the directory checks, so it is built even when build
      // returns null.
      final ClientState state = new ClientState.Builder()
                                               .withDeviceInfo(this.deviceInfo)
                                               .withConfig(this.settings).build();
      // The builder has no timestamp setter, so the first build always takes the clock value and
      // any later build reuses it.
      if (this.timestamp == null)
        this.timestamp = IsoClock.INSTANCE.currentMillis();
      // A missing path, or a path that is a plain file, gives null without deleting anything.
      if (!(this.dumpDir.exists() && this.dumpDir.isDirectory()))
        return null;
      final File[] files = this.dumpDir.listFiles();
      if (files == null || files.length == 0)
        return null;
      NdkCrashEvent event = null;
      // Only a directory holding exactly one regular file produces an event. With two files, or
      // with a single subdirectory, event stays null, but the loop below still deletes every
      // entry.
      if (files.length == 1 && files[0].isFile()) {
        try (final RandomAccessFile raf = new RandomAccessFile(files[0], "r")) {
          final byte[] dumpBytes = new byte[(int) raf.length()];
          raf.read(dumpBytes);
          final String base64;
          // The whole dump is held in memory. Base64.DEFAULT wraps the encoded text with line
          // breaks.
          base64 = new String(Base64.encode(dumpBytes, Base64.DEFAULT));
          event = new NdkCrashEvent(this.timestamp,
                                    state,
                                    "NDK crash",
                                    "",
                                    files[0].getName(),
                                    base64
                                   );
        } catch (ThreadDeath death) {
          // ThreadDeath is rethrown so the catch-all below does not swallow thread termination.
          throw death;
        } catch (Throwable t) {
          // An unreadable dump yields no event; the files are still removed below.
        }
      }
      // Deletion runs whether or not an event was made, so a dump that failed to read is not
      // picked up again by a later build.
      for (File f : files) {
        FileUtils.deleteRecursively(f);
      }
      return event;
    }
  }
}
