/*
 * Checks a file's size, modification time and creation time against bounds taken from a
 * TraversalConfig.Constraints object. Setting the constraints converts them once into numeric
 * bounds held in fields. Every accept overload ends in the attribute-based check, which only
 * compares against those fields. With the no-argument constructor every bound stays null, so all
 * files pass until constraints are set.
 */
package zalmerio.eye.util.files.traversal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ConstraintsFileTraversalService {
	protected TraversalConfig.Constraints constraints;
	/**
	 * A null bound is not applied. Size bounds are compared with the byte count from the file
	 * attributes, and time bounds with epoch milliseconds.
	 */
	protected Long minSize;
	protected Long maxSize;
	protected Long modifiedAfter;
	protected Long modifiedBefore;
	protected Long createdAfter;
	protected Long createdBefore;

	public ConstraintsFileTraversalService() {
	}

	public ConstraintsFileTraversalService(TraversalConfig.Constraints constraints) {
		setConstraints(constraints);
	}

	public TraversalConfig.Constraints getConstraints() {
		return constraints;
	}

	/**
	 * Returns this for chaining. A null constraints object makes initConstraints throw
	 * NullPointerException.
	 */
	public ConstraintsFileTraversalService setConstraints(TraversalConfig.Constraints constraints) {
		this.constraints = constraints;
		initConstraints();
		return this;
	}

	protected void initConstraints() {
		// ZalmerioUtil parses the size text into a number that is compared directly against the byte
		// count.
		minSize = constraints.getMinSize() != null ? ZalmerioUtil.getFormattedVolumeSize(constraints.getMinSize()) : null;
		maxSize = constraints.getMaxSize() != null ? ZalmerioUtil.getFormattedVolumeSize(constraints.getMaxSize()) : null;
		// An absolute time wins over its WithinLast form. Only when the absolute value is null is
		// the relative description, a duration from DateUtil, turned into the timestamp now minus
		// that duration. The same rule holds for the other three time bounds.
		modifiedAfter = constraints.getModifiedAfter() != null ? constraints.getModifiedAfter() : constraints.getModifiedAfterWithinLast() != null ? System.currentTimeMillis() - DateUtil.getDescriptiveTimeInterval(constraints.getModifiedAfterWithinLast()) : null;
		modifiedBefore = constraints.getModifiedBefore() != null ? constraints.getModifiedBefore() : constraints.getModifiedBeforeWithinLast() != null ? System.currentTimeMillis() - DateUtil.getDescriptiveTimeInterval(constraints.getModifiedBeforeWithinLast()) : null;
		createdAfter = constraints.getCreatedAfter() != null ? constraints.getCreatedAfter() : constraints.getCreatedAfterWithinLast() != null ? System.currentTimeMillis() - DateUtil.getDescriptiveTimeInterval(constraints.getCreatedAfterWithinLast()) : null;
		createdBefore = constraints.getCreatedBefore() != null ? constraints.getCreatedBefore() : constraints.getCreatedBeforeWithinLast() != null ? System.currentTimeMillis() - DateUtil.getDescriptiveTimeInterval(constraints.getCreatedBeforeWithinLast()) : null;
	}

	public boolean accept(File path) {
		return accept(path.toPath());
	}

	public boolean accept(Path path) {
		try {
			// Attributes are read following symbolic links. An IOException, for example from a
			// missing file, is rethrown unchecked.
			return accept(path, Files.readAttributes(path, BasicFileAttributes.class));
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean accept(Path path, BasicFileAttributes attrs) {
		// Additional constraint checks
		long size = attrs.size();
		long modified = attrs.lastModifiedTime().toMillis();
		// On file systems that do not record creation time, BasicFileAttributes returns an
		// implementation-specific default, typically the last-modified time or the epoch.
		long created = attrs.creationTime().toMillis();

		getConstraints();

		// The bounds are inclusive: with minSize 100, a 100-byte file passes and a 99-byte file is
		// rejected.
		if (minSize != null && size < minSize) {
			return false;
		}

		if (maxSize != null && size > maxSize) {
			return false;
		}

		// A file modified exactly at modifiedAfter passes; only strictly earlier times fail.
		if (modifiedAfter != null && modified < modifiedAfter) {
			return false;
		}

		if (modifiedBefore != null && modified > modifiedBefore) {
			return false;
		}

		if (createdAfter != null && created < createdAfter) {
			return false;
		}

		if (createdBefore != null && created > createdBefore) {
			return false;
		}

		// All constraints passed
		return true;
	}
	
}
