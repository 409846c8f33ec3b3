package com.telvebex.fwyzl.model;

/**
 * A pay flow row in a list, with the row's expanded state.
 */
public class OrderPayFlowWrapper {
    public OrderPayFlow PayFlow;
    public boolean Expanded;

    public OrderPayFlowWrapper(OrderPayFlow payFlow) {
        this.PayFlow = payFlow;
    }
}
