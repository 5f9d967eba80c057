/*
 * A request to verify an asset; debug asks the check to log its steps.
 */
package zalmerio.core.assets.services.actions.impl.verify;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VerifyRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean debug;
}
