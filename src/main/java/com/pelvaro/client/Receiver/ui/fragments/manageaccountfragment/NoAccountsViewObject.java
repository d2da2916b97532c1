/*
 * Declares an empty class with no fields or methods, so its instances carry only their type.
 */
package com.pelvaro.client.Receiver.ui.fragments.manageaccountfragment;

public class NoAccountsViewObject {}
