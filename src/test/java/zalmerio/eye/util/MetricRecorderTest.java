/*
 * Catches what the metric recorder writes to the log4j loggers metricinfo and metricevent by
 * adding an in-memory appender to both, then reads each message as JSON with Jackson. With
 * recording enabled it checks one line per metric and per event, the fields of each, an empty
 * attributes map when none is given and a non-zero time. It then turns the property off, makes a
 * new recorder and expects no lines. The finally block sets the property back to true and detaches
 * the appender so later tests see the usual setup.
 */
package zalmerio.eye.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;

class MetricRecorderTest
{
	@Test
	void writesOneJsonLinePerMetricAndEventOnlyWhenEnabled() throws Exception
	{
		List<String> lines = new ArrayList<>();
		// Keeps each event as the logger name, a space and the formatted message, so the name
		// prefix tells the two loggers apart.
		AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY)
		{
			@Override
			public void append(LogEvent event)
			{
				lines.add(event.getLoggerName() + " " + event.getMessage().getFormattedMessage());
			}
		};
		// Started first, since log4j does not pass events to an appender that has not been
		// started.
		appender.start();
		// Cast to the core Logger, which lets an appender be added to one named logger directly.
		Logger metricLog = (Logger) LogManager.getLogger("metricinfo");
		Logger eventLog = (Logger) LogManager.getLogger("metricevent");
		metricLog.addAppender(appender);
		eventLog.addAppender(appender);
		PropertyManager properties = Configuration.getInstance().getPropertiesManager();
		try
		{
			Map<String, String> attributes = new HashMap<>(Map.of("scope", "sync"));
			properties.setProperty("metric.recorder.isEnabled", "true");
			MetricRecorder recorder = new MetricRecorder();
			recorder.logMetric(MetricRecorder.MetricInfo.builder().metric("process.time").value(42).attributes(attributes).build());
			recorder.logEvent(MetricRecorder.MetricEvent.builder().event("event.data-sync.file").eventName("Sync File Event").attributes(attributes).build());
			assertEquals(2, lines.size());
			assertTrue(lines.get(0).startsWith("metricinfo {"));
			// Removing the logger name and its space leaves the JSON object.
			Map<?, ?> metric = new ObjectMapper().readValue(lines.get(0).substring("metricinfo ".length()), Map.class);
			assertEquals("process.time", metric.get("metric"));
			// Jackson reads a small whole number as Integer, so it equals the int 42.
			assertEquals(42, metric.get("value"));
			assertEquals(Map.of("scope", "sync"), metric.get("attributes"));
			Map<?, ?> event = new ObjectMapper().readValue(lines.get(1).substring("metricevent ".length()), Map.class);
			assertEquals("Sync File Event", event.get("eventName"));

			lines.clear();
			recorder.logMetric(MetricRecorder.MetricInfo.builder().metric("process.time").value(7).build());
			assertEquals(1, lines.size());
			metric = new ObjectMapper().readValue(lines.get(0).substring("metricinfo ".length()), Map.class);
			// With no attributes given, the field is an empty map.
			assertEquals(Map.of(), metric.get("attributes"));
			assertTrue(((Number) metric.get("timeUnixNano")).longValue() != 0);

			lines.clear();
			properties.setProperty("metric.recorder.isEnabled", "false");
			// A new recorder is made after the property is switched off, and it must write
			// nothing.
			recorder = new MetricRecorder();
			recorder.logMetric(MetricRecorder.MetricInfo.builder().metric("process.time").value(1).attributes(attributes).build());
			recorder.logEvent(MetricRecorder.MetricEvent.builder().event("e").attributes(attributes).build());
			assertEquals(List.of(), lines);
		}
		finally
		{
			properties.setProperty("metric.recorder.isEnabled", "true");
			metricLog.removeAppender(appender);
			eventLog.removeAppender(appender);
		}
	}
}
