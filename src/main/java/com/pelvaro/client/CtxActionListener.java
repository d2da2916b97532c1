package com.pelvaro.client;

/**
 * Single-method callback that receives a CtxActionEvent and reads its id or string.
 */
public interface CtxActionListener {
  void actionPerformed(CtxActionEvent actionEvent);
}
