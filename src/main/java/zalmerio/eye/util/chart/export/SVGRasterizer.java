/*
 * Rasterizes SVG markup into a caller-supplied byte stream by reflectively calling
 * SVGRasterizer0.transcode through a class loader chosen once. The first transcode call runs
 * initClassLoader, which builds a parent-last loader over the files in LIB_DIRECTORY accepted by
 * DBMedia.JarZipFilter, but only if zalmerioBatik.jar is present there; otherwise the thread
 * context loader is used. The loader sits in static fields shared by all callers, and transcode is
 * synchronized so conversions run one at a time.
 */
package zalmerio.eye.util.chart.export;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.ParentLastClassLoader;

public class SVGRasterizer {
	
	private static final SVGRasterizer INSTANCE=new SVGRasterizer();
	
	public static final String LIB_DIRECTORY = Configuration.ZALMERIO_ROOT_PATH + "lib/batik";	
	protected static ParentLastClassLoader cload = null;
	/**
	 * Set after the first attempt even when building the loader failed, because that method
	 * catches every Throwable, so a failed setup is not retried and the context loader is used
	 * from then on.
	 */
	protected static boolean cloadInitialized = false;
	protected final static Logger log = Logger.getLogger(SVGRasterizer.class);
	
	
	public static final SVGRasterizer getInstance(){
		return INSTANCE;
	}
	private SVGRasterizer(){}
	
	public synchronized ByteArrayOutputStream transcode(ByteArrayOutputStream stream, String svg, MimeType mime, Float width) throws Exception{
		initClassLoader();
		
		try{
			// SVGRasterizer0 is loaded through the batik class loader (when available) and called reflectively
			Class[] type={ByteArrayOutputStream.class,String.class,String.class,Float.class};
			Class c=Class.forName("zalmerio.eye.util.chart.export.SVGRasterizer0", true, (cload==null)?Thread.currentThread().getContextClassLoader():cload);
			Method m=c.getDeclaredMethod("transcode", type);
			m.invoke(c.getInterfaces(), stream, svg, (mime==null)?null:mime.getType(), width);
		}catch(Throwable e) {
			log.error("Failed to transcode svg",e);
			throw new Exception("Failed to transcode svg", e);
		}
		
		return stream;
	}
	
	protected static synchronized void initClassLoader(){
		if(!cloadInitialized){
			initialzeParentOnlyClassLoader();
			cloadInitialized = true;
		}
	}
	
	public static void initialzeParentOnlyClassLoader(){
		try{
			File dir = new File(LIB_DIRECTORY);
			File zalmerioBatik = new File(dir,"zalmerioBatik.jar");
			
			if(zalmerioBatik.exists()){
				File[] allDrivers = dir.listFiles(new DBMedia.JarZipFilter());
				URL[] urls = new URL[allDrivers==null?0:allDrivers.length];
				
				if(allDrivers != null){
					for (int i = 0; i < urls.length; i++) {
						urls[i] = allDrivers[i].toURL();
					}
				}
				
				cload = new ParentLastClassLoader(Thread.currentThread().getContextClassLoader(), urls);
			}
			
		}catch(Throwable e){
			log.error("Failed to initialzeDriverClassLoader",e);
		}
	}
	
	
}
