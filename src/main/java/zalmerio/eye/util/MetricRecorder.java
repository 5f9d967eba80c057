/*
 * Gates and writes application metrics and events as JSON lines through two log4j loggers, using
 * one shared instance obtained through getInstance. The constructor sets up the Jackson mapper and
 * both loggers, then calls initParams, which reads the enabled flag, a refresh interval and three
 * comma-separated include lists from Configuration and turns each list into a lookup set. Callers
 * can use the isEnabled overloads or the static isMetricEnabled helpers to check a scope and
 * metric before building data. logMetric and logEvent then filter again against the same sets
 * before serializing.
 */
package zalmerio.eye.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * This is the "MetricRecorder" that will gather metrics. The metrics are logged via log4j as either "metrics" or
 * "events". Each kind is assigned its own logger.
 */
public class MetricRecorder
{

   /**
    * Lazily created shared instance handed out by getInstance; it is public, static and not final,
    * so any caller can also replace it.
    */
   public static volatile MetricRecorder recorder = null;
   /**
    * Key looked up in a MetricInfo or MetricEvent attributes map to find the scope that is tested
    * against includeScopeSet.
    */
   public String                ATTR_SCOPE = "scope";

   // Jackson mapper used to write the logs
   private final ObjectMapper   objectMapper;

   /**
    *  The loggers of the recorder
    */
   protected Logger             metricLog;
   protected Logger             eventLog;

   protected boolean            isEnabled            = false;
   /**
    * Time in milliseconds at which initParams last ran.
    */
   protected long               lastUpdateTime        = -1;
   /**
    * Holds the configured metric.recorder.checkInterval, 60000 ms by default; isEnabled() only
    * considers reloading while this is positive.
    */
   protected long               lastUpdateTimeCheck  = -1;

   /**
    * Raw property strings last applied; each one is passed back as the default on the next read.
    */
   protected String             includeMetrics       = "";
   protected String             includeEvents        = "";
   protected String             includeScopes        = "";

   /**
    * Built by splitting the raw strings on commas; an empty set lets every name through.
    */
   protected Set<String>        includeMetricsSet    = new HashSet();
   protected Set<String>        includeEventSet      = new HashSet();
   protected Set<String>        includeScopeSet      = new HashSet();

   public MetricRecorder()
   {
      this.objectMapper = new ObjectMapper();
      this.metricLog = Logger.getLogger("metricinfo");
      this.eventLog = Logger.getLogger("metricevent");
      initParams();
   }

   /**
    * Locks only while no instance exists and checks again inside the lock, so callers racing on
    * first use still end up with a single recorder.
    */
   public static MetricRecorder getInstance()
   {
      if (recorder == null)
      {
         synchronized (MetricRecorder.class)
         {
            if (recorder == null)
            {
               MetricRecorder recorderLocal = new MetricRecorder();
               recorder = recorderLocal;
            }

         }

      }
      return recorder;
   }

   /**
    * Returns the cached flag. It first calls initParams again when lastUpdateTimeCheck is positive
    * and the current time minus lastUpdateTimeCheck exceeds lastUpdateTime.
    */
   public boolean isEnabled()
   {
      // re-read the configuration once the check interval has passed
      if (lastUpdateTimeCheck > 0 && System.currentTimeMillis()-lastUpdateTimeCheck>lastUpdateTime) {
         initParams();
      }
      return isEnabled;
   }

   protected void initParams()
   {
      lastUpdateTime = System.currentTimeMillis();
      this.isEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("metric.recorder.isEnabled", true);
      this.lastUpdateTimeCheck = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("metric.recorder.checkInterval", 60 * 1000);

      // Include lists are only refreshed while enabled; when disabled, the sets from the last
      // enabled read stay in place.
      if (isEnabled())
      {
         String value = Configuration.getInstance().getPropertiesManager().getProperty("metric.recorder.includeMetrics", includeMetrics);
         // The set is rebuilt whenever the text changes, so "cpu,mem" yields {"cpu","mem"}.
         if (value!=includeMetrics) {
            if (!value.equals(includeMetrics)) {
               this.includeMetricsSet = Arrays.stream(value.split(",")).collect(Collectors.toSet());
            }
            this.includeMetrics = value;
         }

         value = Configuration.getInstance().getPropertiesManager().getProperty("metric.recorder.includeScopes", includeScopes);
         if (value!=includeScopes) {
            if (!value.equals(includeScopes)) {
               this.includeScopeSet = Arrays.stream(value.split(",")).collect(Collectors.toSet());
            }
            this.includeScopes = value;
         }

         value = Configuration.getInstance().getPropertiesManager().getProperty("metric.recorder.includeEvents", includeEvents);
         if (value!=includeEvents) {
            if (!value.equals(includeEvents)) {
               this.includeEventSet = Arrays.stream(value.split(",")).collect(Collectors.toSet());
            }
            this.includeEvents = value;
         }
      }
   }



   /**
    * Unlike accept, a scope missing from a non-empty includeScopeSet is rejected here even when it
    * is null; with scopes {"db"}, "db" passes and "web" fails.
    */
   public boolean isEnabled(String scope)
   {
      return isEnabled() &&
         (includeScopeSet.isEmpty() || includeScopeSet.contains(scope));
   }

   /**
    * Both checks must pass, so with scopes {"db"} and metrics {"cpu"}, the pair ("db","mem")
    * returns false.
    */
   public boolean isEnabled(String scope, String metric)
   {
      return isEnabled(scope)&&(includeMetricsSet.isEmpty() || includeMetricsSet.contains(metric));
   }

   /**
    * Static shortcuts that create the shared instance on first use and delegate to the matching
    * isEnabled overload.
    */
   public static boolean isMetricEnabled() {
      return getInstance().isEnabled();
   }
   public static boolean isMetricEnabled(String scope) {
      return getInstance().isEnabled(scope);
   }

   public static boolean isMetricEnabled(String scope, String metric) {
      return getInstance().isEnabled(scope,metric);
   }

   /**
    * Reads the isEnabled field directly, so unlike isEnabled() it never triggers a configuration
    * reload. Any failure, including a serialization error, is printed to standard error and
    * swallowed, so callers never see an exception.
    */
   public void logMetric(MetricInfo info)
   {
      try
      {
         if (isEnabled &&
            accept(includeMetricsSet, info.getMetric()) &&
            accept(includeScopeSet,info.getAttributes().get(ATTR_SCOPE)) )
         {
            String data = objectMapper.writeValueAsString(info);
            metricLog.info(data);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Rejects only when the set is non-empty, the key is not empty per StringUtil.isEmpty, and the
    * key is absent from the set. With {"cpu"}, "disk" is rejected, while an entry carrying no
    * metric or scope passes.
    */
   protected boolean accept(Set<String> set, String key) {
      if (!set.isEmpty() && !StringUtil.isEmpty(key) && !set.contains(key)) {
         return false;
      }
      return true;
   }

   /**
    * Gated like logMetric, but the event name is matched against includeEventSet and the JSON goes
    * to the metricevent logger.
    */
   public void logEvent(MetricEvent event)
   {
      try
      {
         if (isEnabled &&
            accept(includeEventSet,event.getEvent()) &&
            accept(includeScopeSet, event.getAttributes().get(ATTR_SCOPE)))
         {
            String data = objectMapper.writeValueAsString(event);
            eventLog.info(data);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   @Data
   @Builder
   public static class MetricInfo
   {
      String          metric;
      @Builder.Default
      long            startTimeUnixNano = System.nanoTime();
      @Builder.Default
      long            timeUnixNano = System.nanoTime();
      Number          value;
      @Builder.Default
      Map<String, String> attributes = new HashMap<String, String>();
   }

   @Data
   @Builder
   public static class MetricEvent
   {
      String          event;
      String          eventName;
      @Builder.Default
      long            timeUnixNano = System.nanoTime();
      @Builder.Default
      Map<String, String> attributes = new HashMap<String, String>();
   }
}
