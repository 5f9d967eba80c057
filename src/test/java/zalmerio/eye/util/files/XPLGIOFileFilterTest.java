package zalmerio.eye.util.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

class XPLGIOFileFilterTest
{
	/** A plain FileFilter class for the delegate filter: accepts names starting with its prefix. */
	public static class PrefixFilter implements FileFilter
	{
		public String prefix;

		@Override
		public boolean accept(File f)
		{
			return f.getName().startsWith(prefix);
		}
	}

	@Test
	void jsonFilterTreeAcceptsTheRightFiles(@TempDir Path dir) throws Exception
	{
		for (String name : new String[] { "app.log", "app-old.log", "db.LOG", "keep.txt", "notes.md", "x.bin" })
		{
			Files.writeString(dir.resolve(name), name);
		}
		String base = dir.toString().replace('\\', '/');
		// (*.log but not *-old.log) or keep* or a case-free rule on *.log names
		String json = "{\"type\":\"or\",\"filters\":["
				+ "{\"type\":\"and\",\"filters\":[{\"type\":\"matcher\",\"match\":\"" + base + "/*.log\"},"
				+ "{\"type\":\"not\",\"filter\":{\"type\":\"matcher\",\"match\":\"**-old.log\"}}]},"
				+ "{\"type\":\"delegate\",\"delegateClass\":\"" + PrefixFilter.class.getName() + "\",\"delegateConfig\":{\"prefix\":\"keep\"}},"
				+ "{\"type\":\"rule\",\"rule\":{\"type\":\"GLOB\",\"pattern\":\"*.log\",\"caseSensitive\":false}}]}";
		XPLGIOFileFilter filter = new ObjectMapper().readValue(json, XPLGIOFileFilter.class);

		Set<String> accepted = Arrays.stream(dir.toFile().listFiles(filter)).map(File::getName).collect(Collectors.toSet());
		assertEquals(Set.of("app.log", "app-old.log", "db.LOG", "keep.txt"), accepted);

		// without the case-free rule: the old log is refused by not, db.LOG by the case of the glob
		((OrFileFilter) filter).getFilters().remove(2);
		accepted = Arrays.stream(dir.toFile().listFiles(filter)).map(File::getName).collect(Collectors.toSet());
		assertEquals(Set.of("app.log", "keep.txt"), accepted);
	}
}
