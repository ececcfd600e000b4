/*
 * Stand-in for webMethods Integration Server: a service invoked inside a map step; here it only prints the service name.
 */
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowMapInvoke extends FlowElement {

    public Object fs;

    public FlowMapInvoke(String service) {
        this.fs = service;
    }

    @Override
    public void invoke(FlowState state) {
        invokeService(state.getPipeline(), state);
    }

    public void invokeService(IData pipeline, FlowState state) {
        System.out.println("mapinvoke " + fs);
    }
}
