/*
 * Runs the same save, load, time-query and range tests against the two block index implementations
 * that kinds supplies. It also checks that the default factory makes the legacy one and that a
 * resilient index merges into a legacy one. Each test fills an index with blocks made by block,
 * which sets known sizes, counts and read times so that a loaded copy can be compared field by
 * field. Saves go to files in a fresh temporary folder.
 */
package zalmerio.eye.data.store.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class FileBlocksInfoTest {
	/**
	 * The base time in epoch milliseconds; block start, end and read times are offsets from it.
	 */
	static final long T = 1_700_000_000_000L;

	@TempDir
	Path dir;

	static Stream<Supplier<IFileBlocksInfo>> kinds() {
		// Suppliers, so each test and each load gets a fresh instance.
		return Stream.of(() -> new FileBlocksInfo((byte) 2), () -> new ResilientFileBlocksInfo((byte) 2));
	}

	/**
	 * The second constructor argument is id * 10 and the read time is T + id, so a loaded block
	 * can be traced back to its id.
	 */
	static DetailedFileBlockInfo block(long id, long start, long end, int size) {
		DetailedFileBlockInfo b = new DetailedFileBlockInfo(id, (int) (id * 10), start, end, (byte) 1);
		b.setDataSize(size);
		b.setDataCount(3);
		b.setReadTime(T + id);
		return b;
	}

	static void add(IFileBlocksInfo info, long id, int size) {
		// Block id spans T + id * 100 to T + id * 100 + 50. For id 100 that is T + 10000 to T +
		// 10050, which leaves 50 ms gaps between consecutive ids.
		info.addFileBlockInfo(id, block(id, T + id * 100, T + id * 100 + 50, size));
	}

	@Test
	void defaultFactoryMakesTheLegacyIndexUnlessTheSettingAsksOtherwise() {
		assertEquals(FileBlocksInfo.class, FileBlocksInfoFactories.getDefault().create((byte) 2).getClass());
	}

	@ParameterizedTest
	@MethodSource("kinds")
	void savedAppendsAndLoadsBackInTheFileFormat(Supplier<IFileBlocksInfo> kind) throws Exception {
		File file = dir.resolve("a.fbi").toFile();
		IFileBlocksInfo info = kind.get();
		add(info, 100, 40);
		add(info, 101, 0);
		// 8 bytes come first, then 44 for each block: 8 + 2 * 44 = 96 bytes for two blocks.
		assertEquals(8 + 2 * 44, info.save(file).getNumberOfBytesWritten());
		add(info, 102, 40);
		// The second save appends only block 102, which takes the file to 8 + 3 * 44 = 140 bytes.
		info.save(file);
		assertEquals(8 + 3 * 44, file.length());
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// The file opens with the first block id, 100, followed by the first record: 0, then
			// id * 10 = 1000, then the start time T + 10000.
			assertEquals(100, in.readLong());
			assertEquals(0, in.readInt());
			assertEquals(1000, in.readInt());
			assertEquals(T + 10000, in.readLong());
		}

		IFileBlocksInfo loaded = kind.get();
		assertTrue(loaded.load(file, true));
		assertEquals(3, loaded.getSize());
		assertEquals(102, loaded.getMaxSavedBlockId());
		DetailedFileBlockInfo b = (DetailedFileBlockInfo) loaded.getFileBlockInfo(102);
		assertEquals(T + 10250, b.getEndTime());
		assertEquals(40, b.getDataSize());
		assertEquals(T + 102, b.getReadTime());
		// Block 100 runs to T + 10050 and block 101 runs from T + 10100 to T + 10150, so both lie
		// in the window. Block 102 starts at T + 10200, after it.
		assertEquals(List.of(100L, 101L), loaded.getFileBlockInfosByTime(T + 10000, T + 10120, false).stream().map(FileBlockInfo::getBlockId).toList());
	}

	@ParameterizedTest
	@MethodSource("kinds")
	void savesOnlyNewBlocksWhenIdsHaveGaps(Supplier<IFileBlocksInfo> kind) {
		File file = dir.resolve("b.fbi").toFile();
		IFileBlocksInfo info = kind.get();
		add(info, 1, 10);
		add(info, 2, 10);
		info.save(file);
		add(info, 100, 10);
		StoreFileInfo.StoreFileInfoSaveResponse response = info.save(file);
		assertEquals(List.of(), response.getErrorMessages());
		// Only block 100 is new, so exactly one 44-byte record is written despite the jump from id
		// 2.
		assertEquals(44, response.getNumberOfBytesWritten());

		IFileBlocksInfo loaded = kind.get();
		assertTrue(loaded.load(file, true));
		assertEquals(List.of(1L, 2L, 100L), loaded.getSortedBlockInfosList().stream().map(FileBlockInfo::getBlockId).toList());
	}

	@ParameterizedTest
	@MethodSource("kinds")
	void blocksSavedAfterALowerIdLoadBackUnderTheirOwnIds(Supplier<IFileBlocksInfo> kind) {
		File file = dir.resolve("c.fbi").toFile();
		IFileBlocksInfo info = kind.get();
		add(info, 100, 10);
		info.save(file);
		add(info, 50, 10);
		add(info, 101, 10);
		info.save(file);

		IFileBlocksInfo loaded = kind.get();
		assertTrue(loaded.load(file, true));
		// Block 50, added after 100 was saved, is not among the loaded ids, while 101 loads under
		// its own id.
		assertEquals(List.of(100L, 101L), loaded.getSortedBlockInfosList().stream().map(FileBlockInfo::getBlockId).toList());
	}

	@ParameterizedTest
	@MethodSource("kinds")
	void consecutiveBlocksFoldIntoOneRange(Supplier<IFileBlocksInfo> kind) {
		IFileBlocksInfo info = kind.get();
		for (long id = 1; id <= 4; id++) {
			add(info, id, 10);
		}
		add(info, 7, 10);
		// Ids 1 to 4 fold into one range whose first block is 1 and whose last is 4; 7 stands
		// apart after the gap at 5 and 6.
		List<FileBlockInfo> found = info.getFileBlockInfosByTime(-1, -1, true);
		assertEquals(2, found.size());
		FileBlockInfoRange range = (FileBlockInfoRange) found.get(0);
		assertEquals(1, range.getBlockId());
		assertEquals(4, range.getToFileBlockInfo().getBlockId());
		assertEquals(7, found.get(1).getBlockId());
	}

	@ParameterizedTest
	@MethodSource("kinds")
	void timeQueryFindsTheBlockBeforeAGap(Supplier<IFileBlocksInfo> kind) {
		IFileBlocksInfo info = kind.get();
		info.addFileBlockInfo(0, block(0, T + 50, T + 100, 10));
		info.addFileBlockInfo(2, block(2, T + 150, T + 200, 10));
		// T + 80 falls inside block 0, from T + 50 to T + 100, which is returned together with
		// block 2 after the missing id 1.
		assertEquals(List.of(0L, 2L), info.getFileBlockInfosByTime(T + 80, -1, true).stream().map(FileBlockInfo::getBlockId).toList());

		IFileBlocksInfo lowerAdded = kind.get();
		lowerAdded.addFileBlockInfo(10, block(10, T + 500, T + 550, 10));
		lowerAdded.addFileBlockInfo(5, block(5, T, T + 50, 10));
		assertEquals(List.of(5L, 5L), lowerAdded.getFileBlockInfosByTime(T + 10, T + 60, false).stream().map(FileBlockInfo::getBlockId).toList());
	}

	@Test
	void mergesAResilientIndexIntoALegacyOne() {
		FileBlocksInfo legacy = new FileBlocksInfo((byte) 2);
		add(legacy, 1, 10);
		ResilientFileBlocksInfo resilient = new ResilientFileBlocksInfo((byte) 2);
		add(resilient, 2, 10);
		// Merging works across the two implementations and leaves both blocks in the legacy index.
		legacy.merge(resilient);
		assertEquals(2, legacy.getSize());
		assertTrue(legacy.blockIdExists(2));
	}
}
