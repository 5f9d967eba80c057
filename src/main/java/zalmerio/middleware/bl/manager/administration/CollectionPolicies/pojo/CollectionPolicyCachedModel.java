/*
 * A collection policy being edited in the user's session (executer cache key collectionPoliciesCacheKey): the forwarders added to it so far.
 */
package zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

public class CollectionPolicyCachedModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<ForwarderModel> forwarders = new ArrayList<ForwarderModel>();

	public void addForwarder(ForwarderModel forwarder)
	{
		forwarders.add(forwarder);
	}

	public List<ForwarderModel> getForwarders()
	{
		return forwarders;
	}
}
