/*
 * JSON body naming several objects (tasks ...) by id.
 */
package zalmerio.middleware.bl.commons;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MultipleIdsInput
{
	private List<String> ids;
}
