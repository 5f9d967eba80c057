/*
 * Stand-in for a data-source plugin's own code (plugins are outside this program): a data
 * source reading the files of one directory. verifyConnection checks that the configured
 * "directory" exists and is readable. Installed by home/plugins/directory/plugin.json, which
 * names this class (compiled from stubs/ onto the program's class path).
 */
package plugins.directory;

import com.zalmerio.plugins.common.interfaces.XplgRequest;
import com.zalmerio.plugins.common.interfaces.datasources.impl.AbstractDataSource;

import java.io.File;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DirectoryDataSource extends AbstractDataSource {

	@Override
	public boolean verifyConnection(XplgRequest request) throws Exception {
		JSONObject conf = (JSONObject) new JSONParser().parse(configurationDetails.getContent());
		Object directory = conf.get("directory");
		if (directory == null)
			return false;
		File dir = new File(directory.toString());
		return dir.isDirectory() && dir.canRead();
	}
}
