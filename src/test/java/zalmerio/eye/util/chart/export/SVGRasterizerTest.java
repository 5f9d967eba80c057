/*
 * Rasterizes a 100 by 50 red SVG to PNG at its own size and to JPEG at a requested width, checks
 * the leading bytes of each output, and reads each image back to check its size.
 */
package zalmerio.eye.util.chart.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class SVGRasterizerTest
{
	private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='50'>"
			+ "<rect width='100' height='50' fill='red'/></svg>";

	@Test
	void rasterizesSvgToPngAndJpeg() throws Exception
	{
		// A null fourth argument keeps the SVG's own size of 100 by 50.
		byte[] png = SVGRasterizer.getInstance().transcode(new ByteArrayOutputStream(), SVG, MimeType.PNG, null).toByteArray();
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' }, Arrays.copyOf(png, 8));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(100, image.getWidth());
		assertEquals(50, image.getHeight());
		// no lib/batik/zalmerioBatik.jar under the root: the class path's batik is used
		assertNull(SVGRasterizer.cload);

		// A width of 200 keeps the SVG's 2:1 ratio, so the height comes out as 200 * 50 / 100 =
		// 100.
		byte[] jpeg = SVGRasterizer.getInstance().transcode(new ByteArrayOutputStream(), SVG, MimeType.JPEG, 200f).toByteArray();
		// The JPEG start-of-image marker.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(jpeg, 2));
		image = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(200, image.getWidth());
		assertEquals(100, image.getHeight());
	}
}
