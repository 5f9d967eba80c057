/*
 * Returns accounts as a flat tree. Each account that AccountsHandler lists, using the filter,
 * detailed and listener settings inherited from AccountsViewBEExecuter, becomes one node added
 * directly to the root.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;

public class AccountsTableTreeViewBEExecuter extends AccountsViewBEExecuter
{

	@Override
	protected Object buildModel() throws Exception
	{

		TreeDataModel result = new TreeDataModel();
		AccountsHandler handler = new AccountsHandler();

		// load model
		List<Account> list = handler.listAccounts(getUserContext(), getFilterTypes(), isDetailed(), excludeListeners);
		for (Account account : list)
		{
			// Each node carries only the account as its data; no child nodes are added.
			TreeNodeDataModel treeNodeDataModel = new TreeNodeDataModel();
			treeNodeDataModel.setData(account);

			result.addNode(treeNodeDataModel);
		}

		return result;
	}

}
