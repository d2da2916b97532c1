/*
 * Defines a one-method callback contract that receives an EventData argument.
 */
package com.pelvaro.hdx.client;

public interface ActionListener{
   abstract void actionPerformed(EventData event);
}
