/*
 * The image types a chart can be exported to, each with its MIME type text.
 */
package zalmerio.eye.util.chart.export;

public enum MimeType
{
	PNG("image/png"),
	JPEG("image/jpeg");

	private final String type;

	MimeType(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}
}
