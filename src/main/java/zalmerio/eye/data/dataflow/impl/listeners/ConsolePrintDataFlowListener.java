/*
 * Prints the data carried by each trigger event's content to standard output, using one shared
 * listener instance handed out by getInstance.
 */
package zalmerio.eye.data.dataflow.impl.listeners;

import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowListener;
import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowListenerException;
import com.zalmerio.plugins.common.interfaces.dataflow.trigger.DataFlowTriggerContent;
import com.zalmerio.plugins.common.interfaces.dataflow.trigger.DataFlowTriggerEvent;

public class ConsolePrintDataFlowListener implements DataFlowListener {

    /**
     * Created eagerly when the class loads; the field is protected and not final.
     */
    protected static ConsolePrintDataFlowListener instance = new ConsolePrintDataFlowListener();

    @Override
    public void trigger(DataFlowTriggerEvent triggerEvent) throws DataFlowListenerException {
        DataFlowTriggerContent content = triggerEvent.getContent();
        // println(Object) prints through String.valueOf, so null data prints as null.
        System.out.println(content.getData());
    }

    public static ConsolePrintDataFlowListener getInstance() {
        return instance;
    }

}
