/*
 * Runs the steps of one upgrade actions file when the target version qualifies. Each step names a
 * class, and its values map is turned into an instance of that class through Jackson. That
 * instance's upgrade method is then called with the from and to versions.
 */
package zalmerio.eye.admin.upgrade;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.admin.upgrade.pojo.StepActionJson;
import zalmerio.eye.admin.upgrade.pojo.UpgradeActionsJson;

public class UpgradeActionsStepsProcess implements Runnable {

	/**
	 * Matches the first three-part dotted number in a version string, such as "7.4.2" inside
	 * "v7.4.2-b1".
	 */
	private static final Pattern verPattern = Pattern.compile("\\d+\\.\\d+\\.\\d+");
	
	protected final UpgradeActionsJson upgradeActions;
	protected final String fromVer;
	protected final String toVer;

	public UpgradeActionsStepsProcess(final UpgradeActionsJson upgradeActions,
									  final String fromVer,
									  final String toVer) {
		this.upgradeActions = upgradeActions;
		this.fromVer = fromVer;
		this.toVer = toVer;
	}
	
	@Override
	public void run() {
		
		if(needToRun()) {
			runAll();
		}
	}
	
	
	private boolean needToRun() {
		
		final String versionTo = this.upgradeActions.getVersionTo();
	
		// A file with no versionTo always runs. If versionTo is set but toVer is null, the file
		// does not run.
		boolean result=versionTo == null;
		if (!result && versionTo != null && toVer!=null) {
			Matcher matcher=verPattern.matcher(toVer);
			Matcher versionToMatcher=verPattern.matcher(versionTo);
			if (matcher.find() && versionToMatcher.find() && 
					(Arrays.compare(toNumbers(matcher.group(0)), toNumbers(versionToMatcher.group(0))) >= 0) ) {
				result=true;
			}
		}
	
		return result;
	}

	/**
	 * "9.10.0" gives {9, 10, 0}, so versions compare part by part as numbers.
	 */
	private static long[] toNumbers(String version) {
		return Arrays.stream(version.split("\\.")).mapToLong(Long::parseLong).toArray();
	}

	public void runAll() {
		List<StepActionJson> steps = upgradeActions.getSteps();
		for(StepActionJson step : steps) {
			try {
				String className = step.getClassName();
				Class<?> clazz = Class.forName(className);
				ObjectMapper mapper = new ObjectMapper();
				Map<String, Object> values = step.getValues();
				// A null values map becomes an empty one, which is written as "{}", so the step
				// class is still created with its default field values.
				if(values==null) {
					values = new HashMap<>();
				}
				// The values are written to JSON and then read back into the named class, so each
				// key must match a property that Jackson can set on that class. The class must
				// also implement UpgradeActionStep, or the cast fails for that step.
				UpgradeActionStep actionStep =
						(UpgradeActionStep) mapper.
							readValue(
								mapper.writeValueAsString(values),clazz);
				if(actionStep!=null) {
					actionStep.upgrade(fromVer, toVer);
				}
				
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
}
