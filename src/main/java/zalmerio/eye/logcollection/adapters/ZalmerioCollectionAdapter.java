/*
 * Collects the data of one of the node's own logs from its store and writes it to its writers. The
 * position reached is kept as a .meta file in <request directory>/meta, so each pass goes on from
 * the last one; without one, a pass starts at the start of the store (policy collectAllData) or at
 * its end. A pass that can't read its kept position, or that must find one (forceCreateMetaData)
 * and has none, ends in error "metaDataUnavailable"; a pass whose writers fail ends in error
 * "writeFailed" and keeps its position, so the data is sent again by the next pass.
 */
package zalmerio.eye.logcollection.adapters;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionPolicy;
import com.zalmerio.logcollection.data.writers.PacketWriter;

import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataReader;
import zalmerio.eye.data.source.meta.MetaDataWriter;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.util.ZalmerioUtil;

public class ZalmerioCollectionAdapter extends CollectionAdapter {
	private static final Logger log = Logger.getLogger(ZalmerioCollectionAdapter.class);

	public static final String META_DATA_UNAVAILABLE = "metaDataUnavailable";
	public static final String WRITE_FAILED = "writeFailed";

	protected ZalmerioLogLocationInfo locationInfo;
	protected List<PacketWriter> writers = new ArrayList<PacketWriter>();
	protected CollectionPolicy policy = new CollectionPolicy();
	protected boolean useOnlineDataSource = true;
	protected boolean createDataSourceResults;
	protected boolean createLogRecordResults;
	protected volatile boolean stopped;

	public void setLocationInfo(ZalmerioLogLocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}

	public void addWriter(PacketWriter writer) {
		writers.add(writer);
	}

	public void setPolicy(CollectionPolicy policy) {
		this.policy = policy;
	}

	public void setUseOnlineDataSource(boolean useOnlineDataSource) {
		this.useOnlineDataSource = useOnlineDataSource;
	}

	public void setCreateDataSourceResults(boolean createDataSourceResults) {
		this.createDataSourceResults = createDataSourceResults;
	}

	public void setCreateLogRecordResults(boolean createLogRecordResults) {
		this.createLogRecordResults = createLogRecordResults;
	}

	@Override
	public void collect() throws Exception {
		String lbmId = locationInfo.getLbmId();
		File metaDir = new File(request.getDirectory(), "meta");
		File[] metaFiles = metaDir.listFiles((dir, name) -> name.endsWith(".meta"));
		StoreDataSource ds = new StoreDataSource(lbmId);
		DataSourceMetaData meta = null;
		if (metaFiles != null && metaFiles.length > 0) {
			Arrays.sort(metaFiles, Comparator.comparingLong(ZalmerioCollectionAdapter::metaTime));
			meta = MetaDataReader.readMetaData(metaFiles[metaFiles.length - 1]);
			if (meta == null || meta.getRef() == null) {
				status.setError(META_DATA_UNAVAILABLE);
				return;
			}
			ds.goToByRef(meta.getRef());
		} else if (request.isForceCreateMetaData()) {
			status.setError(META_DATA_UNAVAILABLE);
			return;
		} else if (policy.isCollectAllData()) {
			ds.goStart();
		} else {
			ds.goEnd();
		}

		int written = 0;
		try {
			StoreDataSource.StoreBlock storeBlock;
			while (!stopped && (storeBlock = ds.readNextBlock()) != null) {
				if (locationInfo.getLbmFilterCollection() != null
						&& !locationInfo.getLbmFilterCollection().overlaps(storeBlock.block.getStartTime(), storeBlock.block.getEndTime())) {
					continue;
				}
				for (String record : storeBlock.records) {
					for (PacketWriter writer : writers) {
						writer.write(record, storeBlock.block.getStartTime());
					}
					written++;
				}
			}
			for (PacketWriter writer : writers) {
				writer.close();
			}
		} catch (Exception e) {
			log.error("Failed to write the data of log " + lbmId + " (adapter " + id + ")", e);
			status.setError(WRITE_FAILED);
			return;
		}

		if (written > 0 || meta == null || request.isSaveNoEventsMeta() || request.isForceWriteMeta()) {
			File metaFile = new File(metaDir, ZalmerioUtil.replaceSpecialCharecters(lbmId) + "_" + System.currentTimeMillis() + ".meta");
			new MetaDataWriter(ds.getMetaData(null, ds.getRef(), ds.getSize()), metaDir).writeMetaData(metaFile);
			for (File old : metaFiles == null ? new File[0] : metaFiles) {
				if (!old.equals(metaFile)) {
					old.delete();
				}
			}
		}
		log.debug("Collected " + written + " records of log " + lbmId);
	}

	/**
	 * The time in a meta file's name (<name>_<millis>.meta); 0 when it has none.
	 */
	private static long metaTime(File file) {
		String name = file.getName();
		try {
			return Long.parseLong(name.substring(name.lastIndexOf('_') + 1, name.length() - ".meta".length()));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	@Override
	public void stop() {
		stopped = true;
	}

	@Override
	public void close() throws Exception {
		Exception failure = null;
		for (PacketWriter writer : writers) {
			try {
				writer.close();
			} catch (Exception e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}
}
