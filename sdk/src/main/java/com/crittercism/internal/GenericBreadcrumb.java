/*
 * Builds, stores and reloads breadcrumb records. The factory methods and a staged builder collect
 * session, settings, type, name and time, and build captures a ClientState along with the current
 * time if none was set. BreadcrumbSerializer turns a record into one UTF-8 JSON object and parses
 * it back. The step interfaces force the setters into a fixed order, so build is reachable only
 * after a name is set. Checked JSON and stream failures in both serializer methods leave as
 * IOExceptions thrown unchecked through sneakyThrow.
 */
package com.crittercism.internal;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import com.crittercism.app.AppSettings;

/**
 * Persisted breadcrumb record. BreadcrumbSerializer writes it as one JSON object tagged with
 * dataVersion "2.0.0", and read accepts only that version.
 */
public final class GenericBreadcrumb implements Record {
  /**
   * Returns the first step, so callers must call setSession, setSettings, setType and setName
   * in that order before they can reach setTimestamp or build.
   */
  public static SessionStep newBuilder() {
    return new BreadcrumbBuilder();
  }

  /**
   * Fixes the timestamp to the given date's milliseconds, so build keeps it instead of reading the
   * clock.
   */
  public static BreadcrumbBuilder sessionStart(final DeviceInfo session,
      final AppSettings settings, final Date timestamp) {
    return newBuilder().setSession(session).setSettings(settings)
        .setType(BreadcrumbType.SESSION).setName("Session Start")
        .setTimestamp(timestamp.getTime());
  }

  /**
   * The message becomes the name, so setName cuts a message longer than 255 characters. The
   * timestamp is taken here rather than at build.
   */
  public static BreadcrumbBuilder customBreadcrumb(final DeviceInfo session,
      final AppSettings settings, final String message) {
    return newBuilder().setSession(session).setSettings(settings)
        .setType(BreadcrumbType.CUSTOM).setName(message)
        .setTimestamp(IsoClock.INSTANCE.currentMillis());
  }

  public static BreadcrumbBuilder connectionChange(final DeviceInfo session,
      final AppSettings settings, final int state, final String type) {
    String name;
    // Only the DISCONNECTED state reads as lost; any other state value is reported as gained.
    if (state == Connectivity.ConnectionState.DISCONNECTED) {
      name = "Connection lost: " + type;
    } else {
      name = "Connection gained: " + type;
    }

    // No timestamp is set here, so build stamps the record with the clock reading at build time.
    return newBuilder().setSession(session).setSettings(settings)
        .setType(BreadcrumbType.SESSION).setName(name);
  }

  public static final class BreadcrumbSerializer implements Repository.EventSerializer {
    @Override
    public final void write(final Identifiable record, final OutputStream out) {
      // The cast assumes this serializer is only handed GenericBreadcrumb records; any other type
      // raises ClassCastException.
      GenericBreadcrumb breadcrumb = (GenericBreadcrumb) record;
      try {
        JSONObject data = new JSONObject();
        data.put("dataVersion", breadcrumb.dataVersion);
        data.put("sequenceNumber", breadcrumb.sequenceNumber);
        data.put("eventId", breadcrumb.eventId.toString());
        data.put("rate", breadcrumb.rate);
        data.put("clientState", ClientState.toJson(breadcrumb.clientState));
        // Stored as an index into BreadcrumbType.values(), which read reverses. CUSTOM (1) is
        // written as 0 and SESSION (2) as 1; values()[0] gives 1 back.
        data.put("breadcrumbType", breadcrumb.breadcrumbType - 1);
        data.put("name", breadcrumb.name);
        data.put("timestampMillis", breadcrumb.timestampMillis);
        // If the stream itself fails, the next catch rethrows that IOException unchanged.
        out.write(data.toString().getBytes("UTF8"));
      } catch (final JSONException e) {
        // Rethrown as an IOException through sneakyThrow; only the JSON message is kept.
        throw sneakyThrow(new IOException(e.getMessage()));
      } catch (final IOException e) {
        throw sneakyThrow(e);
      }
    }

    @Override
    public final Record read(final File file) {
      try {
        JSONObject data = new JSONObject(FileUtils.readFileText(file));

        String dataVersion = data.getString("dataVersion");
        // A record with any other version fails here before any field is read, and so does one
        // with no dataVersion key, because getString throws.
        if (!"2.0.0".equals(dataVersion)) {
          throw sneakyThrow(new IOException(
              "unsupported data version: generic breadcrumb " + dataVersion));
        }

        // The private constructor draws a fresh id, which the next line overwrites with the stored
        // one. getName then matches the persisted record.
        GenericBreadcrumb breadcrumb = new GenericBreadcrumb();
        breadcrumb.sequenceNumber = data.getString("sequenceNumber");
        breadcrumb.eventId = UUID.fromString(data.getString("eventId"));
        // Rate is written as a float but read back as a double, so the cast narrows it again.
        breadcrumb.rate = (float) data.getDouble("rate");
        breadcrumb.clientState = ClientState
            .parse(data.getString("clientState"));
        // A stored index outside 0 to 1 raises ArrayIndexOutOfBoundsException, which neither catch
        // handles.
        breadcrumb.breadcrumbType = BreadcrumbType.values()[data
            .getInt("breadcrumbType")];
        breadcrumb.name = data.getString("name");
        breadcrumb.timestampMillis = data.getLong("timestampMillis");

        return breadcrumb;
      } catch (final JSONException e) {
        throw sneakyThrow(new IOException(e.getMessage()));
      } catch (final IOException e) {
        throw sneakyThrow(e);
      }
    }
  }

  /**
   * Must stay equal to the version read accepts, or written records cannot be read back.
   */
  String dataVersion = "2.0.0";

  String sequenceNumber;

  public UUID eventId;

  public ClientState clientState;

  public int breadcrumbType;

  public String name;

  public long timestampMillis;

  /**
   * The sampling rate of this data point. Defaults to 1.0.
   */
  public float rate = 1.0f;

  private GenericBreadcrumb(final ClientState clientState,
      final int breadcrumbType, final String name, final long timestampMillis) {
    // Each new record takes the next id from the shared IdGenerator and a random UUID. The
    // sequence number also serves as the record's name.
    sequenceNumber = IdGenerator.instance.nextId();
    eventId = UUID.randomUUID();
    this.clientState = clientState;
    this.breadcrumbType = breadcrumbType;
    this.name = name;
    this.timestampMillis = timestampMillis;
  }

  private GenericBreadcrumb() {
    sequenceNumber = IdGenerator.instance.nextId();
  }

  @Override
  public final String getName() {
    // Records are named by sequence number, not by eventId.
    return sequenceNumber;
  }

  @Override
  public final Object toJson() {
    // Serialization goes through BreadcrumbSerializer instead; this method always throws.
    throw new UnsupportedOperationException("remove toJSON");
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(
      final Throwable throwable) throws T {
    // Declaring a RuntimeException return lets callers write throw sneakyThrow(e), so the compiler
    // sees an unchecked throw while the original checked exception is what propagates.
    throw (T) throwable;
  }

  public static final class BreadcrumbBuilder implements SettingsStep,
      SessionStep, TypeStep, NameStep {
    private DeviceInfo session;

    private AppSettings settings;

    private int type;

    private String name;

    /**
     * Boxed so that null marks a timestamp that was never set, which build replaces with the
     * current clock.
     */
    private Long timestamp;

    private BreadcrumbBuilder() {
    }

    @Override
    public final SettingsStep setSession(final DeviceInfo session) {
      this.session = session;
      return this;
    }

    @Override
    public final TypeStep setSettings(final AppSettings settings) {
      this.settings = settings;
      return this;
    }

    @Override
    public final NameStep setType(final int type) {
      this.type = type;
      return this;
    }

    @Override
    public final BreadcrumbBuilder setName(String name) {
      // Truncate strings that exceed the maximum allowed length
      if (name.length() > 255) {
        // For example, a 300-character name keeps characters 0 to 254. A null name fails at the
        // length check.
        final String truncatedName =
            name.substring(0, 255);
        Logger.debug("breadcrumb exceeded max chars");
        Logger.error("truncating a breadcrumb of length "
                + name.length() + " which exceeded max chars 255");
        name = truncatedName;
      }
      this.name = name;
      return this;
    }

    public final BreadcrumbBuilder setTimestamp(final long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    public final GenericBreadcrumb build() {
      // The client state is captured from session and settings when build runs, not when they were
      // set.
      final ClientState state =
          new ClientState.Builder().withDeviceInfo(session).withConfig(settings)
              .build();

      if (timestamp == null) {
        timestamp = IsoClock.INSTANCE.currentMillis();
      }
      return new GenericBreadcrumb(state, type, name, timestamp);
    }
  }

  public interface SettingsStep {
    TypeStep setSettings(final AppSettings settings);
  }

  public interface SessionStep {
    SettingsStep setSession(final DeviceInfo session);
  }

  public interface TypeStep {
    NameStep setType(final int type);
  }

  public interface NameStep {
    BreadcrumbBuilder setName(final String name);
  }

  public static final class BreadcrumbType {
    public static final int CUSTOM = 1;

    public static final int SESSION = 2;

    /**
     * This order fixes the stored breadcrumbType indexes, so reordering or inserting entries would
     * change how existing files read back.
     */
    private static final int[] VALUES = { CUSTOM, SESSION };

    public static int[] values() {
      // Cloned so callers cannot reorder the shared array that read indexes.
      return VALUES.clone();
    }

    private BreadcrumbType() {
    }
  }
}
