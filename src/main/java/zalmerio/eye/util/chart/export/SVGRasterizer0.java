/*
 * Performs the Batik conversion of an SVG string into the given stream: transcode gets a
 * transcoder for the mime string from getTranscoder, optionally sets the output width, and writes
 * the image.
 */
package zalmerio.eye.util.chart.export;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;

public class SVGRasterizer0{



	/*
	 * Transcodes input svg of type String to output stream OutputStream
	 *  
	 */
	public static void transcode(ByteArrayOutputStream stream, String svg, String mime, Float width) throws Exception{
		TranscoderInput input = new TranscoderInput( new StringReader(svg));
		TranscoderOutput transOutput = new TranscoderOutput(stream);
		SVGAbstractTranscoder transcoder = getTranscoder(mime);
		// When width is null no width hint is set, leaving the output size to the transcoder.
		if(width != null)
			transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, width);
		transcoder.transcode(input, transOutput);
	}

	public static SVGAbstractTranscoder getTranscoder(String mime) throws Exception{
		Object transcoder = null;
		// Transcoders are created through the loader that loaded SVGRasterizer0, so they come from
		// the same loader SVGRasterizer used, such as the one built over LIB_DIRECTORY.
		ClassLoader cload = SVGRasterizer0.class.getClassLoader();
		if(mime!=null){
			if(mime.equals("image/png")){
				if(cload != null){
					try {
						transcoder = (PNGTranscoder) Class.forName("org.apache.batik.transcoder.image.PNGTranscoder", true, cload).newInstance();
					}catch(Exception e){
						e.printStackTrace();
						throw e;
					}
				}
			}else if(mime.equals("image/jpeg")){
				if(cload != null){
					try {
						transcoder = (ZalmerioJPEGTranscoder) Class.forName("zalmerio.eye.util.chart.export.ZalmerioJPEGTranscoder", true, cload).newInstance();
					}catch(Exception e){
						e.printStackTrace();
						throw e;
					}
				}
				((SVGAbstractTranscoder)transcoder).addTranscodingHint(JPEGTranscoder.KEY_QUALITY, new Float(.9));
			}
			// Reached for any mime other than image/png or image/jpeg, so those fail here; a null
			// mime skips this check and returns null.
			if(transcoder == null) throw new Exception("MimeType not supported");
		}
		return (SVGAbstractTranscoder) transcoder;
	}
}
