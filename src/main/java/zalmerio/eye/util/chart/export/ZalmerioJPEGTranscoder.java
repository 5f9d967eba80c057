/*
 * The program's JPEG transcoder for chart export. It is Batik's JPEGTranscoder under a name of the
 * program, so that SVGRasterizer0 can load it by name through the batik class loader together
 * with the Batik version of lib/batik.
 */
package zalmerio.eye.util.chart.export;

import org.apache.batik.transcoder.image.JPEGTranscoder;

public class ZalmerioJPEGTranscoder extends JPEGTranscoder
{
	public ZalmerioJPEGTranscoder()
	{
		super();
	}
}
