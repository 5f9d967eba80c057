/*
 * The result of verifying an asset: success, or the error message of the failed check.
 */
package zalmerio.core.assets.services.actions.impl.verify;

import java.io.Serializable;

import lombok.Data;

@Data
public class VerifyResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean success;
	private String errorMessage;
}
