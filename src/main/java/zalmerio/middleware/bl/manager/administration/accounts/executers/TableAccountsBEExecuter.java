/*
 * Adjusts the table view built by the parent executer before it is returned. Account action groups
 * get the known account type ids. The "verifyDebug" action is dropped from both the account action
 * group and the item actions unless verify-debug mode is shown. The "newAccounts" group is filled
 * from the handler's actions for filterType. A result that is not a TableView passes through
 * unchanged.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;

public class TableAccountsBEExecuter extends AccountsViewBEExecuter {

    @Override
    protected Object buildViewModel(Object model) throws Exception {
        Object o = super.buildViewModel(model);

        AccountsHandler handler = new AccountsHandler();
        // The keys of the id-to-name map are the account type ids; they are copied into a new list
        // that the account action group then receives.
        List<String> accountTypesIds = new ArrayList<>(handler.getAccountIdToName().keySet());
        if (o instanceof TableView) {
            TableView view = (TableView) o;
            Action[] tableActions = view.getTableActionResponses();
            for (int i = 0; i < tableActions.length; i++) {
                Action action = tableActions[i];
                if ("accountActions".equals(action.getActionType())) {
                    action.setNodeTypesInAction(accountTypesIds);
                    if (action instanceof ActionGroup) {
                        // Works on a mutable copy of the group's array, and the group is only
                        // written back when the size changed, that is, when a verifyDebug action
                        // was removed.
                        List<Action> modifyingActions = new ArrayList<>(Arrays.asList(((ActionGroup) action).getActions()));
                        if (modifyingActions != null) {
                            int initialLength = modifyingActions.size();
                            if (!isShowVerifyDebugMode()) {
                                Iterator<Action> iterator = modifyingActions.iterator();
                                while (iterator.hasNext()) {
                                    Action modifyAction = iterator.next();
                                    if ("verifyDebug".equals(modifyAction.getActionType())) {
                                        // Only the first verifyDebug entry is removed; the break
                                        // ends the scan.
                                        iterator.remove();
                                        break;
                                    }
                                }
                            }
                            if (initialLength != modifyingActions.size()) {
                                ((ActionGroup) action).setActions(modifyingActions.toArray(new Action[modifyingActions.size()]));
                            }
                        }
                    }
                }
                if ("newAccounts".equals(action.getActionType())) {
                    // Replaces the group's actions entirely with the handler's actions for
                    // filterType, whatever the group held before.
                    if (action instanceof ActionGroup) {
                        ((ActionGroup) action).setActions(handler.getActions(filterType).toArray(new Action[0]));
                    }
                }
            }
            List<Action> itemActions = view.getItemActionResponses();
            // Removes from the list the view returns rather than from a copy; a null list is left
            // alone.
            if (itemActions != null && !isShowVerifyDebugMode()) {
                Iterator<Action> iterator = itemActions.iterator();
                while (iterator.hasNext()) {
                    Action modifyAction = iterator.next();
                    if ("verifyDebug".equals(modifyAction.getActionType())) {
                        iterator.remove();
                        break;
                    }
                }
            }


        }
        return o;
    }
}
