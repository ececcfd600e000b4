/*
 * Stand-in for webMethods Integration Server: a flow step that invokes a service; here it only prints the service name.
 */
package com.wm.lang.flow;

public class FlowInvoke extends FlowElement {

    public Object service;

    public FlowInvoke(String service) {
        this.service = service;
    }

    @Override
    public void invoke(FlowState state) {
        System.out.println("invoke " + service);
    }
}
