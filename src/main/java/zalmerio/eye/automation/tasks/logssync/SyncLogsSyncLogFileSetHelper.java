/*
 * Maps a JSON "addFilesystemRules" array onto directory configurations; the array stays null until
 * a setter or deserializer fills it.
 */
package zalmerio.eye.automation.tasks.logssync;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
public class SyncLogsSyncLogFileSetHelper {
	@Getter
	@Setter
	@JsonProperty(value="addFilesystemRules")
	protected SyncLogsDirectoryConfiguration[] syncDirectoriesConfig = null;
}
