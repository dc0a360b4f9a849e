package cn.cyravan.ui;

/**
 * The details of a paid practice booking (MyOrdersListAdapter): the same extras and the same
 * screen as PaylogAcitivity.
 */
public class OrderDetailsAcitivity extends PaylogAcitivity {
}
