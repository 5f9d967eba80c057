/*
 * Stand-in for a sender plugin's own code (plugins are outside this program; a real one posts to
 * a chat or a ticket system): it delivers each message as a JSON file (message-<millis>-<n>.json)
 * into the configured "directory". Installed by home/plugins/directory/plugin.json as the subpart
 * directorySender.
 */
package plugins.directory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.interfaces.XplgRequest;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.plugin.ZalmerioSender;

public class DirectorySender implements ZalmerioSender {

	private static final AtomicInteger count = new AtomicInteger();

	private File directory;

	@Override
	public void init(ConfigurationDetails configurationDetails) throws Exception {
		Object dir = ((JSONObject) new JSONParser().parse(configurationDetails.getContent())).get("directory");
		directory = dir == null ? null : new File(dir.toString());
	}

	@Override
	public XplgResponse send(XplgRequest request) throws Exception {
		if (directory == null || !directory.isDirectory() || !directory.canWrite())
			return new XplgResponse(false, "Directory " + directory + " can't be written");
		File file = new File(directory, "message-" + System.currentTimeMillis() + "-" + count.incrementAndGet() + ".json");
		Files.writeString(file.toPath(), new ObjectMapper().writeValueAsString(request.getContent()));
		return new XplgResponse(true, "Written to " + file);
	}

	@Override
	public void close() {
		directory = null;
	}
}
