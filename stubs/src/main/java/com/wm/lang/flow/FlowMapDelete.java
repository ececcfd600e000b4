/*
 * Stand-in for webMethods Integration Server: a map step that deletes a pipeline path.
 */
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowMapDelete extends FlowElement {

    public Object mapPath;

    public FlowMapDelete(String mapPath) {
        this.mapPath = mapPath;
    }

    @Override
    public void invoke(FlowState state) {
        markDelete(state.getPipeline());
    }

    public void markDelete(IData pipeline) {
        pipeline.remove(mapPath);
    }
}
