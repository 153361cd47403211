/*
 * Reads one entry made of two 4-byte words, tag then value, from a table, in the byte order the
 * header declares.
 */
package com.ixtatec.assistant;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Ref32Entry extends Table.ElfSymbolTable {

  public Ref32Entry(BufferSource bufferSource, Table.ElfHeader header
          , long byteOffset, int index) throws IOException {
    super();
    ByteBuffer byteBuffer = ByteBuffer.allocate(4);
    byteBuffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    // Entries are 8 bytes apart, so entry 3 starts 24 bytes past byteOffset.
    byteOffset += index * 8;
    tag = bufferSource.readWord(byteBuffer, byteOffset);
    byteOffset += 4;
    value = bufferSource.readWord(byteBuffer, byteOffset);
  }
}
