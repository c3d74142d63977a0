/*
 * Captures a thrown exception, with optional per-thread stack dumps and the client state, as an
 * event that can be queued in memory or saved as JSON and read back. Callers fill an
 * ExceptionEventBuilder with device info, settings, the throwable and the erring thread id, then
 * call build. build derives the exception name, reason, stack text and structured throwable data
 * through ThrowableUtils. ExceptionEventSerializer writes the event as UTF-8 JSON tagged with
 * dataVersion, and on reading it branches on that tag so files in older formats still load.
 * genericQueue and tenantQueue choose the store that holds these events and differ only in the
 * file store's name.
 */
package com.crittercism.internal;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.crittercism.app.AppSettings;

/**
 * An exception event.
 */
public final class ExceptionEvent extends BaseEvent2 {
  /**
   * tenant is written and read back only from data version 2.1.1; events parsed from older
   * versions keep the default false. The builder never sets handled or developmentPlatform, so
   * they keep their defaults unless a caller assigns them directly.
   */
  public boolean        tenant = false, handled;
  Long                  erredThread;
  public int            developmentPlatform;
  /**
   * Version tag written on every event; parse accepts 2.0.0, 2.1.0 and this value, and rejects any
   * other with IOException.
   */
  String                dataVersion = "2.1.1";
  public String         exceptionName, reason, stacktraceStr;
  ThrowableInfo         throwable;
  List<ThreadInfo>      threads;

  /**
   * Used only by the parser, which overwrites this sequence id with the stored one and fills the
   * other fields from JSON; uuid is not generated here.
   */
  private ExceptionEvent() {
    this.name = IdGenerator.INSTANCE.nextId();
  }
  /**
   * Each built event takes a fresh sequence id from IdGenerator and a random UUID, so two builds
   * from the same builder never share either.
   */
  private ExceptionEvent(long timestampMillis, ClientState clientState,
                        String name, String reason, String stacktraceStr,
                        ThrowableInfo throwable,
                        Long erredThread,
                        List<ThreadInfo> threads, boolean tenantEvent) {
    this.name = IdGenerator.INSTANCE.nextId();
    this.uuid = UUID.randomUUID();
    this.timestamp = timestampMillis;
    this.clientState = clientState;
    this.exceptionName = name;
    this.reason = reason;
    this.stacktraceStr = stacktraceStr;
    this.throwable = throwable;
    this.erredThread = erredThread;
    this.threads = threads;
    this.tenant = tenantEvent;
  }

  @Override
  public final boolean isTenant() {
    return this.tenant;
  }

  /**
   * In memory with room for one event, or file-backed with at most 5, like the crash stores.
   */
  public static Repository<ExceptionEvent> genericQueue(Context context, boolean inMemory) {
    return inMemory ? new InMemoryEventStore<ExceptionEvent>(1)
        : new FileEventStore<ExceptionEvent>(context, "generic_plugin_crashes", new ExceptionEventSerializer(), 5);
  }

  /**
   * Same capacities as genericQueue; only the store name differs, which keeps tenant events apart
   * from generic ones on disk.
   */
  public static Repository<ExceptionEvent> tenantQueue(Context context, boolean inMemory) {
    return inMemory ? new InMemoryEventStore<ExceptionEvent>(1)
        : new FileEventStore<ExceptionEvent>(context, "tenant_plugin_crashes", new ExceptionEventSerializer(), 5);
  }

  public static final class ExceptionEventSerializer implements Repository.EventSerializer {
    @Override
    public final void write(Identifiable value, OutputStream out) throws IOException {
      final ExceptionEvent event = (ExceptionEvent) value;
      try {
        // The keys written here must match those read in fromJson; a key renamed on only one side
        // makes stored events fail to load.
        final JSONObject json = new JSONObject();
        json.put("dataVersion", event.dataVersion);
        json.put("sequenceNumber", event.name);
        json.put("eventId", event.uuid.toString());
        json.put("timestampMillis", event.timestamp);
        json.put("rate", event.rate);
        json.put("clientState", ClientState.toJson(event.clientState));
        json.put("name", event.exceptionName);
        json.put("reason", event.reason);
        json.put("stacktraceStr", event.stacktraceStr);
        json.put("tenant", event.tenant);
        json.put("erredThread", event.erredThread);
        json.put("development_platform_enum", event.developmentPlatform);
        json.put("is_handled", event.handled);
        json.put("throwable", ThrowableInfo.toJson(event.throwable));
        // When threads is null the key is left out, and the isNull check in fromJson turns the
        // missing key back into a null list.
        if (event.threads != null) {
          final JSONArray jsonThreads = new JSONArray();
          for (ThreadInfo thread : event.threads) {
            jsonThreads.put(ThreadInfo.toJson(thread));
          }
          json.put("threads", jsonThreads);
        }
        out.write(json.toString().getBytes("UTF8"));
      } catch (JSONException e) {
        // JSONException is rethrown as IOException so Repository callers see a single failure
        // type.
        throw new IOException(e.getMessage());
      }
    }
    @Override
    public final Identifiable read(File file) throws IOException {
      return parse(file);
    }
    private static ExceptionEvent parse(File file) throws IOException {
      try {
        final JSONObject json = new JSONObject(FileUtils.readFileText(file));
        final String dataVersion = json.getString("dataVersion");
        // 2.0.0 files have no stack text, so fromJson leaves stacktraceStr null. 2.1.0 adds
        // stacktraceStr, and 2.1.1 also adds tenant. For example, a file tagged 2.1.0 goes through
        // fromJsonWithStacktrace, and its tenant stays false.
        if ("2.0.0".equals(dataVersion))
          return fromJson(json);
        else if ("2.1.0".equals(dataVersion)) {
          return fromJsonWithStacktrace(json);
        }
        else if ("2.1.1".equals(dataVersion)) {
          final ExceptionEvent event = fromJsonWithStacktrace(json);
          event.tenant = json.getBoolean("tenant");
          return event;
        } else {
          throw new IOException("unsupported data version: "
                                + "generic app error " + dataVersion);
        }
      } catch (JSONException e) {
        throw new IOException(e.getMessage());
      }
    }
    /**
     * Shared reader for every version. getString, getLong and the other strict getters throw
     * JSONException when a key is missing, for example erredThread or is_handled, and parse turns
     * that into IOException.
     */
    private static ExceptionEvent fromJson(JSONObject json) throws JSONException, IOException {
      final ExceptionEvent event = new ExceptionEvent();
      event.name = json.getString("sequenceNumber");
      event.uuid = UUID.fromString(json.getString("eventId"));
      event.timestamp = json.getLong("timestampMillis");
      event.rate = (float) json.getDouble("rate");
      event.clientState = ClientState.parse(json.getString("clientState"));
      event.exceptionName = json.getString("name");
      event.reason = json.getString("reason");
      event.erredThread = json.getLong("erredThread");
      event.developmentPlatform = json.getInt("development_platform_enum");
      event.handled = json.getBoolean("is_handled");
      event.throwable = ThrowableInfo.fromJson(json.getString("throwable"));
      // isNull is true both for an absent key and for an explicit JSON null, so either case gives
      // a null thread list rather than an empty one.
      if (!json.isNull("threads")) {
        final List<ThreadInfo> threads = new ArrayList<ThreadInfo>();
        final JSONArray jsonThreads = json.getJSONArray("threads");
        for (int i = 0; i < jsonThreads.length(); i++) {
          threads.add(ThreadInfo.fromJson(jsonThreads.getString(i)));
        }
        event.threads = threads;
      } else {
        event.threads = null;
      }
      // Set explicitly so 2.0.0 events carry no stack text; fromJsonWithStacktrace overwrites it
      // for the newer versions.
      event.stacktraceStr = null;
      return event;
    }
    private static ExceptionEvent fromJsonWithStacktrace(JSONObject json) throws JSONException, IOException {
      final ExceptionEvent event = fromJson(json);
      // optString with a null fallback leaves stacktraceStr null when the key is absent, instead
      // of throwing.
      event.stacktraceStr = json.optString("stacktraceStr", null);
      return event;
    }
  }

  /**
   * Returns only the first step, so callers must supply device info, settings, throwable and
   * erred thread in order.
   */
  public static ExceptionEventBuilder newBuilder() {
    // The declared return type is the concrete builder, so all of its methods, including
    // withThreads and withTimestamp, can be reached without going through the step interfaces.
    return new ExceptionEventBuilder();
  }

  public interface DeviceInfoStep {
    SettingsStep withDeviceInfo(DeviceInfo deviceInfo);
  }
  public interface SettingsStep {
    ThrowableStep withSettings(AppSettings settings);
  }
  public interface ThrowableStep {
    ErredThreadStep withThrowable(Throwable throwable);
  }
  public interface ErredThreadStep {
    ExceptionEventBuilder withErredThread(long erredThread);
  }

  public static final class ExceptionEventBuilder
      implements DeviceInfoStep, SettingsStep, ThrowableStep,
                 ErredThreadStep {
    /**
     * threads and tenant are plain public fields outside the step chain; leave threads null to
     * omit thread dumps.
     */
    public Map<Thread, StackTraceElement[]> threads = null;
    public boolean tenant = false;
    public DeviceInfo deviceInfo;
    public AppSettings settings;
    private Throwable throwable;
    /**
     * Null until withTimestamp or the first build sets it. build stores the clock value here, so
     * later builds on the same builder reuse that time.
     */
    private Long timestamp;
    private Long erredThread = null;

    @Override
    public final ExceptionEventBuilder withDeviceInfo(DeviceInfo deviceInfo) {
      this.deviceInfo = deviceInfo;
      return this;
    }
    @Override
    public final ExceptionEventBuilder withSettings(AppSettings settings) {
      this.settings = settings;
      return this;
    }
    @Override
    public final ExceptionEventBuilder withThrowable(Throwable throwable) {
      this.throwable = throwable;
      return this;
    }
    @Override
    public final ExceptionEventBuilder withErredThread(long erredThread) {
      this.erredThread = erredThread;
      return this;
    }
    public final ExceptionEventBuilder withThreads(Map<Thread, StackTraceElement[]> threads) {
      this.threads = threads;
      return this;
    }
    public final ExceptionEventBuilder withTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }
    /**
     * Produces one ThreadInfo per map entry, in the map's iteration order. An empty map gives an
     * empty list, which differs from the null list build uses when no threads were supplied.
     */
    private static List<ThreadInfo> toThreadInfos(final Map<Thread, StackTraceElement[]> threads) {
      final List<ThreadInfo> result = new ArrayList<ThreadInfo>();
      for (Map.Entry<Thread, StackTraceElement[]> entry : threads.entrySet()) {
        final Thread thread = entry.getKey();
        final StackTraceElement[] trace = entry.getValue();
        final ThreadInfo threadInfo = ThreadInfo.builder()
                                                .withThread(thread)
                                                .withStackTrace(trace)
                                                .build();
        result.add(threadInfo);
      }
      return result;
    }
    /**
     * Name, reason, stack text and throwable info are all derived from this.throwable at the
     * moment build runs. Setting another throwable before a second build therefore changes them,
     * but the timestamp cached by the first build stays the same.
     */
    public final ExceptionEvent build(ClientState clientState) {
      if (this.timestamp == null)
        this.timestamp = IsoClock.INSTANCE.currentMillis();
      final String name = ThrowableUtils.getRootCauseName(this.throwable);
      final String reason = ThrowableUtils.getReason(this.throwable);
      final String stacktraceStr = ThrowableUtils.getStackTraceString(this.throwable);
      final ThrowableInfo throwable = ThrowableUtils.getThrowableInfo(this.throwable);
      final List<ThreadInfo> threadInfos;
      if (this.threads != null)
        threadInfos = toThreadInfos(this.threads);
      else
        threadInfos = null;
      return new ExceptionEvent(this.timestamp,
                                clientState,
                                name,
                                reason,
                                stacktraceStr,
                                throwable,
                                this.erredThread,
                                threadInfos,
                                this.tenant
                               );
    }
    /**
     * Unlike the NDK and network builders, this assembles the client state with buildWithBattery.
     * build(ClientState) can be called directly to pass in a state that is already prepared.
     */
    public final ExceptionEvent build() {
      final ClientState clientState = new ClientState.Builder()
                                               .withDeviceInfo(this.deviceInfo)
                                               .withConfig(this.settings).buildWithBattery();
      return this.build(clientState);
    }
  }
}
