/*
 * Appends the node's audit records, one line each, to log/audit.log under the root folder.
 */
package zalmerio.eye.audit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;

public class AuditManager
{
	private static final Logger log = Logger.getLogger(AuditManager.class);

	public static final String AUDIT_FILE = "log/audit.log";

	private static AuditManager instance;

	public static synchronized AuditManager getInstance()
	{
		if (instance == null)
		{
			instance = new AuditManager();
		}
		return instance;
	}

	public File getAuditFile()
	{
		return new File(Configuration.ZALMERIO_ROOT_PATH + AUDIT_FILE);
	}

	/**
	 * Both write and writeSystem append the same record, with no difference between them.
	 */
	public void write(int level, UserContext userContext, String category, String action, String type, String text)
	{
		append(level, userContext, category, action, type, text);
	}

	/** Writes an audit event about a log. */
	public void write(zalmerio.eye.audit.event.LogSystemAuditEvent event)
	{
		// The event's module fills the type column, and its message already carries the log's name
		// and id.
		append(event.getLevel(), event.getUserContext(), event.getCategory(), event.getAction(), event.getModule(), event.getMessage());
	}

	public void writeSystem(int level, UserContext userContext, String category, String action, String type, String text)
	{
		append(level, userContext, category, action, type, text);
	}

	/**
	 * Synchronized so that records from parallel threads never interleave; the file is opened in
	 * append mode and closed for each record.
	 */
	protected synchronized void append(int level, UserContext userContext, String category, String action, String type, String text)
	{
		File file = getAuditFile();
		// Creates the log folder when it is missing, since opening the writer would fail without
		// it.
		file.getParentFile().mkdirs();
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		try (Writer writer = new FileWriter(file, true))
		{
			// The fields are tab-separated on one line (date, level, user, category, action, type,
			// text), so a tab or line break inside a value shifts or splits the columns.
			writer.write(date + "\t" + level + "\t" + userName(userContext) + "\t" + category + "\t" + action + "\t" + type + "\t" + text + System.lineSeparator());
		}
		catch (IOException e)
		{
			// A failed write is only logged; the caller is not told and the record is lost.
			log.error("Failed to write the audit record " + action, e);
		}
	}

	protected String userName(UserContext userContext)
	{
		// A null user becomes an empty field, so the line keeps its seven columns.
		return userContext == null ? "" : String.valueOf(userContext);
	}
}
