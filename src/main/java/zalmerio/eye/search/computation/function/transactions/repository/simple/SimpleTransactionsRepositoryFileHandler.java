/*
 * Stores transaction segments in ".db" files under a base directory and loads them back. Each
 * record is a 12-byte header (total payload length, serialized-segment length, state) followed by
 * the GZIP-serialized segment object and then its separately serialized transactions block and
 * data block. writeTransactions prunes or marks old files, patches the state of deleted segments
 * in place, writes changed segments into the last file or a new timestamp-named file, and then
 * prunes events list files. readTransactions walks every file record by record, or seeks straight
 * to requested segments. fillTransactionsSegment decodes the payload that readTransactionsSegment
 * skips or leaves positioned, and both rely on the positions that writes store back on each
 * segment.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.StringUtil;

public class SimpleTransactionsRepositoryFileHandler {
	
	
	protected static final String NULL_STRING = new String(new byte[] { 1, 2 });
	/**
	 * Three big-endian ints, in the default ByteBuffer order: payload length, serialized-segment
	 * length and state. The state sits at offset 8, which is why in-place state updates seek to
	 * record start + 8.
	 */
	protected static final int HEADER_LENGTH = 12;
	
	
	/**
	 * Only names ending in ".db" count as repository files, so the ".del" marker files beside them
	 * are never read as data.
	 */
	protected static FileFilter REPOSITORY_FILES_FILTER = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.getName().endsWith(".db");
		}
	};
	
	/**
	 * Orders segments oldest first by creation time; readTransactionsSegments uses it to merge
	 * segments gathered from several files into one sequence.
	 */
	protected static Comparator<SimpleTransactionsSegment> SEGMENTS_COMP = (SimpleTransactionsSegment first, SimpleTransactionsSegment second) ->{
		long time0 = first.getCreatedTime();
		long time1 = second.getCreatedTime();
		return Long.compare(time0, time1);
	};
	
	public static Logger printLog = Logger.getLogger("xpologdebug");
	
	/**
	 * Settings for the static printGlobal path: the type selects "debug" (logger) or "console"
	 * (stdout), and a non-empty filter keeps only messages that contain it.
	 */
	protected final static String doPrintTypeGlobal = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.transaction.repository.simple.global.printType","");
	protected final static String printFilterGlobal = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.transaction.repository.simple.global.printFilter","");
	protected static boolean doPrintGlobal = StringUtil.isNotEmpty(doPrintTypeGlobal);
	/**
	 * Per-instance counterparts, read once when the handler is constructed; doPrint gates all the
	 * print calls in the instance methods.
	 */
	protected String doPrintType = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.transaction.repository.simple.printType","");
	protected String printFilter = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.transaction.repository.simple.printFilter","");
	protected boolean doPrint = StringUtil.isNotEmpty(doPrintType);
	protected Logger log = Logger.getLogger(getClass());
	
	/**
	 * When true, readSpecifiedTransactionsSegments fills a clone of a requested segment that has
	 * no loaded wrapper instead of the caller's object, linking the clone back through
	 * setOrigSegment.
	 */
	protected boolean copyOfCleanSegment = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.simple.copyOfCleanSegment",true);
	
	/**
	 * Fraction of deleted segments in the final file group above which writing starts a new file
	 * instead of reusing the last one. With the default 0.2, 3 deleted out of 10 gives 0.3 and
	 * forces a new file, while 2 out of 10 does not.
	 */
	protected double deletedPercent = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.computation.search.transaction.repository.simple.fileDeletedPercent",0.2);
	/**
	 * Age in milliseconds (default 86,400,000, one day) after which an unreferenced .db file is
	 * deleted outright. A younger one is only marked with ".del" when all of its segments were
	 * deleted.
	 */
	protected long deletedTimeFromLastChange = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.transaction.repository.simple.deletedTimeFromLastChange",60 * 60 * 24 * 1000);
	/**
	 * When positive and the final file group holds more segments than this, a new file is started;
	 * the default -1 disables the check.
	 */
	protected long maxSegmentsInFile = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.transaction.repository.simple.maxSegmentsInFile",-1);
	protected int version = 1;
	
	public SimpleTransactionsRepositoryFileHandler() {
	}

	
	/**
	 * Requires a non-empty base directory and creates only its last level with mkdir, throwing if
	 * that fails. It writes segments before running maintenance and returns an empty response.
	 */
	public SimpleTransactionsRepositoryWriteResponse writeTransactions(SimpleTransactionsRepositoryWriteRequest request) throws Exception{
		SimpleTransactionsRepositoryWriteResponse response = new SimpleTransactionsRepositoryWriteResponse();
		

		String baseDirectory = request.getBaseDirectory();
		if (baseDirectory != null && baseDirectory.length() > 0){
			File dir = new File(baseDirectory).getAbsoluteFile();
			if (!dir.exists()){
				boolean created = dir.mkdir();
				if (!created){
					throw new IOException("Transaction repository handler cann't  create directory " + baseDirectory);
				}
				
			}
			
			writeTransactionsSegments(request, dir);
			
			maintenance(request, dir);
			
		}
		else{
			throw new Exception("Transaction repository handler missing base directory " + baseDirectory);
		}		
		
		return response;
	}
	
	/**
	 * Deletes files in the "events" subdirectory whose name is a number followed by ".list" and
	 * whose number is below the clear-before transaction. For example, with "500", "120.list" is
	 * removed, while "500.list", "900.list" and "abc.list" stay. A value that does not parse, or
	 * is not positive, leaves the directory untouched, and failed deletions are ignored.
	 */
	protected void maintenance(final SimpleTransactionsRepositoryWriteRequest request, File dir) throws Exception {
		if (request.getClearBeforeFirstTransaction() != null){
			File eventsDir = new File(dir, "events");
			if (eventsDir.exists()){
				request.getClearBeforeFirstTransaction();
				// Stays -1 when the value does not parse as a long, and the firstTran > 0 check
				// then skips the whole cleanup.
				long firstTran = -1L;
				try{
					firstTran = Long.parseLong(request.getClearBeforeFirstTransaction());
				}catch (Exception e){
				}

				if (firstTran > 0) {
					final long finalFirstTran = firstTran;
					File[] files = eventsDir.listFiles(new FileFilter() {

						@Override
						public boolean accept(File pathname) {
							String name = pathname.getName();
							int index = name.indexOf(".list");
							// index > 0 requires at least one character before ".list". Everything
							// before the first ".list" must parse as a long, so "12.list.bak"
							// counts as transaction 12.
							if (index > 0){
								try {
									String filenameTran = name.substring(0, index);
									long l = Long.parseLong(filenameTran);
									if (l >= finalFirstTran){
										return false;
									}
									return true;
								} catch (Exception e){
									return false;
								}
							}
							
							return false;
						}
						
					});
					
					if (files != null){
						for (File file : files) {
							file.delete();
						}
					}
					
					
				}
			}
		}
	}


	/**
	 * Works in three phases. It first classifies the request's segments per file to decide what to
	 * rewrite, where to truncate and whether to start a new file. It then deletes or marks old
	 * files that no live segment uses. Finally it patches the state of leading deleted segments in
	 * place and writes the remaining segments sequentially from the chosen position.
	 */
	protected void writeTransactionsSegments(SimpleTransactionsRepositoryWriteRequest request, File dir) throws Exception {
		File[] files = dir.listFiles(REPOSITORY_FILES_FILTER);
		// Oldest first: the files are named by their creation millis, and listFiles has no order.
		if (files != null) {
			Arrays.sort(files);
		}
		
		// Old files are keyed by absolute path and matched against segment paths by exact string,
		// so this relies on segments carrying the absolute paths that reads and writes assign.
		HashSet<String> oldFilesSet = new HashSet<String>();
		HashSet<String> deleteFilesSet = new HashSet<String>();
		if (files != null){
			for (File file : files) {
				oldFilesSet.add(file.getAbsolutePath());
			}
			
		}
		
				
		
		ArrayList<SimpleTransactionsSegment> list = new ArrayList<SimpleTransactionsSegment>();
		// Offset in lastPath from which records are rewritten or truncated; -1 means no point has
		// been chosen yet.
		long startPos = -1;
		String lastPath = null;
		HashSet<String> usedFilesSet = new HashSet<String>();
		boolean createNew = true;
		
		// Earlier files whose tail, from the first changed segment onward, is cut after writing,
		// because those segments are written again at the new position.
		Map<String, Long> truncatePaths = new HashMap<String, Long>();
		
		
		// When the directory holds no .db files, every non-deleted segment is written, since
		// nothing exists on disk to reuse.
		boolean exists = oldFilesSet.size() > 0;
		// End offset of the last unchanged record in the current file group. It becomes the write
		// point when a segment that was never stored follows it.
		long prevPos = -1;
		if (request.getMultiSegments() != null){
			SimpleTransactionsMultiSegment multiSegments = request.getMultiSegments();
			List<SimpleTransactionsSegment> segmentsList = multiSegments.getSegmentsList();
			
			boolean changed = false;
			double totalSegments = 0;
			double deletedSegments = 0;
			
			for (SimpleTransactionsSegment seg : segmentsList) {

				String currentPath = seg.getFilePath();
				// Segments without a path have not been stored yet and stay in the group of the
				// preceding file. For example, paths A, A, null, B form the groups A, A, null and
				// B.
				boolean sameAsPrev = lastPath == null && currentPath == null || lastPath != null && (currentPath == null || lastPath.equalsIgnoreCase(currentPath)); 
				if (!sameAsPrev){
					// A file group in which every segment is deleted makes that file a candidate
					// for a ".del" marker during the cleanup below.
					if (lastPath != null && deletedSegments == totalSegments && totalSegments > 0) {
						deleteFilesSet.add(lastPath);
					}
					
					totalSegments = 0;
					deletedSegments = 0;
					prevPos = -1;
					// The file that held the first change gets its tail truncated from startPos
					// later on. changed then stays true for the rest of the loop, so every later
					// live segment is rewritten as well.
					if (changed) {
						truncatePaths.put(lastPath, startPos);
						startPos = 0;
					}
				}
								
				totalSegments ++;
				
				// Deleted segments count toward the ratio. They are queued only before the first
				// change and only when flagged changed, so the first write pass can patch their
				// state in place.
				if (seg.isDeleted()){
					deletedSegments ++;
					if (exists && !changed && seg.isChanged()) {
						list.add(seg);
					}
					
				} else {
					// In a fresh directory, a segment without a path was never stored, so the
					// rewrite is treated as having started.
					if (!exists) {
						list.add(seg);
						if (currentPath != null){
							usedFilesSet.add(currentPath);
						} else {
							changed = true;
						}
						
					} else if (changed || seg.isChanged()) {
						// The first changed segment that already lives in a file fixes startPos at
						// its record start, so that file is rewritten from there. A first new
						// segment without a path instead starts right after the previous unchanged
						// record, when that position is known.
						if (currentPath != null){
							usedFilesSet.add(currentPath);
							if (!changed){
								startPos = seg.getStartSegmentPosition();
								
							}
						} else {
							if (!changed && prevPos > 0){
								startPos = prevPos;
							}							
						}
						
						changed = true;
						list.add(seg);
					} else {
						if (currentPath != null){
							if (!changed){
								// End of this record: start + payload + header. For example, start
								// 0 with payload 500 gives 512.
								prevPos = seg.getStartSegmentPosition() + seg.getFullSegmentLength() + HEADER_LENGTH;
							}
							usedFilesSet.add(currentPath);
						}
					}
					
				}
				
				
				// lastPath only moves on known paths, so after the loop it names the last file
				// seen, which is the one reused or truncated.
				if (currentPath != null) {
					lastPath = currentPath;
				}
				
				
			}
			
			// The ratio covers only the final file group, because the counters reset on every path
			// change. No segments at all also forces a new file.
			createNew = totalSegments == 0 || deletedSegments / totalSegments > deletedPercent;
			
			if (totalSegments > 0 && maxSegmentsInFile > 0 && totalSegments > maxSegmentsInFile) {
				createNew = true;
			}

			
			
			if (doPrint) {
				print("createNew = " + createNew + " , " + totalSegments + " , " + deletedSegments + " , " + deletedPercent + " , " + (totalSegments == 0 ? 0d : (deletedSegments / totalSegments)) + " , " + lastPath);
			}
		}
		else{
			// Plain segment lists are appended to the newest file, and every file stays in use. If
			// there is none, lastPath stays null and the write below falls through to creating a
			// new file.
			list.addAll(request.getSegmentsList());			
			createNew = false;
			if (files != null && files.length > 0){
				lastPath = files[files.length - 1].getAbsolutePath();
				startPos = files[files.length - 1].length();
				usedFilesSet.addAll(oldFilesSet);
			}
		}
		SimpleTransactionsSegment[] segments = list.toArray(new SimpleTransactionsSegment[list.size()]);

		// Files no live segment uses are deleted together with their marker when they were never
		// modified, are older than deletedTimeFromLastChange, or are empty. Otherwise they are
		// only marked ".del" when fully deleted. A failed delete throws before anything is
		// written.
		for (Iterator<String> iterator = oldFilesSet.iterator(); iterator.hasNext();) {
			String path = iterator.next();
			if (!usedFilesSet.contains(path)){
				File pathFile = new File(path);
				long modified = pathFile.lastModified();
				if (modified <= 0 || System.currentTimeMillis() - modified  >= deletedTimeFromLastChange || pathFile.length() <= 0) {
					boolean delete = pathFile.delete();
					
					if (!delete){
						throw new Exception("Unable to delete transaction repository file " + pathFile);
					}
					pathFile = new File(path + ".del");
					if (pathFile.exists()){
						pathFile.delete();
					}
					
				} else{
					if (deleteFilesSet.contains(path)) {
						pathFile = new File(path + ".del");
						if (!pathFile.exists()){
							pathFile.createNewFile();
						}
					}
				}
			}
			
		}
		
		if (segments.length == 0) {
			return;
		}
		RandomAccessFile out = null;
		try {
			long start = System.currentTimeMillis();
			int deletedSegs = 0;
			int i = 0;
			String path = null;
			// Leading deleted segments are patched in their own files until the first live
			// segment, which begins the sequential write. Segments with no path, a missing file or
			// a file outside usedFilesSet are skipped.
			while(i < segments.length){
				SimpleTransactionsSegment simpleTransactionsSegment = segments[i];
				if (!simpleTransactionsSegment.isDeleted()){
					break;
				}
				String currentPath = simpleTransactionsSegment.getFilePath();
				
				if (currentPath == null) {
					i ++;
					continue;
				}
				
				if (path == null || !path.equals(currentPath)){
					if (out != null) {
						out.close();
						out = null;
					}
					
					File currFile = new File(currentPath);
					if (!currFile.exists()) {
						path = null;
						i++;
						continue;
					}
					
					if (!usedFilesSet.contains(currentPath)) {
						path = null;
						i++;
						continue;
					}
					
					// One file handle is kept for each run of consecutive segments that share a
					// path and is reopened when the path changes.
					out = new RandomAccessFile(currFile, "rw");

				} 

				FileChannel channel = out.getChannel();
				path = currentPath;
				

				if (simpleTransactionsSegment.isDeleted()){
					// A negative start position means the record was never written, so there is no
					// header to patch.
					if (simpleTransactionsSegment.getStartSegmentPosition() >= 0){
						channel.position(simpleTransactionsSegment.getStartSegmentPosition() + 8);
						ByteBuffer buffer = ByteBuffer.allocate(4);
						buffer.putInt(simpleTransactionsSegment.getState());
						buffer.flip();
						channel.write(buffer);
						deletedSegs ++;
					}
					
					i++;
				}
			}
			
			if (out != null) {
				out.close();
				out = null;
			}
			
			if (doPrint){
				print("wrote deleted segments " + deletedSegs + " to " + dir + " in time " + (System.currentTimeMillis() - start));
			}
			if (log.isDebugEnabled()) log.debug("wrote deleted segments " + deletedSegs + " to " + dir + " in time " + (System.currentTimeMillis() - start));
			
			// Every queued segment was deleted and has already been patched, so no file needs to
			// be rewritten.
			if (i == segments.length){
				if (doPrint){
					print("return since no new segment need to write " + i + " from " + segments.length + " in time " + (System.currentTimeMillis() - start));
				}
				return;
			}
			// When reusing the last file with no truncation point chosen, writing starts at offset
			// 0 of that file.
			if (!createNew && lastPath != null){
				if (startPos == -1){
					startPos = 0;
				}
				out = new RandomAccessFile(new File(lastPath), "rw");
			} else {
				// After the new file named "<currentTimeMillis>.db" is written, the last file is
				// cut back to startPos, dropping the records that were written into the new file.
				if (lastPath != null && startPos >= 0) {
					if (doPrint) {
						print("truncate file " + lastPath + ", position " + startPos);
					}
					truncatePaths.put(lastPath, startPos);
				}

				File currFile = new File(dir, System.currentTimeMillis() + ".db");
				lastPath = currFile.getAbsolutePath();
				out = new RandomAccessFile(currFile, "rw");
				startPos = 0;
			}
			
			FileChannel channel = out.getChannel();
			// Each writeTransactionsSegment call leaves the channel at the end of its record, so
			// the records are laid out back to back from here.
			channel.position(startPos);
			
			for (; i < segments.length; i++) {
				start = System.currentTimeMillis();
				SimpleTransactionsSegment simpleTransactionsSegment = segments[i];
				
				writeTransactionsSegment(request, simpleTransactionsSegment, channel, lastPath);
				
				if (doPrint){
					print("wrote segment " + simpleTransactionsSegment + " to " + lastPath + " in time " + (System.currentTimeMillis() - start));
				}
			}
			// A reused file may have held longer content, so the bytes after the last written
			// record are cut off; a new file has nothing past it.
			if (!createNew){
				long position = channel.position();
				if (doPrint){
					print("truncate channel " + position + " to " + lastPath);
				}
				channel.truncate(position);
			}
			
		
			// Earlier files are truncated only after the new records are written.
			if (!truncatePaths.isEmpty()) {
				for (Map.Entry<String, Long> entry : truncatePaths.entrySet()) {
					try (RandomAccessFile rac = new RandomAccessFile(new File(entry.getKey()), "rw")) {
						FileChannel truncateChannel = rac.getChannel();
						
						truncateChannel.truncate(entry.getValue());
						
					} catch (Exception e) {
						log.error("Failed to truncate old file " + entry.getKey() + " in position " + entry.getValue());
						throw e;
					}
				}
			}
			
		}
		catch (Exception e){
			log.error("Failed to write transactions file handler to " + (lastPath == null ? dir.getAbsolutePath() :  lastPath), e);
			throw e;
		}
		finally{
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		
	}
	
	/**
	 * A segment with no wrapper but a known length is already on disk: its record is copied to the
	 * current position when it lies elsewhere, its state int is rewritten and the channel skips
	 * past the record. Otherwise
	 * the transactions and data blocks are serialized, or taken from preloaded bytes, and then the
	 * segment object, and the whole record is written in one buffer.
	 */
	protected void writeTransactionsSegment(SimpleTransactionsRepositoryWriteRequest request, SimpleTransactionsSegment segment, FileChannel channel, String path) throws Exception {
		ObjectOutputStream bytesObjectOut = null;
		try {
			long pos = channel.position();
			if (segment.getTransactionsWrapper() == null && segment.getFullSegmentLength() > 0){
				boolean needToWriteBytes = segment.getFilePath() != null && (pos != segment.getStartSegmentPosition() || !path.equals(segment.getFilePath()));
				
				if (doPrint)
					print("write unchanged segment started position " + channel.position() + " , state = " + segment.getState() + ", segment start position = " + segment.getStartSegmentPosition() + " , new position = " + (pos + HEADER_LENGTH +  segment.getFullSegmentLength()) + ", " + needToWriteBytes);
				if (needToWriteBytes) {
					long oldPos = segment.getStartSegmentPosition();
					ByteBuffer record = ByteBuffer.allocate(HEADER_LENGTH + segment.getFullSegmentLength());
					if (path.equals(segment.getFilePath())) {
						readFully(channel, record, oldPos);
					} else {
						try (RandomAccessFile source = new RandomAccessFile(new File(segment.getFilePath()), "r")) {
							readFully(source.getChannel(), record, oldPos);
						}
					}
					record.flip();
					channel.write(record, pos);
					segment.setStartDataPosition(segment.getStartDataPosition() - oldPos + pos);
					segment.setStartSegmentPosition(pos);
					segment.setFilePath(path);
				}
				channel.position(pos + 8);
				ByteBuffer buffer = ByteBuffer.allocate(4);
				buffer.putInt(segment.getState());
				buffer.flip();
				channel.write(buffer);
				// Moves past the whole record. For example, pos 1000 with payload 488 gives 1500.
				channel.position(pos + HEADER_LENGTH +  segment.getFullSegmentLength());
				segment.setChanged(false);
				return;
			}
			
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			// The target path is set before the segment is serialized, so the stored object
			// carries the file it was written to.
			segment.setFilePath(path);

			byte[] transactionBytes = new byte[0];
			byte[] dataBytes = new byte[0];
			if (segment.getTransactionsWrapper() != null) {
				SimpleSegementTransactionsWrapper wrapper = segment.getTransactionsWrapper();
				
				SimpleSegementTransactionsWrapperBytes wrapperBytes = wrapper.getBytes();
				if (wrapperBytes != null){
					transactionBytes = wrapperBytes.getTransactionsBytes();
				} else {
					bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
					wrapper.setWritePolicy(request.getWritePolicy());
					wrapper.writeTransactionsObjectBasic(bytesObjectOut);
					bytesObjectOut.close();
					bytesObjectOut = null;
					transactionBytes = bytesOut.toByteArray();
				}				
				// Block lengths are set before the segment object is serialized.
				// readTransactionsSegment reads them back from the deserialized segment to size
				// and skip the two blocks.
				segment.setTransactionsBytesLength(transactionBytes.length);

				if (wrapperBytes != null){
					dataBytes = wrapperBytes.getDataBytes();
				} else {
					bytesOut = new ByteArrayOutputStream();
					bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
					wrapper.writeTransactionsObjectData(bytesObjectOut);
					bytesObjectOut.close();
					bytesObjectOut = null;
					dataBytes = bytesOut.toByteArray();
				}
				segment.setDataBytesLength(dataBytes.length);
			}

			bytesOut = new ByteArrayOutputStream();
			bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
			bytesObjectOut.writeObject(segment);
			bytesObjectOut.close();
			bytesObjectOut = null;
			
			byte[] segmentBytes = bytesOut.toByteArray();
			
			if (doPrint){
				print("write start in pos " + channel.position());
			}
			
			// Layout: payload length, segment length, state, segment bytes, transactions bytes,
			// data bytes. For example, with segment 200, transactions 300 and data 100, the header
			// holds 600, 200 and the state, and the buffer is 612 bytes.
			ByteBuffer buffer = ByteBuffer.allocate(transactionBytes.length + dataBytes.length + segmentBytes.length + HEADER_LENGTH);
			buffer.putInt(segmentBytes.length + transactionBytes.length + dataBytes.length);
			buffer.putInt(segmentBytes.length);
			buffer.putInt(segment.getState());
			buffer.put(segmentBytes);
			buffer.put(transactionBytes);
			buffer.put(dataBytes);
			buffer.flip();
			channel.write(buffer);
			
			// These positions are set after serialization, so the stored object keeps its old
			// values; readTransactionsSegment recomputes them from the file. With pos 0 and the
			// example above, data starts at 212, the full length is 600 and the next record starts
			// at 612.
			segment.setStartSegmentPosition(pos);
			segment.setStartDataPosition(pos + HEADER_LENGTH + segmentBytes.length);
			segment.setFullSegmentLength(transactionBytes.length + dataBytes.length + segmentBytes.length);
			segment.setChanged(false);
			segment.setTimesUpdated(true);

			if (doPrint)
				print("write end in pos " + channel.position() + " segmentBytes = " + segmentBytes.length + " , length " + (segmentBytes.length + dataBytes.length));
		}
		finally{
			if (bytesObjectOut != null) {
				try {
					bytesObjectOut.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Checks and creates the directory like writeTransactions and seeds the response with the
	 * request's multi segment. It then reads either only the specified segments or every
	 * repository file.
	 */
	public SimpleTransactionsRepositoryReadResponse readTransactions(SimpleTransactionsRepositoryReadRequest request) throws Exception{
		SimpleTransactionsRepositoryReadResponse response = new SimpleTransactionsRepositoryReadResponse();
		
		// A positive segments limit is passed on to the response.
		if (request.getSegmentsLimit() > 0) {
			response.setMaxSegmentsLimit(request.getSegmentsLimit());
		}
		
		String baseDirectory = request.getBaseDirectory();
		if (baseDirectory != null && baseDirectory.length() > 0){
			File dir = new File(baseDirectory).getAbsoluteFile();
			if (!dir.exists()){
				boolean created = dir.mkdir();
				if (!created){
					throw new IOException("Transaction read repository handler cann't create directory " + baseDirectory);
				}
			}
			response.setMultiSegment(request.getMultiSegments());

			if (CollectionUtils.isNotEmpty(request.getSpecifiedSegments())){
				readSpecifiedTransactionsSegments(request, dir, response);
			}
			else{
				readTransactionsSegments(request, dir, response);
			}
			
		}
		else{
			throw new Exception("Transaction read repository handler missing base directory " + baseDirectory);
		}
		
		return response;
	}
	
	/**
	 * Reads every .db file sequentially into the response. Files marked ".del" are skipped, except
	 * the final entry of the listing, whose segments are loaded as deleted with no wrapper. When
	 * segment limits are set, the payloads of the newest segments are filled from the open file,
	 * and the whole list is finally sorted by creation time.
	 */
	protected void readTransactionsSegments(SimpleTransactionsRepositoryReadRequest request, File dir, SimpleTransactionsRepositoryReadResponse response){
		File[] files = dir.listFiles(REPOSITORY_FILES_FILTER);
		if (files != null){
			// Oldest first, so the last one is the newest file.
			Arrays.sort(files);
			RandomAccessFile in = null;
			try {
				long start = System.currentTimeMillis();
				for (int k = 0; k < files.length; k++) {
					if (in != null){
						in.close();
						in = null;
					}
					File f = files[k];
					try {
						boolean deleteSegments = false;
						if (k < files.length - 1) {
							File delFile = new File(f.getAbsolutePath() + ".del");
							if (delFile.exists()){
								continue;
							}
						} else {
							File delFile = new File(f.getAbsolutePath() + ".del");
							if (delFile.exists()){
								deleteSegments = true;
							}
						}
						
						in = new RandomAccessFile(f, "r");
						
						long pos = in.getFilePointer();
						String path = f.getAbsolutePath();
						// Index in the response where this file's segments begin, so that the fill
						// step below only touches segments that belong to the open file.
						int startSegmentPos = response.getSegmentsList() != null ? response.getSegmentsList().size() : 0;
						while (pos < in.length()) {
							SimpleTransactionsSegment seg = readTransactionsSegment(request, path, in);
							
							if (seg != null) {
								if (deleteSegments){
									seg.setDeleted();
									seg.setTransactionsWrapper(null);
								}
								response.addSegment(seg);
							}
							
							
							long newPos = in.getFilePointer();
							if (doPrint) {
								print(f + " new pointer " + newPos + " , pos " + pos);
							}
							// Reading stops when the file pointer does not advance, which prevents
							// an endless loop on a record that reads as empty.
							if (newPos > pos) {
								pos = newPos;
							} else {
								break;
							}
						}
						
						// Both limits act on the list accumulated across files so far. j is the
						// first segment to fill, and startTransData is the first segment whose
						// data block is decoded as well; segments between them get only the basic
						// block.
						if (request.getMaxSegments() > 0 || request.getMaxSegmentsTransactionsData() > 0){
							List<SimpleTransactionsSegment> segmentsList = response.getSegmentsList();
							
							int j = 0;
							
							// For example, with 50 segments and maxSegments 20, j becomes 30 and
							// only the newest 20 are filled.
							if (request.getMaxSegments() > 0 && segmentsList.size() > request.getMaxSegments()) {
								j = segmentsList.size() - request.getMaxSegments();
							}

							int startTransData = 0;
							if (request.getMaxSegmentsTransactionsData() > 0 && segmentsList.size() > request.getMaxSegmentsTransactionsData()){
								startTransData = segmentsList.size() - request.getMaxSegmentsTransactionsData();
							}
							
							// A cutoff of -1 is disabled. startTransData advances over old
							// segments and stops before the first segment started or modified
							// within the window. If index 5 is the first recent one,
							// startTransData ends at 4.
							if (request.getMinSegmentsStartTime() > 0 || request.getMinSegmentsUpdateTime() > 0){
								long minStartTime = request.getMinSegmentsStartTime() == -1 ? -1 : System.currentTimeMillis() - request.getMinSegmentsStartTime();
								long minAccessTime = request.getMinSegmentsUpdateTime() == -1 ? -1 : System.currentTimeMillis() - request.getMinSegmentsUpdateTime();
								
								for (int i = startTransData; i < segmentsList.size(); i++) {
									SimpleTransactionsSegment seg = segmentsList.get(i);
									boolean stopSegment = false;
									if (minStartTime > 0 && seg.getFromTime() >= minStartTime) {
										stopSegment = true;
									}
									if (minAccessTime > 0 && seg.getLastModified() >= minAccessTime) {
										stopSegment = true;
									}
									if (stopSegment) {
										break;
									}
									startTransData = i;
								}
							}

							// Counts backward from the newest segment until a transaction or
							// object limit is reached, and that index becomes startTransData. For
							// example, a limit of 1000 with newest counts 400, 400 and 300 is
							// reached at the third-newest segment. If no limit is reached, the
							// index is left unchanged.
							if (request.getMaxTransactionsCount() > 0 || request.getMaxObjectsCount() > 0){
								int maxTransactionsCount = 0;
								int maxObjectsCount = 0;
								for (int i = segmentsList.size(); --i >= startTransData;) {
									SimpleTransactionsSegment seg = segmentsList.get(i);									
									maxTransactionsCount += seg.getTransactionsCount();
									if (request.getMaxTransactionsCount() > 0 && maxTransactionsCount >= request.getMaxTransactionsCount()){
										startTransData = i;
										break;
									}
									maxObjectsCount += seg.getObjectsCount();
									if (request.getMaxObjectsCount() > 0 && maxObjectsCount >= request.getMaxObjectsCount()){
										startTransData = i;
										break;
									}
								}
							}
							
							
							FileChannel channel = in.getChannel();
							// Segments from earlier files must not be read through this file's
							// channel.
							if (j < startSegmentPos){
								j = startSegmentPos;
							}
							for (; j < segmentsList.size(); j++) {
								SimpleTransactionsSegment seg = segmentsList.get(j);
								// Seeks to the transactions block recorded when the record header
								// was read.
								channel.position(seg.getStartDataPosition());
								if (doPrint){
									print("start fill transaction segment for file " + seg.getFilePath() + " and position " + seg.getStartSegmentPosition());
								}
								fillTransactionsSegment(request, channel, seg, j >= startTransData);
							}
						}
					}
					catch (Exception e){
						if (doPrint){
							print(e.getMessage() + " - Failed to read transactions file handler to file " + f);
						}
						List<SimpleTransactionsSegment> segmentsList = response.getSegmentsList();
						SimpleTransactionsSegment lastSegment = segmentsList != null && segmentsList.size() > 0 ? segmentsList.get(segmentsList.size() - 1) : null;
						log.error("Failed to read transactions file handler to file to file " + f + " with last segment " + lastSegment, e);
						if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.simple.fixTransactionsErrorFile", false)) {
							// Cuts the file after the end of the last good record (header included).
							if (lastSegment != null && lastSegment.getFullSegmentLength() > 0) {
								File file = new File(lastSegment.getFilePath());
								log.error("Fixing transaction file handler for file " + file);
								if (file.exists()) {
									try (RandomAccessFile rac = new RandomAccessFile(file, "rw")) {
										FileChannel channel = rac.getChannel();
										channel.truncate(lastSegment.getStartSegmentPosition() + HEADER_LENGTH + lastSegment.getFullSegmentLength());
										channel.close();
									} catch (Exception e1) {
										log.error("Failed to fix transaction file handler for file " + file, e1);
									}
								}
							}
						}
						
					}
					
				}
				
				if (in != null){
					in.close();
					in = null;
				}
				
				// Files are read in listing order, so segments from several files are merged here
				// by creation time.
				List<SimpleTransactionsSegment> list = response.getSegmentsList();
				if (list.size() > 1){
					SimpleTransactionsSegment[] segments = list.toArray(new SimpleTransactionsSegment[0]);
					Arrays.sort(segments, SEGMENTS_COMP);
					
					ArrayList<SimpleTransactionsSegment> segmentsList = new ArrayList<SimpleTransactionsSegment>(Arrays.asList(segments)); 
					response.setSegmentsList(segmentsList);
				}
				
				if (doPrint){
					print("read segments " + response.getSegmentsList().size() + " - " + response.getSegmentsList() + " from " + Arrays.asList(files) + " in time " + (System.currentTimeMillis() - start));
				}
			}
			catch (Exception e){
				if (doPrint){
					print(e.getMessage() + " - Failed to read transactions file handler to " + Arrays.asList(files));
				}
				log.error("Failed to read transactions file handler to " + Arrays.asList(files), e);
			}
			finally{
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	
	/**
	 * Segments with no path are skipped, and a file stays open while consecutive segments share
	 * its path. A created time of -1 means the caller holds no header data, so the full record is
	 * read at its start position. Otherwise the payload is filled at the stored data position,
	 * with the data block unless the request asks for basic data only.
	 */
	protected void readSpecifiedTransactionsSegments(SimpleTransactionsRepositoryReadRequest request, File dir, SimpleTransactionsRepositoryReadResponse response){
		List<SimpleTransactionsSegment> specifiedList = request.getSpecifiedSegments();
		if (specifiedList != null){
			RandomAccessFile in = null;
			try {
				long start = System.currentTimeMillis();
				String lastPath = null;
				for (int i = 0; i < specifiedList.size(); i++) {
					SimpleTransactionsSegment seg = specifiedList.get(i);
					String path = seg.getFilePath();
					if (path != null){
						File f = new File (path);
						if (lastPath == null || !lastPath.equals(path)){
							if (in != null){
								in.close();
								in = null;
							}
							in = new RandomAccessFile(f, "r");
						}
						lastPath = path;
						
						FileChannel channel = in.getChannel();	
						if (seg.getCreatedTime() == -1){
							channel.position(seg.getStartSegmentPosition());
							SimpleTransactionsSegment segment = readTransactionsSegment(request, path, in);
							segment.setOrigSegment(seg);
							response.addSegment(segment);
						}
						else{
							channel.position(seg.getStartDataPosition());
							if (doPrint){
								print(lastPath + " seg position " + seg.getStartSegmentPosition());
							}
							// Only segments without a loaded wrapper are cloned; if cloning fails,
							// the error is logged and the original segment is filled.
							if (copyOfCleanSegment && seg.getTransactionsWrapper() == null) {
								try {
									SimpleTransactionsSegment cloneSeg = (SimpleTransactionsSegment) seg.clone();
									if (cloneSeg != null) {
										cloneSeg.setOrigSegment(seg);
										seg = cloneSeg;
									}
								} catch (Exception cloneExc) {
									log.error("Failed to clone seg " + seg);
								}
							}							

							boolean readTransactionsData = !request.isReadTransactionsBasicOnly();
							fillTransactionsSegment(request, channel, seg, readTransactionsData);
							response.addSegment(seg);
						}
					}
				}
				if (doPrint){
					print("read specified segments " + response.getSegmentsList().size() + " - " + response.getSegmentsList() + " in time " + (System.currentTimeMillis() - start));
				}
			}
			catch (Exception e){
				if (doPrint){
					print("Failed to write transactions file handler to " + specifiedList + " with error: " + e.getMessage());
				}
				log.error("Failed to write transactions file handler to " + specifiedList, e);
			}
			finally{
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Expects the channel at a record start and leaves it at that record's end. The header state
	 * overrides the serialized state, because deletions rewrite only the header int. With both
	 * segment limits at -1, a live segment's payload is decoded at once. Otherwise the payload is
	 * skipped, and an empty wrapper is attached when maxSegments is -1.
	 */
	protected SimpleTransactionsSegment readTransactionsSegment(SimpleTransactionsRepositoryReadRequest request, String path, RandomAccessFile in) throws Exception {
		ObjectInputStream inBytes = null;
		
		SimpleTransactionsSegment result = null;
		FileChannel channel = in.getChannel();
		try {
			long pos = channel.position();
			ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH);
			channel.read(buffer);
			buffer.flip();
			if (doPrint){
				print(path + " buffer length = " + buffer.position() + " , " + channel.size() + " , pos " + pos + " , curr position " + channel.position());
			}
			int length = buffer.getInt();
			int segLength = buffer.getInt();
			int state = buffer.getInt();
			if (doPrint){
				print(path + " channel position = 0 seg length " + segLength + " , length " + length + " , state " + state);
			}
			buffer = ByteBuffer.allocate(segLength);
			channel.read(buffer);
			if (doPrint){
				print(path + " channel position = " + channel.position());
			}
			
			byte[] bytes = buffer.array();
			inBytes = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));
			
			try {
				result = (SimpleTransactionsSegment)inBytes.readObject();
				result.setState(state);
				result.setChanged(false);
			} finally {
				if (inBytes != null){
					inBytes.close();
					inBytes = null;
				}
			}
			result.setFilePath(path);

			// Both lengths come from the deserialized segment, where writeTransactionsSegment
			// stored them before serializing.
			int bytesLength = result.getTransactionsBytesLength() + result.getDataBytesLength();
			result.setStartDataPosition(channel.position());

			if (request.getMaxSegments() == -1 && request.getMaxSegmentsTransactionsData() == -1 && !result.isDeleted() && bytesLength > 0){
				fillTransactionsSegment(request, channel, result, true);
				channel.position(result.getStartDataPosition() + bytesLength);
			}else if (bytesLength > 0){
				channel.position(channel.position() + bytesLength);
				if (request.getMaxSegments() == -1) {
					result.setTransactionsWrapper(result.createSegmentTransactionsWrapper());
				}
			}
			result.setStartSegmentPosition(pos);
			result.setChanged(false);
			result.setTimesUpdated(true);
			// The full length excludes the 12-byte header, so the record ends at start + 12 + full
			// length.
			result.setFullSegmentLength(segLength + bytesLength);
			if (doPrint){
				print(path + " channel position = " + channel.position());
				
				print(path + " completed read segment   - " + result);
			}
		}
		finally {
			if (inBytes != null) {
				try {
					inBytes.close();
				} catch (IOException e) {
				}
			}
		}

		

		return result;
	}
	

	/**
	 * The channel must sit at the start of the transactions block. With a bytes-only policy, both
	 * blocks are kept raw in a bytes wrapper. Otherwise the basic block is decoded, and the data
	 * block is decoded or skipped. Errors are logged and not thrown, so a failed segment can be
	 * returned without a wrapper.
	 */
	protected void fillTransactionsSegment(SimpleTransactionsRepositoryReadRequest request, FileChannel channel, SimpleTransactionsSegment segment, boolean readTransactionsData) throws Exception {
		if (doPrint){
			print(segment.getFilePath() + " read length = " + segment.getTransactionsBytesLength() + " , " + segment.getDataBytesLength());
		}

		ObjectInputStream inBytes = null;
		try {
			if (request != null && request.getReadTransactionPolicy() != null && request.getReadTransactionPolicy().isReadBytesOnly()){
				SimpleSegementTransactionsWrapperBytes wrapperBytes = new SimpleSegementTransactionsWrapperBytes();
				ByteBuffer buffer = ByteBuffer.allocate(segment.getTransactionsBytesLength());
				channel.read(buffer);
				wrapperBytes.setTransactionsBytes(buffer.array());
								
				buffer = ByteBuffer.allocate(segment.getDataBytesLength());
				channel.read(buffer);
				wrapperBytes.setDataBytes(buffer.array());
				
				SimpleSegementTransactionsWrapper wrapper = segment.createSegmentTransactionsWrapper();
				wrapper.setBytes(wrapperBytes);
				segment.setTransactionsWrapper(wrapper, segment.getOrigSegment());
				wrapper.setReadTransactionsData(false);
				return;
			}
			
			ByteBuffer buffer = ByteBuffer.allocate(segment.getTransactionsBytesLength());
			channel.read(buffer);
			byte[] bytes = buffer.array();
			
			SimpleSegementTransactionsWrapper wrapper = segment.createSegmentTransactionsWrapper();
			wrapper.setReadPolicy(request.getReadTransactionPolicy());
			inBytes = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));
			
			try {
				wrapper.readTransactionsObjectBasic(inBytes);				
			} finally {
				if (inBytes != null){
					inBytes.close();
					inBytes = null;
				}
			}
			
			// The wrapper is attached before the data block is read, so basic data stays available
			// even if decoding the data fails.
			segment.setTransactionsWrapper(wrapper, segment.getOrigSegment());
			if (readTransactionsData){
				buffer = ByteBuffer.allocate(segment.getDataBytesLength());
				channel.read(buffer);
				bytes = buffer.array();
				
				
				inBytes = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));

				try {
					wrapper.readTransactionsObjectData(inBytes);
				} finally {
					inBytes.close();
					inBytes = null;
				}
			} else {
				// Skipping the data block keeps the channel at the end of the record, ready for
				// the next one.
				channel.position(channel.position() + segment.getDataBytesLength());
				wrapper.setReadTransactionsData(false);
			}
			
		} catch (Exception e) {
			if (doPrint) {
				print("Failed to fillTransactionsSegment " + request.getBaseDirectory() + ", " + segment + " with error: " + e.getMessage());
			}
			log.error("Failed to fillTransactionsSegment " + request.getBaseDirectory() + ", " + segment, e);
		} finally{
			if (inBytes != null){
				try {
					inBytes.close();
				} catch (IOException e) {
				}
			}
		}
		
	}
	
	/**
	 * Deletes nothing: it creates a ".del" marker beside each .db file. Reads then skip those
	 * files, or load the last one as deleted. A missing directory makes this a no-op, and the
	 * response is always empty.
	 */
	public SimpleTransactionsRepositoryWriteResponse clearRepository(SimpleTransactionsRepositoryWriteRequest request) throws Exception{
		SimpleTransactionsRepositoryWriteResponse response = new SimpleTransactionsRepositoryWriteResponse();
		

		String baseDirectory = request.getBaseDirectory();
		if (baseDirectory != null && baseDirectory.length() > 0){
			File dir = new File(baseDirectory).getAbsoluteFile();
			if (dir.exists()){
				File[] files = dir.listFiles(REPOSITORY_FILES_FILTER);
				if (files != null){
					for (int i = 0; i < files.length; i++) {
						File f = files[i];
						File delFile = new File(f.getAbsolutePath() + ".del");
						if(!delFile.exists()){
							delFile.createNewFile();
						}
					}
				}				
			}
		}
		
		return response;
	}

	/**
	 * Exercises the write path: it reads the whole repository, marks the first two segments
	 * deleted and the last one changed, and writes the list back as a multi-segment request.
	 */
	private static void readwrite(String dir) throws Exception {
		SimpleTransactionsRepositoryFileHandler handler = new SimpleTransactionsRepositoryFileHandler();
		SimpleTransactionsRepositoryReadRequest request = new SimpleTransactionsRepositoryReadRequest();
		request.setBaseDirectory(dir);
		
		SimpleTransactionsRepositoryReadResponse response = handler.readTransactions(request);
		ArrayList<SimpleTransactionsSegment> list = new ArrayList<SimpleTransactionsSegment>(response.getSegmentsList());
		
		ArrayList<SimpleTransactionsSegment> tmpList = new ArrayList<>();
		
		for (int i = 0; i < list.size(); i++) {
			SimpleTransactionsSegment seg = list.get(i);
			if (i >= list.size() - 1) {
				seg.setChanged(true);
			}
			if (i < 2){
				seg.setDeleted();
			}
		}
		if (tmpList.size() > 0) {
			list = tmpList;
		}
		if (doPrintGlobal) {
			printGlobal("*****************************");
		}
		
		if (list.size() > 0){
			SimpleTransactionsRepositoryWriteRequest writerequest = new SimpleTransactionsRepositoryWriteRequest(dir);
			SimpleTransactionsMultiSegment multiSegment = new SimpleTransactionsMultiSegment();
			multiSegment.setSegmentsList(list);
			writerequest.setMultiSegments(multiSegment);
			writerequest.setWritePolicy(new SimpleTransactionsRepositoryWritePolicy());
			handler.writeTransactions(writerequest);
		}
		
	}
	
	/**
	 * Reads with both segment limits at -1, so every live segment's payload is decoded during the
	 * sequential read.
	 */
	private static void readnew(String dir) throws Exception {
		SimpleTransactionsRepositoryFileHandler handler = new SimpleTransactionsRepositoryFileHandler();
		SimpleTransactionsRepositoryReadRequest request = new SimpleTransactionsRepositoryReadRequest();
		request.setBaseDirectory(dir);
		request.setMaxSegments(-1);
		request.setMaxSegmentsTransactionsData(-1);
		SimpleTransactionsRepositoryReadResponse response = handler.readTransactions(request);
		
		if (doPrintGlobal) {
			printGlobal("read new " + response.getSegmentsList().size());
		}
	}

	protected void print(String message) {
		print0(printFilter, doPrintType, message);
	}

	private static void readFully(FileChannel source, ByteBuffer buffer, long position) throws IOException {
		while (buffer.hasRemaining() && source.read(buffer, position + buffer.position()) > 0) {
		}
	}

	protected static void printGlobal(String message) {
		print0(printFilterGlobal, doPrintTypeGlobal, message);
	}
	
	/**
	 * A non-empty filter drops any message that does not contain it. Types other than "debug" and
	 * "console" print nothing, and both type settings default to "", so equalsIgnoreCase is never
	 * called on null.
	 */
	protected static void print0(String printFilter, String doPrintType, String message) {
		if (StringUtil.isNotEmpty(printFilter)){
			if (message == null || !message.contains(printFilter)) {
				return;
			}
		}
		if (doPrintType.equalsIgnoreCase("debug")){
			printLog.debug(message);
		} else if (doPrintType.equalsIgnoreCase("console")) {
			System.out.println(message);
		}
	}
	
	/**
	 * Initializes SiteManagment before reading a directory with readnew, and always ends the JVM
	 * with System.exit(0), even after an exception.
	 */
	public static void main(String[] args) throws Exception {
		try{
			
			System.out.println("start");
			SiteManagment.getInstance();
			
			String dir = "C:\\workspace\\dev\\current\\AppHome\\platform\\gadgets\\data\\1307512478230\\computation";
			readnew(dir);
			
			System.out.println("end");
		}catch (Exception e){
			e.printStackTrace();
		}
		
		System.exit(0);
	}
	
}
