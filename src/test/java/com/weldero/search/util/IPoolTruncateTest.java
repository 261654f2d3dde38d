package com.weldero.search.util;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;
import org.junit.Test;

/** How IPool cuts a value read from the pool to the bytes asked for. */
public class IPoolTruncateTest {

  private static byte[] read(int maxBytes, int... value) {
    byte[] bytes = new byte[value.length];
    for (int i = 0; i < value.length; i++) {
      bytes[i] = (byte) value[i];
    }
    IPool pool = new IPool(64);
    pool.truncateData(ByteBuffer.wrap(bytes), maxBytes, bytes.length);
    return pool.getData();
  }

  private static byte[] bytes(int... value) {
    byte[] bytes = new byte[value.length];
    for (int i = 0; i < value.length; i++) {
      bytes[i] = (byte) value[i];
    }
    return bytes;
  }

  @Test
  public void onlyACutValueLosesItsTrailingPartialCharacter() {
    // A complete value keeps its last byte, whatever it is: "café" in Latin-1, an id ending 0xC3.
    assertArrayEquals(bytes(0x63, 0x61, 0x66, 0xE9), read(16, 0x63, 0x61, 0x66, 0xE9));
    assertArrayEquals(bytes(0x41, 0xC3), read(2, 0x41, 0xC3));
    assertArrayEquals(bytes(0x41, 0xE2), read(-1, 0x41, 0xE2));
    // A cut value drops a split UTF-8 character: 41 E2 82 AC ("A€") cut at 3 or 2 leaves "A".
    assertArrayEquals(bytes(0x41), read(3, 0x41, 0xE2, 0x82, 0xAC));
    assertArrayEquals(bytes(0x41), read(2, 0x41, 0xE2, 0x82, 0xAC));
    // A whole character before the cut stays.
    assertArrayEquals(bytes(0xC3, 0xA9), read(2, 0xC3, 0xA9, 0x42));
    assertArrayEquals(bytes(0x41, 0xE2, 0x82, 0xAC), read(4, 0x41, 0xE2, 0x82, 0xAC, 0x42));
    assertArrayEquals(bytes(), read(0, 0x41));
  }
}
