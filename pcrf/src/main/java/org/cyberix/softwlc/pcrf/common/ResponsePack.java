package org.cyberix.softwlc.pcrf.common;

import io.vertx.core.buffer.Buffer;

/**
 * Container to hold response & code pair
 */
public class ResponsePack {

  /**
   * Result code
   */
  final int code;
  /**
   * Response buffer
   */
  final Buffer buffer;

  /**
   * Constructs ResponsePack
   *
   * @param code code of response
   * @param buffer buffer with response
   */
  public ResponsePack(int code, Buffer buffer) {
    this.code = code;
    // The buffer reference is stored as given, so later writes to that buffer by its owner show up
    // through getBuffer().
    this.buffer = buffer;
  }

  /**
   * Returns result code
   *
   * @return result code
   */
  public int getCode() {
    return code;
  }

  /**
   * Returns result buffer
   *
   * @return result buffer
   */
  public Buffer getBuffer() {
    return buffer;
  }
}
