/*
 * Stand-in for webMethods Integration Server: a map step that sets a value at a pipeline path.
 */
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowMapSet extends FlowElement {

    /** The values this step sets, path to value. */
    public Object mapSet;
    public Object data;
    public Object mapPath;

    public FlowMapSet(String mapPath, String data) {
        this.mapPath = mapPath;
        this.data = data;
        IData values = new IData();
        values.put(mapPath, data);
        this.mapSet = values;
    }

    @Override
    public void invoke(FlowState state) {
        set(state.getPipeline(), (IData) mapSet, state);
    }

    public void set(IData pipeline, IData values, FlowState state) {
        pipeline.putAll(values);
    }
}
