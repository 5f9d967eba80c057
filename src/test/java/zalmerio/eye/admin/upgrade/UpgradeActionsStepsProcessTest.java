/*
 * Checks that UpgradeActionsStepsProcess builds each step named in the JSON, fills its fields from
 * "values", hands it the from and to versions, skips a class that cannot be loaded, and runs the
 * steps only when the versions qualify.
 */
package zalmerio.eye.admin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.admin.upgrade.pojo.UpgradeActionsJson;

class UpgradeActionsStepsProcessTest
{
	/**
	 * Static because the process, not the test, creates the steps; UpgradeActionsTest reads it as
	 * well.
	 */
	static final List<String> calls = new ArrayList<>();

	/** A step that records its mapped values and the versions it was called with. */
	public static class RecordingStep extends AbstractUpgradeActionStep
	{
		public String label;
		private String from, to;

		@Override
		public String name()
		{
			return "recording";
		}

		@Override
		public void upgrade(String fromVer, String toVer)
		{
			from = fromVer;
			to = toVer;
			super.upgrade(fromVer, toVer);
		}

		@Override
		public void run()
		{
			calls.add(label + "/" + details + " " + from + "->" + to);
		}
	}

	private static void run(String versionTo, String from, String to) throws Exception
	{
		// Three steps: one with label and details set, one unknown class, and one with no values,
		// so each qualifying run adds two calls.
		String json = "{\"upgradeId\":\"u1\",\"versionTo\":" + (versionTo == null ? "null" : "\"" + versionTo + "\"") + ",\"steps\":["
				+ "{\"className\":\"" + RecordingStep.class.getName() + "\",\"values\":{\"label\":\"one\",\"details\":\"d\"}},"
				+ "{\"className\":\"no.such.Step\"},"
				+ "{\"className\":\"" + RecordingStep.class.getName() + "\"}]}";
		new UpgradeActionsStepsProcess(new ObjectMapper().readValue(json, UpgradeActionsJson.class), from, to).run();
	}

	@Test
	void runsStepsOnlyWhenTheVersionQualifies() throws Exception
	{
		run("9.0.0", "8.1.0", "v9.0.0-b2");
		assertEquals(List.of("one/d 8.1.0->v9.0.0-b2", "null/null 8.1.0->v9.0.0-b2"), calls);

		calls.clear();
		// Each of these qualifies: 9.10.0 counts as past 9.2.0, so the parts compare as numbers,
		// and a null versionTo runs the steps.
		run("9.0.0", "9.1.0", "10.0.0");
		run("9.2.0", "9.0.0", "9.10.0");
		run(null, "1.0.0", "1.0.1");
		assertEquals(6, calls.size());

		calls.clear();
		run("9.0.0", "8.0.0", "8.10.3");
		run("10.0.0", "9.0.0", "9.0.0");
		run("9.0.0", "8.0.0", null);
		assertEquals(List.of(), calls);
	}
}
