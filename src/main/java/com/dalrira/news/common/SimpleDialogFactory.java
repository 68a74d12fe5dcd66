package com.dalrira.news.common;

/**
 * The default DialogFactory of NewsRequest.Builder.
 */
public class SimpleDialogFactory extends DialogFactory {

}
