/*
 * Forwards each accept call to a FileFilter whose class is named in delegateClass and whose
 * properties come from the JSON tree in delegateConfig. The delegate is built on the first call
 * and reused.
 */
package zalmerio.eye.util.files;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileFilter;

import lombok.Data;

@Data
public class DelegateFileFilter extends AbstractXPLGIOFileFilter {
	private static final long serialVersionUID = -6913515300515631949L;

	private String delegateClass;

	private JsonNode delegateConfig;

	/**
	 * Transient, so the built delegate is not serialized; after deserialization it is rebuilt on
	 * the next accept.
	 */
	private transient FileFilter delegate;

	@Override
	public boolean accept(File pathname) {
		if (delegate == null) {
			delegate = instantiateDelegate();
		}
		return delegate.accept(pathname);
	}

	private FileFilter instantiateDelegate() {
		try {
			// The class is loaded without initialization through this class's loader. asSubclass
			// throws ClassCastException if it is not a FileFilter, and any failure is rethrown as
			// a RuntimeException.
			Class<? extends FileFilter> clazz = Class.forName(delegateClass, false, DelegateFileFilter.class.getClassLoader()).asSubclass(FileFilter.class);
			ObjectMapper mapper = new ObjectMapper();
			return mapper.treeToValue(delegateConfig, clazz);
		}
		catch (Exception e) {
			throw new RuntimeException("Failed to instantiate delegate: " + delegateClass, e);
		}
	}

}
